package com.elbevel.webrtc.stun

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * When a STUN request is sent again (RFC 5389, section 7.2.1): first after [initialRto], each
 * wait then doubles, and after [maxRetransmits] retransmissions the transaction has failed.
 */
data class StunRetransmitPolicy(
    val initialRto: Duration = 500.milliseconds,
    val maxRetransmits: Int = 6,
)
