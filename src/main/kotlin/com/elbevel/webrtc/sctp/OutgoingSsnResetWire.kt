package com.elbevel.webrtc.sctp

import com.elbevel.buffer.codec.annotations.Endianness
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.buffer.codec.annotations.RemainingBytes

/**
 * Wire body of an **Outgoing SSN Reset Request Parameter**: the
 * request's sequence number, the response sequence number, the
 * sender's last assigned TSN, and the list of stream ids filling the
 * rest of the body.
 *
 * Body-only: the parameter-type / length / padding TLV header is not
 * part of this type. The trailing `streams` list uses
 * `@RemainingBytes`.
 */
@ProtocolMessage(wireOrder = Endianness.Big)
data class OutgoingSsnResetWire(
    val requestSequenceNumber: ReConfigRequestSequenceNumber,
    val responseSequenceNumber: ReConfigRequestSequenceNumber,
    val senderLastAssignedTsn: Tsn,
    @RemainingBytes val streams: List<ResetStreamId>,
)
