package com.elbevel.webrtc.sctp.association

import com.elbevel.webrtc.sctp.StreamId

/** The association's life: it starts Connecting and ends Closed. */
public enum class SctpAssociationState { Connecting, Established, ShuttingDown, Closed }

/** The outgoing streams a reset request names. */
public data class StreamResetScope(
    val streams: List<StreamId>,
)

/** What the peer sent that breaks the protocol. */
public enum class ProtocolViolationKind {
    /** A chunk too short for its header, or of a kind that is not known. */
    MalformedChunk,
}
