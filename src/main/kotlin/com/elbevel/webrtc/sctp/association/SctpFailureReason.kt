/*
 * Closed set of reasons an SCTP association can fail; only a protocol violation carries a detail,
 * and every other reason is a singleton.
 */
package com.elbevel.webrtc.sctp.association

public sealed interface SctpFailureReason {
    public data object AbortReceived : SctpFailureReason

    public data object RetransmissionLimitReached : SctpFailureReason

    public data object HandshakeTimeout : SctpFailureReason

    public data object PeerRestarted : SctpFailureReason

    public data class ProtocolViolation(
        public val detail: ProtocolViolationKind,
    ) : SctpFailureReason
}
