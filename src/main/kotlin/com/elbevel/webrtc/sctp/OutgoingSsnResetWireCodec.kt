/*
 * Reads and writes the body of an Outgoing SSN Reset Request parameter: request and response
 * sequence numbers, the sender's last assigned TSN, then reset stream ids handed to
 * ResetStreamIdCodec. Each fixed field stays big-endian on the wire, because the value is
 * byte-swapped when the buffer uses another order. The two sequence numbers travel as one 64-bit
 * word with the request in the high half, so decode and encode must agree on that split. Decoding
 * reads stream ids up to the buffer's limit, so the buffer must end where this body ends.
 */
package com.elbevel.webrtc.sctp

import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.buffer.swapBytes

object OutgoingSsnResetWireCodec : Codec<OutgoingSsnResetWire> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): OutgoingSsnResetWire {
        // Both 32-bit sequence numbers are read together as one 64-bit word.
        val batchRaw = buffer.readLong()
        val batch = if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) batchRaw else batchRaw.swapBytes()
        // The high 32 bits are the first four wire bytes and hold the request number, so batch
        // 0x0000000100000002 gives request 1 and response 2.
        val requestSequenceNumber =
            ReConfigRequestSequenceNumber(
                ((batch ushr 32) and 0xFFFFFFFFL).toUInt(),
            )
        val responseSequenceNumber =
            ReConfigRequestSequenceNumber(
                (batch and 0xFFFFFFFFL).toUInt(),
            )
        val senderLastAssignedTsnRaw = buffer.readInt()
        val senderLastAssignedTsn =
            Tsn(
                (if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) senderLastAssignedTsnRaw else senderLastAssignedTsnRaw.swapBytes()).toUInt(),
            )
        // The stream list consumes everything left in the buffer.
        val streams =
            buildList<ResetStreamId> {
                // When nothing remains after the 12 fixed bytes, the list is empty.
                while (buffer.position() < buffer.limit()) {
                    add(ResetStreamIdCodec.decode(buffer, context))
                }
            }
        return OutgoingSsnResetWire(
            requestSequenceNumber = requestSequenceNumber,
            responseSequenceNumber = responseSequenceNumber,
            senderLastAssignedTsn = senderLastAssignedTsn,
            streams = streams,
        )
    }

    override fun encode(
        buffer: WriteBuffer,
        value: OutgoingSsnResetWire,
        context: EncodeContext,
    ) {
        // The request goes in the high half so that it is written first. The mask keeps each half
        // to 32 bits: request 1 and response 2 pack to 0x0000000100000002.
        val batch =
            ((value.requestSequenceNumber.value.toLong() and 0xFFFFFFFFL) shl 32) or
                (value.responseSequenceNumber.value.toLong() and 0xFFFFFFFFL)
        buffer.writeLong(if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) batch else batch.swapBytes())
        val senderLastAssignedTsnRaw = value.senderLastAssignedTsn.value.toInt()
        buffer.writeInt(
            if (buffer.byteOrder ==
                ByteOrder.BIG_ENDIAN
            ) {
                senderLastAssignedTsnRaw
            } else {
                senderLastAssignedTsnRaw.swapBytes()
            },
        )
        for (streamsElem in value.streams) {
            ResetStreamIdCodec.encode(buffer, streamsElem, context)
        }
    }

    override fun wireSize(
        value: OutgoingSsnResetWire,
        context: EncodeContext,
    ): WireSize {
        var streamsBodySize = 0
        for (streamsElem in value.streams) {
            when (val streamsElemSize = ResetStreamIdCodec.wireSize(streamsElem, context)) {
                WireSize.BackPatch -> return WireSize.BackPatch
                is WireSize.Exact -> streamsBodySize += streamsElemSize.value
            }
        }
        // The 12 bytes are the two sequence numbers plus the TSN, four bytes each. Any BackPatch
        // element has already returned before this line.
        return WireSize.Exact(
            12 + streamsBodySize,
        )
    }

    override fun sizeHint(
        value: OutgoingSsnResetWire,
        context: EncodeContext,
    ): Int {
        // Unlike wireSize, this adds the element hints directly and has no BackPatch case.
        return 12 + value.streams.sumOf { ResetStreamIdCodec.sizeHint(it, context) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult = PeekResult.NoFraming
}
