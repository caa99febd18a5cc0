package com.elbevel.webrtc

import com.elbevel.webrtc.ice.NetworkMonitor

/** When an ICE restart is triggered. */
public sealed interface IceRestartPolicy {
    /** ICE restart happens only on explicit request. */
    public data object Manual : IceRestartPolicy

    /** ICE restart driven by changes reported by [monitor]. */
    public data class OnNetworkChange(
        val monitor: NetworkMonitor,
    ) : IceRestartPolicy
}
