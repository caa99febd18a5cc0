package com.elbevel.webrtc.ice

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.AddressFamily
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.webrtc.stun.IpAddress

/** Why a datagram got no answer. */
public sealed interface MdnsSilenceReason {
    public data object NotAQuery : MdnsSilenceReason

    public data object Malformed : MdnsSilenceReason

    public data object NoQuestions : MdnsSilenceReason

    /** The first question asked for [name], which is not advertised here. */
    public data class NotOurs(
        val name: MdnsHostName,
    ) : MdnsSilenceReason

    /** The first question asked for a record type, [qType], that its name does not have. */
    public data class UnsupportedType(
        val qType: Int,
    ) : MdnsSilenceReason
}

/** Where an answer goes. */
public sealed interface MdnsDestination {
    /** Back to the querier at [to]. */
    public data class Unicast(
        val to: SocketAddress,
    ) : MdnsDestination

    /** To the mDNS group. */
    public data object Multicast : MdnsDestination
}

/** The outcome of withdrawing a name. */
public sealed interface MdnsWithdrawal {
    /** [payload] is the goodbye datagram for [name], which stood for [withdrawn]. */
    public data class Goodbye(
        val name: MdnsHostName,
        val withdrawn: IpAddress,
        val payload: ReadBuffer,
    ) : MdnsWithdrawal

    public data object NotAdvertised : MdnsWithdrawal
}

/** Publishes `.local` names. */
public interface MdnsAdvertiser {
    public fun advertise(
        name: MdnsHostName,
        address: IpAddress,
    )
}

/** Looks up `.local` names. */
public interface MdnsResolver {
    /** The address of [name], or null when nobody answers. */
    public suspend fun resolve(name: MdnsHostName): IpAddress?
}

/** A UDP socket bound to the mDNS port that has joined [group]. */
public class MdnsGroupSocket(
    public val channel: AddressedDatagramChannel,
    public val group: SocketAddress,
)

public sealed interface MdnsGroupBinding {
    public data class Bound(
        val socket: MdnsGroupSocket,
    ) : MdnsGroupBinding

    public data object Unavailable : MdnsGroupBinding
}

/** Binds the mDNS group socket of an address family. */
public interface MdnsMulticastBinder {
    public suspend fun bind(family: AddressFamily): MdnsGroupBinding
}
