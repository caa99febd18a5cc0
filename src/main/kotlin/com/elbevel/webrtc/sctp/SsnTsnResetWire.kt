package com.elbevel.webrtc.sctp

import com.elbevel.buffer.codec.annotations.Endianness
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/** Wire body of an **SSN/TSN Reset Request Parameter**: its request sequence number. */
@ProtocolMessage(wireOrder = Endianness.Big)
data class SsnTsnResetWire(
    val requestSequenceNumber: ReConfigRequestSequenceNumber,
)

/**
 * Wire body of an **Add Outgoing/Incoming Streams Request Parameter**: the request sequence
 * number, the number of new streams and a reserved field.
 */
@ProtocolMessage(wireOrder = Endianness.Big)
data class AddStreamsWire(
    val requestSequenceNumber: ReConfigRequestSequenceNumber,
    val newStreams: UShort,
    val reserved: UShort,
)
