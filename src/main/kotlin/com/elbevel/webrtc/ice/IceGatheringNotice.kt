package com.elbevel.webrtc.ice

/**
 * A non-fatal notice raised while gathering local candidates.
 */
public sealed interface IceGatheringNotice {
    /** A configured STUN/TURN server [url] was rejected for [reason]. */
    public data class ServerUrlRejected(
        public val url: String,
        public val reason: IceServerUrlRejection,
    ) : IceGatheringNotice

    /** A configured server [url] could not be resolved to an address. */
    public data class ServerUnresolved(
        public val url: String,
    ) : IceGatheringNotice

    /** A server [url] lacked the credentials it needs. */
    public data class ServerCredentialMissing(
        public val url: String,
    ) : IceGatheringNotice

    /** Local-interface enumeration failed with [reason]. */
    public data class InterfacesUnavailable(
        public val reason: InterfaceEnumerationFailure,
    ) : IceGatheringNotice

    /** An enumerated interface [address] is not usable. */
    public data class InterfaceUnusable(
        public val address: String,
    ) : IceGatheringNotice

    /** A TURN [url] yielded no relay allocation, for the given [cause]. */
    public data class RelayUnavailable(
        public val url: String,
        public val cause: TurnAllocationResult.Unavailable,
    ) : IceGatheringNotice
}
