/*
 * Per-channel settings: defaults give ordered, reliable delivery at priority 0, and as a data
 * class its copies and equality cover every field.
 */
package com.elbevel.webrtc.sctp.datachannel

import com.elbevel.webrtc.sctp.DeliveryOrder
import com.elbevel.webrtc.sctp.association.SctpReliability

public data class DataChannelConfig(
    val label: String = "",
    val protocol: String = "",
    val delivery: DeliveryOrder = DeliveryOrder.Ordered,
    val reliability: SctpReliability = SctpReliability.Reliable,
    val priority: UShort = 0u,
)
