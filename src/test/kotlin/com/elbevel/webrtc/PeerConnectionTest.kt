/*
 * Drives two PeerConnection instances end to end inside one coroutine scope. `link` builds the
 * peers and starts two coroutines that record each peer's local candidate lines and pass them to
 * the other as they appear. `negotiate` runs the offer/answer exchange, and each test then watches
 * the `connectionState` and `diagnostics` flows for the states it expects. Every test body runs
 * through `test`, which gives the peers their own scope, limits the body to 30 seconds and cancels
 * that scope afterwards. The link has to exist before negotiation so that candidates are passed
 * along while they are gathered.
 */
package com.elbevel.webrtc

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.default
import com.elbevel.buffer.flow.Connection
import com.elbevel.webrtc.ice.CandidateDiscardReason
import com.elbevel.webrtc.ice.IceConfig
import com.elbevel.webrtc.ice.InterfaceChange
import com.elbevel.webrtc.ice.InterfaceEnumerationFailure
import com.elbevel.webrtc.ice.InterfaceSnapshot
import com.elbevel.webrtc.ice.MdnsEndpoint
import com.elbevel.webrtc.ice.NetworkMonitor
import com.elbevel.webrtc.ice.Ufrag
import com.elbevel.webrtc.sctp.datachannel.SctpClosedException
import com.elbevel.webrtc.sdp.JsepError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

class PeerConnectionTest {
    /**
     * Short timings (pacing 10 ms, a consent check every 200 ms, consent lost after 1 s) let
     * connection and consent loss happen well within the 30-second limit of `test`.
     */
    private val fast =
        PeerConnectionConfig(
            iceConfig = IceConfig(ta = 10.milliseconds, consentInterval = 200.milliseconds, consentTimeout = 1_000.milliseconds),
        )

    private class Link(
        val a: PeerConnection,
        val b: PeerConnection,
        /** The candidate lines of [a], then of [b], in order. */
        val lines: List<MutableList<String>>,
    )

    /** Two peers whose candidate lines pass to each other as they come. */
    private fun CoroutineScope.link(
        configA: PeerConnectionConfig = fast,
        configB: PeerConnectionConfig = fast,
    ): Link {
        // The lists are synchronized because the forwarding coroutines append to them on
        // Dispatchers.Default while test bodies read them from other threads.
        val link = Link(PeerConnection(this, configA), PeerConnection(this, configB), List(2) { Collections.synchronizedList(mutableListOf<String>()) })
        // Index 0 pairs a with b, so lines[0] collects a's lines and lines[1] collects b's lines,
        // which are the remote lines a receives; the restart test reads lines[1] for that reason.
        for ((index, peers) in listOf(link.a to link.b, link.b to link.a).withIndex()) {
            // The forwarder is launched in the receiver scope, so the cancel at the end of `test`
            // stops it along with the peers.
            launch {
                peers.first.localCandidates.collect {
                    // A line is recorded before it is handed to the other peer, so any line a test
                    // finds in the list has at least been sent on its way.
                    link.lines[index] += it
                    peers.second.addRemoteCandidate(it)
                }
            }
        }
        return link
    }

    /**
     * a always makes the offer and b always answers; b must apply the offer before it can create
     * an answer, and the JSEP test relies on that order.
     */
    private suspend fun Link.negotiate() {
        b.setRemoteDescription(a.createOffer())
        a.setRemoteDescription(b.createAnswer())
    }

    /**
     * Suspends until a Connected state appears and returns it; the cast cannot fail because the
     * predicate matched. Tests compare the returned value to spot a newer Connected state after a
     * restart.
     */
    private suspend fun PeerConnection.connected() = connectionState.first { it is PeerConnectionState.Connected } as PeerConnectionState.Connected

    private fun bytes(text: String) = BufferFactory.default.wrap(text.encodeToByteArray())

    /**
     * Takes only the first buffer that receive() emits and decodes all of its remaining bytes, so
     * a message is expected to arrive as a single buffer.
     */
    private suspend fun Connection<ReadBuffer>.next() = receive().first().let { it.readByteArray(it.remaining()).decodeToString() }

    private fun test(block: suspend CoroutineScope.() -> Unit) =
        runBlocking(Dispatchers.Default) {
            // `Job()` has no parent, so runBlocking neither waits for this scope nor cancels it on
            // its own; withTimeout(30_000) throws if the body stalls.
            val scope = CoroutineScope(coroutineContext + Job())
            withTimeout(30_000) { scope.block() }
            // This explicit cancel stops the forwarders and any peer work still running after the
            // body returns.
            scope.coroutineContext[Job]!!.cancel()
        }

    @Test
    fun `two peers connect and pass messages both ways`() =
        test {
            val link = link()
            // The channel is created before negotiation, while no transport exists yet, and is
            // used only after the connection is up.
            val early = link.a.createDataChannel()
            link.negotiate()
            assertIs<SelectedPath.Known>(link.a.connected().path)
            // b learns of a's channel through its dataChannels flow.
            val remote = link.b.dataChannels.first()
            early.send(bytes("ping"))
            assertEquals("ping", remote.next())
            remote.send(bytes("pong"))
            assertEquals("pong", early.next())
            // Larger than one datagram: it travels in pieces and arrives whole.
            val large = "x".repeat(65_536)
            // 65,536 bytes cannot fit in one datagram, so this checks fragmentation and
            // reassembly.
            early.send(bytes(large))
            assertEquals(large, remote.next())
            // The answering side can also open a channel, after the connection is up.
            link.b.createDataChannel().send(bytes("late"))
            assertEquals("late", link.a.dataChannels.first().next())
        }

    @Test
    fun `JSEP rejects a description without its attributes or in the wrong state`() =
        test {
            val link = link()
            val offer = link.a.createOffer()
            // The regex takes the whole ice-pwd line, CRLF included, out of the offer, so parsing
            // reports exactly MissingAttribute("ice-pwd").
            val error = assertFailsWith<JsepStateException> { link.b.setRemoteDescription(offer.replace(Regex("a=ice-pwd:.*\r\n"), "")) }
            assertEquals(JsepError.MissingAttribute("ice-pwd"), error.error)
            // The rejected offer was not applied, so b has no offer to answer.
            assertIs<JsepError.WrongState>(assertFailsWith<JsepStateException> { link.b.createAnswer() }.error)
            // a is waiting for an answer to its own offer, so applying that offer as a remote
            // description is in the wrong state.
            assertIs<JsepError.WrongState>(assertFailsWith<JsepStateException> { link.a.setRemoteDescription(offer) }.error)
        }

    @Test
    fun `a manual restart reconnects under new ufrags and reports stale lines`() =
        test {
            val link = link()
            link.negotiate()
            val before = link.a.connected()
            // b's first recorded line carries b's first ufrag; for example, "... typ host ufrag
            // abcd" gives "abcd" as the stale ufrag.
            val staleLine = link.lines[1].first()
            val staleUfrag = Ufrag(staleLine.substringAfter(" ufrag "))
            link.a.restartIce()
            // a moves to Restarting before renegotiation, and the later checks depend on that.
            link.a.connectionState.first { it is PeerConnectionState.Restarting }
            // Lines recorded after this count belong to b's new generation.
            val linesBefore = link.lines[1].size
            link.negotiate()
            // Waits for a Connected state different from the earlier one, which shows that the
            // restart produced a new connection.
            assertNotEquals(before, link.a.connectionState.first { it is PeerConnectionState.Connected && it != before })
            // None of b's new-generation lines may reuse the old ufrag.
            assertTrue(link.lines[1].drop(linesBefore).none { staleUfrag.value in it })
            // Adding an old-generation line after the restart has to produce a discard diagnostic.
            link.a.addRemoteCandidate(staleLine)
            // Lines of the new generation that outrun the answer are discarded too; skip those.
            val discarded = link.a.diagnostics.filterIsInstance<SessionDiagnostic.RemoteCandidateDiscarded>().first { it.reason is CandidateDiscardReason.SupersededGeneration }
            assertEquals(CandidateDiscardReason.SupersededGeneration(staleUfrag), discarded.reason)
        }

    @Test
    fun `a network change restarts ICE and a failed probe is reported`() =
        test {
            val changes = MutableSharedFlow<InterfaceChange>()
            val failures = MutableSharedFlow<InterfaceEnumerationFailure>()
            val monitor =
                object : NetworkMonitor {
                    // No-replay shared flows stand in for the platform, so the test decides
                    // exactly when a change or a probe failure happens.
                    override val changes = changes
                    override val probeFailures = failures
                }
            val link = link(fast.copy(iceRestartPolicy = IceRestartPolicy.OnNetworkChange(monitor)))
            link.negotiate()
            val before = link.a.connected()
            // A MutableSharedFlow with no replay drops emissions that have no subscriber, so the
            // test waits until the peer is collecting before it emits.
            changes.subscriptionCount.first { it > 0 }
            // Both snapshots are empty and identical, yet an emitted change is still enough to
            // restart ICE.
            changes.emit(InterfaceChange(InterfaceSnapshot.Enumerated(emptyList()), InterfaceSnapshot.Enumerated(emptyList())))
            link.a.connectionState.first { it is PeerConnectionState.Restarting }
            // The same wait applies to the probe-failure flow.
            failures.subscriptionCount.first { it > 0 }
            failures.emit(InterfaceEnumerationFailure.NoPlatformApi)
            val probe = link.a.diagnostics.filterIsInstance<SessionDiagnostic.InterfaceProbeFailed>().first()
            assertEquals(InterfaceEnumerationFailure.NoPlatformApi, probe.failure)
            // A restart needs a fresh offer and answer before the peers connect again.
            link.negotiate()
            link.a.connectionState.first { it is PeerConnectionState.Connected && it != before }
        }

    @Test
    fun `with multicast mDNS the lines carry local names and the peers connect`() =
        test {
            // Each peer gets its own mDNS endpoint; `open` can return null, and the `!!` makes the
            // test fail in that case.
            val link = link(fast.withMulticastMdns(MdnsEndpoint.open(this)!!), fast.withMulticastMdns(MdnsEndpoint.open(this)!!))
            link.negotiate()
            link.a.connected()
            link.b.connected()
            // The isNotEmpty check keeps `all` from passing vacuously on an empty list; every line
            // must carry a ".local" name in place of an address.
            assertTrue(link.lines.flatten().isNotEmpty() && link.lines.flatten().all { ".local " in it })
        }

    @Test
    fun `closing one peer reports Closed there and ends the other`() =
        test {
            // This peer is never negotiated, so no stack is ever bound to its channel.
            val lone = PeerConnection(this, fast)
            val early = lone.createDataChannel()
            lone.close()
            // Closed before any stack was bound, the channel fails at once.
            assertFailsWith<SctpClosedException> { early.send(bytes("lost")) }
            val link = link()
            link.negotiate()
            link.b.connected()
            link.a.close()
            // The state is already Closed when close returns, so the test reads `value` instead of
            // waiting.
            assertEquals(PeerConnectionState.Closed, link.a.connectionState.value)
            // b has to notice the other side ending and reach Closed without any call to close on
            // b.
            link.b.connectionState.first { it == PeerConnectionState.Closed }
        }
}
