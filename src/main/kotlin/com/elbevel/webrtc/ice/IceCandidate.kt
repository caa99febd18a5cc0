package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.webrtc.stun.TransportAddress

/** An ICE username fragment. */
@JvmInline
public value class Ufrag(
    public val value: String,
)

/** A candidate foundation: candidates that share it share their type and base. */
@JvmInline
public value class Foundation(
    public val value: String,
)

/** The component a candidate serves; data channels use component 1 only. */
@JvmInline
public value class ComponentId(
    public val value: Int,
)

/** The name of the network (interface) a local address belongs to. */
@JvmInline
public value class NetworkId(
    public val value: String,
)

/** A `.local` host name published over mDNS. */
@JvmInline
public value class MdnsHostName(
    public val value: String,
)

/** A UDP host candidate. */
public data class IceCandidate(
    public val foundation: Foundation,
    public val component: ComponentId,
    public val priority: Long,
    public val address: TransportAddress,
)

/** One local address of the network [networkId], with port 0. */
public data class LocalInterface(
    public val networkId: NetworkId,
    public val localAddress: SocketAddress,
)

/** A local candidate as gathered, with the [ufrag] of the generation it was gathered for. */
public data class GatheredCandidate(
    public val candidate: IceCandidate,
    public val ufrag: Ufrag,
)

/** How a local candidate's address is shown in its line. */
public sealed interface CandidatePrivacy {
    /** The address itself. */
    public data object Exposed : CandidatePrivacy

    /** The mDNS [name] that stands for the address. */
    public data class Mdns(
        public val name: MdnsHostName,
    ) : CandidatePrivacy
}
