/*
 * Send request bundling a payload with its SCTP send options and a deferred that signals
 * completion.
 */
package com.elbevel.webrtc.sctp.datachannel

import com.elbevel.buffer.ReadBuffer
import com.elbevel.webrtc.sctp.association.SctpSendOptions

import kotlinx.coroutines.CompletableDeferred

internal class SendCommand(
    val options: SctpSendOptions,
    val payload: ReadBuffer,
    val deferred: CompletableDeferred<Unit>,
) : Command
