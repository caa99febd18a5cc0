/*
 * Builds a collector that reports each discarded remote candidate as a diagnostic holding its
 * formatted candidate line and its discard reason.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.ice.IceCandidateLine
import com.elbevel.webrtc.ice.IceOutput

import kotlinx.coroutines.flow.FlowCollector

internal fun NativePeerConnection.remoteCandidateDiscardedCollector(): FlowCollector<IceOutput.RemoteCandidateDiscarded> =
    FlowCollector { discarded ->
        report(SessionDiagnostic.RemoteCandidateDiscarded(IceCandidateLine.format(discarded.candidate), discarded.reason))
    }
