package com.elbevel.webrtc.sctp.datachannel

import com.elbevel.buffer.ReadBuffer

/**
 * What the stack drives: the datagram path both ways.
 */
public interface SctpDatagramTransport {
    public suspend fun send(packet: ReadBuffer)

    /**
     * Suspends until a packet arrives.
     */
    public suspend fun receive(): ReadBuffer

    public fun close()
}
