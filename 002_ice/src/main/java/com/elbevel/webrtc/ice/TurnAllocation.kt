package com.elbevel.webrtc.ice

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

// STUN error codes: 401 Unauthorized and 438 Stale Nonce.
private const val UNAUTHORIZED: Int = 401
private const val STALE_NONCE: Int = 438

// Default TURN allocation lifetime.
private val DEFAULT_ALLOCATION_LIFETIME: Duration = 600.seconds
