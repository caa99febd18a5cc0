package com.elbevel.webrtc

import com.elbevel.webrtc.ice.IceDataTransport
import com.elbevel.webrtc.sctp.datachannel.SctpDatagramTransport
import com.elbevel.webrtc.sdp.Fingerprint

/**
 * Wraps the raw ICE datagram transport in DTLS and hands back a [SctpDatagramTransport] for SCTP
 * to run on top of.
 */
public interface DtlsTransportFactory {
    /**
     * Runs the DTLS handshake over [iceData] as [role], pinning the peer to [peerFingerprint].
     *
     * @return a ready [SctpDatagramTransport].
     */
    public suspend fun secure(
        iceData: IceDataTransport,
        role: DtlsRole,
        peerFingerprint: Fingerprint,
    ): SctpDatagramTransport

    /** The fingerprint of this factory's own endpoint certificate. */
    public val localFingerprint: Fingerprint
}
