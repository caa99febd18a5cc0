/*
 * Round-trips a STUN binding request and a response through the codec, with a lambda supplying the
 * password. Decoding must give null when the lambda returns another password or null, or when the
 * message's last byte is altered.
 */
package com.elbevel.webrtc.stun

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StunBindingCodecTest {
    private val request =
        StunBinding(
            isRequest = true,
            transactionId = TransactionId(7, -3L),
            username = "remote:local",
            priority = 0xFFFF_FFFEL,
            useCandidate = true,
        )

    @Test
    fun `a check and its response come back as sent`() {
        assertEquals(request, StunBindingCodec.decode(StunBindingCodec.encode(request, "pw")) { "pw" })
        val response = StunBinding(isRequest = false, transactionId = TransactionId(1, 2))
        assertEquals(response, StunBindingCodec.decode(StunBindingCodec.encode(response, "pw")) { "pw" })
    }

    @Test
    fun `a wrong integrity or fingerprint is rejected`() {
        val bytes = StunBindingCodec.encode(request, "pw")
        assertNull(StunBindingCodec.decode(bytes) { "other" })
        assertNull(StunBindingCodec.decode(bytes) { null })
        // In STUN the fingerprint attribute comes last, so bumping the last byte alters only the
        // fingerprint.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        assertNull(StunBindingCodec.decode(bytes) { "pw" })
    }
}
