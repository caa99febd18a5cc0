package com.elbevel.webrtc.ice

/**
 * Outcome of a single relay-gathering attempt. A closed two-case algebra:
 *
 * - [Gathered] — an allocation succeeded and the relay [Gathered.candidate] is surfaced.
 * - [Unavailable] — no relay candidate was gathered; [Unavailable.cause] says why.
 *
 * No default value, no silent-success: a caller either observes the relay
 * candidate or explicitly branches on the absence.
 */
public sealed interface RelayGatheringResult {
    /**
     * A TURN allocation succeeded. [candidate] is the relay local candidate.
     */
    public data class Gathered(
        val candidate: IceCandidate,
    ) : RelayGatheringResult

    /**
     * Keeps the TURN allocation's own Unavailable value as the cause, so callers can tell which
     * allocation failure left no relay candidate.
     */
    public data class Unavailable(
        val cause: TurnAllocationResult.Unavailable,
    ) : RelayGatheringResult
}
