package com.elbevel.webrtc.ice

/**
 * The candidate gathering policy: given an [IceAgentDriver], the policy discovers local
 * candidates and registers them with the driver.
 */
public fun interface IceGatheringPolicy {
    /**
     * Suspends while gathering; candidates are registered through driver during the call.
     */
    public suspend fun gather(driver: IceAgentDriver)
}
