package com.elbevel.webrtc.ice

/**
 * An ICE server entry. One credential record may serve multiple URLs
 * (e.g. both `stun:host:3478` and `turn:host:3478` on the same server).
 *
 * Credentials are held as an [IceServerCredentials] value rather than
 * flat username/credential fields.
 */
data class IceServer(
    val urls: List<String>,
    val credentials: IceServerCredentials = IceServerCredentials.None,
) {
    /** Convenience: single URL. */
    constructor(
        url: String,
        credentials: IceServerCredentials = IceServerCredentials.None,
    ) : this(listOf(url), credentials)

    /** Convenience: single URL + long-term credentials. */
    constructor(
        url: String,
        username: String,
        credential: String,
    ) : this(listOf(url), IceServerCredentials.LongTerm(username, credential))
}
