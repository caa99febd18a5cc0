package com.elbevel.webrtc.ice

import com.elbevel.buffer.ReadBuffer
import com.elbevel.webrtc.stun.TransportAddress

/**
 * One output emitted by the ICE agent.
 */
public sealed interface IceOutput {
    /**
     * A datagram to transmit: [data] leaving from local base [fromBase] toward remote [to].
     */
    public data class Transmit(
        public val fromBase: TransportAddress,
        public val to: TransportAddress,
        public val data: ReadBuffer,
    ) : IceOutput

    /** The overall [IceConnectionState] changed. */
    public data class ConnectionStateChanged(
        public val state: IceConnectionState,
    ) : IceOutput

    /** The selected path changed to [path]. */
    public data class PathChanged(
        public val path: IcePath,
    ) : IceOutput

    /** A remote candidate was discarded for [reason]. */
    public data class RemoteCandidateDiscarded(
        public val candidate: IceCandidate,
        public val reason: CandidateDiscardReason,
    ) : IceOutput
}
