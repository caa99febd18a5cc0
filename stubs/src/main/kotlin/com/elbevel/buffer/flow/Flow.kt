// Replacement for the outside library com.elbevel.buffer (not served here): connections and
// addressed datagrams, with only the members this project calls.
package com.elbevel.buffer.flow

import com.elbevel.buffer.ReadBuffer
import kotlinx.coroutines.flow.Flow
import java.net.InetAddress

/** A message connection: [send] one message, [receive] the inbound ones, [close] both ways. */
interface Connection<T> {
    suspend fun send(message: T)

    fun receive(): Flow<T>

    suspend fun close()
}

enum class AddressFamily { IPv4, IPv6 }

/** An IP literal and a port; never a host name. */
data class SocketAddress(
    val host: String,
    val port: Int,
) {
    val family: AddressFamily get() = if (':' in host) AddressFamily.IPv6 else AddressFamily.IPv4

    companion object {
        private val V4 = Regex("""(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}""")
        private val V6 = Regex("""[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*""")

        /** [literal] must be an IPv4 or IPv6 literal; anything else is an IllegalArgumentException. */
        fun ofLiteral(
            literal: String,
            port: Int,
        ): SocketAddress {
            require(V4.matches(literal) || V6.matches(literal)) { "not an IP literal: $literal" }
            val address =
                try {
                    InetAddress.getByName(literal)
                } catch (e: java.net.UnknownHostException) {
                    throw IllegalArgumentException("not an IP literal: $literal", e)
                }
            return SocketAddress(address.hostAddress.substringBefore('%'), port)
        }
    }
}

class Datagram(
    val payload: ReadBuffer,
    val peer: SocketAddress,
)

sealed interface DatagramReadResult {
    class Received(val datagram: Datagram) : DatagramReadResult

    class Closed : DatagramReadResult
}

interface AddressedDatagramSink {
    suspend fun send(
        payload: ReadBuffer,
        to: SocketAddress,
    )
}

interface AddressedDatagramChannel : AddressedDatagramSink {
    /** The next datagram, or [DatagramReadResult.Closed] once the channel is closed. */
    suspend fun receive(): DatagramReadResult

    fun close()
}
