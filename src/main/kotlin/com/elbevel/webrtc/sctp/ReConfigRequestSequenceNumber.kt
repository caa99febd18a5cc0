package com.elbevel.webrtc.sctp

import com.elbevel.buffer.codec.annotations.Endianness
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * A 32-bit Re-Configuration Request Sequence Number. A node tracks the sequence number of the
 * last accepted RE-CONFIG request and expects the following one to carry the next value.
 *
 * Unsigned rolling number that wraps around.
 */
@ProtocolMessage(wireOrder = Endianness.Big)
@JvmInline
value class ReConfigRequestSequenceNumber(
    val value: UInt,
) {
    /** The next sequence number (wraps at `UInt.MAX_VALUE` → `0`). */
    operator fun next(): ReConfigRequestSequenceNumber = ReConfigRequestSequenceNumber(value + 1u)

    /** The previous sequence number (wraps at `0` → `UInt.MAX_VALUE`). */
    fun previous(): ReConfigRequestSequenceNumber = ReConfigRequestSequenceNumber(value - 1u)
}
