/*
 * Launches a child coroutine that passes each network monitor probe failure to the peer's
 * probe-failure collector, without waiting for it.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.ice.NetworkMonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.watchProbeFailures(
    peer: NativePeerConnection,
    monitor: NetworkMonitor,
) {
    launch {
        monitor.probeFailures.collect(peer.probeFailureCollector())
    }
}
