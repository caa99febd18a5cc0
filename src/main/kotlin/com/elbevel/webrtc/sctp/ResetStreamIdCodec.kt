/*
 * Converts a ResetStreamId to and from exactly two big-endian bytes, swapping them whenever the
 * buffer's byte order is not big-endian.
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

public object ResetStreamIdCodec : Codec<ResetStreamId> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ResetStreamId {
        val valueRaw = buffer.readShort()
        // toUShort keeps the bit pattern of the signed short. Example: stream id 0x8001 is written
        // through toShort as -32767 and reads back as 0x8001.
        val value = (if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) valueRaw else valueRaw.swapBytes()).toUShort()
        return ResetStreamId(value)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: ResetStreamId,
        context: EncodeContext,
    ) {
        val valueRaw = value.value.toShort()
        buffer.writeShort(if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) valueRaw else valueRaw.swapBytes())
    }

    override fun wireSize(
        value: ResetStreamId,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(2)

    override fun sizeHint(
        value: ResetStreamId,
        context: EncodeContext,
    ): Int = 2

    /**
     * Reports a complete frame only once at least two bytes are available past baseOffset; with
     * baseOffset 4 and 5 available, only 1 remains, so the result is NeedsMoreData.
     */
    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult = if (stream.available() - baseOffset >= 2) PeekResult.Complete(2) else PeekResult.NeedsMoreData
}
