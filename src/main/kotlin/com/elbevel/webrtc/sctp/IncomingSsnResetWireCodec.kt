/*
 * Reads and writes the body of an Incoming SSN Reset Request parameter: a 32-bit request sequence
 * number followed by reset stream ids, each handed to ResetStreamIdCodec. The sequence number
 * stays big-endian on the wire whatever order the buffer uses, because the value is byte-swapped
 * when the buffer is not big-endian. Decoding takes every byte up to the buffer's limit, so the
 * caller must bound the buffer to exactly this body. wireSize and sizeHint both count 4 fixed
 * bytes plus whatever the streams report.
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

object IncomingSsnResetWireCodec : Codec<IncomingSsnResetWire> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): IncomingSsnResetWire {
        val requestSequenceNumberRaw = buffer.readInt()
        // Swapping a value read in the buffer's own order yields the big-endian value, so bytes 00
        // 00 00 05 give sequence number 5 in either buffer order.
        val requestSequenceNumber =
            ReConfigRequestSequenceNumber(
                (if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) requestSequenceNumberRaw else requestSequenceNumberRaw.swapBytes()).toUInt(),
            )
        // The stream list consumes everything left in the buffer.
        val streams =
            buildList<ResetStreamId> {
                // When no bytes are left after the 4-byte sequence number, the list is empty.
                while (buffer.position() < buffer.limit()) {
                    add(ResetStreamIdCodec.decode(buffer, context))
                }
            }
        return IncomingSsnResetWire(requestSequenceNumber = requestSequenceNumber, streams = streams)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: IncomingSsnResetWire,
        context: EncodeContext,
    ) {
        val requestSequenceNumberRaw = value.requestSequenceNumber.value.toInt()
        buffer.writeInt(if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) requestSequenceNumberRaw else requestSequenceNumberRaw.swapBytes())
        for (streamsElem in value.streams) {
            ResetStreamIdCodec.encode(buffer, streamsElem, context)
        }
    }

    override fun wireSize(
        value: IncomingSsnResetWire,
        context: EncodeContext,
    ): WireSize {
        var streamsBodySize = 0
        for (streamsElem in value.streams) {
            // One stream id of unknown size makes the whole body BackPatch. Otherwise the sizes
            // add up: elements reporting Exact 2, 2 and 2 give Exact(4 + 6) = Exact(10).
            when (val streamsElemSize = ResetStreamIdCodec.wireSize(streamsElem, context)) {
                WireSize.BackPatch -> return WireSize.BackPatch
                is WireSize.Exact -> streamsBodySize += streamsElemSize.value
            }
        }
        return WireSize.Exact(
            4 + streamsBodySize,
        )
    }

    override fun sizeHint(
        value: IncomingSsnResetWire,
        context: EncodeContext,
    ): Int {
        return 4 + value.streams.sumOf { ResetStreamIdCodec.sizeHint(it, context) }
    }

    /**
     * Always NoFraming, whatever the stream holds, because the body carries no length of its own.
     */
    @Suppress("UNUSED_PARAMETER")
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult = PeekResult.NoFraming
}
