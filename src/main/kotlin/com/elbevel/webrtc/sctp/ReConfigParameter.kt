/*
 * Turns typed SCTP re-configuration requests and responses into generic SctpParameter values. Each
 * variant of the sealed interface copies its fields into a matching wire record and hands it to
 * the shared encode helper in the companion object. That helper writes the record into a fresh
 * big-endian buffer and trims the buffer to the bytes written. The buffer is then wrapped together
 * with the variant's parameter type. No state is shared between calls, and each toParameter call
 * encodes into its own buffer.
 */
package com.elbevel.webrtc.sctp

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.managed

/**
 * A typed RE-CONFIG parameter (RFC 6525). Each wraps a wire-codec message
 * and serialises via [toParameter], producing an [SctpParameter] made of
 * its [type] and the encoded value.
 */
internal sealed interface ReConfigParameter {
    val type: ParameterType

    fun toParameter(): SctpParameter

    /**
     * Outgoing SSN Reset Request Parameter — ask the peer to reset the listed
     * streams ([streams] empty == "all streams"). [senderLastAssignedTsn]
     * is the sender's last-assigned outgoing TSN.
     */
    data class OutgoingSsnReset internal constructor(
        val requestSequenceNumber: ReConfigRequestSequenceNumber,
        val responseSequenceNumber: ReConfigRequestSequenceNumber,
        val senderLastAssignedTsn: Tsn,
        val streams: List<StreamId>,
    ) : ReConfigParameter {
        override val type: ParameterType get() = ParameterType.OutgoingSsnResetRequest
        /**
         * True exactly when the stream list is empty, so an empty list and an explicit request to
         * reset all streams are the same value.
         */
        val resetsAllStreams: Boolean get() = streams.isEmpty()

        override fun toParameter(): SctpParameter {
            // Each StreamId is converted with toUShort into a ResetStreamId, and list order is
            // kept. An empty list produces a wire message with no stream entries.
            val wire =
                OutgoingSsnResetWire(
                    requestSequenceNumber = requestSequenceNumber,
                    responseSequenceNumber = responseSequenceNumber,
                    senderLastAssignedTsn = senderLastAssignedTsn,
                    streams = streams.map { ResetStreamId(it.value.toUShort()) },
                )
            // The type passed here comes from the type property, so the parameter header always
            // matches the variant.
            return encode(type, wire, OutgoingSsnResetWireCodec::encode)
        }
    }

    /** Incoming SSN Reset Request Parameter for the listed streams. */
    data class IncomingSsnReset internal constructor(
        val requestSequenceNumber: ReConfigRequestSequenceNumber,
        val streams: List<StreamId>,
    ) : ReConfigParameter {
        override val type: ParameterType get() = ParameterType.IncomingSsnResetRequest

        override fun toParameter(): SctpParameter {
            val wire =
                IncomingSsnResetWire(
                    requestSequenceNumber = requestSequenceNumber,
                    streams = streams.map { ResetStreamId(it.value.toUShort()) },
                )
            return encode(type, wire, IncomingSsnResetWireCodec::encode)
        }
    }

    /** SSN/TSN Reset Request Parameter. */
    data class SsnTsnReset internal constructor(
        val requestSequenceNumber: ReConfigRequestSequenceNumber,
    ) : ReConfigParameter {
        override val type: ParameterType get() = ParameterType.SsnTsnResetRequest

        override fun toParameter(): SctpParameter {
            val wire = SsnTsnResetWire(requestSequenceNumber = requestSequenceNumber)
            return encode(type, wire, SsnTsnResetWireCodec::encode)
        }
    }

    /**
     * Re-configuration Response Parameter. [tsns] is optional; when absent the
     * sender/receiver next TSN fields are left out of the wire message.
     */
    data class Response internal constructor(
        val responseSequenceNumber: ReConfigRequestSequenceNumber,
        val result: ReConfigResult,
        val tsns: TsnPair? = null,
    ) : ReConfigParameter {
        override val type: ParameterType get() = ParameterType.ReConfigResponse

        override fun toParameter(): SctpParameter {
            // When tsns is null, both next-TSN fields are null together; one cannot be present
            // without the other.
            val wire =
                ReConfigResponseWire(
                    responseSequenceNumber = responseSequenceNumber,
                    result = result.wireValue,
                    senderNextTsn = tsns?.senderNextTsn,
                    receiverNextTsn = tsns?.receiverNextTsn,
                )
            return encode(type, wire, ReConfigResponseWireCodec::encode)
        }
    }

    /** Add Outgoing Streams Request Parameter. */
    data class AddOutgoingStreams internal constructor(
        val requestSequenceNumber: ReConfigRequestSequenceNumber,
        val count: UShort,
    ) : ReConfigParameter {
        override val type: ParameterType get() = ParameterType.AddOutgoingStreamsRequest

        override fun toParameter(): SctpParameter {
            // Both add-streams variants build the same AddStreamsWire with the third field fixed
            // at 0u. Only the ParameterType distinguishes an outgoing request from an incoming
            // one.
            val wire = AddStreamsWire(requestSequenceNumber, count, 0u)
            return encode(type, wire, AddStreamsWireCodec::encode)
        }
    }

    /** Add Incoming Streams Request Parameter. */
    data class AddIncomingStreams internal constructor(
        val requestSequenceNumber: ReConfigRequestSequenceNumber,
        val count: UShort,
    ) : ReConfigParameter {
        override val type: ParameterType get() = ParameterType.AddIncomingStreamsRequest

        override fun toParameter(): SctpParameter {
            val wire = AddStreamsWire(requestSequenceNumber, count, 0u)
            return encode(type, wire, AddStreamsWireCodec::encode)
        }
    }

    /** Sender/receiver next TSN pair carried in a [Response]. */
    data class TsnPair internal constructor(
        val senderNextTsn: Tsn,
        val receiverNextTsn: Tsn,
    )

    companion object {
        private const val MAX_PARAMETER_VALUE_BYTES = 131082

        /**
         * Inline, so the codec method references passed by each variant are inlined at the call
         * site instead of being held as function objects.
         */
        private inline fun <T> encode(
            type: ParameterType,
            message: T,
            encoder: (WriteBuffer, T, EncodeContext) -> Unit,
        ): SctpParameter {
            // A new buffer of the fixed capacity is allocated on every call, whatever the message
            // size. Big-endian order matches SCTP network byte order.
            val buf = BufferFactory.managed().allocate(MAX_PARAMETER_VALUE_BYTES, ByteOrder.BIG_ENDIAN)
            // After this call, the buffer position marks the end of the encoded bytes. That
            // position is captured before the buffer is reset.
            encoder(buf, message, EncodeContext.Empty)
            val written = buf.position()
            // The written count must be captured first, because resetting for read would otherwise
            // lose where encoding stopped. The limit is then set so the parameter sees only the
            // encoded bytes and not the unused capacity. For example, if 12 bytes are written, the
            // readable window is 0 to 12.
            buf.resetForRead()
            buf.setLimit(written)
            return SctpParameter.ofValue(type, buf)
        }
    }
}
