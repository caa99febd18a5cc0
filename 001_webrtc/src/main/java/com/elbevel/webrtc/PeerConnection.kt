package com.elbevel.webrtc

import com.elbevel.webrtc.ice.MdnsEndpoint

/**
 * Returns a copy of this config whose mDNS resolver is the passed [MdnsEndpoint] and whose
 * advertise policy advertises through the same endpoint ([MdnsAdvertisePolicy.Advertise]).
 */
public fun PeerConnectionConfig.withMulticastMdns(endpoint: MdnsEndpoint): PeerConnectionConfig =
    copy(mdnsResolver = endpoint, mdnsAdvertisePolicy = MdnsAdvertisePolicy.Advertise(endpoint))

private const val DIAGNOSTIC_BUFFER = 64
