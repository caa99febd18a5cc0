/*
 * Command naming the SCTP stream whose data channel should close.
 */
package com.elbevel.webrtc.sctp.datachannel

internal class CloseChannelCommand(
    val streamId: Int,
) : Command
