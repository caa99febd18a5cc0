/*
 * Secures an ICE datagram path with DTLS 1.2, run by BouncyCastle, and then carries SCTP packets
 * over it. One factory makes a single self-signed ECDSA P-256 certificate and publishes its
 * SHA-256 fingerprint, and every session it secures presents that certificate. In each session a
 * coroutine loop feeds ICE datagrams into a blocking queue that BouncyCastle reads. Outgoing
 * datagrams go through a channel that a sender coroutine drains. The handshake's result completes
 * `ready`, which `secure` and `send` wait on. After that, decrypted records go into `records` for
 * `receive`.
 */
package com.elbevel.webrtc

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.copyRemaining
import com.elbevel.buffer.default
import com.elbevel.webrtc.dtls.DtlsFailureException
import com.elbevel.webrtc.dtls.DtlsFailureReason
import com.elbevel.webrtc.ice.IceDataTransport
import com.elbevel.webrtc.sctp.datachannel.SctpDatagramTransport
import com.elbevel.webrtc.sdp.Fingerprint
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.Certificate
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.CipherSuite
import org.bouncycastle.tls.ClientCertificateType
import org.bouncycastle.tls.DTLSClientProtocol
import org.bouncycastle.tls.DTLSServerProtocol
import org.bouncycastle.tls.DTLSTransport
import org.bouncycastle.tls.DatagramTransport
import org.bouncycastle.tls.DefaultTlsClient
import org.bouncycastle.tls.DefaultTlsServer
import org.bouncycastle.tls.HashAlgorithm
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SignatureAlgorithm
import org.bouncycastle.tls.SignatureAndHashAlgorithm
import org.bouncycastle.tls.TlsAuthentication
import org.bouncycastle.tls.TlsContext
import org.bouncycastle.tls.TlsCredentialedSigner
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsServerCertificate
import org.bouncycastle.tls.crypto.TlsCryptoParameters
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Vector
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.elbevel.webrtc.dtls.DtlsRole as DtlsProtocolRole

/**
 * DTLS 1.2 over the ICE datagram path, with the protocol handed to BouncyCastle: a fresh
 * self-signed ECDSA P-256 certificate, pinned by its SHA-256 fingerprint on both sides.
 */
public class PureKotlinDtls : DtlsTransportFactory {
    /**
     * A single random source serves the crypto provider, the key generation and the certificate
     * serial number.
     */
    private val random = SecureRandom()
    private val crypto = JcaTlsCryptoProvider().create(random)
    /**
     * All sessions from this factory share this key pair, so each peer sees the same fingerprint
     * for every association.
     */
    private val keyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()
    private val certificateDer: ByteArray =
        run {
            // The certificate is self-signed: subject and issuer are the same name, and it is
            // valid from a day before creation to thirty days after.
            val name = X500Name("CN=WebRTC")
            val now = System.currentTimeMillis()
            JcaX509v3CertificateBuilder(name, BigInteger(64, random), Date(now - DAY_MILLIS), Date(now + 30 * DAY_MILLIS), name, keyPair.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
                .encoded
        }

    /**
     * The SHA-256 digest of the DER certificate, which the peer compares against the certificate
     * this side presents during the handshake.
     */
    override val localFingerprint: Fingerprint = Fingerprint("sha-256", sha256(certificateDer))

    /**
     * Starts the session's loop in its own scope and suspends until the handshake completes. A
     * failed handshake, or a loop that ends before securing, closes the session and rethrows the
     * `DtlsFailureException`.
     */
    override suspend fun secure(
        iceData: IceDataTransport,
        role: DtlsRole,
        peerFingerprint: Fingerprint,
    ): SctpDatagramTransport {
        val session = Session(iceData, peerFingerprint)
        session.scope.launch {
            try {
                session.pumpLoopFor(role)
            } finally {
                // However the loop ends, a handshake still waited for fails and the records end.
                session.ready.completeExceptionally(DtlsFailureException(DtlsFailureReason.HandshakeFailed("session ended")))
                session.records.close()
            }
        }
        try {
            session.ready.await()
        } catch (e: Exception) {
            // Cancels the session scope so the reader and sender coroutines stop before the
            // failure propagates.
            session.close()
            throw e
        }
        return session
    }

    /** One DTLS association over [iceData]; once secured it carries SCTP packets both ways. */
    public inner class Session internal constructor(
        private val iceData: IceDataTransport,
        private val peerFingerprint: Fingerprint,
    ) : SctpDatagramTransport {
        // The ICE path closing ends the loops; their exceptions have nobody else to reach.
        internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
        /**
         * Completed with the established transport after the handshake; `send` waits on it, so
         * packets sent early are held until the association is secured.
         */
        internal val ready = CompletableDeferred<DTLSTransport>()
        /**
         * Unlimited capacity, so the receive loop never blocks on a slow reader; it is closed when
         * the session ends, and `receive` then throws.
         */
        internal val records = Channel<ReadBuffer>(Channel.UNLIMITED)
        /**
         * Bridges the suspending ICE receive to BouncyCastle's blocking reads. All inbound
         * datagrams pass through here, including those read by `transport.receive` after the
         * handshake.
         */
        private val handshakeInput = LinkedBlockingQueue<ByteArray>()
        /**
         * BouncyCastle's `send` cannot suspend, so it enqueues here and the sender coroutine
         * forwards each datagram to ICE in order.
         */
        private val outgoing = Channel<ReadBuffer>(Channel.UNLIMITED)

        /**
         * Set by `verify` on the handshake thread and read after the handshake fails, to report a
         * fingerprint mismatch instead of a generic failure.
         */
        @Volatile private var mismatch = false

        /**
         * Held so `close` can close the DTLS transport; it stays null until the handshake
         * succeeds.
         */
        @Volatile private var established: DTLSTransport? = null

        /** Feeds ICE datagrams to the handshake as [role], then carries records until closed. */
        internal suspend fun pumpLoop(role: DtlsProtocolRole): Unit =
            coroutineScope {
                launch {
                    // Copies each datagram so the queued bytes do not depend on the ICE buffer.
                    // The loop ends only when receive throws or the scope is cancelled.
                    while (true) handshakeInput.put(iceData.receive().copyRemaining())
                }
                val sender =
                    launch {
                        for (datagram in outgoing) iceData.send(datagram)
                    }
                val transport =
                    try {
                        // `runInterruptible` lets cancellation interrupt the blocking handshake,
                        // which is waiting in `handshakeInput.poll`.
                        runInterruptible(Dispatchers.IO) {
                            if (role == DtlsProtocolRole.Client) {
                                DTLSClientProtocol().connect(Client(), datagrams)
                            } else {
                                DTLSServerProtocol().accept(Server(), datagrams)
                            }
                        }
                    } catch (e: java.io.IOException) {
                        val reason = if (mismatch) DtlsFailureReason.FingerprintMismatch else DtlsFailureReason.HandshakeFailed(e.toString())
                        // The alert BouncyCastle queued reaches the peer before the failure closes the session.
                        outgoing.close()
                        sender.join()
                        ready.completeExceptionally(DtlsFailureException(reason))
                        throw e
                    }
                established = transport
                ready.complete(transport)
                // The buffer is reused for every record, so each delivered record is a copy
                // trimmed to its size.
                val buffer = ByteArray(transport.receiveLimit)
                while (true) {
                    // A wait that times out returns a negative size and the loop polls again; the
                    // short timeout keeps the thread responsive to interruption.
                    val size = runInterruptible(Dispatchers.IO) { transport.receive(buffer, 0, buffer.size, POLL_MILLIS) }
                    if (size >= 0) records.send(BufferFactory.default.wrap(buffer.copyOf(size)))
                }
            }

        /**
         * Copies the packet before waiting, so the caller's buffer is not read later. If the
         * handshake failed or the session was closed, the await throws.
         */
        override suspend fun send(packet: ReadBuffer) {
            val bytes = packet.copyRemaining()
            val transport = ready.await()
            runInterruptible(Dispatchers.IO) { transport.send(bytes, 0, bytes.size) }
        }

        override suspend fun receive(): ReadBuffer = records.receive()

        /**
         * Closes the DTLS transport if there is one and ignores its failure, then fails pending
         * waits on `ready`, ends `records` and cancels the loops.
         */
        override fun close() {
            established?.let { runCatching { it.close() } }
            ready.cancel()
            records.close()
            scope.cancel()
        }

        /** BouncyCastle's blocking view of the ICE datagram path. */
        private val datagrams =
            object : DatagramTransport {
                // Both limits are the MTU constant, which bounds the size of the records
                // BouncyCastle builds.
                override fun getReceiveLimit(): Int = MTU

                override fun getSendLimit(): Int = MTU

                override fun receive(
                    buf: ByteArray,
                    off: Int,
                    len: Int,
                    waitMillis: Int,
                ): Int {
                    // A null result after `waitMillis` becomes -1, BouncyCastle's timeout signal.
                    // A datagram longer than `len` is truncated.
                    val datagram = handshakeInput.poll(waitMillis.toLong(), TimeUnit.MILLISECONDS) ?: return -1
                    val size = minOf(len, datagram.size)
                    datagram.copyInto(buf, off, 0, size)
                    return size
                }

                override fun send(
                    buf: ByteArray,
                    off: Int,
                    len: Int,
                ) {
                    // The range is copied because BouncyCastle may reuse `buf`. Once `outgoing` is
                    // closed, `trySend` fails silently and the datagram is dropped.
                    outgoing.trySend(BufferFactory.default.wrap(buf.copyOfRange(off, off + len)))
                }

                // Closing is left to `Session.close`, so BouncyCastle cannot shut the ICE path.
                override fun close() = Unit
            }

        private fun verify(peer: Certificate) {
            // Only the first (leaf) certificate is hashed. An empty chain or a differing digest
            // counts as a mismatch.
            val matches = !peer.isEmpty && Fingerprint(peerFingerprint.algorithm, sha256(peer.getCertificateAt(0).encoded)) == peerFingerprint
            if (!matches) {
                mismatch = true
                // The fatal alert aborts the handshake with an IOException, which `pumpLoop`
                // catches; the `mismatch` flag selects the reason.
                throw TlsFatalAlert(AlertDescription.bad_certificate)
            }
        }

        /**
         * Both roles sign with the factory's key and present the same single-certificate chain,
         * restricted to ECDSA with SHA-256.
         */
        private fun signer(context: TlsContext): TlsCredentialedSigner =
            JcaDefaultTlsCredentialedSigner(
                TlsCryptoParameters(context),
                crypto,
                keyPair.private,
                Certificate(arrayOf(crypto.createCertificate(certificateDer))),
                ECDSA_SHA256,
            )

        /**
         * The client accepts only DTLS 1.2 and the one cipher suite, checks the server certificate
         * against the pinned fingerprint, and answers the server's certificate request with its
         * own.
         */
        private inner class Client : DefaultTlsClient(crypto) {
            override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.DTLSv12.only()

            override fun getSupportedCipherSuites(): IntArray = CIPHER_SUITES

            override fun getAuthentication(): TlsAuthentication =
                object : TlsAuthentication {
                    override fun notifyServerCertificate(serverCertificate: TlsServerCertificate) = verify(serverCertificate.certificate)

                    override fun getClientCredentials(certificateRequest: CertificateRequest): TlsCredentials = signer(context)
                }
        }

        /**
         * The server offers the same version and suite, and always requests a client certificate,
         * so both sides verify each other's fingerprint.
         */
        private inner class Server : DefaultTlsServer(crypto) {
            override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.DTLSv12.only()

            override fun getSupportedCipherSuites(): IntArray = CIPHER_SUITES

            override fun getECDSASignerCredentials(): TlsCredentialedSigner = signer(context)

            /**
             * Asks for an ECDSA signing certificate with SHA-256 signatures, naming no certificate
             * authorities.
             */
            override fun getCertificateRequest(): CertificateRequest =
                CertificateRequest(
                    shortArrayOf(ClientCertificateType.ecdsa_sign),
                    Vector(listOf(ECDSA_SHA256)),
                    null,
                )

            override fun notifyClientCertificate(clientCertificate: Certificate) = verify(clientCertificate)
        }
    }

    private companion object {
        /**
         * The MTU is the datagram size limit, and POLL_MILLIS is the record-read timeout.
         */
        const val MTU = 1200
        const val POLL_MILLIS = 100
        const val DAY_MILLIS = 86_400_000L
        val ECDSA_SHA256 = SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa)
        val CIPHER_SUITES = intArrayOf(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256)

        /**
         * A new digest instance is created per call, so concurrent sessions do not share state.
         */
        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    }
}
