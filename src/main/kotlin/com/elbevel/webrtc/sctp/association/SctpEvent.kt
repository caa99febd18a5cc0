/*
 * Closed set of inputs for an SCTP association: signals with no data are singleton objects, while
 * received datagrams, sends and stream resets carry their payload or scope.
 */
package com.elbevel.webrtc.sctp.association

import com.elbevel.buffer.ReadBuffer

/**
 * Being sealed, a when over these cases can be exhaustive with no else branch.
 */
public sealed interface SctpEvent {
    public data object Associate : SctpEvent

    public data class DatagramReceived(
        public val payload: ReadBuffer,
    ) : SctpEvent

    public data class SendMessage(
        public val options: SctpSendOptions,
        public val payload: ReadBuffer,
    ) : SctpEvent

    public data class ResetStreams(
        public val scope: StreamResetScope,
    ) : SctpEvent

    public data object Shutdown : SctpEvent

    public data object Abort : SctpEvent

    public data object TimerFired : SctpEvent
}
