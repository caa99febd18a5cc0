/*
 * Builds a JVM interface-change trigger from the default JVM network monitor, whose state flow is
 * reduced to a link topology before it serves as a signal.
 */
@file:JvmName("InterfaceChangeTrigger_jvmMainKt")

package com.elbevel.webrtc.ice

import com.elbevel.socket.NetworkMonitor
import com.elbevel.socket.defaultJvmNetworkMonitor
import kotlinx.coroutines.flow.map
import kotlin.time.Duration

/**
 * Mapping each state to a LinkTopology means states that differ only in internet access yield
 * equal values.
 */
public fun platformInterfaceChangeTrigger(
    pollInterval: Duration,
): InterfaceChangeTrigger =
    InterfaceChangeTrigger.Signalled(
        platformMonitorSignals<NetworkMonitor<*>>(
            open = { defaultJvmNetworkMonitor() },
            signals = { monitor ->
                listOf(
                    monitor.state.map { state -> state.linkTopology() },
                )
            },
            close = NetworkMonitor<*>::close,
        ),
    )
