package com.elbevel.webrtc.dtls

/** The DTLS protocol role: the Client sends the first flight. */
public enum class DtlsRole { Client, Server }

/** Why DTLS failed. */
public sealed interface DtlsFailureReason {
    /** The peer's certificate does not match the fingerprint of its description. */
    public data object FingerprintMismatch : DtlsFailureReason

    /** The handshake failed; [detail] is what the protocol reported. */
    public data class HandshakeFailed(
        val detail: String,
    ) : DtlsFailureReason
}

/** Carries the [reason] that DTLS failed out of [com.elbevel.webrtc.DtlsTransportFactory.secure]. */
public class DtlsFailureException(
    public val reason: DtlsFailureReason,
) : Exception("DTLS failed: $reason")
