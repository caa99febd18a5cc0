package com.elbevel.webrtc.ice

/**
 * The gatherer's server configuration with URLs already resolved
 * to [StunEndpoint] / [TurnEndpoint]. Internal plumbing, not public surface.
 */
internal class ResolvedServers(
    val stun: List<StunEndpoint>,
    val turn: List<TurnEndpoint>,
)
