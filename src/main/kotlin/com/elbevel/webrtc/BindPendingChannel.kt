/*
 * Opens the pending channel's config on the live stack through bind.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.sctp.datachannel.SctpDataChannelStack

internal suspend fun NativePeerConnection.PendingChannel.bindTo(liveStack: SctpDataChannelStack) {
    bind { liveStack.openChannel(config) }
}
