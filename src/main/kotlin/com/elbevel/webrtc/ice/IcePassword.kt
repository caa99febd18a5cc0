package com.elbevel.webrtc.ice

/**
 * An ICE password, wrapped in a value class so it is not confused with other strings.
 */
@JvmInline
public value class IcePassword(
    public val value: String,
)
