/*
 * Turns a host ICE candidate into its SDP `candidate:` line and back. format builds the line from
 * an IceCandidate, showing either the IP literal or an mDNS name and adding a ufrag tag for a
 * tagged generation. parse splits a line into fields and checks the fixed positions and numeric
 * ranges. It returns Reject, an MdnsHost for a `.local` host, or Parsed with a complete
 * IceCandidate.
 */
package com.elbevel.webrtc.ice

import com.elbevel.webrtc.stun.IpAddress
import com.elbevel.webrtc.stun.TransportAddress

/** The `candidate:` line of a host candidate (RFC 8839, section 5.1), with its `ufrag` tag. */
public object IceCandidateLine {
    private const val PREFIX = "candidate:"
    private const val MDNS_SUFFIX = ".local"

    /** `candidate:<foundation> <component> udp <priority> <address> <port> typ host`, then ` ufrag <u>` when tagged. */
    public fun format(
        candidate: IceCandidate,
        generation: CandidateGeneration = CandidateGeneration.Untagged,
        privacy: CandidatePrivacy = CandidatePrivacy.Exposed,
    ): String {
        val address =
            when (privacy) {
                CandidatePrivacy.Exposed -> candidate.address.ip.toLiteral()
                is CandidatePrivacy.Mdns -> privacy.name.value
            }
        val tag = if (generation is CandidateGeneration.Tagged) " ufrag ${generation.ufrag.value}" else ""
        return "$PREFIX${candidate.foundation.value} ${candidate.component.value} udp ${candidate.priority} " +
            "$address ${candidate.address.port} typ host$tag"
    }

    /** Reads a line written by [format]; an `a=` prefix is allowed. */
    public fun parse(line: String): CandidateParse {
        // Splitting on single spaces and dropping the empty pieces lets runs of spaces through, so
        // the fixed fields always sit at indexes 0 to 7.
        val fields = line.trim().removePrefix("a=").split(' ').filter { it.isNotEmpty() }
        if (fields.size < 8 || !fields[0].startsWith(PREFIX) || !fields[2].equals("udp", ignoreCase = true) || fields[6] != "typ") {
            return CandidateParse.Reject
        }
        val foundation = Foundation(fields[0].removePrefix(PREFIX))
        // A non-numeric or out-of-range component, priority or port rejects the line: component
        // must be 1 to 256, priority 1 to 2^32-1 and port 0 to 65535.
        val component = fields[1].toIntOrNull()?.takeIf { it in 1..256 } ?: return CandidateParse.Reject
        val priority = fields[3].toLongOrNull()?.takeIf { it in 1..0xFFFFFFFFL } ?: return CandidateParse.Reject
        val port = fields[5].toIntOrNull()?.takeIf { it in 0..0xFFFF } ?: return CandidateParse.Reject
        // Fields after the eighth are read as key/value pairs; an odd last field is dropped, and a
        // repeated key keeps its last value.
        val extensions = fields.drop(8).chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
        val generation = extensions["ufrag"]?.let { CandidateGeneration.Tagged(Ufrag(it)) } ?: CandidateGeneration.Untagged
        val host = fields[4]
        // A `.local` host is checked before any IP parsing and is passed on unresolved.
        if (host.endsWith(MDNS_SUFFIX, ignoreCase = true)) {
            return CandidateParse.MdnsHost(host, port, ComponentId(component), foundation, priority, generation)
        }
        val ip =
            try {
                IpAddress.ofLiteral(host)
            } catch (e: IllegalArgumentException) {
                return CandidateParse.Reject
            }
        return CandidateParse.Parsed(
            IceCandidate(foundation, ComponentId(component), priority, TransportAddress(ip, port.toUShort())),
            generation,
        )
    }
}
