package com.elbevel.webrtc.sctp

/**
 * Wire-level SCTP parameter type code — all 16 bits on the wire.
 *
 * [unrecognizedAction] derives the behaviour for an unrecognised
 * parameter directly from the two high bits of the raw u16 — no
 * separate field: the value carries it for free.
 *
 * Stored as `UShort` to match the wire shape (no signedness confusion
 * for type codes ≥ 0x8000).
 */
@Suppress("ktlint")
@JvmInline
value class ParameterType(
    val value: UShort,
) {
    /**
     * Behaviour when the receiver doesn't recognise this parameter
     * type, taken from the two high bits of the type code.
     */
    val unrecognizedAction: UnrecognizedAction
        get() = UnrecognizedAction.ofHighBits((value.toInt() and 0xFFFF) ushr PARAM_HIGH_BITS_SHIFT)

    /**
     * Worked high bits: 0x000D ushr 14 = 0, 0x8008 ushr 14 = 2, 0xC000 ushr 14 = 3. ofHighBits
     * picks the action from that 0-3 value.
     */
    companion object {
        // Right-shift that leaves only the top two bits of a u16
        // type-code value, a 0-3 integer that
        // [UnrecognizedAction.ofHighBits] maps to an enum entry.
        private const val PARAM_HIGH_BITS_SHIFT = 14

        // ---- Heartbeat ----
        val HeartbeatInfo: ParameterType = ParameterType(0x0001u)

        // ---- Init / Cookie / Address ----
        val Ipv4Address: ParameterType = ParameterType(0x0005u)
        val Ipv6Address: ParameterType = ParameterType(0x0006u)
        val StateCookie: ParameterType = ParameterType(0x0007u)
        val UnrecognizedParameter: ParameterType = ParameterType(0x0008u)
        val CookiePreservative: ParameterType = ParameterType(0x0009u)
        val SupportedAddressTypes: ParameterType = ParameterType(0x000Cu)

        // ---- Re-Configuration ----
        val OutgoingSsnResetRequest: ParameterType = ParameterType(0x000Du)

        // Codes 0x000D through 0x0012 all have top bits 00, so an unrecognised re-configuration
        // parameter always gets the ofHighBits(0) action.
        val IncomingSsnResetRequest: ParameterType = ParameterType(0x000Eu)

        val SsnTsnResetRequest: ParameterType = ParameterType(0x000Fu)

        val ReConfigResponse: ParameterType = ParameterType(0x0010u)

        val AddOutgoingStreamsRequest: ParameterType = ParameterType(0x0011u)

        val AddIncomingStreamsRequest: ParameterType = ParameterType(0x0012u)

        // ---- Misc ----
        val SupportedExtensions: ParameterType = ParameterType(0x8008u)

        /** Forward TSN Supported parameter. */
        val ForwardTsnSupported: ParameterType = ParameterType(0xC000u)
    }
}
