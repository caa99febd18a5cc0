// Stand-in for a real SCTP association (RFC 9260): a real one would outgrow all of its callers,
// and no package serves one for the JVM. Each datagram is one chunk: its kind (SCTP's numbers),
// flags, a stream id, a PPID and the payload. A message is split into DATA pieces of at most
// MAX_DATA_PIECE bytes, B and E flagging the first and the last, and joined per stream before
// delivery; there are no TSNs on the wire, acknowledgements or retransmissions of data, so
// delivery is only as reliable as the datagram path. The Client sends INIT until INIT ACK comes
// (no tags or parameters); a RE-CONFIG outgoing reset is always answered SuccessPerformed, with
// no sequence check; SHUTDOWN is answered with SHUTDOWN ACK, with no SHUTDOWN COMPLETE; ABORT
// closes at once.
package com.elbevel.webrtc.sctp.association

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.copyRemaining
import com.elbevel.buffer.default
import com.elbevel.webrtc.sctp.OutgoingSsnResetWireCodec
import com.elbevel.webrtc.sctp.ParameterType
import com.elbevel.webrtc.sctp.PayloadProtocolId
import com.elbevel.webrtc.sctp.ReConfigParameter
import com.elbevel.webrtc.sctp.ReConfigRequestSequenceNumber
import com.elbevel.webrtc.sctp.ReConfigResponseWireCodec
import com.elbevel.webrtc.sctp.ReConfigResult
import com.elbevel.webrtc.sctp.SctpParameter
import com.elbevel.webrtc.sctp.StreamId
import com.elbevel.webrtc.sctp.Tsn
import com.elbevel.webrtc.sctp.datachannel.ResetHalf
import com.elbevel.webrtc.sctp.datachannel.SctpRole
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal class SctpAssociation(
    private val role: SctpRole,
    private val maxInitRetransmits: Int,
    private val send: suspend (ByteArray) -> Unit,
    private val onData: suspend (StreamId, PayloadProtocolId, ReadBuffer) -> Unit,
    private val onStreamsReset: suspend (List<StreamId>, ResetHalf) -> Unit,
) {
    val state = MutableStateFlow(SctpAssociationState.Connecting)
    var failure: SctpFailureReason? = null
        private set

    private var attempts = 0
    private var lastTsn = Tsn(0u)
    private var nextRequest = ReConfigRequestSequenceNumber(0u)
    private var lastPeerRequest = ReConfigRequestSequenceNumber(UInt.MAX_VALUE)
    private val outstanding = HashMap<ReConfigRequestSequenceNumber, List<StreamId>>()
    private val partial = HashMap<Int, ByteArrayOutputStream>()

    suspend fun handle(event: SctpEvent) {
        if (state.value == SctpAssociationState.Closed) return
        when (event) {
            SctpEvent.Associate -> if (role == SctpRole.Client) sendInit()
            SctpEvent.TimerFired -> onTimer()
            is SctpEvent.DatagramReceived -> onDatagram(event.payload.copyRemaining())
            is SctpEvent.SendMessage -> {
                if (state.value != SctpAssociationState.Established) return
                val message = event.payload.copyRemaining()
                // Each piece fits one DTLS record; B and E flag the first and the last.
                for (start in 0 until maxOf(message.size, 1) step MAX_DATA_PIECE) {
                    val end = minOf(start + MAX_DATA_PIECE, message.size)
                    lastTsn = Tsn(lastTsn.value + 1u)
                    val flags = (if (start == 0) BEGIN else 0) or (if (end == message.size) END else 0)
                    chunk(DATA, event.options.streamId.value, event.options.payloadProtocolId.value, message.copyOfRange(start, end), flags)
                }
            }
            is SctpEvent.ResetStreams -> {
                val request = nextRequest
                nextRequest = request.next()
                outstanding[request] = event.scope.streams
                val parameter = ReConfigParameter.OutgoingSsnReset(request, lastPeerRequest, lastTsn, event.scope.streams)
                chunk(RE_CONFIG, 0, 0, parameter.toParameter().toTlv())
            }
            SctpEvent.Shutdown ->
                if (state.value == SctpAssociationState.Established) {
                    attempts = 0
                    state.value = SctpAssociationState.ShuttingDown
                    chunk(SHUTDOWN)
                } else {
                    close(null)
                }
            SctpEvent.Abort -> {
                chunk(ABORT)
                close(null)
            }
        }
    }

    private suspend fun sendInit() {
        attempts++
        chunk(INIT)
    }

    private suspend fun onTimer() {
        when {
            state.value == SctpAssociationState.Connecting && attempts > 0 ->
                if (attempts > maxInitRetransmits) close(SctpFailureReason.HandshakeTimeout) else sendInit()
            state.value == SctpAssociationState.ShuttingDown ->
                if (++attempts > maxInitRetransmits) close(SctpFailureReason.RetransmissionLimitReached) else chunk(SHUTDOWN)
        }
    }

    private suspend fun onDatagram(bytes: ByteArray) {
        if (bytes.size < HEADER) return violation()
        val input = ByteBuffer.wrap(bytes)
        val kind = input.get().toInt() and 0xFF
        val flags = input.get().toInt()
        val stream = input.getShort().toInt() and 0xFFFF
        val ppid = input.getInt()
        val payload = bytes.copyOfRange(HEADER, bytes.size)
        when (kind) {
            INIT ->
                if (role == SctpRole.Server) {
                    chunk(INIT_ACK)
                    if (state.value == SctpAssociationState.Connecting) state.value = SctpAssociationState.Established
                }
            INIT_ACK -> if (state.value == SctpAssociationState.Connecting) state.value = SctpAssociationState.Established
            DATA ->
                if (state.value == SctpAssociationState.Established) {
                    if (flags and BEGIN != 0) partial[stream] = ByteArrayOutputStream()
                    (partial[stream] ?: return).write(payload)
                    if (flags and END != 0) onData(StreamId(stream), PayloadProtocolId(ppid), BufferFactory.default.wrap(partial.remove(stream)!!.toByteArray()))
                }
            RE_CONFIG -> onReConfig(SctpParameter.ofTlv(payload) ?: return violation())
            ABORT -> close(SctpFailureReason.AbortReceived)
            SHUTDOWN -> {
                chunk(SHUTDOWN_ACK)
                close(null)
            }
            SHUTDOWN_ACK -> close(null)
            else -> violation()
        }
    }

    private suspend fun onReConfig(parameter: SctpParameter) {
        val value = BufferFactory.default.wrap(parameter.value)
        when (parameter.type) {
            ParameterType.OutgoingSsnResetRequest -> {
                val request = OutgoingSsnResetWireCodec.decode(value, DecodeContext.Empty)
                lastPeerRequest = request.requestSequenceNumber
                onStreamsReset(request.streams.map { StreamId(it.value.toInt()) }, ResetHalf.Peers)
                val response = ReConfigParameter.Response(request.requestSequenceNumber, ReConfigResult.SuccessPerformed)
                chunk(RE_CONFIG, 0, 0, response.toParameter().toTlv())
            }
            ParameterType.ReConfigResponse -> {
                val response = ReConfigResponseWireCodec.decode(value, DecodeContext.Empty)
                val streams = outstanding.remove(response.responseSequenceNumber) ?: return
                if (ReConfigResult.ofWire(response.result)?.isSuccess == true) onStreamsReset(streams, ResetHalf.Ours)
            }
        }
    }

    private suspend fun violation() {
        chunk(ABORT)
        close(SctpFailureReason.ProtocolViolation(ProtocolViolationKind.MalformedChunk))
    }

    private suspend fun chunk(
        kind: Int,
        stream: Int = 0,
        ppid: Int = 0,
        payload: ByteArray = ByteArray(0),
        flags: Int = 0,
    ) {
        send(ByteBuffer.allocate(HEADER + payload.size).put(kind.toByte()).put(flags.toByte()).putShort(stream.toShort()).putInt(ppid).put(payload).array())
    }

    private fun close(reason: SctpFailureReason?) {
        failure = reason
        state.value = SctpAssociationState.Closed
    }

    private companion object {
        const val HEADER = 8

        /** With the header and DTLS's record overhead, well within a record at an MTU of 1,200. */
        const val MAX_DATA_PIECE = 1024
        const val BEGIN = 2
        const val END = 1
        const val DATA = 0
        const val INIT = 1
        const val INIT_ACK = 2
        const val ABORT = 6
        const val SHUTDOWN = 7
        const val SHUTDOWN_ACK = 8
        const val RE_CONFIG = 130
    }
}
