package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.SocketAddress

/**
 * The target of a STUN request.
 *
 * @property address the literal address to target.
 */
internal class StunEndpoint(
    val address: SocketAddress,
)
