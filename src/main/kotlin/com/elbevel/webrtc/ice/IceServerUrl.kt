package com.elbevel.webrtc.ice

/**
 * Parsed [IceServer.urls] entry: `stun:HOST:PORT`, `turn:HOST:PORT`, or an
 * [Unsupported] URL carrying its rejection reason. [Unsupported] reports an
 * empty host and port 0.
 */
sealed interface IceServerUrl {
    val host: String
    val port: Int

    data class Stun(override val host: String, override val port: Int) : IceServerUrl

    data class Turn(override val host: String, override val port: Int) : IceServerUrl

    data class Unsupported(val url: String, val reason: IceServerUrlRejection) : IceServerUrl {
        /**
         * Unsupported has no endpoint, so host is always empty and port always 0; check the type
         * before dialing.
         */
        override val host: String get() = ""
        override val port: Int get() = 0
    }
}
