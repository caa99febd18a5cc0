/*
 * Converts ReConfigResponseWire to and from big-endian bytes. The sequence number and result are
 * read and written together as one 64-bit value, followed by at most two optional 4-byte TSNs. On
 * decode, whether a TSN is present depends only on how many bytes remain in the buffer. On encode,
 * a TSN is written only when it is non-null, so the encoded size is not known in advance.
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

public object ReConfigResponseWireCodec : Codec<ReConfigResponseWire> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ReConfigResponseWire {
        // The first four wire bytes become the high half of the Long. Example: sequence number 7
        // with result 1 decodes from 0x0000000700000001.
        val batchRaw = buffer.readLong()
        val batch = if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) batchRaw else batchRaw.swapBytes()
        val responseSequenceNumber = ReConfigRequestSequenceNumber(
            ((batch ushr 32) and 0xFFFFFFFFL).toUInt(),
        )
        val result = (batch and 0xFFFFFFFFL).toUInt()
        // Eight or more remaining bytes mean both TSNs are read. Four to seven mean only
        // receiverNextTsn is read, because this check fails. Fewer than four leave both null.
        // Bytes beyond the first eight are never read.
        val senderNextTsn = if (buffer.remaining() >= 8) {
            val senderNextTsnRaw = buffer.readInt()
            Tsn((if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) senderNextTsnRaw else senderNextTsnRaw.swapBytes()).toUInt())
        } else {
            null
        }
        val receiverNextTsn = if (buffer.remaining() >= 4) {
            val receiverNextTsnRaw = buffer.readInt()
            Tsn((if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) receiverNextTsnRaw else receiverNextTsnRaw.swapBytes()).toUInt())
        } else {
            null
        }
        return ReConfigResponseWire(responseSequenceNumber, result, senderNextTsn, receiverNextTsn)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: ReConfigResponseWire,
        context: EncodeContext,
    ) {
        // Places the sequence number in the high 32 bits and the result in the low 32 bits, the
        // same split that decode undoes.
        val batch = value.responseSequenceNumber.value.toLong().and(0xFFFFFFFFL).shl(32) or
            value.result.toLong().and(0xFFFFFFFFL)
        buffer.writeLong(if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) batch else batch.swapBytes())
        value.senderNextTsn?.let { senderNextTsn ->
            val senderNextTsnValueRaw = senderNextTsn.value.toInt()
            buffer.writeInt(if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) senderNextTsnValueRaw else senderNextTsnValueRaw.swapBytes())
        }
        value.receiverNextTsn?.let { receiverNextTsn ->
            val receiverNextTsnValueRaw = receiverNextTsn.value.toInt()
            buffer.writeInt(if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) receiverNextTsnValueRaw else receiverNextTsnValueRaw.swapBytes())
        }
    }

    /**
     * BackPatch is used because the length is 8, 12 or 16 bytes depending on which TSNs are
     * non-null. sizeHint below gives only the fixed 8-byte part.
     */
    override fun wireSize(
        value: ReConfigResponseWire,
        context: EncodeContext,
    ): WireSize = WireSize.BackPatch

    override fun sizeHint(
        value: ReConfigResponseWire,
        context: EncodeContext,
    ): Int = 8

    /**
     * There is no length prefix to peek at; decode relies on the buffer ending where the message
     * ends.
     */
    public fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult = PeekResult.NoFraming
}
