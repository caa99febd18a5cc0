package com.elbevel.webrtc.ice

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.copyRemaining
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.udp.UdpChannel
import com.elbevel.socket.udp.UdpSocket
import com.elbevel.webrtc.stun.IpAddress
import com.elbevel.webrtc.stun.StunBindingCodec
import com.elbevel.webrtc.stun.TransportAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.TimeSource

/** The datagram path that ICE nominated, both ways. */
public interface IceDataTransport {
    public suspend fun send(datagram: ReadBuffer)

    /** Suspends until a datagram arrives; throws once the transport is closed. */
    public suspend fun receive(): ReadBuffer
}

/**
 * Runs an [IceAgent] in [scope]: one UDP socket per local candidate, a timer every
 * [IceConfig.ta], and the agent's outputs carried out. Datagrams whose first byte is not STUN's are
 * data, read through [data].
 */
public class IceAgentDriver(
    scope: CoroutineScope,
    public val role: IceRole,
    private val config: IceConfig = IceConfig(),
    private val gatheringPolicy: IceGatheringPolicy = IceGatheringPolicy.Default,
    private val mdnsResolver: MdnsResolver? = null,
) {
    private val agent = IceAgent(role, config)
    private val lock = Mutex()
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val driverScope = CoroutineScope(scope.coroutineContext + job)
    private val started = TimeSource.Monotonic.markNow()
    private val sockets = ConcurrentHashMap<TransportAddress, UdpChannel>()
    private val inbound = Channel<ReadBuffer>(Channel.UNLIMITED)
    private val gathered = Channel<GatheredCandidate>(Channel.UNLIMITED)
    private val discarded = Channel<IceOutput.RemoteCandidateDiscarded>(Channel.UNLIMITED)
    private val mutableState = MutableStateFlow<IceConnectionState>(IceConnectionState.New)
    private val mutablePath = MutableStateFlow<IcePath>(IcePath.Unnominated)

    public val state: StateFlow<IceConnectionState> = mutableState.asStateFlow()
    public val path: StateFlow<IcePath> = mutablePath.asStateFlow()
    public val localCandidateGathered: Flow<GatheredCandidate> = gathered.receiveAsFlow()
    public val remoteCandidateDiscarded: Flow<IceOutput.RemoteCandidateDiscarded> = discarded.receiveAsFlow()

    /** The credentials of the newest local generation. */
    public val localCredentials: IceCredentials get() = agent.localCredentials

    public val data: IceDataTransport =
        object : IceDataTransport {
            override suspend fun send(datagram: ReadBuffer) {
                val pair =
                    when (val current = path.value) {
                        is IcePath.Nominated -> current.pair
                        is IcePath.Restarting -> current.previous
                        IcePath.Unnominated -> return
                    }
                sockets[pair.local.address]?.send(datagram, pair.remote.address.toSocketAddress())
            }

            override suspend fun receive(): ReadBuffer = inbound.receive()
        }

    init {
        driverScope.launch {
            while (true) {
                delay(config.ta)
                act { agent.tick(started.elapsedNow()) }
            }
        }
    }

    /** Registers local candidates for the newest generation through the gathering policy. */
    public suspend fun gather() {
        gatheringPolicy.gather(this)
    }

    /**
     * Binds a UDP socket on [ip] and registers it as a host candidate; an address that cannot be
     * bound is left out.
     */
    public suspend fun registerHostCandidate(
        ip: IpAddress,
        interfaceIndex: Int,
    ) {
        val socket =
            try {
                UdpSocket.bind(SocketAddress(ip.toLiteral(), 0))
            } catch (e: java.io.IOException) {
                return
            }
        val base = TransportAddress(ip, socket.localAddress.port.toUShort())
        val preference = CandidatePreferencePolicy.Default.localPreference(ip, interfaceIndex).toLong()
        val candidate =
            IceCandidate(
                Foundation("$interfaceIndex"),
                ComponentId(COMPONENT),
                (HOST_TYPE_PREFERENCE shl 24) or (preference shl 8) or (256L - COMPONENT),
                base,
            )
        sockets[base] = socket
        driverScope.launch { readLoop(base, socket) }
        val ufrag = lock.withLock { agent.localCredentials.ufrag }
        act { agent.addLocalCandidate(candidate, ufrag) }
        gathered.trySend(GatheredCandidate(candidate, ufrag))
    }

    public suspend fun setRemoteCredentials(
        ufrag: Ufrag,
        password: IcePassword,
    ) {
        act { agent.setRemoteCredentials(IceCredentials(ufrag, password), started.elapsedNow()) }
    }

    /** Hands a remote `candidate:` line to the agent; a `.local` one is resolved first. */
    public suspend fun addRemoteCandidate(line: String) {
        when (val parsed = IceCandidateLine.parse(line)) {
            is CandidateParse.Parsed -> act { agent.addRemoteCandidate(parsed.candidate, parsed.generation) }
            is CandidateParse.MdnsHost ->
                driverScope.launch {
                    val ip = mdnsResolver?.resolve(MdnsHostName(parsed.hostname)) ?: return@launch
                    val candidate = IceCandidate(parsed.foundation, parsed.component, parsed.priority, TransportAddress(ip, parsed.port.toUShort()))
                    act { agent.addRemoteCandidate(candidate, parsed.generation) }
                }
            CandidateParse.Reject -> Unit
        }
    }

    /** Starts a new local generation; the nominated pair carries data until another is nominated. */
    public suspend fun restart() {
        act { agent.restart() }
    }

    public suspend fun close() {
        act { agent.close() }
        job.cancel()
        sockets.values.forEach { it.close() }
        inbound.close()
        gathered.close()
        discarded.close()
    }

    private suspend fun readLoop(
        base: TransportAddress,
        socket: UdpChannel,
    ) {
        while (true) {
            val datagram = (socket.receive() as? DatagramReadResult.Received)?.datagram ?: return
            val bytes = datagram.payload.copyRemaining()
            if (bytes.isEmpty()) continue
            if (StunBindingCodec.isStun(bytes[0])) {
                val from = TransportAddress(IpAddress.ofLiteral(datagram.peer.host), datagram.peer.port.toUShort())
                act { agent.receive(base, from, bytes, started.elapsedNow()) }
            } else {
                inbound.trySend(datagram.payload)
            }
        }
    }

    /** Carries out the outputs of [step] under the lock, so a later state is never overwritten by an earlier one. */
    private suspend fun act(step: () -> List<IceOutput>) = lock.withLock { carryOut(step()) }

    private suspend fun carryOut(outputs: List<IceOutput>) {
        for (output in outputs) {
            when (output) {
                is IceOutput.Transmit -> {
                    try {
                        sockets[output.fromBase]?.send(output.data, output.to.toSocketAddress())
                    } catch (e: java.io.IOException) {
                        // A datagram that cannot leave is lost, as on the wire; checks retransmit.
                    }
                    output.data.releaseAfterSend()
                }
                is IceOutput.ConnectionStateChanged -> mutableState.value = output.state
                is IceOutput.PathChanged -> mutablePath.value = output.path
                is IceOutput.RemoteCandidateDiscarded -> discarded.trySend(output)
            }
        }
    }

    private companion object {
        const val COMPONENT = 1
        const val HOST_TYPE_PREFERENCE = 126L
    }
}

internal fun TransportAddress.toSocketAddress(): SocketAddress = SocketAddress(ip.toLiteral(), port.toInt())
