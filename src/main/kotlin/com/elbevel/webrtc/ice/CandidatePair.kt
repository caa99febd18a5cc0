package com.elbevel.webrtc.ice

/**
 * A prepared local/remote candidate pair. The foundation is an **ordered**
 * pair; priority folds the two directional orderings of the endpoints
 * symmetrically.
 */
public data class CandidatePair(
    public val local: IceCandidate,
    public val remote: IceCandidate,
) {
    /** Ordered pair of the local and remote foundations. */
    public val foundation: Pair<Foundation, Foundation>
        get() = local.foundation to remote.foundation

    /** Pair priority per [localRole]. */
    public fun priority(localRole: IceRole): ULong {
        // G is always the controlling side's priority and D the controlled side's, so both agents
        // compute the same pair priority.
        val g = (if (localRole == IceRole.Controlling) local.priority else remote.priority).toULong()
        val d = (if (localRole == IceRole.Controlling) remote.priority else local.priority).toULong()
        val min = minOf(g, d)
        val max = maxOf(g, d)
        val tie = if (g > d) 1uL else 0uL
        // With G=5 and D=3, this gives (3 shl 32) + 2*5 + 1, because G is greater than D.
        return (min shl PAIR_PRIORITY_SHIFT) + 2uL * max + tie
    }

    private companion object {
        /** Shift placing the smaller priority above the doubled larger one. */
        public const val PAIR_PRIORITY_SHIFT: Int = 32
    }
}
