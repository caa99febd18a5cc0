package com.elbevel.webrtc.ice

import com.elbevel.buffer.ReadBuffer

/** Outcome of one datagram: an answer and where it goes, or silence and why. */
public sealed interface MdnsResponse {
    /**
     * The names follow the matching questions in order, each with the question's spelling.
     */
    public data class Answer(
        public val payload: ReadBuffer,
        public val destination: MdnsDestination,
        /** The names answered. */
        public val names: List<MdnsHostName>,
    ) : MdnsResponse

    /**
     * Nothing is sent; the reason records why.
     */
    public data class Silent(public val reason: MdnsSilenceReason) : MdnsResponse
}
