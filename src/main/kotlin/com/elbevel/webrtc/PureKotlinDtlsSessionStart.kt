package com.elbevel.webrtc

import com.elbevel.webrtc.dtls.DtlsRole as DtlsProtocolRole

// Maps the public role onto the DTLS protocol role and runs the session's pump loop.
internal suspend fun PureKotlinDtls.Session.pumpLoopFor(role: DtlsRole) {
    // Any role other than Client runs the protocol as Server.
    pumpLoop(
        if (role == DtlsRole.Client) DtlsProtocolRole.Client else DtlsProtocolRole.Server,
    )
}
