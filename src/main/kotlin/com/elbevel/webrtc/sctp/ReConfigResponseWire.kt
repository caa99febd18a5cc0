package com.elbevel.webrtc.sctp

import com.elbevel.buffer.codec.annotations.Endianness
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.buffer.codec.annotations.When

/**
 * The 32-bit Re-configuration Response Sequence Number, the 32-bit result, and two optional
 * TSNs that are present only when enough bytes remain on the wire.
 */
@ProtocolMessage(wireOrder = Endianness.Big)
public data class ReConfigResponseWire(
    val responseSequenceNumber: ReConfigRequestSequenceNumber,
    val result: UInt,
    @When(predicate = "remaining >= 8")
    val senderNextTsn: Tsn?,
    @When(predicate = "remaining >= 4")
    val receiverNextTsn: Tsn?,
)
