/*
 * Launches a child coroutine that feeds each remote candidate the ICE driver discards into the
 * peer's diagnostic collector, returning immediately.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.ice.IceAgentDriver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.bindRemoteCandidateDiagnostics(
    peer: NativePeerConnection,
    driver: IceAgentDriver,
) {
    launch {
        driver.remoteCandidateDiscarded.collect(peer.remoteCandidateDiscardedCollector())
    }
}
