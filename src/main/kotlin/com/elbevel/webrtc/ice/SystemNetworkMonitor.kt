package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.SocketAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * The default coalescing window for collapsing a burst of interface
 * events into one [InterfaceChange].
 */
public val DEFAULT_COALESCE_WINDOW: Duration = 20.milliseconds

/**
 * The default safety-net poll interval for platforms without a usable
 * reactive route-monitoring API (see [InterfaceChangeTrigger.Polled]).
 */
public val DEFAULT_INTERFACE_POLL_INTERVAL: Duration = 5.seconds

// Port used for the addresses of enumerated local interfaces.
private const val INTERFACE_NO_PORT: Int = 0

/**
 * Opens a platform monitor with [open], emits [Unit] whenever any of its
 * [signals] changes after its initial value, and releases the monitor with
 * [close] when collection ends.
 */
public fun <M> platformMonitorSignals(
    open: () -> M,
    signals: (M) -> List<Flow<Any>>,
    close: (M) -> Unit,
): Flow<Unit> =
    flow {
        // Opened outside the try, so if open throws there is no monitor and close is never called.
        val monitor = open()
        try {
            // Each signal drops its initial value and repeats of the same value. For example, a
            // signal emitting A, A, B produces exactly one Unit, for B.
            merge(*signals(monitor).map { it.distinctUntilChanged().drop(1) }.toTypedArray())
                .collect { emit(Unit) }
        } finally {
            // Runs on normal end, failure or cancellation of collection, so the monitor is always
            // released once opened.
            close(monitor)
        }
    }

/**
 * Maps the platform [InterfaceChangeTrigger] shapes to
 * [NetworkMonitorSupport], enumerating the baseline snapshot once:
 * - [InterfaceChangeTrigger.Signalled] → [NetworkMonitorSupport.Watching];
 * - [InterfaceChangeTrigger.Polled] with a *successful* baseline →
 *   [NetworkMonitorSupport.Degraded] carrying the trigger's reason;
 * - a failed baseline ([InterfaceSnapshot.Unavailable]) →
 *   [NetworkMonitorSupport.Unavailable] carrying the enumerator's reason.
 */
public fun systemNetworkMonitor(pollInterval: Duration = DEFAULT_INTERFACE_POLL_INTERVAL): NetworkMonitorSupport {
    val trigger = platformInterfaceChangeTrigger(pollInterval)
    val monitor = SystemNetworkMonitor(systemInterfaceEnumerator(), trigger)
    // The baseline is read once, here; later snapshots do not change the returned support kind.
    return when (val baseline = monitor.lastSnapshot.value) {
        is InterfaceSnapshot.Unavailable -> NetworkMonitorSupport.Unavailable(baseline.reason)
        is InterfaceSnapshot.Enumerated ->
            when (trigger) {
                is InterfaceChangeTrigger.Signalled -> NetworkMonitorSupport.Watching(monitor)

                is InterfaceChangeTrigger.Polled ->
                    NetworkMonitorSupport.Degraded(
                        monitor,
                        trigger.reason,
                    )
            }
    }
}

/**
 * Turns one enumerated `(networkId, ip)` string into a [LocalInterface] with
 * a port-0 [localAddress], or `null` when [ip], without its `%` zone suffix,
 * is empty or not a literal IPv4/IPv6 address.
 */
public fun localInterfaceOrNull(
    networkId: NetworkId,
    ip: String,
): LocalInterface? {
    // Strips the zone, for example "fe80::1%eth0" becomes "fe80::1"; an input like "%eth0" leaves
    // an empty literal.
    val literal = ip.substringBefore('%')
    if (literal.isEmpty()) return null
    return try {
        LocalInterface(
            networkId = networkId,
            localAddress = SocketAddress.ofLiteral(literal, port = INTERFACE_NO_PORT),
        )
    } catch (e: IllegalArgumentException) {
        null // not a literal IP (unresolved name or non-IP garbage)
    }
}
