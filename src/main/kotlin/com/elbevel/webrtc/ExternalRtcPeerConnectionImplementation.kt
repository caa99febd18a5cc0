package com.elbevel.webrtc

/**
 * Marks code that implements [RtcPeerConnection] from outside the `com.elbevel:webrtc` artifact.
 * Implementers must opt in explicitly with `@OptIn(ExternalRtcPeerConnectionImplementation::class)`.
 */
@RequiresOptIn(
    message =
        "Implementing RtcPeerConnection outside com.elbevel:webrtc is not a stable " +
            "contract: Phase 2 (media) adds members to it, which will break external " +
            "implementations. Prefer wrapping an existing implementation, or the harnesses in " +
            "webrtc-testsuite.",
    level = RequiresOptIn.Level.ERROR,
)
/**
 * Level ERROR makes any use without the opt-in a compile error, not a warning, so opting in cannot
 * be skipped.
 */
public annotation class ExternalRtcPeerConnectionImplementation
