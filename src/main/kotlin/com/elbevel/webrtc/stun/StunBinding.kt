/*
 * Builds and checks the STUN Binding messages of ICE connectivity checks. encode writes the header
 * and attributes into a fixed buffer, then patches the length field twice: once so it counts
 * MESSAGE-INTEGRITY before the HMAC is computed, and once so it counts FINGERPRINT before the CRC.
 * decode walks the attributes in order, reads only FINGERPRINT after MESSAGE-INTEGRITY, and
 * requires FINGERPRINT to be last. It then gets the key from passwordFor, using the parsed
 * message, and checks the HMAC with the same length patch. TransactionId holds the 96 bits as an
 * Int followed by a Long, both written big-endian.
 */
package com.elbevel.webrtc.stun

import com.elbevel.webrtc.ice.TieBreaker
import java.nio.ByteBuffer
import java.util.zip.CRC32
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/** The 96-bit STUN transaction id. */
data class TransactionId(
    val high: Int,
    val low: Long,
) {
    companion object {
        /**
         * Draws the high 32 bits and then the low 64 bits from random.
         */
        fun random(random: Random = Random.Default): TransactionId = TransactionId(random.nextInt(), random.nextLong())
    }
}

/**
 * A STUN Binding request or success response as ICE uses it (RFC 8445, section 7.1), with the
 * attributes of a connectivity check.
 */
data class StunBinding(
    val isRequest: Boolean,
    val transactionId: TransactionId,
    val username: String? = null,
    val priority: Long? = null,
    val useCandidate: Boolean = false,
    val iceControlling: TieBreaker? = null,
    val iceControlled: TieBreaker? = null,
    val xorMappedAddress: TransportAddress? = null,
)

/**
 * The STUN wire format (RFC 5389) for [StunBinding]: every message carries MESSAGE-INTEGRITY
 * (HMAC-SHA1 keyed with the ICE password) and FINGERPRINT (CRC-32 xor 0x5354554e).
 */
object StunBindingCodec {
    /**
     * Type, length, magic cookie and 12-byte transaction id.
     */
    private const val HEADER = 20
    private const val MAGIC_COOKIE = 0x2112A442
    private const val BINDING_REQUEST = 0x0001
    private const val BINDING_SUCCESS = 0x0101
    private const val USERNAME = 0x0006
    private const val MESSAGE_INTEGRITY = 0x0008
    private const val XOR_MAPPED_ADDRESS = 0x0020
    private const val PRIORITY = 0x0024
    private const val USE_CANDIDATE = 0x0025
    private const val FINGERPRINT = 0x8028
    private const val ICE_CONTROLLED = 0x8029
    private const val ICE_CONTROLLING = 0x802A
    private const val FINGERPRINT_XOR = 0x5354554e
    private const val INTEGRITY_SIZE = 20

    /** True when [first] starts a STUN message rather than DTLS or data: 0 to 3 (RFC 7983). */
    fun isStun(first: Byte): Boolean = first in 0..3

    fun encode(
        message: StunBinding,
        password: String,
    ): ByteArray {
        val out = ByteBuffer.allocate(512)
        out.putShort((if (message.isRequest) BINDING_REQUEST else BINDING_SUCCESS).toShort())
        // A placeholder, overwritten twice below.
        out.putShort(0)
        out.putInt(MAGIC_COOKIE)
        out.putInt(message.transactionId.high)
        out.putLong(message.transactionId.low)
        message.username?.let { attribute(out, USERNAME, it.toByteArray()) }
        // Only the low 32 bits of the priority are written; decode reads them back as unsigned.
        message.priority?.let { attribute(out, PRIORITY, ByteBuffer.allocate(4).putInt(it.toInt()).array()) }
        if (message.useCandidate) attribute(out, USE_CANDIDATE, ByteArray(0))
        message.iceControlling?.let { attribute(out, ICE_CONTROLLING, ByteBuffer.allocate(8).putLong(it.value).array()) }
        message.iceControlled?.let { attribute(out, ICE_CONTROLLED, ByteBuffer.allocate(8).putLong(it.value).array()) }
        message.xorMappedAddress?.let { attribute(out, XOR_MAPPED_ADDRESS, xorAddress(it, message.transactionId)) }
        // MESSAGE-INTEGRITY covers the message with its length field already counting itself.
        out.putShort(2, (out.position() - HEADER + 4 + INTEGRITY_SIZE).toShort())
        // The HMAC covers every byte before this attribute. For example, 12 attribute bytes after
        // the header give a length of 12 + 4 + 20 = 36.
        attribute(out, MESSAGE_INTEGRITY, hmac(password, out.array(), out.position()))
        // FINGERPRINT adds an 8-byte attribute (4-byte header, 4-byte value), and the CRC covers
        // every byte before it, MESSAGE-INTEGRITY included.
        out.putShort(2, (out.position() - HEADER + 8).toShort())
        attribute(out, FINGERPRINT, ByteBuffer.allocate(4).putInt(crc(out.array(), out.position())).array())
        return out.array().copyOf(out.position())
    }

    /**
     * The message in [bytes], or null when it is not a well-formed Binding request or success
     * response, its FINGERPRINT is missing or wrong, or its MESSAGE-INTEGRITY does not verify with
     * the password that [passwordFor] gives for it (null: no password, so rejected).
     */
    fun decode(
        bytes: ByteArray,
        passwordFor: (StunBinding) -> String?,
    ): StunBinding? {
        // Needs at least the header plus one 8-byte attribute, and a first byte of 0 to 3.
        if (bytes.size < HEADER + 8 || !isStun(bytes[0])) return null
        val input = ByteBuffer.wrap(bytes)
        val type = input.getShort().toInt() and 0xFFFF
        val length = input.getShort().toInt() and 0xFFFF
        // The declared length must match the bytes after the header and be a multiple of 4.
        if (input.getInt() != MAGIC_COOKIE || length != bytes.size - HEADER || length % 4 != 0) return null
        if (type != BINDING_REQUEST && type != BINDING_SUCCESS) return null
        var message = StunBinding(type == BINDING_REQUEST, TransactionId(input.getInt(), input.getLong()))
        var integrityAt = -1
        var fingerprintOk = false
        while (input.remaining() >= 4 && !fingerprintOk) {
            val at = input.position()
            val attrType = input.getShort().toInt() and 0xFFFF
            val attrLength = input.getShort().toInt() and 0xFFFF
            // A length that runs past the end of the message rejects it.
            if (attrLength > input.remaining()) return null
            val value = ByteArray(attrLength).also { input.get(it) }
            // Skips the padding to the next 4-byte boundary: a 5-byte value is followed by 3
            // padding bytes.
            input.position(input.position() + (4 - attrLength % 4) % 4)
            // Attributes after MESSAGE-INTEGRITY are not covered by the HMAC, so only FINGERPRINT
            // is read there.
            if (integrityAt >= 0 && attrType != FINGERPRINT) continue
            message =
                when (attrType) {
                    USERNAME -> message.copy(username = value.decodeToString())
                    PRIORITY -> message.copy(priority = ByteBuffer.wrap(value).getInt().toLong() and 0xFFFFFFFFL)
                    USE_CANDIDATE -> message.copy(useCandidate = true)
                    // Keeps the offset of the attribute header; the HMAC is checked over the bytes
                    // before it.
                    MESSAGE_INTEGRITY -> message.also { integrityAt = at }
                    FINGERPRINT -> {
                        // Recomputes the CRC over the bytes before FINGERPRINT, with the length
                        // field set to what the sender had at that point.
                        val expected = crc(bytes.copyOf(at).also { ByteBuffer.wrap(it).putShort(2, (at - HEADER + 8).toShort()) }, at)
                        // Any bytes after FINGERPRINT reject the message.
                        if (ByteBuffer.wrap(value).getInt() != expected || input.hasRemaining()) return null
                        fingerprintOk = true
                        message
                    }
                    else -> message
                }
        }
        if (!fingerprintOk || integrityAt < 0) return null
        // passwordFor sees the parsed fields, such as the username, to choose the key.
        val password = passwordFor(message) ?: return null
        // Restores the length field the sender had when it computed the HMAC.
        val signed = bytes.copyOf(integrityAt).also { ByteBuffer.wrap(it).putShort(2, (integrityAt - HEADER + 4 + INTEGRITY_SIZE).toShort()) }
        val expected = hmac(password, signed, integrityAt)
        // The 20-byte HMAC follows the attribute's 4-byte header.
        return if (expected.contentEquals(bytes.copyOfRange(integrityAt + 4, integrityAt + 4 + INTEGRITY_SIZE))) message else null
    }

    /**
     * The length field holds the unpadded size; zero bytes then pad the value to a multiple of 4.
     */
    private fun attribute(
        out: ByteBuffer,
        type: Int,
        value: ByteArray,
    ) {
        out.putShort(type.toShort()).putShort(value.size.toShort()).put(value)
        repeat((4 - value.size % 4) % 4) { out.put(0) }
    }

    /**
     * The magic cookie followed by the transaction id; an IPv4 address uses only its first 4
     * bytes.
     */
    private fun xorMask(transactionId: TransactionId): ByteArray =
        ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).putInt(transactionId.high).putLong(transactionId.low).array()

    private fun xorAddress(
        address: TransportAddress,
        transactionId: TransactionId,
    ): ByteArray {
        val ip = address.ip.bytes
        val mask = xorMask(transactionId)
        val out = ByteBuffer.allocate(4 + ip.size)
        // A reserved zero byte, then family 1 for IPv4 or 2 for IPv6.
        out.put(0).put(if (ip.size == 4) 1 else 2)
        // The port is XORed with the cookie's high 16 bits.
        out.putShort((address.port.toInt() xor (MAGIC_COOKIE ushr 16)).toShort())
        ip.forEachIndexed { i, b -> out.put((b.toInt() xor mask[i].toInt()).toByte()) }
        return out.array()
    }

    private fun hmac(
        password: String,
        bytes: ByteArray,
        length: Int,
    ): ByteArray =
        Mac.getInstance("HmacSHA1").run {
            // The key is the password's UTF-8 bytes; only the first length bytes are signed.
            init(SecretKeySpec(password.toByteArray(), "HmacSHA1"))
            update(bytes, 0, length)
            doFinal()
        }

    private fun crc(
        bytes: ByteArray,
        length: Int,
    ): Int = CRC32().run {
        update(bytes, 0, length)
        // CRC32's value is the unsigned 32-bit checksum in a Long; its low 32 bits are XORed with
        // FINGERPRINT_XOR.
        value.toInt() xor FINGERPRINT_XOR
    }
}
