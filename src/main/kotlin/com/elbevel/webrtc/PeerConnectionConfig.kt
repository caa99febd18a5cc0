package com.elbevel.webrtc

import com.elbevel.webrtc.ice.CandidatePair
import com.elbevel.webrtc.ice.CandidateDiscardReason
import com.elbevel.webrtc.ice.IceConfig
import com.elbevel.webrtc.ice.IceConnectionState
import com.elbevel.webrtc.ice.IceGatheringPolicy
import com.elbevel.webrtc.ice.InterfaceEnumerationFailure
import com.elbevel.webrtc.ice.MdnsResolver
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * How a [PeerConnection] runs. [mdnsResolver] resolves remote `.local` candidates; [dialTimeout]
 * bounds the wait for the association to close in [PeerConnection.close].
 */
public data class PeerConnectionConfig(
    val mdnsResolver: MdnsResolver? = null,
    val mdnsAdvertisePolicy: MdnsAdvertisePolicy = MdnsAdvertisePolicy.Disabled,
    val iceRestartPolicy: IceRestartPolicy = IceRestartPolicy.Manual,
    val iceConfig: IceConfig = IceConfig(),
    val gatheringPolicy: IceGatheringPolicy = IceGatheringPolicy.Default,
    val dialTimeout: Duration = 5.seconds,
)

/** The route a connection uses. */
public sealed interface SelectedPath {
    /** The nominated ICE [pair]. */
    public data class Known(
        val pair: CandidatePair,
    ) : SelectedPath
}

/** Something a live session reports without changing its state. */
public sealed interface SessionDiagnostic {
    public data class IceStateChanged(
        val state: IceConnectionState,
    ) : SessionDiagnostic

    /** The association closed on its own. */
    public data object SctpClosed : SessionDiagnostic

    public data class InterfaceProbeFailed(
        val failure: InterfaceEnumerationFailure,
    ) : SessionDiagnostic

    /** The remote candidate [line] was discarded for [reason]. */
    public data class RemoteCandidateDiscarded(
        val line: String,
        val reason: CandidateDiscardReason,
    ) : SessionDiagnostic
}
