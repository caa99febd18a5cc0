package com.elbevel.webrtc.ice

import com.elbevel.webrtc.stun.IpAddress

/**
 * Local-preference ranking for candidate addresses: an address-family
 * preference in the high bits and an interface tie-break in the low
 * [INTERFACE_BITS] bits.
 */
public fun interface CandidatePreferencePolicy {
    /**
     * Derive the local preference for an address.
     *
     * @param ip the candidate's address.
     * @param interfaceIndex interface ordinal, used as a deterministic
     *  tie-break; lower indexes rank higher.
     */
    public fun localPreference(
        ip: IpAddress,
        interfaceIndex: Int,
    ): Int

    public companion object {
        private const val FAMILY_PREF_V4: Int = 35
        private const val FAMILY_PREF_V6_GUA: Int = 40
        private const val FAMILY_PREF_V6_LINK_LOCAL: Int = 1
        private const val FAMILY_PREF_V6_ULA: Int = 3
        /**
         * The result is (family shl 8) or (255 minus the low byte of interfaceIndex). IPv4 on
         * interface 2 gives 35*256 + 253 = 9213. Interface indexes wrap every 256, and the largest
         * value, 40*256 + 255 = 10495, fits in 16 bits.
         */
        private const val INTERFACE_BITS: Int = 8
        private const val INTERFACE_MASK: Int = 0xFF
        /**
         * Each shift keeps only the leading bits of the address's first 64 bits: 3 bits for
         * 2000::/3, 7 for fc00::/7 and 10 for fe80::/10.
         */
        private const val GUA_SHIFT: Int = 61
        private const val GUA_PREFIX: Long = 0b001L
        private const val ULA_SHIFT: Int = 57
        private const val ULA_PREFIX: Long = 0b1111110L
        private const val LINK_LOCAL_SHIFT: Int = 54
        private const val LINK_LOCAL_PREFIX: Long = 0b1111111010L

        /**
         * Family preference:
         *
         * - `40` IPv6 global (`2000::/3`) and any other unmatched IPv6.
         * - `35` IPv4.
         * - `3` IPv6 unique-local (`fc00::/7`).
         * - `1` IPv6 link-local (`fe80::/10`).
         */
        public val Default: CandidatePreferencePolicy =
            CandidatePreferencePolicy { ip, interfaceIndex ->
                val familyPref =
                    when (ip) {
                        is IpAddress.V4 -> FAMILY_PREF_V4
                        is IpAddress.V6 ->
                            when {
                                (ip.hi ushr GUA_SHIFT) == GUA_PREFIX.toULong() ->
                                    FAMILY_PREF_V6_GUA
                                (ip.hi ushr ULA_SHIFT) == ULA_PREFIX.toULong() ->
                                    FAMILY_PREF_V6_ULA
                                (ip.hi ushr LINK_LOCAL_SHIFT) == LINK_LOCAL_PREFIX.toULong() ->
                                    FAMILY_PREF_V6_LINK_LOCAL
                                else -> FAMILY_PREF_V6_GUA
                            }
                    }
                (familyPref shl INTERFACE_BITS) or
                    (INTERFACE_MASK - (interfaceIndex and INTERFACE_MASK))
            }
    }
}

/** Logical right shift; for an unsigned value that is [shr]. */
private infix fun ULong.ushr(bitCount: Int): ULong = this shr bitCount
