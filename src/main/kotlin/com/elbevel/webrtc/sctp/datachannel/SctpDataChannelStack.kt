/*
 * Runs data channels over an SctpAssociation by sending every command and association event
 * through one unlimited mailbox that a single coroutine drains, so the channel, open and reset
 * maps are only touched from that loop. A second coroutine turns each transport datagram into
 * DatagramReceived, or into Abort when receive throws, and a third posts TimerFired every
 * retransmitInterval. Public calls post commands; opens and sends then wait on a
 * CompletableDeferred that the loop completes. Opens wait in waitingOpens until the state is
 * Established. Once the state is Closed, the loop closes the mailbox and cancels the job, and
 * onClosed fails whatever is still pending.
 */
package com.elbevel.webrtc.sctp.datachannel

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.copyRemaining
import com.elbevel.buffer.default
import com.elbevel.webrtc.sctp.PayloadProtocolId
import com.elbevel.webrtc.sctp.StreamId
import com.elbevel.webrtc.sctp.association.SctpAssociation
import com.elbevel.webrtc.sctp.association.SctpAssociationState
import com.elbevel.webrtc.sctp.association.SctpEvent
import com.elbevel.webrtc.sctp.association.SctpFailureReason
import com.elbevel.webrtc.sctp.association.SctpSendOptions
import com.elbevel.webrtc.sctp.association.StreamResetScope
import com.elbevel.webrtc.sctp.dcep.DcepMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * WebRTC data channels (RFC 8831) over an SCTP association on [transport]: channels open with
 * DCEP, messages travel on their channel's stream, and a closed channel resets its stream. Stream
 * ids are even for the [SctpRole.Client] and odd for the [SctpRole.Server]; the Client associates.
 * [Command]s and [SctpEvent]s are handled one at a time, in order, in [scope].
 */
public class SctpDataChannelStack(
    private val transport: SctpDatagramTransport,
    role: SctpRole,
    scope: CoroutineScope,
    retransmitInterval: Duration = 1.seconds,
    maxInitRetransmits: Int = 8,
) {
    /**
     * The job is a child of the caller's job when the scope has one, so cancelling the caller's
     * scope stops all three loops; being a SupervisorJob, one loop failing does not cancel the
     * others.
     */
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val stackScope = CoroutineScope(scope.coroutineContext + job)
    /**
     * Unlimited capacity lets trySend succeed from any coroutine without suspending; it fails only
     * after the loop has closed the mailbox, which openChannel and sendMessage turn into
     * SctpClosedException.
     */
    private val mailbox = Channel<Any>(Channel.UNLIMITED)
    private val incoming = Channel<DataChannelConnection>(Channel.UNLIMITED)
    /**
     * Keyed by stream id; an entry stays until both halves of its stream are reset, or until the
     * stack closes.
     */
    private val channels = HashMap<Int, DataChannelConnection>()
    /**
     * Deferreds of locally opened channels, completed when the DCEP ACK arrives on their stream.
     */
    private val opening = HashMap<Int, CompletableDeferred<DataChannelConnection>>()
    /**
     * Opens asked for before the association is Established; handle sends them once it is.
     */
    private val waitingOpens = ArrayList<OpenCommand>()
    /**
     * Data that arrives on a stream before its DCEP OPEN, replayed to the channel when the OPEN
     * comes.
     */
    private val pendingInbound = HashMap<Int, MutableList<PendingInbound>>()
    /**
     * Which halves of each stream's reset have finished so far.
     */
    private val resets = HashMap<Int, MutableSet<ResetHalf>>()
    /**
     * Streams we already sent a reset request for, so that a local close and a peer reset do not
     * both send one.
     */
    private val resetRequested = HashSet<Int>()
    /**
     * open adds 2 each time, so the Client uses 0, 2, 4… and the Server 1, 3, 5…, and the two
     * sides' ids never collide.
     */
    private var nextStreamId = if (role == SctpRole.Client) 0 else 1

    /**
     * onData and onStreamsReset run inside association.handle, which only the mailbox loop calls,
     * so they run on the loop too.
     */
    private val association =
        SctpAssociation(
            role,
            maxInitRetransmits,
            // A packet that cannot be sent is lost, as on the wire.
            send = { runCatching { transport.send(BufferFactory.default.wrap(it)) } },
            onData = ::onData,
            onStreamsReset = ::onStreamsReset,
        )

    public val state: StateFlow<SctpAssociationState> = association.state.asStateFlow()

    /** Why the association closed, when it failed. */
    public val failure: SctpFailureReason? get() = association.failure

    /** The channels that the peer opens. */
    public val incomingChannels: Flow<DataChannelConnection> = incoming.receiveAsFlow()

    init {
        // The finally block runs onClosed both when the mailbox is closed and when job.cancel()
        // cancels this loop from inside handle.
        stackScope.launch {
            try {
                for (input in mailbox) handle(input)
            } finally {
                onClosed()
            }
        }
        // Receive failures other than cancellation become one Abort, which closes the association
        // and ends the stack; CancellationException is rethrown so that job.cancel() simply stops
        // this loop.
        stackScope.launch {
            while (true) {
                val packet =
                    try {
                        transport.receive()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        mailbox.trySend(SctpEvent.Abort)
                        return@launch
                    }
                mailbox.trySend(SctpEvent.DatagramReceived(packet))
            }
        }
        // After the mailbox closes, these trySend calls just fail until cancelling the job ends
        // the delay.
        stackScope.launch {
            while (true) {
                delay(retransmitInterval)
                mailbox.trySend(SctpEvent.TimerFired)
            }
        }
        // Posted before any command can be, so it is the first input the loop handles; the
        // association sends INIT only for the Client.
        mailbox.trySend(SctpEvent.Associate)
    }

    /** Opens a channel for [config]; returns once the peer acknowledged it. */
    public suspend fun openChannel(config: DataChannelConfig): DataChannelConnection {
        // Completed by the DCEP ACK for the new stream, or exceptionally in onClosed.
        val deferred = CompletableDeferred<DataChannelConnection>()
        if (mailbox.trySend(OpenCommand(config, deferred)).isFailure) throw SctpClosedException(association.failure)
        return deferred.await()
    }

    internal suspend fun sendMessage(
        streamId: Int,
        config: DataChannelConfig,
        message: ReadBuffer,
    ) {
        // An empty message travels as one zero byte with the empty PPID (RFC 8831, section 6.6).
        val empty = message.remaining() == 0
        val options =
            SctpSendOptions(
                StreamId(streamId),
                if (empty) PayloadProtocolId.BinaryEmpty else PayloadProtocolId.Binary,
                config.delivery,
                config.reliability,
            )
        val payload = if (empty) BufferFactory.default.wrap(ByteArray(1)) else message
        // The deferred completes once the association has handed the pieces to the transport, not
        // when the peer has them.
        val deferred = CompletableDeferred<Unit>()
        if (mailbox.trySend(SendCommand(options, payload, deferred)).isFailure) throw SctpClosedException(association.failure)
        deferred.await()
    }

    /**
     * The trySend result is ignored, so closing a channel after the stack has closed does nothing
     * and does not throw.
     */
    internal suspend fun closeChannel(streamId: Int) {
        mailbox.trySend(CloseChannelCommand(streamId))
    }

    /** Shuts the association down gracefully; [state] goes Closed once the peer acknowledged. */
    public suspend fun shutdown() {
        mailbox.trySend(ShutdownCommand)
    }

    /**
     * After each input, pending opens are sent if the state just became Established (an INIT ACK
     * datagram does this), and the stack is torn down if the state became Closed.
     */
    private suspend fun handle(input: Any) {
        when (input) {
            is OpenCommand ->
                if (state.value == SctpAssociationState.Established) open(input) else waitingOpens += input
            is SendCommand -> {
                if (state.value != SctpAssociationState.Established) {
                    input.deferred.completeExceptionally(SctpClosedException(association.failure))
                } else {
                    association.handle(SctpEvent.SendMessage(input.options, input.payload))
                    input.deferred.complete(Unit)
                }
            }
            is CloseChannelCommand -> {
                // The channel is closed locally before the reset request goes out; a stream
                // already reset has no channel, but requestReset still guards against sending
                // twice.
                channels[input.streamId]?.closeLocal()
                requestReset(input.streamId)
            }
            // When not Established, the association closes at once, and this same handle call then
            // tears the stack down.
            ShutdownCommand -> association.handle(SctpEvent.Shutdown)
            is SctpEvent -> association.handle(input)
        }
        if (state.value == SctpAssociationState.Established && waitingOpens.isNotEmpty()) {
            // The list is copied and cleared first, so each waiting open is sent exactly once.
            waitingOpens.toList().also { waitingOpens.clear() }.forEach { open(it) }
        }
        if (state.value == SctpAssociationState.Closed) {
            // Closing the mailbox makes later trySend calls fail; cancelling the job also cancels
            // this loop, whose finally runs onClosed.
            mailbox.close()
            job.cancel()
        }
    }

    /**
     * The channel and its deferred are registered before DCEP OPEN goes out, so the ACK on that
     * stream finds both.
     */
    private suspend fun open(command: OpenCommand) {
        val streamId = nextStreamId
        nextStreamId += 2
        channels[streamId] = DataChannelConnection(streamId, command.config, this)
        opening[streamId] = command.deferred
        val options = SctpSendOptions(StreamId(streamId), PayloadProtocolId.Dcep)
        association.handle(SctpEvent.SendMessage(options, BufferFactory.default.wrap(DcepMessage.encodeOpen(command.config))))
    }

    private suspend fun onData(
        stream: StreamId,
        ppid: PayloadProtocolId,
        payload: ReadBuffer,
    ) {
        val streamId = stream.value
        // DCEP payloads are told apart by their first byte; an empty one or an unknown type is
        // ignored.
        if (ppid == PayloadProtocolId.Dcep) {
            val bytes = payload.copyRemaining()
            when (bytes.firstOrNull()?.toInt()) {
                // Removing the deferred means a repeated ACK completes nothing; an ACK for a
                // stream with no channel is dropped.
                DcepMessage.ACK -> channels[streamId]?.let { opening.remove(streamId)?.complete(it) }
                DcepMessage.OPEN -> {
                    // An OPEN that cannot be decoded is dropped without an ACK.
                    val config = DcepMessage.decodeOpen(bytes) ?: return
                    val channel = DataChannelConnection(streamId, config, this)
                    channels[streamId] = channel
                    association.handle(SctpEvent.SendMessage(SctpSendOptions(stream, PayloadProtocolId.Dcep), BufferFactory.default.wrap(byteArrayOf(DcepMessage.ACK.toByte()))))
                    // Buffered data is delivered before the channel is published on incoming. For
                    // example, data on stream 3 that came before stream 3's OPEN reaches the new
                    // channel right after the ACK.
                    pendingInbound.remove(streamId)?.forEach { deliver(channel, it.ppid, it.payload) }
                    incoming.trySend(channel)
                }
            }
            return
        }
        val channel = channels[streamId]
        if (channel == null) {
            // The raw PPID is kept so that deliver can still recognize the empty-message PPIDs
            // later.
            pendingInbound.getOrPut(streamId) { ArrayList() } += PendingInbound(ppid.value, payload)
        } else {
            deliver(channel, ppid.value, payload)
        }
    }

    private fun deliver(
        channel: DataChannelConnection,
        ppid: Int,
        payload: ReadBuffer,
    ) {
        // Undoes sendMessage's placeholder: the one zero byte sent with an empty PPID is delivered
        // as an empty buffer.
        val empty = ppid == PayloadProtocolId.BinaryEmpty.value || ppid == PayloadProtocolId.StringEmpty.value
        channel.deliver(if (empty) BufferFactory.default.wrap(ByteArray(0)) else payload)
    }

    private suspend fun requestReset(streamId: Int) {
        // add returns false if the stream is already in the set, so at most one request is sent
        // per stream until both halves finish.
        if (!resetRequested.add(streamId)) return
        association.handle(SctpEvent.ResetStreams(StreamResetScope(listOf(StreamId(streamId)))))
    }

    /** Our half is done when the peer answered our request; the peer's when its request came. */
    private suspend fun onStreamsReset(
        streams: List<StreamId>,
        half: ResetHalf,
    ) {
        for (stream in streams) {
            val streamId = stream.value
            val halves = resets.getOrPut(streamId) { HashSet() }
            halves += half
            // A reset from the peer closes our channel and answers with our own reset, so both
            // halves finish.
            if (half == ResetHalf.Peers) {
                channels[streamId]?.closeLocal()
                requestReset(streamId)
            }
            // For example, closing stream 2 records Ours when the peer answers our request and
            // Peers when its request comes; once every ResetHalf value is present, all state for
            // stream 2 is dropped.
            if (halves.size == ResetHalf.entries.size) {
                resets.remove(streamId)
                resetRequested.remove(streamId)
                channels.remove(streamId)
            }
        }
    }

    /**
     * error carries association.failure, which is null after a graceful shutdown or a local abort.
     */
    private fun onClosed() {
        val error = SctpClosedException(association.failure)
        opening.values.forEach { it.completeExceptionally(error) }
        waitingOpens.forEach { it.deferred.completeExceptionally(error) }
        // Commands posted but not yet handled are drained from the closed mailbox, so their
        // callers get the error instead of waiting forever.
        while (true) {
            val left = mailbox.tryReceive().getOrNull() ?: break
            (left as? OpenCommand)?.deferred?.completeExceptionally(error)
            (left as? SendCommand)?.deferred?.completeExceptionally(error)
        }
        channels.values.forEach { it.closeLocal() }
        incoming.close()
        transport.close()
    }
}
