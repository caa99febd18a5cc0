package com.elbevel.webrtc.sctp.association

import com.elbevel.webrtc.sctp.DeliveryOrder
import com.elbevel.webrtc.sctp.PayloadProtocolId
import com.elbevel.webrtc.sctp.StreamId

/**
 * Per-message send metadata. The defaults give in-order, lossless delivery.
 *
 * @property streamId SCTP stream identifier.
 * @property payloadProtocolId PPID of the message.
 * @property delivery Ordered (default) vs unordered delivery.
 * @property reliability Reliable (default) vs best-effort
 *   ([SctpReliability.MaxRetransmits] or [SctpReliability.MaxLifetime]).
 */
public data class SctpSendOptions(
    val streamId: StreamId,
    val payloadProtocolId: PayloadProtocolId,
    val delivery: DeliveryOrder = DeliveryOrder.Ordered,
    val reliability: SctpReliability = SctpReliability.Reliable,
)
