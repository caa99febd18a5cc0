/*
 * Runs a WebRTC-style peer session: the JSEP offer/answer calls move a three-state signaling
 * machine under [lock] and create one ICE driver, whose role is fixed by the first description.
 * Once both descriptions of the first generation are applied, a session coroutine runs ICE to a
 * terminal state, then DTLS, then the SCTP data-channel stack. It then publishes the selected path
 * on [connectionState]. Data channels created before the stack exists are queued as PendingChannel
 * objects and later bound to the stack or failed. close() shuts the stack down, cancels every
 * session coroutine and fails anything still unbound.
 */
package com.elbevel.webrtc

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.Connection
import com.elbevel.webrtc.dtls.DtlsFailureException
import com.elbevel.webrtc.ice.CandidateGeneration
import com.elbevel.webrtc.ice.CandidatePrivacy
import com.elbevel.webrtc.ice.IceAgentDriver
import com.elbevel.webrtc.ice.IceCandidate
import com.elbevel.webrtc.ice.IceConnectionState
import com.elbevel.webrtc.ice.IcePath
import com.elbevel.webrtc.ice.IceRole
import com.elbevel.webrtc.ice.MdnsHostName
import com.elbevel.webrtc.ice.Ufrag
import com.elbevel.webrtc.sctp.association.SctpAssociationState
import com.elbevel.webrtc.sctp.association.SctpFailureReason
import com.elbevel.webrtc.sctp.datachannel.DataChannelConfig
import com.elbevel.webrtc.sctp.datachannel.SctpClosedException
import com.elbevel.webrtc.sctp.datachannel.SctpDataChannelStack
import com.elbevel.webrtc.sctp.datachannel.SctpRole
import com.elbevel.webrtc.sdp.JsepError
import com.elbevel.webrtc.sdp.SessionDescription
import com.elbevel.webrtc.stun.IpAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.time.Duration

/**
 * The real (non-fake) [PeerConnection] implementation.
 */
@OptIn(ExternalRtcPeerConnectionImplementation::class)
public class NativePeerConnection internal constructor(
    private val dialTimeout: Duration,
    scope: CoroutineScope,
    private val config: PeerConnectionConfig,
    private val diagnosticChannel: Channel<SessionDiagnostic>,
) : PeerConnection {
    /**
     * A SupervisorJob child of the caller's job: one failing session coroutine does not cancel its
     * siblings, and cancelling it in close() stops the session without cancelling the caller's
     * scope.
     */
    private val sessionJob = SupervisorJob(scope.coroutineContext[Job])
    private val sessionScope = CoroutineScope(scope.coroutineContext + sessionJob)
    private val dtls = PureKotlinDtls()
    /**
     * Serializes the signaling calls; pendingChannels uses its own monitor instead, because
     * createDataChannel is not suspending.
     */
    private val lock = Mutex()
    /**
     * Two legal cycles: Stable, createOffer, HaveLocalOffer, remote answer, Stable; and Stable,
     * remote offer, HaveRemoteOffer, createAnswer, Stable.
     */
    private var signaling = SignalingState.Stable
    private var driver: IceAgentDriver? = null
    private var remoteDescription: SessionDescription? = null
    /**
     * False until the first connect is launched; later generations (ICE restarts) only re-gather.
     */
    private var connectStarted = false
    /**
     * Candidate lines that arrive before the driver and remote credentials exist;
     * setRemoteDescription replays them in arrival order.
     */
    private val pendingRemoteLines = ArrayList<String>()
    private val pendingChannels = ArrayList<PendingChannel>()
    /**
     * Null until the stack's fate is known; once set, new channels are bound at creation instead
     * of queued.
     */
    private var bindPending: (suspend (PendingChannel) -> Unit)? = null
    private val peerChannels = Channel<Connection<ReadBuffer>>(Channel.UNLIMITED)
    /**
     * Copy-on-write so localGenerationOf can read it without taking [lock].
     */
    private val localUfrags = CopyOnWriteArraySet<Ufrag>()
    private val mdnsNames = HashMap<IpAddress, MdnsHostName>()
    internal val localCandidateChannel = Channel<String>(Channel.UNLIMITED)

    /**
     * receiveAsFlow delivers each element to only one collector, so several collectors split the
     * candidates between them rather than each seeing all of them.
     */
    override val localCandidates: Flow<String> = localCandidateChannel.receiveAsFlow()
    override val dataChannels: Flow<Connection<ReadBuffer>> = peerChannels.receiveAsFlow()
    override val diagnostics: Flow<SessionDiagnostic> = diagnosticChannel.receiveAsFlow()

    private val _connectionState = MutableStateFlow<PeerConnectionState>(PeerConnectionState.Connecting)
    public override val connectionState: StateFlow<PeerConnectionState> =
        _connectionState.asStateFlow()

    /**
     * Assigned only after DTLS succeeds in connect; null until then, so close() skips the SCTP
     * shutdown.
     */
    private var stack: SctpDataChannelStack? = null
    internal var closed: Boolean = false

    // ─── close ───────────────────────────────────────────────────────────────────────────────

    override suspend fun close() {
        // Set first so that connect and the SCTP watcher see it and do not overwrite the Closed
        // state set below.
        closed = true
        stack?.shutdown()
        // Give the live association a bounded chance to reach Closed before reporting it.
        stack?.let { live ->
            withTimeoutOrNull(dialTimeout) {
                live.state.first { it == SctpAssociationState.Closed }
            }
        }
        driver?.close()
        _connectionState.value = PeerConnectionState.Closed
        sessionJob.cancel()
        // Runs after sessionJob is cancelled; channels still complete with
        // SctpClosedException(null) because startBind begins undispatched and the failing bind
        // throws before its first suspension.
        failPendingChannels(null)
        localCandidateChannel.close()
        peerChannels.close()
    }

    // ─── descriptions ────────────────────────────────────────────────────────────────────────

    private enum class SignalingState { Stable, HaveLocalOffer, HaveRemoteOffer }

    override suspend fun createOffer(): String =
        lock.withLock {
            // The state flips before describe runs, so a second createOffer is rejected even if
            // this one throws later.
            if (signaling != SignalingState.Stable) throw JsepStateException(JsepError.WrongState("createOffer", signaling.name))
            signaling = SignalingState.HaveLocalOffer
            // Controlling only if no driver exists yet; after an earlier exchange the existing
            // driver and its role are reused.
            describe(driverFor(IceRole.Controlling), SETUP_OFFER)
        }

    override suspend fun createAnswer(): String =
        lock.withLock {
            val d = driver
            // Needs both a remote offer and the driver that setRemoteDescription created for it.
            if (signaling != SignalingState.HaveRemoteOffer || d == null) {
                throw JsepStateException(JsepError.WrongState("createAnswer", signaling.name))
            }
            signaling = SignalingState.Stable
            // On the answering side, answering is the moment both descriptions are applied.
            describe(d, SETUP_ANSWER).also { bothApplied(d) }
        }

    override suspend fun setRemoteDescription(sdp: String): Unit =
        lock.withLock {
            // A parse failure throws before any state is touched.
            val remote = SessionDescription.parse(sdp).getOrThrow()
            // Only "actpass" marks an offer; any other setup value, such as "active", is handled
            // as an answer and needs HaveLocalOffer.
            val offer = remote.setup == SETUP_OFFER
            if (signaling != (if (offer) SignalingState.Stable else SignalingState.HaveLocalOffer)) {
                throw JsepStateException(JsepError.WrongState(if (offer) "setRemoteDescription(offer)" else "setRemoteDescription(answer)", signaling.name))
            }
            // On the answering side this creates a Controlled driver; on the offering side it
            // returns the existing Controlling one.
            val d = driverFor(IceRole.Controlled)
            // An offer with new credentials is the peer's ICE restart: this side restarts too.
            if (offer && remoteDescription.let { it != null && it.ufrag != remote.ufrag }) d.restart()
            remoteDescription = remote
            // Credentials must be set before the buffered candidates are replayed against them.
            d.setRemoteCredentials(remote.ufrag, remote.password)
            pendingRemoteLines.forEach { d.addRemoteCandidate(it) }
            pendingRemoteLines.clear()
            if (offer) {
                signaling = SignalingState.HaveRemoteOffer
            } else {
                signaling = SignalingState.Stable
                bothApplied(d)
            }
        }

    override suspend fun addRemoteCandidate(line: String): Unit =
        lock.withLock {
            val d = driver
            // Buffered until both a driver and a remote description exist; otherwise handed
            // straight to the driver.
            if (d == null || remoteDescription == null) pendingRemoteLines += line else d.addRemoteCandidate(line)
        }

    override suspend fun restartIce() {
        // Reads the driver under the lock but restarts outside it; does nothing before the first
        // description.
        lock.withLock { driver }?.restart()
    }

    override fun createDataChannel(config: DataChannelConfig): Connection<ReadBuffer> {
        val pending = PendingChannel(config)
        // Under the same monitor that bindPendingChannels uses, each channel is either queued and
        // later drained, or sees the bind function, so none is lost in between.
        val bind = synchronized(pendingChannels) { bindPending.also { if (it == null) pendingChannels += pending } }
        if (bind != null) startBind(pending, bind)
        return pending
    }

    /** Binds each pending channel, and each one created from now on, through [bind]. */
    private fun bindPendingChannels(bind: suspend (PendingChannel) -> Unit) {
        // A later call replaces the bind for future channels, for example close() after a
        // successful bind; channels already handed out keep their binding.
        val toBind = synchronized(pendingChannels) { bindPending = bind; pendingChannels.toList().also { pendingChannels.clear() } }
        toBind.forEach { startBind(it, bind) }
    }

    /** Undispatched, so that a failing bind completes the channel even once the session is cancelled. */
    private fun startBind(
        pending: PendingChannel,
        bind: suspend (PendingChannel) -> Unit,
    ) {
        // runCatching swallows the exception that PendingChannel.bind rethrows; the failure
        // already reaches the channel through its deferred.
        sessionScope.launch(start = CoroutineStart.UNDISPATCHED) { runCatching { bind(pending) } }
    }

    /** No stack will be bound: each pending channel, and each one created later, fails with [reason]. */
    private fun failPendingChannels(reason: SctpFailureReason?) = bindPendingChannels { it.bind { throw SctpClosedException(reason) } }

    /** The driver, created for [role] with the first description; later ones keep its role. */
    private fun driverFor(role: IceRole): IceAgentDriver =
        driver ?: IceAgentDriver(sessionScope, role, config.iceConfig, config.gatheringPolicy, config.mdnsResolver).also { driver = it }

    private fun describe(
        d: IceAgentDriver,
        setup: String,
    ): String {
        val credentials = d.localCredentials
        // Recorded so that candidates carrying this ufrag are tagged with this generation by
        // localGenerationOf.
        localUfrags += credentials.ufrag
        return SessionDescription(credentials.ufrag, credentials.password, dtls.localFingerprint, setup).format()
    }

    /** Both descriptions of a generation are applied: connect the first time, gather after a restart. */
    private fun bothApplied(d: IceAgentDriver) {
        // After an ICE restart completes its exchange, only new candidates are gathered; the
        // DTLS/SCTP session from the first connect is kept.
        if (connectStarted) {
            sessionScope.launch { d.gather() }
        } else {
            connectStarted = true
            sessionScope.launch { connect(d) }
        }
    }

    // ─── connect flow ────────────────────────────────────────────────────────────────────────

    private suspend fun connect(d: IceAgentDriver) {
        // Both helpers receive this instance, so they can reach its internal members such as the
        // candidate channel and report().
        sessionScope.startIceLocalCandidates(this, d)
        sessionScope.bindRemoteCandidateDiagnostics(this, d)
        (config.iceRestartPolicy as? IceRestartPolicy.OnNetworkChange)?.let { policy ->
            sessionScope.watchProbeFailures(this, policy.monitor)
            // Every network change triggers restartIce on this connection.
            sessionScope.launch { policy.monitor.changes.collect { restartIce() } }
        }
        // Gathering runs in its own coroutine so that attemptEstablishment can wait on the ICE
        // state at the same time.
        sessionScope.launch { d.gather() }
        // If ICE ends in Failed, the failure reason is reported and queued channels fail;
        // otherwise the session goes on to DTLS.
        if (!attemptEstablishment(d.state)) {
            (d.state.value as? IceConnectionState.Failed)?.let { fail(PeerConnectionFailureReason.Ice(it.reason)) }
            failPendingChannels(null)
            return
        }
        // The offerer is ICE controlling and DTLS server; the SCTP role follows the DTLS role.
        val controlling = d.role == IceRole.Controlling
        val transport =
            try {
                // remoteDescription is non-null here: bothApplied, which launches connect, is
                // reached only after setRemoteDescription assigned it.
                dtls.secure(d.data, if (controlling) DtlsRole.Server else DtlsRole.Client, remoteDescription!!.fingerprint)
            } catch (e: DtlsFailureException) {
                fail(PeerConnectionFailureReason.Dtls(e.reason))
                failPendingChannels(null)
                return
            }
        val live = SctpDataChannelStack(transport, if (controlling) SctpRole.Server else SctpRole.Client, sessionScope)
        stack = live
        // Channels opened by the peer are forwarded to the dataChannels flow; the channel is
        // unlimited, so this send never suspends.
        sessionScope.launch { live.incomingChannels.collect { peerChannels.send(it) } }
        // Waits for the first state the predicate accepts; on Closed, the association failure (if
        // any) fails the connection and the queued channels.
        if (live.state.first(::isSctpAssociationEstablishedOrClosed) == SctpAssociationState.Closed) {
            live.failure?.let { fail(PeerConnectionFailureReason.Sctp(it)) }
            failPendingChannels(live.failure)
            return
        }
        bindPendingChannels { it.bindTo(live) }
        // Connected reports the nominated pair, or the previous pair while a restart is in
        // progress; with no nominated path, connect returns without reporting Connected or
        // starting the monitors.
        val pair =
            when (val path = d.path.value) {
                is IcePath.Nominated -> path.pair
                is IcePath.Restarting -> path.previous
                IcePath.Unnominated -> return
            }
        // Guard so that a close() which raced ahead is not overwritten by Connected.
        if (!closed) _connectionState.value = PeerConnectionState.Connected(SelectedPath.Known(pair))
        sessionScope.launch { monitorLiveSession(d, this@NativePeerConnection, live) }
        sessionScope.launch { monitorLiveSession(d, live, d.state) }
    }

    /**
     * The result of trySend is ignored: a diagnostic sent to a full or closed channel is dropped.
     */
    internal fun report(diagnostic: SessionDiagnostic) {
        diagnosticChannel.trySend(diagnostic)
    }

    /**
     * Overwrites whatever state is current, including Connected or Restarting.
     */
    internal fun fail(reason: PeerConnectionFailureReason) {
        _connectionState.value = PeerConnectionState.Failed(reason)
    }

    /** With [MdnsAdvertisePolicy.Advertise], one random `<uuid>.local` name per local address. */
    internal fun candidatePrivacyFor(candidate: IceCandidate): CandidatePrivacy {
        // Without the Advertise policy, candidates keep their real address.
        val policy = config.mdnsAdvertisePolicy as? MdnsAdvertisePolicy.Advertise ?: return CandidatePrivacy.Exposed
        val ip = candidate.address.ip
        val name =
            synchronized(mdnsNames) {
                // Under the lock, each IP gets one name and is advertised once; later candidates
                // on the same IP reuse that name.
                mdnsNames.getOrPut(ip) { MdnsHostName("${UUID.randomUUID()}.local").also { policy.advertiser.advertise(it, ip) } }
            }
        return CandidatePrivacy.Mdns(name)
    }

    /** Tagged with [ufrag] when it is one of this peer's local ufrags. */
    internal fun localGenerationOf(ufrag: Ufrag): CandidateGeneration =
        if (ufrag in localUfrags) CandidateGeneration.Tagged(ufrag) else CandidateGeneration.Untagged

    // ─── internals ───────────────────────────────────────────────────────────────────────────

    /** Suspends until ICE reaches a terminal state; `true` unless that state is a failure. */
    private suspend fun attemptEstablishment(iceState: Flow<IceConnectionState>): Boolean {
        // Suspends until the ICE state is Connected, Completed or Failed; if none arrives, it
        // waits until the session is cancelled.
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
        // Both watchers are children of this coroutineScope; cancelling them after ICE fails lets
        // the function return.
        val watchers = listOf(
            launch {
                d.path.collect { path ->
                    val live = _connectionState.value
                    // Only Connected and Restarting are updated, so Connecting, Failed and Closed
                    // are never replaced by a path update.
                    if (live !is PeerConnectionState.Connected && live !is PeerConnectionState.Restarting) {
                        return@collect
                    }
                    _connectionState.value = when (path) {
                        // Unnominated leaves the current state unchanged.
                        IcePath.Unnominated -> return@collect
                        is IcePath.Nominated -> PeerConnectionState.Connected(SelectedPath.Known(path.pair))
                        is IcePath.Restarting -> PeerConnectionState.Restarting(SelectedPath.Known(path.previous))
                    }
                }
            },
            launch {
                liveStack.state.first { it == SctpAssociationState.Closed }
                // The association closing on its own turns Connected into Closed; a Restarting
                // state or a close() in progress is left alone.
                if (!closed && _connectionState.value is PeerConnectionState.Connected) {
                    _connectionState.value = PeerConnectionState.Closed
                }
            },
        )
        // Only Failed ends the monitor; Connected and Completed keep it running.
        val lost = iceState.first { it is IceConnectionState.Failed }
        watchers.forEach { it.cancel() }
        lost
    }

    /** A channel handed out before its underlying [Connection] exists; calls wait for [bind]. */
    internal class PendingChannel(
        val config: DataChannelConfig,
    ) : Connection<ReadBuffer> {
        /**
         * Completed exactly once by bind, either with the opened connection or with the exception
         * open() threw.
         */
        val real = CompletableDeferred<Connection<ReadBuffer>>()

        suspend fun bind(open: suspend () -> Connection<ReadBuffer>) {
            try {
                real.complete(open())
            } catch (e: Throwable) {
                real.completeExceptionally(e)
                // Rethrown so the caller of bind sees the failure too; it then reaches the channel
                // only through [real].
                throw e
            }
        }

        /**
         * Suspends until the channel is bound; if binding failed, await rethrows that failure.
         */
        override suspend fun send(buffer: ReadBuffer) = real.await().send(buffer)

        /**
         * A cold flow: the wait for binding happens when collection starts, not when receive() is
         * called.
         */
        override fun receive(): Flow<ReadBuffer> = flow {
            emitAll(real.await().receive())
        }

        /**
         * Like send, this waits for binding, so closing an unbound channel suspends until it is
         * bound or failed.
         */
        override suspend fun close() = real.await().close()
    }

    private companion object {
        /**
         * setRemoteDescription treats this value as the mark of an offer; answers are written with
         * "active".
         */
        const val SETUP_OFFER = "actpass"
        const val SETUP_ANSWER = "active"
    }
}
