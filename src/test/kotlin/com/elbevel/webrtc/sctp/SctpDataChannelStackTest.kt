/*
 * Runs a client stack and a server stack against each other over in-memory channels. It checks
 * that a channel opens on the peer with its configuration and that messages, including empty ones,
 * flow both ways. It also checks that closing a channel or shutting down the association reaches
 * the peer, that an abort carries its reason and makes later calls fail, and that an unanswered
 * handshake gives up. Each test runs on the default dispatcher within a timeout, in a scope that
 * is cancelled afterwards so the stacks' background work stops.
 */
package com.elbevel.webrtc.sctp

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.default
import com.elbevel.webrtc.sctp.association.SctpAssociationState
import com.elbevel.webrtc.sctp.association.SctpFailureReason
import com.elbevel.webrtc.sctp.association.SctpReliability
import com.elbevel.webrtc.sctp.datachannel.DataChannelConfig
import com.elbevel.webrtc.sctp.datachannel.SctpClosedException
import com.elbevel.webrtc.sctp.datachannel.SctpDataChannelStack
import com.elbevel.webrtc.sctp.datachannel.SctpDatagramTransport
import com.elbevel.webrtc.sctp.datachannel.SctpRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.milliseconds

class SctpDataChannelStackTest {
    /**
     * A transport whose sends go to outbox and whose receives come from inbox. Two pipes over the
     * same two channels, crossed, form a link.
     */
    private class Pipe(
        val inbox: Channel<ReadBuffer>,
        val outbox: Channel<ReadBuffer>,
    ) : SctpDatagramTransport {
        override suspend fun send(packet: ReadBuffer) {
            // trySend does not suspend and its result is ignored, so a send after outbox is closed
            // does nothing instead of throwing.
            outbox.trySend(packet)
        }

        /**
         * Suspends until a packet arrives and throws once inbox is closed and empty; the abort
         * test relies on this to break the client's inbound path.
         */
        override suspend fun receive(): ReadBuffer = inbox.receive()

        override fun close() = Unit
    }

    private fun stacks(scope: CoroutineScope): Pair<SctpDataChannelStack, SctpDataChannelStack> {
        val ab = Channel<ReadBuffer>(Channel.UNLIMITED)
        val ba = Channel<ReadBuffer>(Channel.UNLIMITED)
        // The client reads ba and writes ab, and the server does the reverse, so each side's sends
        // land in the other's inbox.
        return SctpDataChannelStack(Pipe(ba, ab), SctpRole.Client, scope) to SctpDataChannelStack(Pipe(ab, ba), SctpRole.Server, scope)
    }

    private fun text(buffer: ReadBuffer) = buffer.readByteArray(buffer.remaining()).decodeToString()

    private fun bytes(text: String) = BufferFactory.default.wrap(text.encodeToByteArray())

    private fun test(block: suspend CoroutineScope.() -> Unit) =
        runBlocking(Dispatchers.Default) {
            // A new parentless Job, so runBlocking does not wait for the stacks' long-running
            // coroutines; cancelling it at the end stops them.
            val scope = CoroutineScope(coroutineContext + kotlinx.coroutines.Job())
            // If a state or message never comes, this fails the test after 10,000 ms instead of
            // hanging.
            withTimeout(10_000) { scope.block() }
            scope.coroutineContext[kotlinx.coroutines.Job]!!.cancel()
        }

    @Test
    fun `a channel opens on the peer with its config and carries messages both ways`() =
        test {
            val (client, server) = stacks(this)
            val config = DataChannelConfig("chat", "proto", DeliveryOrder.Unordered, SctpReliability.MaxRetransmits(3), 7u)
            val local = client.openChannel(config)
            val remote = server.incomingChannels.first()
            assertEquals(config, remote.config)
            // The client's first channel gets id 0; after accepting it, the server's own first
            // channel gets 1.
            assertEquals(0L, local.id)
            local.send(bytes("ping"))
            local.send(bytes(""))
            remote.send(bytes("pong"))
            // Takes the first element of the receive flow twice and expects "ping" and then "", so
            // the empty send arrives as a message of its own.
            assertEquals(listOf("ping", ""), remote.receive().let { flow -> List(2) { text(flow.first()) } })
            assertEquals("pong", text(local.receive().first()))
            assertEquals(1L, server.openChannel(DataChannelConfig()).id)
        }

    @Test
    fun `closing a channel ends the peer's side`() =
        test {
            val (client, server) = stacks(this)
            val local = client.openChannel(DataChannelConfig())
            val remote = server.incomingChannels.first()
            local.send(bytes("last"))
            local.close()
            // toList returns only when the remote's receive flow ends, so the close must end that
            // flow after delivering the message sent before it.
            assertEquals(listOf("last"), remote.receive().toList().map(::text))
        }

    @Test
    fun `shutdown closes both associations`() =
        test {
            val (client, server) = stacks(this)
            // The handshake must finish before the server shuts down.
            client.state.first { it == SctpAssociationState.Established }
            server.shutdown()
            client.state.first { it == SctpAssociationState.Closed }
            server.state.first { it == SctpAssociationState.Closed }
            // A graceful shutdown leaves no failure reason, unlike an abort.
            assertEquals(null, client.failure)
        }

    @Test
    fun `an abort closes the peer with its reason and fails later calls`() =
        test {
            val toServer = Channel<ReadBuffer>(Channel.UNLIMITED)
            val toClient = Channel<ReadBuffer>(Channel.UNLIMITED)
            val client = SctpDataChannelStack(Pipe(toClient, toServer), SctpRole.Client, this)
            val server = SctpDataChannelStack(Pipe(toServer, toClient), SctpRole.Server, this)
            client.state.first { it == SctpAssociationState.Established }
            // The client's inbound path fails, so it aborts the association.
            toClient.close()
            // The server records the client's abort as AbortReceived, and openChannel then throws
            // carrying the same reason.
            server.state.first { it == SctpAssociationState.Closed }
            assertEquals(SctpFailureReason.AbortReceived, server.failure)
            assertEquals(SctpFailureReason.AbortReceived, assertFailsWith<SctpClosedException> { server.openChannel(DataChannelConfig()) }.reason)
        }

    @Test
    fun `a handshake nobody answers times out`() =
        test {
            // Nobody sends to this rendezvous inbox, so the client never hears back. The unlimited
            // outbox keeps every packet it sends so they can be counted.
            val silent = Pipe(Channel(), Channel(Channel.UNLIMITED))
            val client = SctpDataChannelStack(silent, SctpRole.Client, this, 10.milliseconds, 2)
            client.state.first { it == SctpAssociationState.Closed }
            assertEquals(SctpFailureReason.HandshakeTimeout, client.failure)
            // Drains the outbox until tryReceive finds it empty. Three packets are expected with
            // the count of 2 passed above.
            assertEquals(3, generateSequence { silent.outbox.tryReceive().getOrNull() }.count())
        }
}
