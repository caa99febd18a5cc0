package com.elbevel.webrtc.stun

import com.elbevel.buffer.flow.SocketAddress
import java.net.InetAddress

/** An IP address: [V4] as its 32 bits, [V6] as its high and low 64 bits. */
sealed interface IpAddress {
    /** The address in network byte order: 4 bytes for [V4], 16 for [V6]. */
    val bytes: ByteArray

    data class V4(
        val value: UInt,
    ) : IpAddress {
        override val bytes: ByteArray get() = ByteArray(4) { (value shr (24 - 8 * it)).toByte() }

        override fun toString(): String = toLiteral()
    }

    data class V6(
        val hi: ULong,
        val lo: ULong,
    ) : IpAddress {
        override val bytes: ByteArray
            get() = ByteArray(16) { ((if (it < 8) hi else lo) shr (56 - 8 * (it % 8))).toByte() }

        override fun toString(): String = toLiteral()
    }

    /** The literal form: dotted quad for [V4], eight uncompressed hex groups for [V6]. */
    fun toLiteral(): String = InetAddress.getByAddress(bytes).hostAddress

    companion object {
        /** The address of 4 or 16 network-order [bytes]. */
        fun of(bytes: ByteArray): IpAddress {
            fun word(from: Int, count: Int) = (from until from + count).fold(0uL) { acc, i -> (acc shl 8) or (bytes[i].toULong() and 0xFFuL) }
            return when (bytes.size) {
                4 -> V4(word(0, 4).toUInt())
                16 -> V6(word(0, 8), word(8, 8))
                else -> throw IllegalArgumentException("an IP address has 4 or 16 bytes, not ${bytes.size}")
            }
        }

        /** The address of an IPv4 or IPv6 [literal]; IllegalArgumentException for anything else. */
        fun ofLiteral(literal: String): IpAddress = of(InetAddress.getByName(SocketAddress.ofLiteral(literal, 0).host).address)
    }
}
