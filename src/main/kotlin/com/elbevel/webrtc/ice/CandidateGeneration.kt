package com.elbevel.webrtc.ice

/**
 * The ICE generation an inbound `a=candidate` line belongs to. Used to
 * discard trickled candidates whose credentials have been superseded.
 */
public sealed interface CandidateGeneration {
    /** No ufrag tag; the generation is unknown. */
    public data object Untagged : CandidateGeneration

    /** Tagged with the candidate's ufrag; compare against current credentials. */
    public data class Tagged(public val ufrag: Ufrag) : CandidateGeneration
}
