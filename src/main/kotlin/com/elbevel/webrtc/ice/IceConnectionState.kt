package com.elbevel.webrtc.ice

/** The ICE agent's connection state. */
public sealed interface IceConnectionState {
    public data object New : IceConnectionState

    public data object Checking : IceConnectionState

    public data object Connected : IceConnectionState

    public data object Completed : IceConnectionState

    public data class Failed(
        public val reason: IceFailureReason,
    ) : IceConnectionState

    public data object Closed : IceConnectionState
}

/** Why ICE failed. */
public sealed interface IceFailureReason {
    /** No pair was nominated within [IceConfig.establishmentTimeout]. */
    public data object EstablishmentTimeout : IceFailureReason

    /** No consent check on the nominated pair was answered for [IceConfig.consentTimeout]. */
    public data object ConsentLost : IceFailureReason
}

/** Why an ICE server URL was not used. */
public sealed interface IceServerUrlRejection {
    public data object UnsupportedScheme : IceServerUrlRejection

    public data object Malformed : IceServerUrlRejection
}
