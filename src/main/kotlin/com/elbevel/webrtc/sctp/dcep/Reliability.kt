package com.elbevel.webrtc.sctp.dcep

/**
 * Channel reliability mode. Unknown values are preserved (callers may log
 * or reject them).
 */
public sealed interface Reliability {
    /** Reliable delivery. */
    public data object Reliable : Reliability

    /** Partial reliability via maximum retransmissions. */
    public data object PartialReliableRetransmit : Reliability

    /** Partial reliability via maximum packet lifetime. */
    public data object PartialReliableTimed : Reliability

    /** An unrecognized reliability value; preserves its low bits. */
    public data class Unknown(
        val lowBits: Int,
    ) : Reliability
}
