package com.elbevel.webrtc

import com.elbevel.webrtc.ice.MdnsAdvertiser

/** Whether local candidates advertise real local IPs or mDNS `.local` names. */
public sealed interface MdnsAdvertisePolicy {
    /** Real local IPs as host candidates. */
    public data object Disabled : MdnsAdvertisePolicy

    /** Obfuscate local candidates behind [advertiser]-registered `.local` names. */
    public data class Advertise(
        val advertiser: MdnsAdvertiser,
    ) : MdnsAdvertisePolicy
}
