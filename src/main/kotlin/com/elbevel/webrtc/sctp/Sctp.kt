package com.elbevel.webrtc.sctp

/** Module identifier for the WebRTC SCTP transport. */
public object Sctp {
    /** Logical module name. */
    public const val MODULE: String = "webrtc-sctp"
}
