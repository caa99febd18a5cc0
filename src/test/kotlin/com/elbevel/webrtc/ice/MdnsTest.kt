/*
 * Exercises MdnsResponder on hand-built DNS packets, then over real UDP sockets on loopback, and
 * finally two MdnsEndpoint instances that advertise and resolve across multicast. `query` builds a
 * 12-byte header and one question per (name, type), and each case checks the exact MdnsResponse or
 * the MdnsSilenceReason returned. The reply's destination depends on the sender's port: a peer on
 * the mDNS port gets a multicast answer, and any other port gets a unicast legacy answer that
 * echoes the query id.
 */
package com.elbevel.webrtc.ice

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.copyRemaining
import com.elbevel.buffer.default
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.udp.UdpSocket
import com.elbevel.webrtc.stun.IpAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

class MdnsTest {
    private val v4 = IpAddress.ofLiteral("127.0.0.1")
    /**
     * Source port 5353, the mDNS port, gets a multicast reply with id 0; port 49152 is a legacy
     * querier and gets a unicast reply that keeps the id.
     */
    private val multicastPeer = SocketAddress("127.0.0.1", MDNS_UDP_PORT)
    private val legacyPeer = SocketAddress("127.0.0.1", 49152)

    /** A query with id 0x1234 and one question per (name, type). */
    private fun query(vararg questions: Pair<String, Int>): ReadBuffer {
        // Header fields in order: id, flags 0 (a query), question count, answer count 0, and the
        // authority and additional counts written together as one zero int.
        val out = ByteBuffer.allocate(512).putShort(0x1234).putShort(0).putShort(questions.size.toShort()).putShort(0).putInt(0)
        for ((name, type) in questions) {
            // Each label is written as a length byte followed by its bytes; the test names are
            // ASCII, so the length in characters equals the length in bytes.
            name.split('.').forEach { out.put(it.length.toByte()).put(it.toByteArray()) }
            // A zero byte ends the name, followed by the type and class 1 (IN).
            out.put(0).putShort(type.toShort()).putShort(1)
        }
        return BufferFactory.default.wrap(out.array().copyOf(out.position()))
    }

    private fun silence(response: MdnsResponse) = assertIs<MdnsResponse.Silent>(response).reason

    @Test
    fun `the responder answers its names in the shape the querier needs`() {
        val responder = MdnsResponder()
        responder.advertise(MdnsHostName("Host.local"), v4)
        // Lookup ignores case.
        assertEquals(v4, responder.addressOf(MdnsHostName("HOST.LOCAL")))
        // The advertised name is stored lower-cased.
        assertEquals(setOf(MdnsHostName("host.local")), responder.advertisedNames)

        // Type 1 is an A record; the sender is on port 5353, so the answer goes to multicast.
        val shared = assertIs<MdnsResponse.Answer>(responder.respond(query("hOST.local" to 1), multicastPeer))
        assertEquals(MdnsDestination.Multicast, shared.destination)
        // The answer echoes the querier's spelling, not the stored lower-case form.
        assertEquals(listOf(MdnsHostName("hOST.local")), shared.names)
        assertEquals(listOf(MdnsMessage.AnswerRecord("hOST.local", v4)), MdnsMessage.decodeAnswers(shared.payload))
        // A multicast reply carries id 0.
        assertEquals(0, ByteBuffer.wrap(shared.payload.copyRemaining()).getShort().toInt())

        // The first question is not ours and is skipped; type 255 (ANY) for host.local is
        // answered, and the legacy sender's id 0x1234 is echoed.
        val legacy = assertIs<MdnsResponse.Answer>(responder.respond(query("other.local" to 1, "host.local" to 255), legacyPeer))
        assertEquals(MdnsDestination.Unicast(legacyPeer), legacy.destination)
        assertEquals(listOf(MdnsHostName("host.local")), legacy.names)
        assertEquals(0x1234, legacy.payload.readShort().toInt())

        // Feeding the responder its own response is rejected as not being a query.
        assertEquals(MdnsSilenceReason.NotAQuery, silence(responder.respond(shared.payload, multicastPeer)))
        // Three bytes are shorter than the 12-byte header.
        assertEquals(MdnsSilenceReason.Malformed, silence(responder.respond(BufferFactory.default.wrap(byteArrayOf(0, 0, 0)), multicastPeer)))
        // A name that runs to the end without its zero byte, and a pointer past the end.
        for (name in listOf(byteArrayOf(3, 97, 98, 99), byteArrayOf(0xC0.toByte(), 0x40))) {
            // The header has a zero id and zero flags (the int), a question count of 1 and zero
            // other counts, followed by the broken name.
            val truncated = ByteBuffer.allocate(12 + name.size).putInt(0).putShort(1).put(ByteArray(6)).put(name).array()
            assertEquals(MdnsSilenceReason.Malformed, silence(responder.respond(BufferFactory.default.wrap(truncated), multicastPeer)))
            // Byte 2 set to 0x84 turns on the response and authoritative flags; decodeAnswers
            // returns an empty list for the broken name rather than throwing.
            assertEquals(emptyList(), MdnsMessage.decodeAnswers(BufferFactory.default.wrap(truncated.also { it[2] = 0x84.toByte() })))
        }
        assertEquals(MdnsSilenceReason.NoQuestions, silence(responder.respond(query(), multicastPeer)))
        // The first question is foreign, and the reason names it, even though the second question
        // is for an advertised name.
        assertEquals(MdnsSilenceReason.NotOurs(MdnsHostName("x.local")), silence(responder.respond(query("x.local" to 1, "host.local" to 28), multicastPeer)))
        // host.local is advertised, but type 28 (AAAA) is not answered.
        assertEquals(MdnsSilenceReason.UnsupportedType(28), silence(responder.respond(query("host.local" to 28), multicastPeer)))
    }

    @Test
    fun `withdrawing sends a goodbye in the caller's spelling`() {
        val responder = MdnsResponder()
        responder.advertise(MdnsHostName("host.local"), v4)
        val goodbye = assertIs<MdnsWithdrawal.Goodbye>(responder.withdraw(MdnsHostName("HOST.local")))
        // The goodbye record uses the spelling passed to withdraw.
        assertEquals(listOf(MdnsMessage.AnswerRecord("HOST.local", v4)), MdnsMessage.decodeAnswers(goodbye.payload))
        val bytes = goodbye.payload.readByteArray(goodbye.payload.remaining())
        // The last record ends with TTL (4 bytes), data length (2) and the IPv4 address (4), so
        // size - 10 is where the TTL starts; a zero TTL marks a goodbye.
        assertEquals(0, ByteBuffer.wrap(bytes, bytes.size - 10, 4).getInt())
        // The first withdraw removed the name, so a second one finds nothing, whatever the case.
        assertEquals(MdnsWithdrawal.NotAdvertised, responder.withdraw(MdnsHostName("host.local")))
    }

    @Test
    fun `the serve loop answers a query over loopback and ends on close`() =
        runBlocking(Dispatchers.Default) {
            val responder = MdnsResponder().apply { advertise(MdnsHostName("host.local"), v4) }
            // Both sockets use ephemeral ports, so the client's query does not come from 5353 and
            // the reply is unicast back to the client.
            val server = UdpSocket.bind(SocketAddress("127.0.0.1", 0))
            val client = UdpSocket.bind(SocketAddress("127.0.0.1", 0))
            val serving = launch { responder.serve(server, SocketAddress("224.0.0.251", MDNS_UDP_PORT)) }
            client.send(query("host.local" to 1), server.localAddress)
            // The reply must arrive within 5 s, and it must be a Received result.
            val reply = withTimeout(5_000) { assertIs<DatagramReadResult.Received>(client.receive()) }
            assertEquals(listOf(MdnsMessage.AnswerRecord("host.local", v4)), MdnsMessage.decodeAnswers(reply.datagram.payload))
            // Closing the server socket has to end the serve loop; the join below fails on timeout
            // if it does not.
            server.close()
            withTimeout(5_000) { serving.join() }
            client.close()
        }

    @Test
    fun `an endpoint resolves a name that another endpoint advertises over multicast`() =
        runBlocking(Dispatchers.Default) {
            // Both endpoints run in a detached scope that the test cancels itself at the end.
            val scope = CoroutineScope(coroutineContext + Job())
            val advertiser = assertNotNull(MdnsEndpoint.open(scope))
            val resolver = assertNotNull(MdnsEndpoint.open(scope))
            advertiser.advertise(MdnsHostName("peer.local"), v4)
            // Resolution crosses endpoints over real multicast and ignores case.
            assertEquals(v4, resolver.resolve(MdnsHostName("Peer.local")))
            // A name nobody advertises resolves to null, not an error.
            assertEquals(null, resolver.resolve(MdnsHostName("nobody.local")))
            advertiser.close()
            resolver.close()
            scope.cancel()
        }
}
