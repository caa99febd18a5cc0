package com.elbevel.webrtc.ice

import com.elbevel.webrtc.stun.TransportAddress

/**
 * Outcome of a single server-reflexive gathering attempt:
 *
 * - [Discovered] — a STUN server reported [Discovered.address], the public
 *   `(ip, port)` the server saw.
 * - [Unavailable] — no usable STUN reply was obtained; the subtype tells
 *   which failure mode occurred.
 *
 * No default value, no silent-success: a caller either observes the reflexive
 * address or explicitly branches on the absence.
 */
public sealed interface ServerReflexiveResult {
    /**
     * The address as the STUN server saw it, not the local socket address.
     */
    public data class Discovered(
        val address: TransportAddress,
    ) : ServerReflexiveResult

    /**
     * Sealed, so a `when` over the three failure modes needs no else branch, and adding a mode
     * breaks such callers at compile time.
     */
    public sealed interface Unavailable : ServerReflexiveResult {
        /** No response was received. */
        public data object NoResponse : Unavailable

        /** The response was rejected. */
        public data object Rejected : Unavailable

        /** The response was malformed. */
        public data object MalformedResponse : Unavailable
    }
}
