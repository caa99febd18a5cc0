package com.elbevel.webrtc

import com.elbevel.webrtc.ice.GatheredCandidate
import com.elbevel.webrtc.ice.IceCandidateLine

import kotlinx.coroutines.flow.FlowCollector

/**
 * Bridge local gathered candidates into the local candidate channel, applying the
 * per-candidate `privacy` policy.
 *
 * The generation stamped on the line is looked up from the ufrag the gatherer attached
 * to THE CANDIDATE, not from the agent's current generation.
 */
internal fun NativePeerConnection.localCandidateCollector(): FlowCollector<GatheredCandidate> =
    FlowCollector { gathered ->
        val privacy = candidatePrivacyFor(gathered.candidate)
        // trySend never suspends the collector; if the channel rejects the line, the result is
        // ignored and that candidate is not delivered.
        localCandidateChannel.trySend(
            IceCandidateLine.format(gathered.candidate, localGenerationOf(gathered.ufrag), privacy),
        )
    }
