package com.elbevel.webrtc

import com.elbevel.webrtc.dtls.DtlsFailureReason
import com.elbevel.webrtc.ice.IceFailureReason
import com.elbevel.webrtc.sctp.association.SctpFailureReason

/**
 * Why a connection entered [PeerConnectionState.Failed], attributed to the transport layer that
 * failed. The wrapped layer-specific reason is retained.
 */
public sealed interface PeerConnectionFailureReason {
    /** Human-readable, layer-attributed summary of the failure. */
    public val description: String

    /** ICE failed. */
    public data class Ice(
        val reason: IceFailureReason,
    ) : PeerConnectionFailureReason {
        /**
         * Each description leads with the failing layer, then the wrapped reason via its toString,
         * so logs attribute failures without checking the type.
         */
        override val description: String get() = "ICE failed: $reason"
    }

    /** DTLS failed. */
    public data class Dtls(
        val reason: DtlsFailureReason,
    ) : PeerConnectionFailureReason {
        override val description: String get() = "DTLS failed: $reason"
    }

    /** The SCTP association failed. */
    public data class Sctp(
        val reason: SctpFailureReason,
    ) : PeerConnectionFailureReason {
        override val description: String get() = "SCTP failed: $reason"
    }

    /** An unattributed failure. */
    public data class Unknown(
        val detail: String,
    ) : PeerConnectionFailureReason {
        /**
         * With no layer to name, the prefix covers WebRTC as a whole and appends the detail
         * verbatim.
         */
        override val description: String get() = "WebRTC failed: $detail"
    }
}
