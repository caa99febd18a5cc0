/*
 * Runs mDNS on one group socket in both roles. A coroutine started at construction reads each
 * datagram; it completes pending lookups from A and AAAA answers and hands every other datagram to
 * the responder. Meanwhile resolve sends multicast queries and waits on a per-name deferred that
 * it shares through the pending map. Names are keyed in lower case on both sides, so answers match
 * regardless of case. close closes the channel, and the loop stops when a receive reports Closed.
 */
package com.elbevel.webrtc.ice

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.default
import com.elbevel.buffer.flow.AddressFamily
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.webrtc.stun.IpAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * mDNS over one group socket: answers queries for the names it advertises (through
 * [MdnsResponder] and [serveOne]) and resolves other hosts' names by multicast query.
 */
public class MdnsEndpoint(
    private val socket: MdnsGroupSocket,
    scope: CoroutineScope,
    private val queryInterval: Duration = 300.milliseconds,
    private val queryAttempts: Int = 3,
) : MdnsAdvertiser,
    MdnsResolver {
    private val responder = MdnsResponder()
    /**
     * Holds one deferred for each lower-cased name being resolved; answers for names that are not
     * in the map are dropped.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<IpAddress>>()

    init {
        scope.launch {
            while (true) {
                val datagram =
                    when (val result = socket.channel.receiveOrClosed()) {
                        is DatagramReadResult.Received -> result.datagram
                        is DatagramReadResult.Closed -> break
                    }
                val answers = MdnsMessage.decodeAnswers(datagram.payload)
                // A datagram with no A or AAAA answer goes to the responder, whether it is a query
                // or any other response.
                if (answers.isEmpty()) {
                    responder.serveOne(socket.channel, datagram, socket.group)
                } else {
                    answers.forEach { pending[it.name.lowercase()]?.complete(it.address) }
                }
            }
        }
    }

    override fun advertise(
        name: MdnsHostName,
        address: IpAddress,
    ) {
        responder.advertise(name, address)
    }

    override suspend fun resolve(name: MdnsHostName): IpAddress? {
        val key = name.value.lowercase()
        // Concurrent resolves of the same name share this deferred, so a single answer completes
        // all of them.
        val answer = pending.computeIfAbsent(key) { CompletableDeferred() }
        try {
            // With the defaults this sends three queries 300 ms apart, and resolve returns null
            // after about 900 ms without an answer.
            repeat(queryAttempts) {
                socket.channel.send(MdnsMessage.encodeQuery(name.value, BufferFactory.default), socket.group)
                withTimeoutOrNull(queryInterval) { answer.await() }?.let { return it }
            }
            return null
        } finally {
            // The two-argument remove leaves alone a newer deferred that a later resolve stored
            // after another caller removed this one.
            pending.remove(key, answer)
        }
    }

    public fun close() {
        socket.channel.close()
    }

    public companion object {
        /** An endpoint on the group socket that [binder] binds, or null when it cannot bind one. */
        public suspend fun open(
            scope: CoroutineScope,
            binder: MdnsMulticastBinder = SocketUdpMdnsBinder(),
            family: AddressFamily = AddressFamily.IPv4,
        ): MdnsEndpoint? = (binder.bind(family) as? MdnsGroupBinding.Bound)?.let { MdnsEndpoint(it.socket, scope) }
    }
}
