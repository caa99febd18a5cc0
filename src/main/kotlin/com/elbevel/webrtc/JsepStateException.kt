package com.elbevel.webrtc

import com.elbevel.webrtc.sdp.JsepError

/** Thrown when JSEP rejects a description; carries the structured [error]. */
class JsepStateException(
    val error: JsepError,
) : IllegalStateException("JSEP rejected the description: $error")
