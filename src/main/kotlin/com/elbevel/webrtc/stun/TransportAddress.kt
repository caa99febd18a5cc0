package com.elbevel.webrtc.stun

/**
 * A transport address: an [IpAddress] paired with a port.
 */
data class TransportAddress(
    val ip: IpAddress,
    val port: UShort,
)
