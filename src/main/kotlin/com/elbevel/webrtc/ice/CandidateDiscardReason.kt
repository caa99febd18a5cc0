package com.elbevel.webrtc.ice

/** Why a generation-tagged inbound candidate was discarded. */
public sealed interface CandidateDiscardReason {
    /** Tagged with a generation that has been superseded. */
    public data class SupersededGeneration(public val ufrag: Ufrag) : CandidateDiscardReason

    /**
     * Tagged with a generation newer than every applied one, arriving before the
     * current generation has bound its credentials.
     */
    public data class UnappliedGenerationOverflow(public val ufrag: Ufrag) : CandidateDiscardReason
}
