/*
 * Holds an inbound payload together with its ppid value.
 */
package com.elbevel.webrtc.sctp.datachannel

import com.elbevel.buffer.ReadBuffer

internal class PendingInbound(
    val ppid: Int,
    val payload: ReadBuffer,
)
