package com.elbevel.webrtc

/**
 * This target always reports Native, with no runtime check, so Unavailable never comes from here.
 */
public actual fun peerConnectionSupport(): PeerConnectionSupport = PeerConnectionSupport.Native
