// Replacement for the outside library com.elbevel.socket (not served here): a network monitor
// that polls java.net.NetworkInterface, with only the members this project calls.
package com.elbevel.socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.net.NetworkInterface
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

sealed interface InternetAccess {
    data object Unobserved : InternetAccess
}

sealed interface NetworkState {
    /** Some interface is up with [addresses]; [internet] tells what is known of the internet. */
    data class Routable(
        val addresses: Set<String>,
        val internet: InternetAccess,
    ) : NetworkState

    data object Offline : NetworkState
}

interface NetworkMonitor<out S : NetworkState> {
    val state: StateFlow<S>

    fun close()
}

private class PollingNetworkMonitor(
    interval: Duration,
) : NetworkMonitor<NetworkState> {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override val state = MutableStateFlow(read())

    init {
        scope.launch {
            while (true) {
                delay(interval)
                state.value = read()
            }
        }
    }

    private fun read(): NetworkState {
        val addresses =
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().filter { it.isUp }
                .flatMap { nic -> nic.inetAddresses.toList().map { "${nic.name}/${it.hostAddress}" } }
                .toSet()
        return if (addresses.isEmpty()) NetworkState.Offline else NetworkState.Routable(addresses, InternetAccess.Unobserved)
    }

    override fun close() {
        scope.cancel()
    }
}

/** A monitor whose state changes whenever the host's interfaces or their addresses change. */
fun defaultJvmNetworkMonitor(pollInterval: Duration = 200.milliseconds): NetworkMonitor<NetworkState> = PollingNetworkMonitor(pollInterval)
