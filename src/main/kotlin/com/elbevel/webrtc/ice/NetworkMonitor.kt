package com.elbevel.webrtc.ice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlin.time.Duration

/** Reports changes of the local interfaces, and enumerations that failed. */
public interface NetworkMonitor {
    public val changes: Flow<InterfaceChange>

    public val probeFailures: Flow<InterfaceEnumerationFailure>
}

/** The local interfaces went from [previous] to [current]. */
public data class InterfaceChange(
    val previous: InterfaceSnapshot,
    val current: InterfaceSnapshot.Enumerated,
)

/** What makes a [SystemNetworkMonitor] enumerate the interfaces again. */
public sealed interface InterfaceChangeTrigger {
    /** Each element of [signals] is a hint that the interfaces may have changed. */
    public data class Signalled(
        val signals: Flow<Unit>,
    ) : InterfaceChangeTrigger

    /** No platform signal: enumerate every [interval]; [reason] says why. */
    public data class Polled(
        val interval: Duration,
        val reason: ReactivityDegradation,
    ) : InterfaceChangeTrigger
}

/**
 * Enumerates through [enumerator] once now, and again on each signal of [trigger] (a burst within
 * [coalesceWindow] counts once) while [changes] or [probeFailures] is collected.
 */
@OptIn(FlowPreview::class)
public class SystemNetworkMonitor(
    private val enumerator: InterfaceEnumerator,
    trigger: InterfaceChangeTrigger,
    coalesceWindow: Duration = DEFAULT_COALESCE_WINDOW,
) : NetworkMonitor {
    private val snapshot = MutableStateFlow(enumerator.enumerate())

    /** The newest enumeration. */
    public val lastSnapshot: StateFlow<InterfaceSnapshot> = snapshot.asStateFlow()

    private val signals: Flow<Unit> =
        when (trigger) {
            is InterfaceChangeTrigger.Signalled -> trigger.signals
            is InterfaceChangeTrigger.Polled ->
                flow {
                    while (true) {
                        delay(trigger.interval)
                        emit(Unit)
                    }
                }
        }

    private val sweeps: Flow<Any> =
        signals.debounce(coalesceWindow).mapNotNull {
            val previous = snapshot.value
            when (val current = enumerator.enumerate().also { snapshot.value = it }) {
                is InterfaceSnapshot.Unavailable -> current
                is InterfaceSnapshot.Enumerated -> if (current == previous) null else InterfaceChange(previous, current)
            }
        }.shareIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.WhileSubscribed())

    override val changes: Flow<InterfaceChange> = sweeps.filterIsInstance()

    override val probeFailures: Flow<InterfaceEnumerationFailure> =
        sweeps.filterIsInstance<InterfaceSnapshot.Unavailable>().map { it.reason }
}
