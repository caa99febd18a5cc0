/*
 * Converts between DataChannelConfig and the bytes of DATA_CHANNEL_OPEN. The stack sends the
 * output of encodeOpen and gives decodeOpen any DCEP payload whose first byte is OPEN; an ACK is
 * only the single type byte, which the stack writes itself. Reliability goes through Reliability
 * both ways: its low bits fill the channel type, and the UNORDERED bit marks unordered delivery.
 */
package com.elbevel.webrtc.sctp.dcep

import com.elbevel.webrtc.sctp.DeliveryOrder
import com.elbevel.webrtc.sctp.association.SctpReliability
import com.elbevel.webrtc.sctp.datachannel.DataChannelConfig
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import kotlin.time.Duration.Companion.milliseconds

/** The Data Channel Establishment Protocol's messages (RFC 8832), sent on PPID 50. */
internal object DcepMessage {
    /**
     * The stack compares a DCEP payload's first byte against ACK and OPEN.
     */
    const val ACK = 0x02
    const val OPEN = 0x03
    private const val UNORDERED = 0x80

    /** DATA_CHANNEL_OPEN for [config]. */
    fun encodeOpen(config: DataChannelConfig): ByteArray {
        val label = config.label.toByteArray()
        val protocol = config.protocol.toByteArray()
        // The reliability parameter is 0 for Reliable, the retransmit count, or the lifetime in
        // whole milliseconds.
        val (reliability, parameter) =
            when (val r = config.reliability) {
                SctpReliability.Reliable -> Reliability.Reliable to 0L
                is SctpReliability.MaxRetransmits -> Reliability.PartialReliableRetransmit to r.maxRetransmits.toLong()
                is SctpReliability.MaxLifetime -> Reliability.PartialReliableTimed to r.maxLifetime.inWholeMilliseconds
            }
        val lowBits =
            when (reliability) {
                Reliability.Reliable -> 0x00
                Reliability.PartialReliableRetransmit -> 0x01
                Reliability.PartialReliableTimed -> 0x02
                is Reliability.Unknown -> reliability.lowBits
            }
        val channelType = lowBits or (if (config.delivery == DeliveryOrder.Unordered) UNORDERED else 0)
        // After the 12 fixed bytes (type, channel type, 2-byte priority, 4-byte parameter and two
        // 2-byte lengths) come the UTF-8 label and protocol; label "chat" with an empty protocol
        // gives 16 bytes.
        return ByteBuffer.allocate(12 + label.size + protocol.size)
            .put(OPEN.toByte()).put(channelType.toByte()).putShort(config.priority.toShort()).putInt(parameter.toInt())
            .putShort(label.size.toShort()).putShort(protocol.size.toShort()).put(label).put(protocol).array()
    }

    /** The config a DATA_CHANNEL_OPEN carries; null when it is cut short or its type is unknown. */
    fun decodeOpen(bytes: ByteArray): DataChannelConfig? =
        try {
            val input = ByteBuffer.wrap(bytes)
            // Skips the type byte, which the caller has already matched against OPEN.
            input.get()
            val channelType = input.get().toInt() and 0xFF
            val priority = input.getShort().toUShort()
            // The parameter is read as unsigned 32 bits.
            val parameter = input.getInt().toLong() and 0xFFFFFFFFL
            val label = ByteArray(input.getShort().toInt() and 0xFFFF)
            val protocol = ByteArray(input.getShort().toInt() and 0xFFFF)
            // If a length is larger than the bytes left, this throws BufferUnderflowException,
            // which yields null.
            input.get(label).get(protocol)
            val reliability =
                when (reliabilityOf(channelType and UNORDERED.inv())) {
                    Reliability.Reliable -> SctpReliability.Reliable
                    Reliability.PartialReliableRetransmit -> SctpReliability.MaxRetransmits(parameter.toInt())
                    Reliability.PartialReliableTimed -> SctpReliability.MaxLifetime(parameter.milliseconds)
                    is Reliability.Unknown -> null
                }
            reliability?.let {
                DataChannelConfig(
                    label = label.decodeToString(),
                    protocol = protocol.decodeToString(),
                    delivery = if (channelType and UNORDERED != 0) DeliveryOrder.Unordered else DeliveryOrder.Ordered,
                    reliability = it,
                    priority = priority,
                )
            }
        } catch (e: BufferUnderflowException) {
            null
        }

    /**
     * The inverse of encodeOpen's lowBits mapping; any other value is kept as Unknown.
     */
    private fun reliabilityOf(lowBits: Int): Reliability =
        when (lowBits) {
            0x00 -> Reliability.Reliable
            0x01 -> Reliability.PartialReliableRetransmit
            0x02 -> Reliability.PartialReliableTimed
            else -> Reliability.Unknown(lowBits)
        }
}
