package com.elbevel.webrtc

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.Connection
import com.elbevel.webrtc.ice.MdnsEndpoint
import com.elbevel.webrtc.sctp.datachannel.DataChannelConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A WebRTC peer connection for data channels: descriptions and candidate lines are exchanged
 * through the application's signalling, then ICE, DTLS and SCTP connect.
 */
@SubclassOptInRequired(ExternalRtcPeerConnectionImplementation::class)
public interface PeerConnection {
    public val connectionState: StateFlow<PeerConnectionState>

    /** This peer's `candidate:` lines, each tagged with the ufrag of its generation. */
    public val localCandidates: Flow<String>

    /** The channels that the peer opens. */
    public val dataChannels: Flow<Connection<ReadBuffer>>

    public val diagnostics: Flow<SessionDiagnostic>

    public suspend fun createOffer(): String

    public suspend fun createAnswer(): String

    /** Applies the peer's offer or answer; throws [JsepStateException] when JSEP rejects it. */
    public suspend fun setRemoteDescription(sdp: String)

    public suspend fun addRemoteCandidate(line: String)

    /** A channel usable at once; its messages flow once the connection is up. */
    public fun createDataChannel(config: DataChannelConfig = DataChannelConfig()): Connection<ReadBuffer>

    /** New ICE credentials for the next offer; the current path carries data meanwhile. */
    public suspend fun restartIce()

    public suspend fun close()
}

/** The same interface as [PeerConnection], under the name of its platform counterparts. */
public typealias RtcPeerConnection = PeerConnection

/** A peer connection that runs natively in [scope]. */
public fun PeerConnection(
    scope: CoroutineScope,
    config: PeerConnectionConfig = PeerConnectionConfig(),
): PeerConnection = NativePeerConnection(config.dialTimeout, scope, config, Channel(DIAGNOSTIC_BUFFER))

/**
 * Returns a copy of this config whose mDNS resolver is the passed [MdnsEndpoint] and whose
 * advertise policy advertises through the same endpoint ([MdnsAdvertisePolicy.Advertise]).
 */
public fun PeerConnectionConfig.withMulticastMdns(endpoint: MdnsEndpoint): PeerConnectionConfig =
    copy(mdnsResolver = endpoint, mdnsAdvertisePolicy = MdnsAdvertisePolicy.Advertise(endpoint))

private const val DIAGNOSTIC_BUFFER = 64
