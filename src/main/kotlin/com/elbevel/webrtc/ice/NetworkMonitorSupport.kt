package com.elbevel.webrtc.ice

/**
 * Whether a [SystemNetworkMonitor] is available. Callers use the monitor only
 * when [Available]; [Unavailable] carries the reason it is not.
 */
public sealed interface NetworkMonitorSupport {
    /** A monitor is available, possibly degraded. */
    public sealed interface Available : NetworkMonitorSupport {
        /**
         * Declared on Available, so a caller matching Available can read the monitor without
         * telling Watching from Degraded. Unavailable holds no monitor, so one is reachable only
         * after matching.
         */
        public val monitor: SystemNetworkMonitor
    }

    /** A monitor that watches for network changes. */
    public data class Watching(
        override val monitor: SystemNetworkMonitor,
    ) : Available

    /**
     * A monitor is available, but with reduced reactivity; [reason] says why.
     */
    public data class Degraded(
        override val monitor: SystemNetworkMonitor,
        val reason: ReactivityDegradation,
    ) : Available

    /** Interface enumeration is unsupported or failed; no monitor is available. */
    public data class Unavailable(
        val reason: InterfaceEnumerationFailure,
    ) : NetworkMonitorSupport
}
