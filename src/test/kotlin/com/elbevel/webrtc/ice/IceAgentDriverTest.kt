/*
 * Connects two IceAgentDriver instances, one controlling and one controlled, in a scope private to
 * each test. `peers` starts coroutines that format each gathered candidate with its ufrag, record
 * the line and add it to the other driver, and then `exchange` sets each driver's remote
 * credentials from the other and starts gathering. Tests wait on the `state` and `path` flows
 * through `reach` or `first`. A restart requires both drivers to restart and then run `exchange`
 * again.
 */
package com.elbevel.webrtc.ice

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.default
import com.elbevel.webrtc.stun.StunRetransmitPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.time.Duration.Companion.milliseconds

class IceAgentDriverTest {
    /**
     * Checks retransmit after 50 ms and give up after 3 retransmissions, and establishment fails
     * after 1.5 s, so both the failure and the consent-loss cases finish in a few seconds.
     */
    private val config =
        IceConfig(
            ta = 10.milliseconds,
            checkPolicy = StunRetransmitPolicy(50.milliseconds, 3),
            consentInterval = 100.milliseconds,
            consentTimeout = 600.milliseconds,
            establishmentTimeout = 1_500.milliseconds,
        )

    private class Peers(
        val a: IceAgentDriver,
        val b: IceAgentDriver,
        val lines: MutableList<String>,
    )

    /** Two drivers that trade credentials (or wrong passwords) and every gathered candidate line. */
    private suspend fun CoroutineScope.peers(wrongPasswords: Boolean = false): Peers {
        val a = IceAgentDriver(this, IceRole.Controlling, config)
        val b = IceAgentDriver(this, IceRole.Controlled, config)
        val lines = mutableListOf<String>()
        // Lines are tagged with the gathering ufrag, so every recorded line ends with that ufrag;
        // the restart test uses this to find b's old line.
        for ((from, to) in listOf(a to b, b to a)) {
            launch {
                from.localCandidateGathered.collect {
                    val line = IceCandidateLine.format(it.candidate, CandidateGeneration.Tagged(it.ufrag))
                    lines += line
                    to.addRemoteCandidate(line)
                }
            }
        }
        // Credentials and gathering come only after both forwarders have been launched.
        exchange(a, b, wrongPasswords)
        return Peers(a, b, lines)
    }

    private suspend fun exchange(
        a: IceAgentDriver,
        b: IceAgentDriver,
        wrongPasswords: Boolean = false,
    ) {
        for ((from, to) in listOf(a to b, b to a)) {
            // Each driver gets the other's real ufrag; with wrongPasswords set, both receive the
            // password "wrong", so every check fails its integrity check.
            to.setRemoteCredentials(from.localCredentials.ufrag, if (wrongPasswords) IcePassword("wrong") else from.localCredentials.password)
        }
        a.gather()
        b.gather()
    }

    private fun test(block: suspend CoroutineScope.() -> Unit) =
        runBlocking(Dispatchers.Default) {
            // Same pattern as the peer-connection tests: a detached Job, a 20-second limit, and an
            // explicit cancel so the forwarders stop afterwards.
            val scope = CoroutineScope(coroutineContext + Job())
            withTimeout(20_000) { scope.block() }
            scope.coroutineContext[Job]!!.cancel()
        }

    /**
     * Suspends until the state flow holds a value equal to `state`, which lets tests wait for a
     * particular Failed reason.
     */
    private suspend fun IceAgentDriver.reach(state: IceConnectionState) = this.state.first { it == state }

    @Test
    fun `two drivers connect and carry a datagram each way`() =
        test {
            val peers = peers()
            peers.a.reach(IceConnectionState.Connected)
            peers.b.reach(IceConnectionState.Connected)
            assertIs<IcePath.Nominated>(peers.a.path.value)
            // The datagram travels over the nominated path; b must receive the same two bytes.
            peers.a.data.send(BufferFactory.default.wrap(byteArrayOf(20, 1)))
            assertEquals(listOf<Byte>(20, 1), peers.b.data.receive().readByteArray(2).toList())
            peers.b.data.send(BufferFactory.default.wrap(byteArrayOf(23)))
            assertEquals(23, peers.a.data.receive().readByteArray(1)[0].toInt())
        }

    @Test
    fun `wrong passwords never connect and fail at the establishment timeout`() =
        test {
            val peers = peers(wrongPasswords = true)
            // Both sides must fail with the same reason, because neither can ever pass a check.
            val failed = IceConnectionState.Failed(IceFailureReason.EstablishmentTimeout)
            peers.a.reach(failed)
            peers.b.reach(failed)
        }

    @Test
    fun `the peer closing loses consent`() =
        test {
            val peers = peers()
            peers.a.reach(IceConnectionState.Connected)
            // Once b has closed, a's consent checks go unanswered, and after the 600 ms consent
            // timeout a has to fail with ConsentLost.
            peers.b.close()
            peers.a.reach(IceConnectionState.Failed(IceFailureReason.ConsentLost))
        }

    @Test
    fun `a restart nominates again under new ufrags and discards stale lines`() =
        test {
            val peers = peers()
            val (a, b) = peers.a to peers.b
            a.reach(IceConnectionState.Connected)
            val first = assertIs<IcePath.Nominated>(a.path.value).pair
            // The old line is taken before the restart, while b's ufrag is still the first one.
            val oldLine = peers.lines.first { it.endsWith(b.localCredentials.ufrag.value) }
            val oldUfrag = b.localCredentials.ufrag
            a.restart()
            // Right after restart the path reports Restarting, carrying the pair that was
            // nominated before.
            assertEquals(IcePath.Restarting(first), a.path.value)
            b.restart()
            // Both drivers have restarted, so they trade their new credentials and gather again.
            exchange(a, b)
            val second = a.path.first { it is IcePath.Nominated }
            // Nomination under the new ufrags picks a pair unequal to the first.
            assertNotEquals(first, assertIs<IcePath.Nominated>(second).pair)
            assertEquals(IceConnectionState.Connected, a.state.value)
            a.addRemoteCandidate(oldLine)
            // A ufrag a has never applied ("future") is discarded for a different reason than an
            // old one.
            a.addRemoteCandidate(oldLine.replace(oldUfrag.value, "future"))
            // Each first() call is expected to yield the next discard, in the order the two lines
            // were added.
            val discarded = a.remoteCandidateDiscarded
            assertEquals(CandidateDiscardReason.SupersededGeneration(oldUfrag), discarded.first().reason)
            assertEquals(CandidateDiscardReason.UnappliedGenerationOverflow(Ufrag("future")), discarded.first().reason)
        }
}
