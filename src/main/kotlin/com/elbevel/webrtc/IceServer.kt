package com.elbevel.webrtc

/** A STUN or TURN server for ICE candidate gathering. */
public typealias IceServer = com.elbevel.webrtc.ice.IceServer
