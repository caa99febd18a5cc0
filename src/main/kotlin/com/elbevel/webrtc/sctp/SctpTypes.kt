package com.elbevel.webrtc.sctp

import com.elbevel.buffer.ReadBuffer

/** A 32-bit Transmission Sequence Number. */
@JvmInline
public value class Tsn(
    public val value: UInt,
)

/** An SCTP stream identifier (0 to 65535). */
@JvmInline
public value class StreamId(
    public val value: Int,
)

/** The Payload Protocol Identifier of a DATA chunk; WebRTC's values are RFC 8831's. */
@JvmInline
public value class PayloadProtocolId(
    public val value: Int,
) {
    public companion object {
        public val Dcep: PayloadProtocolId = PayloadProtocolId(50)
        public val Binary: PayloadProtocolId = PayloadProtocolId(53)
        public val StringEmpty: PayloadProtocolId = PayloadProtocolId(56)
        public val BinaryEmpty: PayloadProtocolId = PayloadProtocolId(57)
    }
}

public enum class DeliveryOrder { Ordered, Unordered }

/** What a receiver does with a parameter type it does not know (RFC 9260, section 3.2.1). */
public enum class UnrecognizedAction {
    /** 00: stop processing the chunk, report nothing. */
    Stop,

    /** 01: stop processing the chunk and report the parameter. */
    StopAndReport,

    /** 10: skip the parameter and go on. */
    Skip,

    /** 11: skip the parameter, go on, and report it. */
    SkipAndReport,
    ;

    public companion object {
        /** The action of the two high bits of a type code, given as 0 to 3. */
        public fun ofHighBits(bits: Int): UnrecognizedAction = entries[bits and 0b11]
    }
}

/** An SCTP parameter: its [type] and [value] (RFC 9260, section 3.2.1). */
public class SctpParameter(
    public val type: ParameterType,
    public val value: ByteArray,
) {
    /** Type, length (header plus value), value, then zero padding to a multiple of 4. */
    public fun toTlv(): ByteArray {
        val length = 4 + value.size
        val out = ByteArray((length + 3) / 4 * 4)
        out[0] = (type.value.toInt() shr 8).toByte()
        out[1] = type.value.toByte()
        out[2] = (length shr 8).toByte()
        out[3] = length.toByte()
        value.copyInto(out, 4)
        return out
    }

    public companion object {
        /** A parameter whose value is the bytes of [value] from its position to its limit. */
        public fun ofValue(
            type: ParameterType,
            value: ReadBuffer,
        ): SctpParameter = SctpParameter(type, value.readByteArray(value.remaining()))

        /** The parameter at the start of [tlv], or null when its length does not fit. */
        public fun ofTlv(tlv: ByteArray): SctpParameter? {
            if (tlv.size < 4) return null
            val length = (tlv[2].toInt() and 0xFF shl 8) or (tlv[3].toInt() and 0xFF)
            if (length < 4 || length > tlv.size) return null
            val type = ((tlv[0].toInt() and 0xFF shl 8) or (tlv[1].toInt() and 0xFF)).toUShort()
            return SctpParameter(ParameterType(type), tlv.copyOfRange(4, length))
        }
    }
}
