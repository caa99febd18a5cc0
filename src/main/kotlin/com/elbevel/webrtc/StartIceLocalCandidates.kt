/*
 * Launches a child coroutine that sends each gathered local candidate through the peer's local
 * candidate collector, returning at once.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.ice.IceAgentDriver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.startIceLocalCandidates(
    peer: NativePeerConnection,
    driver: IceAgentDriver,
) {
    launch {
        driver.localCandidateGathered.collect(peer.localCandidateCollector())
    }
}
