package com.elbevel.webrtc.ice

import com.elbevel.webrtc.stun.IpAddress

/**
 * The candidate gathering policy: given an [IceAgentDriver], the policy discovers local
 * candidates and registers them with the driver.
 */
public fun interface IceGatheringPolicy {
    /**
     * Suspends while gathering; candidates are registered through driver during the call.
     */
    public suspend fun gather(driver: IceAgentDriver)

    public companion object {
        /** One host candidate for each address of [systemInterfaceEnumerator]. */
        public val Default: IceGatheringPolicy =
            IceGatheringPolicy { driver ->
                val snapshot = systemInterfaceEnumerator().enumerate() as? InterfaceSnapshot.Enumerated
                snapshot?.interfaces?.forEachIndexed { index, local ->
                    driver.registerHostCandidate(IpAddress.ofLiteral(local.localAddress.host), index)
                }
            }
    }
}
