package com.elbevel.webrtc.sdp

import com.elbevel.webrtc.ice.IcePassword
import com.elbevel.webrtc.JsepStateException
import com.elbevel.webrtc.ice.Ufrag

/** A certificate fingerprint: its hash [algorithm] and [bytes]. */
public class Fingerprint(
    public val algorithm: String,
    public val bytes: ByteArray,
) {
    /** The SDP form, `sha-256 AA:BB:…`. */
    override fun toString(): String = "$algorithm ${bytes.joinToString(":") { "%02X".format(it) }}"

    override fun equals(other: Any?): Boolean =
        other is Fingerprint && other.algorithm.equals(algorithm, ignoreCase = true) && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    public companion object {
        /** Reads the SDP form; null when it is not one. */
        public fun parse(value: String): Fingerprint? {
            val (algorithm, hex) = value.trim().split(' ').takeIf { it.size == 2 } ?: return null
            val bytes = hex.split(':').map { it.toIntOrNull(16)?.takeIf { b -> it.length == 2 && b in 0..255 } ?: return null }
            return Fingerprint(algorithm, ByteArray(bytes.size) { bytes[it].toByte() })
        }
    }
}

/** Why JSEP rejected a description. */
public sealed interface JsepError {
    /** The description lacks the attribute `a=[name]`, or its value is unusable. */
    public data class MissingAttribute(
        val name: String,
    ) : JsepError

    /** [operation] is not allowed in the signaling state [state]. */
    public data class WrongState(
        val operation: String,
        val state: String,
    ) : JsepError
}

/** What a data-channel description carries: ICE credentials, the DTLS fingerprint and setup role. */
internal class SessionDescription(
    val ufrag: Ufrag,
    val password: IcePassword,
    val fingerprint: Fingerprint,
    /** `actpass` in an offer, `active` in an answer. */
    val setup: String,
) {
    fun format(): String =
        listOf(
            "v=0",
            "o=- 0 0 IN IP4 0.0.0.0",
            "s=-",
            "t=0 0",
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
            "c=IN IP4 0.0.0.0",
            "a=ice-ufrag:${ufrag.value}",
            "a=ice-pwd:${password.value}",
            "a=ice-options:trickle",
            "a=fingerprint:$fingerprint",
            "a=setup:$setup",
            "a=mid:0",
            "a=sctp-port:5000",
        ).joinToString("\r\n", postfix = "\r\n")

    companion object {
        /** The description in [sdp], or the [JsepError.MissingAttribute] it lacks. */
        fun parse(sdp: String): Result<SessionDescription> {
            val attributes =
                sdp.lines().map { it.trim() }.filter { it.startsWith("a=") }
                    .associate { it.removePrefix("a=").substringBefore(':') to it.substringAfter(':', "") }
            fun missing(name: String) = Result.failure<SessionDescription>(JsepStateException(JsepError.MissingAttribute(name)))
            val ufrag = attributes["ice-ufrag"]?.takeIf { it.isNotEmpty() } ?: return missing("ice-ufrag")
            val password = attributes["ice-pwd"]?.takeIf { it.isNotEmpty() } ?: return missing("ice-pwd")
            val fingerprint = attributes["fingerprint"]?.let(Fingerprint::parse) ?: return missing("fingerprint")
            val setup = attributes["setup"]?.takeIf { it in setOf("actpass", "active") } ?: return missing("setup")
            return Result.success(SessionDescription(Ufrag(ufrag), IcePassword(password), fingerprint, setup))
        }
    }
}
