/*
 * Checks the SCTP stream-reconfiguration encodings. Each wire codec is encoded, its bytes are
 * compared as hex with the expected wire, and it is decoded back to an equal value. Parameters are
 * checked in their type-length-value form with padding, and parameter types are checked for the
 * action their top bits ask of a receiver that does not know them.
 */
package com.elbevel.webrtc.sctp

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.managed
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ReConfigCodecTest {
    private fun seq(n: UInt) = ReConfigRequestSequenceNumber(n)

    /** Encodes [value] into a buffer of [order], checks the wire bytes, and decodes them back. */
    private fun <T> roundTrip(
        codec: Codec<T>,
        value: T,
        wire: String,
        order: ByteOrder = ByteOrder.BIG_ENDIAN,
    ) {
        // The expected hex is the same in both byte orders, so the codecs must write big-endian
        // whatever order the buffer has. 64 bytes is more than the longest value here, which is
        // 16.
        val buffer = BufferFactory.managed().allocate(64, order)
        codec.encode(buffer, value, EncodeContext.Empty)
        buffer.resetForRead()
        val start = buffer.position()
        assertEquals(wire, buffer.readByteArray(buffer.remaining()).joinToString("") { "%02x".format(it) })
        // Rewinds so that decode reads the same bytes the hex check just consumed.
        buffer.position(start)
        assertEquals(value, codec.decode(buffer, DecodeContext.Empty))
    }

    @Test
    fun `reset requests and responses keep big-endian wire bytes in either buffer order`() {
        for (order in ByteOrder.entries) {
            val outgoing = OutgoingSsnResetWire(seq(1u), seq(2u), Tsn(0x80000000u), listOf(ResetStreamId(3u), ResetStreamId(65535u)))
            // The hex splits as seq 1, seq 2 and TSN 0x80000000 in four bytes each, then stream
            // ids 3 and 65535 in two bytes each, for 16 bytes in all.
            roundTrip(OutgoingSsnResetWireCodec, outgoing, "0000000100000002800000000003ffff", order)
            roundTrip(IncomingSsnResetWireCodec, IncomingSsnResetWire(seq(9u), emptyList()), "00000009", order)
            // With both TSNs null the encoding ends after the result word, at 8 bytes. A lone last
            // TSN follows directly, at 12 bytes. With both set, the earlier one comes first, at 16
            // bytes.
            roundTrip(ReConfigResponseWireCodec, ReConfigResponseWire(seq(5u), 1u, null, null), "0000000500000001", order)
            roundTrip(ReConfigResponseWireCodec, ReConfigResponseWire(seq(5u), 1u, null, Tsn(4u)), "000000050000000100000004", order)
            roundTrip(ReConfigResponseWireCodec, ReConfigResponseWire(seq(5u), 1u, Tsn(3u), Tsn(4u)), "00000005000000010000000300000004", order)
            roundTrip(ResetStreamIdCodec, ResetStreamId(0xABCDu), "abcd", order)
            roundTrip(ReConfigRequestSequenceNumberCodec, seq(0xFFFFFFFEu), "fffffffe", order)
            roundTrip(AddStreamsWireCodec, AddStreamsWire(seq(2u), 16u, 0u), "0000000200100000", order)
            roundTrip(SsnTsnResetWireCodec, SsnTsnResetWire(seq(3u)), "00000003", order)
        }
    }

    @Test
    fun `parameters carry their type, length and padding`() {
        val reset = ReConfigParameter.OutgoingSsnReset(seq(1u), seq(0u), Tsn(7u), listOf(StreamId(4)))
        // Type 13 and length 18: a 4-byte header, three 4-byte words and one 2-byte stream id. Two
        // zero bytes then pad it to 20, and the padding is not counted in the length.
        assertContentEquals(
            byteArrayOf(0, 13, 0, 18, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, 0, 4, 0, 0),
            reset.toParameter().toTlv(),
        )
        val response = ReConfigParameter.Response(seq(1u), ReConfigResult.Denied, ReConfigParameter.TsnPair(Tsn(1u), Tsn(2u)))
        // Byte 3 is the low length byte: header 4 + seq 4 + result 4 + two TSNs 8 = 20, already a
        // multiple of four.
        assertEquals(20, response.toParameter().toTlv()[3].toInt())
        val tlv = ReConfigParameter.AddIncomingStreams(seq(1u), 5u).toParameter().toTlv()
        assertEquals(ParameterType.AddIncomingStreamsRequest, SctpParameter.ofTlv(tlv)?.type)
        // A header that claims length 40 with only four bytes present gives null.
        assertNull(SctpParameter.ofTlv(byteArrayOf(0, 13, 0, 40)))
    }

    @Test
    fun `unrecognized parameters act on their two high bits`() {
        // The top two bits of the 16-bit type choose the action: 00 stop, 01 stop and report, 10
        // skip, 11 skip and report. 0x4001 has bits 01.
        assertEquals(UnrecognizedAction.Stop, ParameterType.OutgoingSsnResetRequest.unrecognizedAction)
        assertEquals(UnrecognizedAction.Skip, ParameterType.SupportedExtensions.unrecognizedAction)
        assertEquals(UnrecognizedAction.SkipAndReport, ParameterType.ForwardTsnSupported.unrecognizedAction)
        assertEquals(UnrecognizedAction.StopAndReport, ParameterType(0x4001u).unrecognizedAction)
    }
}
