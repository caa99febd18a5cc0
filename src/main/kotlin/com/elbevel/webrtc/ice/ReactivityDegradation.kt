package com.elbevel.webrtc.ice

/** Why a network monitor came back degraded instead of `Watching`. */
public sealed interface ReactivityDegradation {
    /**
     * No platform change signal is available, so the monitor is degraded.
     */
    public data object NoPlatformSignal : ReactivityDegradation

    /** No Android context was available to the monitor. */
    public data object NoAndroidContext : ReactivityDegradation
}
