/*
 * Reports that peer connections run natively on this target, never delegated or unavailable.
 */
package com.elbevel.webrtc

public fun peerConnectionSupport(): PeerConnectionSupport = PeerConnectionSupport.Native
