/*
 * Codecs for the bodies of two SCTP stream reconfiguration parameters, in big-endian order and
 * without the parameter header. SsnTsnResetWireCodec handles a body that is a single request
 * sequence number and passes each operation to that field's codec. AddStreamsWireCodec chains the
 * sequence number with two 16-bit fields, for 8 bytes in total. wireSize and sizeHint report these
 * fixed sizes, and peekFrameSize tells a stream reader whether a whole body is buffered.
 */
package com.elbevel.webrtc.sctp

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

/** Body-only codec: the 4-byte request sequence number. */
object SsnTsnResetWireCodec : Codec<SsnTsnResetWire> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): SsnTsnResetWire = SsnTsnResetWire(ReConfigRequestSequenceNumberCodec.decode(buffer, context))

    override fun encode(
        buffer: WriteBuffer,
        value: SsnTsnResetWire,
        context: EncodeContext,
    ) {
        ReConfigRequestSequenceNumberCodec.encode(buffer, value.requestSequenceNumber, context)
    }

    override fun wireSize(
        value: SsnTsnResetWire,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(4)

    override fun sizeHint(
        value: SsnTsnResetWire,
        context: EncodeContext,
    ): Int = 4

    /**
     * The body is only the sequence number, so that field's peek answers for the whole body.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult = ReConfigRequestSequenceNumberCodec.peekFrameSize(stream, baseOffset)
}

/** Body-only codec: request sequence number (4), new streams (2), reserved (2). */
object AddStreamsWireCodec : Codec<AddStreamsWire> {
    override fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): AddStreamsWire {
        val requestSequenceNumber = ReConfigRequestSequenceNumberCodec.decode(buffer, context)
        // newStreams and reserved are read through the stream id codec and unwrapped with value;
        // the read order is sequence number, new streams, then reserved.
        val newStreams = ResetStreamIdCodec.decode(buffer, context).value
        val reserved = ResetStreamIdCodec.decode(buffer, context).value
        return AddStreamsWire(requestSequenceNumber, newStreams, reserved)
    }

    override fun encode(
        buffer: WriteBuffer,
        value: AddStreamsWire,
        context: EncodeContext,
    ) {
        // The two 16-bit fields share the big-endian handling of a stream id.
        ReConfigRequestSequenceNumberCodec.encode(buffer, value.requestSequenceNumber, context)
        // The write order must match decode exactly, or the two 16-bit fields would swap on a
        // round trip.
        ResetStreamIdCodec.encode(buffer, ResetStreamId(value.newStreams), context)
        ResetStreamIdCodec.encode(buffer, ResetStreamId(value.reserved), context)
    }

    override fun wireSize(
        value: AddStreamsWire,
        context: EncodeContext,
    ): WireSize = WireSize.Exact(8)

    override fun sizeHint(
        value: AddStreamsWire,
        context: EncodeContext,
    ): Int = 8

    /**
     * Counts only the bytes past baseOffset: with 10 available and a baseOffset of 4, 6 bytes
     * remain and the result is NeedsMoreData.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int,
    ): PeekResult = if (stream.available() - baseOffset >= 8) PeekResult.Complete(8) else PeekResult.NeedsMoreData
}
