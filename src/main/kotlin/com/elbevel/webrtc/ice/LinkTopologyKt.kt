@file:JvmName("LinkTopologyKt")

package com.elbevel.webrtc.ice

import com.elbevel.socket.InternetAccess
import com.elbevel.socket.NetworkState

/**
 * The [LinkTopology] fingerprint of this [NetworkState].
 *
 * For a [NetworkState.Routable] state the internet axis is replaced with
 * [InternetAccess.Unobserved], so states differing only in internet access
 * map to the same topology.
 */
public fun NetworkState.linkTopology(): LinkTopology =
    LinkTopology(
        when (this) {
            is NetworkState.Routable -> copy(internet = InternetAccess.Unobserved)
            else -> this
        },
    )
