package com.elbevel.webrtc.sctp.association

import kotlin.time.Duration

/**
 * Reliability policy for an outgoing message.
 */
public sealed interface SctpReliability {
    /** Lossless delivery: never abandon. The default. */
    public data object Reliable : SctpReliability

    /**
     * Best-effort: stop retransmitting after [maxRetransmits] additional attempts.
     */
    public data class MaxRetransmits(
        val maxRetransmits: Int,
    ) : SctpReliability

    /**
     * Best-effort: once [maxLifetime] has elapsed since the first send, the
     * message is abandoned.
     */
    public data class MaxLifetime(
        val maxLifetime: Duration,
    ) : SctpReliability
}
