/*
 * Open request pairing a config with a deferred for the new connection.
 */
package com.elbevel.webrtc.sctp.datachannel

import kotlinx.coroutines.CompletableDeferred

internal class OpenCommand(
    val config: DataChannelConfig,
    val deferred: CompletableDeferred<DataChannelConnection>,
) : Command
