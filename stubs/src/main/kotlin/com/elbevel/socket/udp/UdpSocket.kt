// Replacement for the outside library com.elbevel.socket (not served here): UDP sockets over
// java.nio.channels.DatagramChannel, with only the members this project calls. The default
// multicast interface is loopback, so multicast never leaves this machine.
package com.elbevel.socket.udp

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.copyRemaining
import com.elbevel.buffer.default
import com.elbevel.buffer.flow.AddressFamily
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.Datagram
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel

sealed interface MulticastInterface {
    /** The loopback interface in this replacement. */
    data object Default : MulticastInterface
}

class MulticastMembership(
    val group: SocketAddress,
    networkInterface: MulticastInterface,
)

/** A bound UDP socket. */
class UdpChannel internal constructor(
    private val channel: DatagramChannel,
) : AddressedDatagramChannel {
    val localAddress: SocketAddress = (channel.localAddress as InetSocketAddress).toSocketAddress()

    override suspend fun send(
        payload: ReadBuffer,
        to: SocketAddress,
    ) {
        val bytes = ByteBuffer.wrap(payload.copyRemaining())
        runInterruptible(Dispatchers.IO) { channel.send(bytes, InetSocketAddress(InetAddress.getByName(to.host), to.port)) }
    }

    override suspend fun receive(): DatagramReadResult {
        val bytes = ByteBuffer.allocate(65536)
        val from =
            try {
                runInterruptible(Dispatchers.IO) { channel.receive(bytes) } as InetSocketAddress
            } catch (e: ClosedChannelException) {
                return DatagramReadResult.Closed()
            }
        bytes.flip()
        val payload = ByteArray(bytes.remaining()).also { bytes.get(it) }
        return DatagramReadResult.Received(Datagram(BufferFactory.default.wrap(payload), from.toSocketAddress()))
    }

    fun joinGroup(membership: MulticastMembership) {
        channel.join(InetAddress.getByName(membership.group.host), loopback())
    }

    fun setTimeToLive(ttl: UByte) {
        channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl.toInt())
    }

    override fun close() {
        channel.close()
    }
}

object UdpSocket {
    /** Binds a UDP socket to [local]; port 0 takes any free port. */
    fun bind(local: SocketAddress): UdpChannel {
        val channel = DatagramChannel.open(family(local.family))
        channel.bind(InetSocketAddress(InetAddress.getByName(local.host), local.port))
        return UdpChannel(channel)
    }

    /** Binds [port] on every address of [family], shared with other sockets, ready to join a group. */
    fun bindMulticast(
        port: Int,
        family: AddressFamily,
    ): UdpChannel {
        val channel = DatagramChannel.open(family(family))
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
        channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, loopback())
        channel.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true)
        channel.bind(InetSocketAddress(port))
        return UdpChannel(channel)
    }

    fun resolve(
        host: String,
        port: Int,
    ): SocketAddress = SocketAddress(InetAddress.getByName(host).hostAddress, port)
}

private fun family(family: AddressFamily) = if (family == AddressFamily.IPv4) StandardProtocolFamily.INET else StandardProtocolFamily.INET6

private fun loopback(): NetworkInterface = NetworkInterface.networkInterfaces().filter { it.isLoopback }.findFirst().orElseThrow()

private fun InetSocketAddress.toSocketAddress() = SocketAddress(address.hostAddress.substringBefore('%'), port)
