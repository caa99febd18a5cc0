package com.elbevel.webrtc

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.Connection
import com.elbevel.webrtc.ice.IceAgentDriver
import com.elbevel.webrtc.ice.IceConnectionState
import com.elbevel.webrtc.ice.IcePath
import com.elbevel.webrtc.sctp.association.SctpAssociationState
import com.elbevel.webrtc.sctp.datachannel.SctpDataChannelStack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * The real (non-fake) [PeerConnection] implementation.
 */
public class NativePeerConnection internal constructor(
    private val dialTimeout: Duration,
) : PeerConnection {

    private val _connectionState = MutableStateFlow<PeerConnectionState>(PeerConnectionState.Connecting)
    public override val connectionState: StateFlow<PeerConnectionState> =
        _connectionState.asStateFlow()

    private var stack: SctpDataChannelStack? = null
    private var closed: Boolean = false

    // ─── close ───────────────────────────────────────────────────────────────────────────────

    override suspend fun close() {
        // Set before waiting so the association watcher does not also report Closed during the
        // wait.
        closed = true
        // Give the live association a bounded chance to reach Closed before reporting it.
        stack?.let { live ->
            withTimeoutOrNull(dialTimeout) {
                live.state.first { it == SctpAssociationState.Closed }
            }
        }
        // Reported even when the wait times out or no association was ever set up.
        _connectionState.value = PeerConnectionState.Closed
    }

    // ─── internals ───────────────────────────────────────────────────────────────────────────

    /** Suspends until ICE reaches a terminal state; `true` unless that state is a failure. */
    private suspend fun attemptEstablishment(iceState: Flow<IceConnectionState>): Boolean {
        val terminal = iceState.first {
            it is IceConnectionState.Connected ||
                it is IceConnectionState.Completed ||
                it is IceConnectionState.Failed
        }
        return terminal !is IceConnectionState.Failed
    }

    /**
     * Mirrors the driver's path onto [connectionState] while connected, and reports Closed once the
     * association closes on its own. Returns the ICE state that ended the session.
     */
    private suspend fun monitorLiveSession(
        d: IceAgentDriver,
        liveStack: SctpDataChannelStack,
        iceState: Flow<IceConnectionState>,
    ): IceConnectionState = coroutineScope {
        val watchers = listOf(
            launch {
                d.path.collect { path ->
                    val live = _connectionState.value
                    // The path only switches between Connected and Restarting; it never overwrites
                    // Connecting or Closed.
                    if (live !is PeerConnectionState.Connected && live !is PeerConnectionState.Restarting) {
                        return@collect
                    }
                    _connectionState.value = when (path) {
                        // An unnominated path leaves the current state unchanged.
                        IcePath.Unnominated -> return@collect
                        is IcePath.Nominated -> PeerConnectionState.Connected(SelectedPath.Known(path.pair))
                        is IcePath.Restarting -> PeerConnectionState.Restarting(SelectedPath.Known(path.previous))
                    }
                }
            },
            launch {
                liveStack.state.first { it == SctpAssociationState.Closed }
                // An explicit close() reports Closed itself after its bounded wait, so this only
                // reports an association that closed on its own while Connected; Restarting is
                // left as is.
                if (!closed && _connectionState.value is PeerConnectionState.Connected) {
                    _connectionState.value = PeerConnectionState.Closed
                }
            },
        )
        val lost = iceState.first { it is IceConnectionState.Failed }
        // Cancelling the watchers lets coroutineScope return, since the path collection would
        // otherwise keep it waiting.
        watchers.forEach { it.cancel() }
        lost
    }

    /** A channel handed out before its underlying [Connection] exists; calls wait for [bind]. */
    private class PendingChannel {
        val real = CompletableDeferred<Connection>()

        suspend fun bind(open: suspend () -> Connection) {
            try {
                real.complete(open())
            } catch (e: Throwable) {
                real.completeExceptionally(e)
                // Completing exceptionally fails every pending send and receive with the same
                // error; rethrowing also fails the caller of bind.
                throw e
            }
        }

        suspend fun send(buffer: ReadBuffer) = real.await().send(buffer)

        /**
         * The flow is cold, so the wait for bind starts when it is collected, not when receive()
         * is called.
         */
        fun receive(): Flow<ReadBuffer> = flow {
            emitAll(real.await().receive())
        }
    }
}
