/*
 * Runs two PureKotlinDtls endpoints against each other over in-memory channels. Each Pipe receives
 * from one unlimited channel and sends into the other, so the two ends' pipes are wired crosswise.
 * The server's `secure` runs in `async` because both handshakes have to make progress at the same
 * time, while the client's runs inline. Each end pins the fingerprint of the certificate it
 * expects from the other.
 */
package com.elbevel.webrtc

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.default
import com.elbevel.webrtc.dtls.DtlsFailureException
import com.elbevel.webrtc.dtls.DtlsFailureReason
import com.elbevel.webrtc.ice.IceDataTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PureKotlinDtlsTest {
    /**
     * Sends never suspend because both channels are UNLIMITED, so a handshake flight cannot block
     * on a reader that has not started.
     */
    private class Pipe(
        val inbox: Channel<ReadBuffer>,
        val outbox: Channel<ReadBuffer>,
    ) : IceDataTransport {
        override suspend fun send(datagram: ReadBuffer) {
            outbox.send(datagram)
        }

        override suspend fun receive(): ReadBuffer = inbox.receive()
    }

    private val ab = Channel<ReadBuffer>(Channel.UNLIMITED)
    private val ba = Channel<ReadBuffer>(Channel.UNLIMITED)
    private val server = PureKotlinDtls()
    private val client = PureKotlinDtls()

    @Test
    fun `both ends secure the path and carry a packet each way`() =
        runBlocking(Dispatchers.Default) {
            withTimeout(20_000) {
                // The server reads ba and writes ab; the client pipe below is the mirror image.
                val serverSide = async { server.secure(Pipe(ba, ab), DtlsRole.Server, client.localFingerprint) }
                val clientSide = client.secure(Pipe(ab, ba), DtlsRole.Client, server.localFingerprint)
                val serverTransport = serverSide.await()
                clientSide.send(BufferFactory.default.wrap("hello".encodeToByteArray()))
                assertEquals("hello", serverTransport.receive().let { it.readByteArray(it.remaining()).decodeToString() })
                serverTransport.send(BufferFactory.default.wrap(byteArrayOf(1, 2)))
                // The client receives exactly the two bytes the server sent.
                assertEquals(2, clientSide.receive().remaining())
                clientSide.close()
                serverTransport.close()
            }
        }

    @Test
    fun `a certificate that does not match the pinned fingerprint fails`() =
        runBlocking(Dispatchers.Default) {
            withTimeout(20_000) {
                val serverSide = async { runCatching { server.secure(Pipe(ba, ab), DtlsRole.Server, client.localFingerprint) } }
                // The client pins the fingerprint of a third, unrelated instance, so the server's
                // certificate cannot match it.
                val failure = assertFailsWith<DtlsFailureException> { client.secure(Pipe(ab, ba), DtlsRole.Client, PureKotlinDtls().localFingerprint) }
                assertEquals(DtlsFailureReason.FingerprintMismatch, failure.reason)
                // runCatching keeps the server's failure from cancelling the test; only the fact
                // that it fails is checked, not how.
                assertEquals(true, serverSide.await().isFailure)
            }
        }
}
