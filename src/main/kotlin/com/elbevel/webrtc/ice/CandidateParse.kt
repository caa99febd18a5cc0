package com.elbevel.webrtc.ice

/** One parsed `a=candidate:` line. */
public sealed interface CandidateParse {
    /** A well-formed, non-mDNS candidate. [generation] comes from its ufrag tag. */
    public data class Parsed(
        public val candidate: IceCandidate,
        public val generation: CandidateGeneration = CandidateGeneration.Untagged,
    ) : CandidateParse

    /**
     * A well-formed mDNS (`.local`) host candidate whose address is a
     * hostname that [IceCandidate] cannot model. Surfaced separately so the
     * agent can resolve the hostname instead of treating it as a
     * malformed IP ([Reject]).
     */
    public data class MdnsHost(
        public val hostname: String,
        public val port: Int,
        public val component: ComponentId,
        public val foundation: Foundation,
        public val priority: Long,
        public val generation: CandidateGeneration = CandidateGeneration.Untagged,
    ) : CandidateParse

    /** A line that cannot be used. */
    public data object Reject : CandidateParse
}
