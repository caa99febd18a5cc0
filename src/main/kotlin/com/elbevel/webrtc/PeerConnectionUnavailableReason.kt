package com.elbevel.webrtc

/**
 * Why [RtcPeerConnection] cannot run on this target, reported at runtime via
 * [PeerConnectionSupport.Unavailable].
 */
public sealed interface PeerConnectionUnavailableReason {
    /** The target provides no datagram transport. */
    public data object NoDatagramTransport : PeerConnectionUnavailableReason

    /** The target has no blocking key agreement. */
    public data object NoBlockingKeyAgreement : PeerConnectionUnavailableReason
}
