package com.elbevel.webrtc.sctp

import com.elbevel.buffer.codec.annotations.Endianness
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.buffer.codec.annotations.RemainingBytes

/**
 * Wire body of an **Incoming SSN Reset Request Parameter**: a single
 * [ReConfigRequestSequenceNumber] identifying the request, followed by
 * the list of stream ids filling the rest of the body.
 *
 * Body-only, like [OutgoingSsnResetWire].
 */
@ProtocolMessage(wireOrder = Endianness.Big)
data class IncomingSsnResetWire(
    val requestSequenceNumber: ReConfigRequestSequenceNumber,
    @RemainingBytes val streams: List<ResetStreamId>,
)
