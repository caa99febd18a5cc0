/*
 * Wraps a 64-bit tie-breaker drawn from a given random source and orders values by their bits read
 * as unsigned.
 */
package com.elbevel.webrtc.ice

import kotlin.random.Random

/** Opaque 64-bit tie-breaker, compared unsigned. */
@JvmInline
public value class TieBreaker(
    public val value: Long,
) {
    /**
     * Example: -1 reads as 2^64-1, so it compares above 1.
     */
    public operator fun compareTo(other: TieBreaker): Int = value.toULong().compareTo(other.value.toULong())

    public companion object {
        public fun random(random: Random): TieBreaker = TieBreaker(random.nextLong())
    }
}
