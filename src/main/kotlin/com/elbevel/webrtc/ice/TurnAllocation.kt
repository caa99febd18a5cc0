package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.SocketAddress
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

// STUN error codes: 401 Unauthorized and 438 Stale Nonce.
private const val UNAUTHORIZED: Int = 401
private const val STALE_NONCE: Int = 438

// Default TURN allocation lifetime.
private val DEFAULT_ALLOCATION_LIFETIME: Duration = 600.seconds

/** The outcome of a TURN allocation. */
public sealed interface TurnAllocationResult {
    /** No allocation was made; [detail] says why. */
    public data class Unavailable(
        val detail: String,
    ) : TurnAllocationResult
}

/**
 * The target of a TURN allocation.
 *
 * @property address the literal address to target.
 */
internal class TurnEndpoint(
    val address: SocketAddress,
)
