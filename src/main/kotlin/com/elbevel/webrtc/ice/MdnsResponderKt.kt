@file:JvmName("MdnsResponderKt")

package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.AddressedDatagramSink
import com.elbevel.buffer.flow.Datagram
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress

/** The well-known mDNS UDP port. */
public const val MDNS_UDP_PORT: Int = 5353

/** QTYPE ANY: a question of this type matches any record type. */
internal const val TYPE_ANY: Int = 255

/**
 * One cycle of the mDNS loop: hands [datagram] to [MdnsResponder.respond] and, for an
 * [MdnsResponse.Answer], sends the payload over [channel] — to the querier for a unicast answer,
 * to [group] for a multicast one.
 *
 * @return what [MdnsResponder.respond] returned for the datagram.
 */
public suspend fun MdnsResponder.serveOne(
    channel: AddressedDatagramSink,
    datagram: Datagram,
    group: SocketAddress,
): MdnsResponse {
    // The datagram's source address decides the reply shape and the unicast target, so it must be
    // the querier's real address.
    val response = respond(datagram.payload, datagram.peer)
    if (response is MdnsResponse.Answer) {
        val to =
            when (val dest = response.destination) {
                is MdnsDestination.Unicast -> dest.to
                MdnsDestination.Multicast -> group
            }
        // A silent outcome sends nothing, but it is still returned to the caller.
        channel.send(response.payload, to)
    }
    return response
}

/**
 * The full loop over [channel] until it closes, passing each datagram's outcome to [onResponse].
 */
public suspend fun MdnsResponder.serve(
    channel: AddressedDatagramChannel,
    group: SocketAddress,
    onResponse: (MdnsResponse) -> Unit = {},
) {
    // This loop ends only on Closed. An exception from send or from onResponse leaves the loop and
    // propagates to the caller. onResponse runs after the send, so a slow callback holds up the
    // next receive.
    while (true) {
        val received =
            when (val result = channel.receiveOrClosed()) {
                is DatagramReadResult.Received -> result.datagram
                is DatagramReadResult.Closed -> return
            }
        onResponse(serveOne(channel, received, group))
    }
}
