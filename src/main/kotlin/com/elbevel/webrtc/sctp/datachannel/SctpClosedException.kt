package com.elbevel.webrtc.sctp.datachannel

import com.elbevel.webrtc.sctp.association.SctpFailureReason

/**
 * Thrown when the SCTP data-channel stack closes. [reason] is the
 * typed [SctpFailureReason] when one is known, or `null` otherwise.
 */
public class SctpClosedException internal constructor(
    public val reason: SctpFailureReason?,
) : Exception(
        "SCTP data-channel stack closed" + (reason?.let { ": $it" } ?: ""),
    )
