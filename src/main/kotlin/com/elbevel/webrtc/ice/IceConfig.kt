package com.elbevel.webrtc.ice

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Default
import com.elbevel.webrtc.stun.StunRetransmitPolicy
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Agent-wide ICE configuration.
 */
data class IceConfig(
    val ta: Duration = 50.milliseconds,
    val checkPolicy: StunRetransmitPolicy = StunRetransmitPolicy(),
    /** How often to send a consent-freshness check, and how long consent may go unconfirmed. */
    val consentInterval: Duration = 5.seconds,
    val consentTimeout: Duration = 30.seconds,
    val establishmentTimeout: Duration = 30.seconds,
    val bufferFactory: BufferFactory = BufferFactory.Default,
)
