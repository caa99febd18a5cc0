/*
 * Exposes one SCTP stream as a message connection: sends go straight to the shared stack with this
 * channel's config, while payloads pushed through deliver queue up for receive.
 */
package com.elbevel.webrtc.sctp.datachannel

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.Connection

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * An open WebRTC data channel — a [Connection] over a single SCTP
 * stream. [send] writes a message; [receive] is the inbound
 * message stream.
 */
public class DataChannelConnection internal constructor(
    internal val streamId: Int,
    public val config: DataChannelConfig,
    private val stack: SctpDataChannelStack,
) : Connection<ReadBuffer> {
    public val id: Long = streamId.toLong()

    /**
     * Unbounded, so deliver's trySend never fails for lack of capacity, only after closeLocal.
     */
    private val inbound = Channel<ReadBuffer>(Channel.UNLIMITED)
    private var open = true

    override suspend fun send(message: ReadBuffer) {
        check(open) { "data channel $streamId is closed" }
        stack.sendMessage(streamId, config, message)
    }

    override fun receive(): Flow<ReadBuffer> = inbound.receiveAsFlow()

    override suspend fun close() {
        closeLocal()
        stack.closeChannel(streamId)
    }

    internal fun deliver(payload: ReadBuffer) {
        inbound.trySend(payload)
    }

    /**
     * After this, send throws IllegalStateException, and the receive flow completes once
     * already-queued payloads are drained.
     */
    internal fun closeLocal() {
        open = false
        inbound.close()
    }
}
