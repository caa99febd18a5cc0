package com.elbevel.webrtc.ice

/** Why an [InterfaceEnumerator] could not list local interfaces. */
public sealed interface InterfaceEnumerationFailure {
    /** This platform has no interface-enumeration API wired up. */
    public data object NoPlatformApi : InterfaceEnumerationFailure

    /** Enumeration was attempted but raised a platform error; [diagnostic] is the platform message. */
    public data class EnumerationFailed(
        public val diagnostic: String,
    ) : InterfaceEnumerationFailure
}
