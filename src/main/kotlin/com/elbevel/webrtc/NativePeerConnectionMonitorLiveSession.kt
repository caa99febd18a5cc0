package com.elbevel.webrtc

import com.elbevel.webrtc.ice.IceAgentDriver
import com.elbevel.webrtc.ice.IceConnectionState
import com.elbevel.webrtc.sctp.association.SctpAssociationState
import com.elbevel.webrtc.sctp.datachannel.SctpDataChannelStack

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Runtime monitoring of a live session. ICE failure is terminal: once the driver reports
 * [IceConnectionState.Failed], the peer is failed (unless it is already closed) and the
 * watchers are cancelled.
 *
 * SCTP closure is not mirrored to peer-state mutation; it is only reported via a diagnostic.
 */
internal suspend fun monitorLiveSession(
    d: IceAgentDriver,
    peer: NativePeerConnection,
    liveStack: SctpDataChannelStack,
) = coroutineScope {
    // Watchers start before the wait on Failed, so every state change reaches diagnostics
    // meanwhile.
    val watchers =
        listOf(
            launch {
                d.state.collect { state -> peer.report(SessionDiagnostic.IceStateChanged(state)) }
            },
            launch {
                liveStack.state.first { it == SctpAssociationState.Closed }
                if (!peer.closed) peer.report(SessionDiagnostic.SctpClosed)
            },
        )
    // Suspends until ICE reports Failed; the cast always holds because the predicate admits only
    // Failed.
    val lost = d.state.first { it is IceConnectionState.Failed } as IceConnectionState.Failed
    // Skipped once the peer is closed, so closure is never replaced by failure.
    if (!peer.closed) peer.fail(PeerConnectionFailureReason.Ice(lost.reason))
    watchers.forEach { it.cancel() }
}
