package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.AddressFamily
import com.elbevel.socket.udp.MulticastInterface
import com.elbevel.socket.udp.MulticastMembership
import com.elbevel.socket.udp.UdpChannel
import com.elbevel.socket.udp.UdpSocket
import java.util.concurrent.CancellationException

/**
 * mDNS multicast binding backed by `socket-udp`'s joinable
 * multicast-bound channel.
 *
 * Binds UDP/5353 via the `bindMulticast` spelling, joins the family's mDNS
 * link-local group on the default interface, and reports a typed outcome.
 * mDNS never raises: any failure collapses to
 * [MdnsGroupBinding.Unavailable]. Only coroutine cancellation
 * propagates.
 */
public class SocketUdpMdnsBinder : MdnsMulticastBinder {
    override suspend fun bind(family: AddressFamily): MdnsGroupBinding {
        var channel: UdpChannel? = null
        try {
            val ipv4 = family == AddressFamily.IPv4
            channel = UdpSocket.bindMulticast(MDNS_UDP_PORT, family)
            val group = UdpSocket.resolve(if (ipv4) "224.0.0.251" else "ff02::fb", MDNS_UDP_PORT)
            // Joining after the bind means a failed join lands in the catch, which closes the
            // socket and yields Unavailable.
            channel.joinGroup(MulticastMembership(group, MulticastInterface.Default))
            // Outgoing mDNS datagrams use a multicast TTL of 255.
            channel.setTimeToLive(255u)
            return MdnsGroupBinding.Bound(MdnsGroupSocket(channel, group))
        } catch (c: CancellationException) {
            // Rethrown ahead of the catch-all so coroutine cancellation is never turned into
            // Unavailable.
            throw c
        } catch (e: Exception) {
            channel?.close()
            return MdnsGroupBinding.Unavailable
        }
    }
}
