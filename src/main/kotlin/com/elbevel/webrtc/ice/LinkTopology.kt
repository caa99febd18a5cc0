package com.elbevel.webrtc.ice

import com.elbevel.socket.NetworkState

/**
 * A coarse fingerprint of the link's [NetworkState]: a [NetworkState] with its
 * [InternetAccess] axis cleared (see [linkTopology]). Two topologies are equal
 * exactly when every other field of the state matches.
 *
 * Opaque on purpose: callers compare for equality, never read the components.
 */
@JvmInline
public value class LinkTopology internal constructor(
    private val key: NetworkState,
)
