package com.elbevel.webrtc.sctp

import com.elbevel.buffer.codec.annotations.Endianness
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * A 16-bit stream identifier named in a stream reset request.
 */
@ProtocolMessage(wireOrder = Endianness.Big)
public data class ResetStreamId(
    val value: UShort,
)
