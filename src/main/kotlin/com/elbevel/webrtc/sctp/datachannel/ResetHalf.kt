/*
 * Tags which side a reset half belongs to: ours or the peer's.
 */
package com.elbevel.webrtc.sctp.datachannel

internal enum class ResetHalf { Ours, Peers }
