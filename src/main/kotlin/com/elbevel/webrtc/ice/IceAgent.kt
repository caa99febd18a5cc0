/*
 * A sans-I/O ICE state machine: the caller passes the elapsed time and inbound STUN bytes, and
 * receives the transmissions, state changes, path changes and discards collected in `out` and
 * returned by `drain`. Local credentials form generations. Pairs are formed only between the
 * newest local generation's candidates and the current remote candidates, and each check's
 * credentials are stored on it, so results from older generations can be recognised by identity.
 * `tick` paces one ordinary check per `ta`, retransmits with backoff, sends consent checks on the
 * selected pair and enforces the establishment and consent timeouts. Requests and responses are
 * matched through the transaction table by transaction id.
 */
package com.elbevel.webrtc.ice

import com.elbevel.webrtc.stun.IpAddress
import com.elbevel.webrtc.stun.StunBinding
import com.elbevel.webrtc.stun.StunBindingCodec
import com.elbevel.webrtc.stun.TransactionId
import com.elbevel.webrtc.stun.TransportAddress
import kotlin.random.Random
import kotlin.time.Duration

/** The ufrag and password of one ICE generation. */
public class IceCredentials(
    public val ufrag: Ufrag,
    public val password: IcePassword,
)

/**
 * The ICE agent (RFC 8445) without I/O: every call takes the time since the agent's driver
 * started and returns the [IceOutput]s to carry out. Host candidates only; the controlling side
 * nominates aggressively (USE-CANDIDATE on every check).
 */
public class IceAgent(
    public val role: IceRole,
    private val config: IceConfig = IceConfig(),
    private val random: Random = Random.Default,
) {
    /**
     * A check moves from Waiting to InProgress when sent, to Succeeded on a response, and to
     * Failed when its retransmits run out; a Failed check can be sent again by a triggered check.
     */
    private enum class CheckState { Waiting, InProgress, Succeeded, Failed }

    /**
     * The ufrag ties the candidate to a local generation; `pairUp` ignores locals from older
     * generations.
     */
    private class Local(
        val candidate: IceCandidate,
        val ufrag: Ufrag,
    )

    /**
     * The credentials are captured when the pair is formed, and `isCurrent` compares them by
     * identity with the newest ones.
     */
    private class Check(
        val pair: CandidatePair,
        val local: IceCredentials,
        val remote: IceCredentials,
    ) {
        var state = CheckState.Waiting
    }

    /**
     * The encoded bytes are kept so retransmissions are identical; `nextAt` is when the next
     * retransmit or the expiry is due.
     */
    private class Transaction(
        val id: TransactionId,
        val check: Check,
        val consent: Boolean,
        val bytes: ByteArray,
        var nextAt: Duration,
    ) {
        var retransmits = 0
    }

    private val tieBreaker = TieBreaker.random(random)
    /**
     * Older generations stay in the list so requests naming their ufrag still receive a response.
     */
    private val localGenerations = arrayListOf(newCredentials())
    private var remote: IceCredentials? = null
    /**
     * The ufrags of replaced remote generations, used only to tell a superseded discard apart from
     * an unapplied one.
     */
    private val superseded = HashSet<Ufrag>()
    private val locals = ArrayList<Local>()
    private val remotes = ArrayList<IceCandidate>()
    private val checks = ArrayList<Check>()
    /**
     * Keyed by transaction id to match responses. Insertion order fixes the order in which `tick`
     * visits them.
     */
    private val transactions = LinkedHashMap<TransactionId, Transaction>()
    /**
     * Survives a restart, so data keeps flowing on the old pair until a current check is
     * nominated.
     */
    private var selected: Check? = null
    private var lastConsent = Duration.ZERO
    private var nextConsentAt = Duration.ZERO
    /**
     * Null until the first ordinary check, so the first tick after pairing sends at once.
     */
    private var lastCheckAt: Duration? = null
    /**
     * Set on the first remote credentials and never reset, so neither a restart nor new
     * credentials extend it.
     */
    private var establishmentDeadline: Duration? = null
    private var state: IceConnectionState = IceConnectionState.New
    private val out = ArrayList<IceOutput>()

    /** The credentials of the newest local generation. */
    public val localCredentials: IceCredentials get() = localGenerations.last()

    /** Starts a new local generation: new credentials, and the checks begin again. */
    public fun restart(): List<IceOutput> {
        // Old-generation transactions stay pending; their responses mark old checks Succeeded, but
        // `isCurrent` blocks nomination. New pairs form when candidates for the new ufrag arrive.
        localGenerations += newCredentials()
        checks.clear()
        selected?.let { out += IceOutput.PathChanged(IcePath.Restarting(it.pair)) }
        return drain()
    }

    /** Applies the remote credentials; new ones supersede the previous remote generation. */
    public fun setRemoteCredentials(
        credentials: IceCredentials,
        now: Duration,
    ): List<IceOutput> {
        val current = remote
        // Reapplying the same ufrag has no effect, so a repeated description does not clear
        // checks.
        if (current?.ufrag == credentials.ufrag) return drain()
        if (current != null) {
            superseded += current.ufrag
            // A new remote generation drops the remote candidates and checks, while the local
            // candidates are kept for pairing again.
            remotes.clear()
            checks.clear()
        }
        remote = credentials
        if (establishmentDeadline == null) establishmentDeadline = now + config.establishmentTimeout
        pairUp()
        return drain()
    }

    /** A local candidate gathered for the generation of [ufrag]; its base is its address. */
    public fun addLocalCandidate(
        candidate: IceCandidate,
        ufrag: Ufrag,
    ): List<IceOutput> {
        locals += Local(candidate, ufrag)
        pairUp()
        return drain()
    }

    /** A remote candidate; one tagged with another generation than the applied one is discarded. */
    public fun addRemoteCandidate(
        candidate: IceCandidate,
        generation: CandidateGeneration,
    ): List<IceOutput> {
        // Untagged candidates are always accepted. Tagged ones must name the applied remote ufrag,
        // so before any credentials every tagged candidate is discarded as unapplied.
        if (generation is CandidateGeneration.Tagged && generation.ufrag != remote?.ufrag) {
            val reason =
                if (generation.ufrag in superseded) {
                    CandidateDiscardReason.SupersededGeneration(generation.ufrag)
                } else {
                    CandidateDiscardReason.UnappliedGenerationOverflow(generation.ufrag)
                }
            out += IceOutput.RemoteCandidateDiscarded(candidate, reason)
        } else if (remotes.none { it.address == candidate.address }) {
            remotes += candidate
            pairUp()
        }
        return drain()
    }

    /** A STUN message that arrived on the local base [base] from [from]. */
    public fun receive(
        base: TransportAddress,
        from: TransportAddress,
        bytes: ByteArray,
        now: Duration,
    ): List<IceOutput> {
        // After failure or close, inbound messages are dropped.
        if (state is IceConnectionState.Failed || state == IceConnectionState.Closed) return drain()
        // A request is checked with the password of the local generation its USERNAME names, and a
        // response with the remote password of the check that sent it; an unknown generation or
        // transaction leaves nothing to check with.
        val message =
            StunBindingCodec.decode(bytes) { m ->
                if (m.isRequest) {
                    generationOf(m)?.password?.value
                } else {
                    transactions[m.transactionId]?.check?.remote?.password?.value
                }
            } ?: return drain()
        if (message.isRequest) onRequest(base, from, message, now) else onResponse(message, now)
        return drain()
    }

    /** Paces checks, retransmits, consent and the timeouts. */
    public fun tick(now: Duration): List<IceOutput> {
        if (state is IceConnectionState.Failed || state == IceConnectionState.Closed) return drain()
        val deadline = establishmentDeadline
        val live = selected
        // The establishment deadline applies only while nothing is selected.
        if (live == null && deadline != null && now >= deadline) return fail(IceFailureReason.EstablishmentTimeout)
        if (live != null) {
            // For example, with a 30 s consent timeout and the last consent at 10 s, the tick at
            // 40 s fails the agent with ConsentLost.
            if (now - lastConsent >= config.consentTimeout) return fail(IceFailureReason.ConsentLost)
            if (now >= nextConsentAt) {
                send(live, now, consent = true)
                nextConsentAt = now + config.consentInterval
            }
        }
        // Iterates over a copy so transactions can be removed during the loop.
        for (transaction in transactions.values.toList()) {
            if (now < transaction.nextAt) continue
            // Consent transactions are never retransmitted; they simply expire at
            // `consentTimeout`. Ordinary ones expire after `maxRetransmits`, failing their check
            // if it is still in progress.
            if (transaction.consent || transaction.retransmits >= config.checkPolicy.maxRetransmits) {
                transactions.remove(transaction.id)
                if (!transaction.consent && transaction.check.state == CheckState.InProgress) transaction.check.state = CheckState.Failed
            } else {
                // Backoff doubles: with initial RTO R, the first retransmit is due R after
                // sending, the second 2R later, then 4R, 8R and so on.
                transaction.retransmits++
                transaction.nextAt = now + config.checkPolicy.initialRto * (1 shl transaction.retransmits)
                transmit(transaction.check.pair, transaction.bytes)
            }
        }
        val last = lastCheckAt
        // At most one new check per `ta`, always the highest-priority Waiting pair for this role;
        // new checks stop once a current pair is nominated.
        if (!nominatedCurrent() && (last == null || now - last >= config.ta)) {
            checks.filter { it.state == CheckState.Waiting }.maxByOrNull { it.pair.priority(role) }?.let {
                send(it, now, consent = false)
                lastCheckAt = now
            }
        }
        return drain()
    }

    /**
     * Pending transactions are discarded, and the Closed state makes every later `receive` and
     * `tick` return nothing.
     */
    public fun close(): List<IceOutput> {
        transactions.clear()
        setState(IceConnectionState.Closed)
        return drain()
    }

    /**
     * Always answers a request for any known local generation, echoing the source address. It goes
     * on to learn candidates, run triggered checks and nominate only for the newest generation
     * with applied remote credentials, a matching remote ufrag and a local candidate on `base`.
     */
    private fun onRequest(
        base: TransportAddress,
        from: TransportAddress,
        message: StunBinding,
        now: Duration,
    ) {
        val generation = generationOf(message) ?: return
        val response = StunBinding(isRequest = false, transactionId = message.transactionId, xorMappedAddress = from)
        out += IceOutput.Transmit(base, from, config.bufferFactory.wrap(StunBindingCodec.encode(response, generation.password.value)))
        val remoteCredentials = remote
        if (generation !== localCredentials || remoteCredentials == null) return
        if (message.username?.substringAfter(':') != remoteCredentials.ufrag.value) return
        val local = locals.firstOrNull { it.ufrag == generation.ufrag && it.candidate.address == base } ?: return
        if (remotes.none { it.address == from }) {
            // A peer-reflexive remote candidate, learnt from the request itself.
            val priority = message.priority ?: local.candidate.priority
            remotes += IceCandidate(Foundation("prflx"), local.candidate.component, priority, from)
            pairUp()
        }
        val check = checks.firstOrNull { it.pair.local == local.candidate && it.pair.remote.address == from } ?: return
        // Triggered check: a pair that is already InProgress or Succeeded is not sent again.
        if (check.state == CheckState.Waiting || check.state == CheckState.Failed) send(check, now, consent = false)
        // The controlled side nominates on USE-CANDIDATE even if its own check on that pair has
        // not succeeded.
        if (role == IceRole.Controlled && message.useCandidate && !nominatedCurrent()) nominate(check, now)
    }

    private fun onResponse(
        message: StunBinding,
        now: Duration,
    ) {
        // Responses with unknown ids, such as late, duplicate or expired ones, are ignored.
        val transaction = transactions.remove(message.transactionId) ?: return
        val check = transaction.check
        if (transaction.consent) {
            // Consent responses refresh the timer only for the selected pair; those for a replaced
            // pair are ignored.
            if (check === selected) lastConsent = now
            return
        }
        check.state = CheckState.Succeeded
        // Aggressive nomination: the first current check to succeed is selected.
        if (role == IceRole.Controlling && isCurrent(check) && !nominatedCurrent()) nominate(check, now)
    }

    /**
     * Consent timing starts again from nomination, so a new pair gets a full consent timeout.
     */
    private fun nominate(
        check: Check,
        now: Duration,
    ) {
        selected = check
        lastConsent = now
        nextConsentAt = now + config.consentInterval
        out += IceOutput.PathChanged(IcePath.Nominated(check.pair))
        setState(IceConnectionState.Connected)
    }

    private fun send(
        check: Check,
        now: Duration,
        consent: Boolean,
    ) {
        val id = TransactionId.random(random)
        // The priority keeps the local priority's lower 24 bits and swaps in the peer-reflexive
        // type preference: with a host priority of (126 << 24) | (p << 8) | 255, the request
        // carries (110 << 24) | (p << 8) | 255.
        val request =
            StunBinding(
                isRequest = true,
                transactionId = id,
                username = "${check.remote.ufrag.value}:${check.local.ufrag.value}",
                // The priority a peer-reflexive candidate learnt from this check would have.
                priority = (PRFLX_TYPE_PREFERENCE shl 24) or (check.pair.local.priority and 0xFFFFFFL),
                useCandidate = role == IceRole.Controlling && !consent,
                iceControlling = tieBreaker.takeIf { role == IceRole.Controlling },
                iceControlled = tieBreaker.takeIf { role == IceRole.Controlled },
            )
        val bytes = StunBindingCodec.encode(request, check.remote.password.value)
        // A consent transaction's deadline is the consent timeout, so `tick` drops it then rather
        // than retransmitting.
        val timeout = if (consent) config.consentTimeout else config.checkPolicy.initialRto
        transactions[id] = Transaction(id, check, consent, bytes, now + timeout)
        if (!consent) check.state = CheckState.InProgress
        // The first check of any kind moves the state from New to Checking.
        if (state == IceConnectionState.New) setState(IceConnectionState.Checking)
        transmit(check.pair, bytes)
    }

    private fun transmit(
        pair: CandidatePair,
        bytes: ByteArray,
    ) {
        out += IceOutput.Transmit(pair.local.address, pair.remote.address, config.bufferFactory.wrap(bytes))
    }

    /**
     * Pairs each newest-generation local with every remote candidate of the same IP family and
     * component. For example, IPv4 and IPv6 locals with only IPv4 remotes pair only the IPv4
     * local. Pairs that already have a check are not added again.
     */
    private fun pairUp() {
        val localCredentials = localCredentials
        val remoteCredentials = remote ?: return
        for (local in locals) {
            if (local.ufrag != localCredentials.ufrag) continue
            for (candidate in remotes) {
                val sameFamily = (local.candidate.address.ip is IpAddress.V4) == (candidate.address.ip is IpAddress.V4)
                if (!sameFamily || local.candidate.component != candidate.component) continue
                val pair = CandidatePair(local.candidate, candidate)
                if (checks.none { it.pair == pair }) checks += Check(pair, localCredentials, remoteCredentials)
            }
        }
    }

    /** The local generation that a request's USERNAME (`local:remote`) names. */
    private fun generationOf(message: StunBinding): IceCredentials? {
        // A USERNAME with no colon is matched whole against the local ufrags.
        val ufrag = message.username?.substringBefore(':') ?: return null
        return localGenerations.firstOrNull { it.ufrag.value == ufrag }
    }

    /**
     * Compared by identity, so a check made before a restart or before new remote credentials is
     * never current.
     */
    private fun isCurrent(check: Check) = check.local === localCredentials && check.remote === remote

    private fun nominatedCurrent() = selected?.let(::isCurrent) == true

    private fun fail(reason: IceFailureReason): List<IceOutput> {
        setState(IceConnectionState.Failed(reason))
        return drain()
    }

    /**
     * A repeated state emits nothing, so observers see each change once.
     */
    private fun setState(next: IceConnectionState) {
        if (next == state) return
        state = next
        out += IceOutput.ConnectionStateChanged(next)
    }

    /**
     * Returns a copy and clears the buffer, so each call hands out only the outputs produced since
     * the previous one.
     */
    private fun drain(): List<IceOutput> = out.toList().also { out.clear() }

    private fun newCredentials() = IceCredentials(Ufrag(randomIceChars(UFRAG_LENGTH)), IcePassword(randomIceChars(PASSWORD_LENGTH)))

    /**
     * Each character is drawn uniformly from the 62 letters and digits.
     */
    private fun randomIceChars(length: Int) = String(CharArray(length) { ICE_CHARS[random.nextInt(ICE_CHARS.length)] })

    private companion object {
        const val ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        const val UFRAG_LENGTH = 8
        const val PASSWORD_LENGTH = 24
        // The type preference used for the peer-reflexive priority sent in every check request.
        const val PRFLX_TYPE_PREFERENCE = 110L
    }
}
