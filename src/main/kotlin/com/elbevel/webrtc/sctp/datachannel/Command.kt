/*
 * Sealed marker type shared by the open, send, close and shutdown commands.
 */
package com.elbevel.webrtc.sctp.datachannel

internal sealed interface Command
