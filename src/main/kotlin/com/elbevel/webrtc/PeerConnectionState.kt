package com.elbevel.webrtc

/**
 * The user-facing connection lifecycle, derived from the per-layer states of the transport stack
 * (ICE / DTLS / SCTP).
 */
public sealed interface PeerConnectionState {
    /** Freshly created. */
    public data object New : PeerConnectionState

    /** The connection is still being established. */
    public data object Connecting : PeerConnectionState

    /** The connection is up; [path] is the selected route. */
    public data class Connected(
        val path: SelectedPath,
    ) : PeerConnectionState

    /** The connection is restarting; [path] is the previously selected route. */
    public data class Restarting(
        val path: SelectedPath,
    ) : PeerConnectionState

    /** A lower layer failed; [reason] tells which one and why. */
    public data class Failed(
        val reason: PeerConnectionFailureReason,
    ) : PeerConnectionState

    /** The connection is closed. */
    public data object Closed : PeerConnectionState
}
