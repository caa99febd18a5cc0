package com.elbevel.webrtc.stun

import com.elbevel.webrtc.ice.TieBreaker
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class StunBindingCodecTest {
    private val request =
        StunBinding(
            isRequest = true,
            transactionId = TransactionId(7, -3L),
            username = "remote:local",
            priority = 0xFFFF_FFFEL,
            useCandidate = true,
            iceControlling = TieBreaker(-1L),
        )

    @Test
    fun `a check and its response come back as sent`() {
        assertEquals(request, StunBindingCodec.decode(StunBindingCodec.encode(request, "pw")) { "pw" })
        for (ip in listOf("192.0.2.1", "2001:db8::7")) {
            val response = StunBinding(isRequest = false, transactionId = TransactionId(1, 2), xorMappedAddress = TransportAddress(IpAddress.ofLiteral(ip), 5000u))
            assertEquals(response, StunBindingCodec.decode(StunBindingCodec.encode(response, "pw")) { "pw" })
        }
    }

    @Test
    fun `a wrong integrity or fingerprint is rejected`() {
        val bytes = StunBindingCodec.encode(request, "pw")
        assertNull(StunBindingCodec.decode(bytes) { "other" })
        assertNull(StunBindingCodec.decode(bytes) { null })
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        assertNull(StunBindingCodec.decode(bytes) { "pw" })
    }

    @Test
    fun `addresses convert to and from literals and reject names`() {
        assertEquals(IpAddress.V4(0xC0000201u), IpAddress.ofLiteral("192.0.2.1"))
        assertEquals(IpAddress.V6(0x20010db8_00000000uL, 7uL), IpAddress.ofLiteral("2001:db8::7"))
        assertEquals("2001:db8:0:0:0:0:0:7", IpAddress.V6(0x20010db8_00000000uL, 7uL).toLiteral())
        assertFailsWith<IllegalArgumentException> { IpAddress.ofLiteral("example.local") }
    }
}
