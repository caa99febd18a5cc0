package com.elbevel.webrtc.ice

/**
 * Enumerates the local network interfaces. Implementations that cannot
 * enumerate report [InterfaceSnapshot.Unavailable].
 */
public interface InterfaceEnumerator {
    /** Enumerates the local interfaces as an [InterfaceSnapshot]. */
    public fun enumerate(): InterfaceSnapshot
}
