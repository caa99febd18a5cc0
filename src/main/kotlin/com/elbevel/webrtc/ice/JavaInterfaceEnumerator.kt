/*
 * Reads the host's interfaces through java.net and keeps each address literal on an up interface
 * that localInterfaceOrNull converts, returning them all together as one Enumerated snapshot.
 */
package com.elbevel.webrtc.ice

import java.net.NetworkInterface
import java.net.SocketException

/**
 * [InterfaceEnumerator] backed by `java.net.NetworkInterface`. Emits one
 * [LocalInterface] per (up interface, bound address) that [localInterfaceOrNull]
 * accepts; a `SocketException` from the host becomes
 * [InterfaceSnapshot.Unavailable] rather than propagating.
 */
public object JavaInterfaceEnumerator : InterfaceEnumerator {
    override fun enumerate(): InterfaceSnapshot =
        try {
            // getNetworkInterfaces can return null when the host has no interfaces, and that case
            // is an empty Enumerated snapshot, not Unavailable.
            val nics =
                NetworkInterface.getNetworkInterfaces()
                    ?: return InterfaceSnapshot.Enumerated(emptyList())
            val out = ArrayList<LocalInterface>()
            for (nic in nics) {
                // A down interface is skipped along with all of its addresses.
                if (!nic.isUp) continue
                // Every address on one interface shares this NetworkId, which is taken from the
                // interface name.
                val networkId = NetworkId(nic.name)
                val addrs = nic.inetAddresses
                while (addrs.hasMoreElements()) {
                    val literal = addrs.nextElement().hostAddress ?: continue
                    val candidate = localInterfaceOrNull(networkId, literal) ?: continue
                    out += candidate
                }
            }
            InterfaceSnapshot.Enumerated(out)
        } catch (e: SocketException) {
            InterfaceSnapshot.Unavailable(
                InterfaceEnumerationFailure.EnumerationFailed(e.message ?: "NetworkInterface enumeration failed"),
            )
        }
}
