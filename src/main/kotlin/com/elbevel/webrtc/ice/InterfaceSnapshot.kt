package com.elbevel.webrtc.ice

/** Result of an [InterfaceEnumerator] sweep. */
public sealed interface InterfaceSnapshot {
    /**
     * The interfaces that were enumerated. An empty list is a valid
     * `Enumerated` — a real platform enumeration result; only a failed or
     * absent enumerator surfaces as [Unavailable].
     */
    public data class Enumerated(
        public val interfaces: List<LocalInterface>,
    ) : InterfaceSnapshot

    /** Interface enumeration is unavailable on this platform; [reason] says why. */
    public data class Unavailable(
        public val reason: InterfaceEnumerationFailure,
    ) : InterfaceSnapshot
}
