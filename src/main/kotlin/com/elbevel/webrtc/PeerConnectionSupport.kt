package com.elbevel.webrtc

import com.elbevel.webrtc.ice.IceServer
import kotlinx.coroutines.CoroutineScope

/**
 * Whether [RtcPeerConnection] can run on this target:
 * - [BrowserDelegated]: the connection is created over a platform-provided implementation.
 * - [Native]: the connection runs natively on this target.
 * - [Unavailable]: no supported path; [Unavailable.reason] tells why.
 */
public sealed interface PeerConnectionSupport {
    /** Creates connections through a platform-provided implementation. */
    public interface BrowserDelegated : PeerConnectionSupport {
        /**
         * Omitting iceServers passes an empty list, not null, so implementations always receive a
         * list.
         */
        public fun create(
            scope: CoroutineScope,
            iceServers: List<IceServer> = emptyList(),
        ): RtcPeerConnection
    }

    /** The connection runs natively on this target. */
    public object Native : PeerConnectionSupport

    /** No usable peer-connection capability on this target. */
    public data class Unavailable(
        val reason: PeerConnectionUnavailableReason,
    ) : PeerConnectionSupport
}
