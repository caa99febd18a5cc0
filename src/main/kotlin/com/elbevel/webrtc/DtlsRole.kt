package com.elbevel.webrtc

/** DTLS endpoint role. */
enum class DtlsRole {
    /**
     * In DTLS the Client sends the first handshake flight; Server waits.
     */
    Client,
    Server,
}
