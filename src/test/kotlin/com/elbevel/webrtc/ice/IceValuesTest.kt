/*
 * Checks value types and helpers of the ICE layer in isolation: pair priority for both roles,
 * local preference, unsigned tie-breaker order, formatting and parsing of candidate lines, zone
 * handling for interface addresses, and the filtering of platform monitor signals. Only the
 * monitor case runs a coroutine, and it collects a finite flow to the end.
 */
package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.webrtc.stun.IpAddress
import com.elbevel.webrtc.stun.TransportAddress
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IceValuesTest {
    /**
     * Foundation "1", component 1 and port 9 are fixed, so only the priority and the address
     * differ between candidates.
     */
    private fun candidate(
        priority: Long,
        ip: String = "192.0.2.1",
    ) = IceCandidate(Foundation("1"), ComponentId(1), priority, TransportAddress(IpAddress.ofLiteral(ip), 9u))

    @Test
    fun `both roles compute the same pair priority`() {
        val a = candidate(5)
        val b = candidate(3)
        // Pair priority is 2^32 * min(G, D) + 2 * max(G, D) + (G > D ? 1 : 0), where G is the
        // controlling side's priority. With a = 5 local and controlling: min 3, max 5 and G > D,
        // giving (3 << 32) + 10 + 1.
        val expected = (3uL shl 32) + 2uL * 5uL + 1uL
        assertEquals(expected, CandidatePair(a, b).priority(IceRole.Controlling))
        // Seen from b as controlled, the controlling priority is still a's 5, so the result is the
        // same.
        assertEquals(expected, CandidatePair(b, a).priority(IceRole.Controlled))
        // With b = 3 controlling, G < D, so the +1 falls away.
        assertEquals((3uL shl 32) + 10uL, CandidatePair(b, a).priority(IceRole.Controlling))
    }

    @Test
    fun `the default preference ranks families and interfaces`() {
        val policy = CandidatePreferencePolicy.Default
        // Each expected value is a family rank times 256 plus a low byte: 9213 is 35 * 256 + 253.
        // In these cases index 0 gives 255, index 1 gives 254, index 2 gives 253, and index 256
        // also gives 255.
        assertEquals(9213, policy.localPreference(IpAddress.ofLiteral("10.0.0.1"), 2))
        assertEquals(40 * 256 + 255, policy.localPreference(IpAddress.ofLiteral("2001:db8::1"), 0))
        assertEquals(3 * 256 + 255, policy.localPreference(IpAddress.ofLiteral("fd00::1"), 256))
        assertEquals(1 * 256 + 254, policy.localPreference(IpAddress.ofLiteral("fe80::1"), 1))
        assertEquals(40 * 256 + 255, policy.localPreference(IpAddress.ofLiteral("::1"), 0))
    }

    @Test
    fun `tie-breakers compare unsigned`() {
        // Compared unsigned, -1 is the largest 64-bit value and Long.MIN_VALUE is 2^63, so both
        // exceed the smaller positive values.
        assertTrue(TieBreaker(-1) > TieBreaker(1))
        assertTrue(TieBreaker(0) < TieBreaker(Long.MIN_VALUE))
    }

    @Test
    fun `candidate lines round trip, hide addresses behind mDNS names and reject garbage`() {
        val host = candidate(2130706431, "::1")
        val line = IceCandidateLine.format(host, CandidateGeneration.Tagged(Ufrag("abcd")))
        // The IPv6 address is printed in full, uncompressed form, and the generation tag is
        // appended as "ufrag abcd".
        assertEquals("candidate:1 1 udp 2130706431 0:0:0:0:0:0:0:1 9 typ host ufrag abcd", line)
        // The parser accepts a leading "a=" attribute prefix.
        assertEquals(CandidateParse.Parsed(host, CandidateGeneration.Tagged(Ufrag("abcd"))), IceCandidateLine.parse("a=$line"))
        val hidden = IceCandidateLine.format(host, privacy = CandidatePrivacy.Mdns(MdnsHostName("x.local")))
        // A hidden candidate parses to MdnsHost holding the name, not an address, so it has to be
        // resolved before it can be used.
        assertEquals(CandidateParse.MdnsHost("x.local", 9, ComponentId(1), Foundation("1"), 2130706431), IceCandidateLine.parse(hidden))
        // Rejected in turn: an empty line, TCP transport, a host name that is not a literal, and a
        // port above 65535.
        for (bad in listOf("", "candidate:1 1 tcp 1 ::1 9 typ host", "candidate:1 1 udp 1 host.example 9 typ host", "candidate:1 1 udp 1 ::1 70000 typ host")) {
            assertEquals(CandidateParse.Reject, IceCandidateLine.parse(bad))
        }
    }

    @Test
    fun `interface addresses lose their zone and must be literals`() {
        // The "%eth0" zone is dropped, the address comes back in expanded form, and the port is 0.
        assertEquals(LocalInterface(NetworkId("eth0"), SocketAddress("fe80:0:0:0:0:0:0:1", 0)), localInterfaceOrNull(NetworkId("eth0"), "fe80::1%eth0"))
        assertNull(localInterfaceOrNull(NetworkId("eth0"), "%eth0"))
        assertNull(localInterfaceOrNull(NetworkId("eth0"), "router.local"))
    }

    @Test
    fun `monitor signals skip the first value and repeats, and close the monitor`() =
        runBlocking {
            var closed = false
            // In "A", "A", "B" the first value is skipped, the repeated "A" is skipped, and "B"
            // gives one Unit; the single value of flowOf(1) is skipped as a first value, so
            // exactly one Unit comes out.
            val signals = platformMonitorSignals(open = { "monitor" }, signals = { listOf(flowOf("A", "A", "B"), flowOf(1)) }, close = { closed = true })
            assertEquals(listOf(Unit), signals.toList())
            // Once the flows end, the close callback has run.
            assertTrue(closed)
        }
}
