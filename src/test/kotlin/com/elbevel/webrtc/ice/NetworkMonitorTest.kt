/*
 * Checks SystemNetworkMonitor against the real system and against a fake enumerator. The first
 * test subscribes to `changes`, adds an address to loopback with the `ip` command and expects one
 * change that lists it, with `lastSnapshot` holding the same snapshot. The second test feeds a
 * single trigger signal to an enumerator that always fails, and expects the failure to come out on
 * `probeFailures`.
 */
package com.elbevel.webrtc.ice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class NetworkMonitorTest {
    @Test
    fun `an address added to loopback is one change`() =
        runBlocking(Dispatchers.Default) {
            // The test fails unless the system reports that it can watch interfaces.
            val monitor = assertIs<NetworkMonitorSupport.Watching>(systemNetworkMonitor()).monitor
            // The collector is started before the address is added, so the change cannot be
            // missed.
            val change = async { withTimeout(10_000) { monitor.changes.first() } }
            // The test JVM has a network namespace of its own, so this address stays in it.
            delay(1_000)
            // `ip addr add` must exit with 0, which needs the `ip` tool and the right to change
            // the interface.
            assertEquals(0, ProcessBuilder("ip", "addr", "add", "127.0.0.2/8", "dev", "lo").inheritIO().start().waitFor())
            val current = change.await().current.interfaces.map { it.localAddress.host }
            assertTrue("127.0.0.2" in current)
            // Once the change is reported, the monitor's last snapshot equals the change's current
            // snapshot.
            assertEquals(change.await().current, monitor.lastSnapshot.value)
        }

    @Test
    fun `a failed enumeration is a probe failure`() =
        runBlocking(Dispatchers.Default) {
            val failure = InterfaceEnumerationFailure.EnumerationFailed("no interfaces")
            val enumerator =
                object : InterfaceEnumerator {
                    // Every enumeration fails with the same failure value.
                    override fun enumerate(): InterfaceSnapshot = InterfaceSnapshot.Unavailable(failure)
                }
            // The one Unit triggers a single enumeration, and its failure is emitted as a probe
            // failure rather than a change.
            val monitor = SystemNetworkMonitor(enumerator, InterfaceChangeTrigger.Signalled(flowOf(Unit)))
            assertEquals(failure, withTimeout(10_000) { monitor.probeFailures.first() })
        }
}
