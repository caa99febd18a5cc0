/*
 * Converts a ReConfigRequestSequenceNumber to and from exactly four bytes in big-endian order.
 * decode and encode both check the buffer's own byte order and swap bytes when it is not
 * big-endian, so the wire layout stays the same whichever order the buffer was set to.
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

public object ReConfigRequestSequenceNumberCodec : Codec<ReConfigRequestSequenceNumber> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ReConfigRequestSequenceNumber {
        val valueRaw = buffer.readInt()
        // toUInt keeps the bit pattern, so a raw Int of -1 becomes UInt.MAX_VALUE rather than
        // failing. Example: bytes 00 00 00 01 read by a little-endian buffer give 0x01000000, and
        // the swap turns that into 1.
        val value = (if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) valueRaw else valueRaw.swapBytes()).toUInt()
        return ReConfigRequestSequenceNumber(value)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: ReConfigRequestSequenceNumber,
        context: EncodeContext,
    ) {
        val valueRaw = value.value.toInt()
        buffer.writeInt(if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) valueRaw else valueRaw.swapBytes())
    }

    override fun wireSize(
        value: ReConfigRequestSequenceNumber,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(4)

    override fun sizeHint(
        value: ReConfigRequestSequenceNumber,
        context: EncodeContext,
    ): Int = 4

    /**
     * Reports a complete frame only when at least four bytes are available past baseOffset; for
     * example, 6 available with baseOffset 3 leaves 3, so the result is NeedsMoreData.
     */
    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult = if (stream.available() - baseOffset >= 4) PeekResult.Complete(4) else PeekResult.NeedsMoreData
}
