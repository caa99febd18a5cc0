package com.elbevel.webrtc.ice

/**
 * Credentials for an [IceServer]: either [None] or [LongTerm]
 * (static username + credential).
 */
sealed interface IceServerCredentials {
    data object None : IceServerCredentials

    /**
     * Username and credential are kept as given, with no check for empty strings.
     */
    data class LongTerm(
        val username: String,
        val credential: String,
    ) : IceServerCredentials
}
