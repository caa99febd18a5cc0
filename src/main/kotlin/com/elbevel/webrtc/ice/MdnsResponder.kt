package com.elbevel.webrtc.ice

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.default
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.webrtc.stun.IpAddress

/**
 * The mDNS responder's state machine, transport-free: every outcome is a value and no method
 * blocks. The I/O loop that drives it is [serve] / [serveOne].
 *
 * Which shape answers: a query from port 5353 gets the shared shape sent to the multicast group
 * ([MdnsDestination.Multicast]); a query from any other port is a legacy querier and gets a reply
 * echoing its question, sent back to the querier ([MdnsDestination.Unicast]).
 */
public class MdnsResponder(
    private val bufferFactory: BufferFactory = BufferFactory.default,
) {
    /** Lowercased advertised name → address. */
    private val records = LinkedHashMap<String, IpAddress>()

    /**
     * Builds a new set on every call, holding the stored lowercase keys in advertising order, not
     * the spelling passed to advertise.
     */
    public val advertisedNames: Set<MdnsHostName> get() = records.keys.mapTo(LinkedHashSet()) { MdnsHostName(it) }

    /**
     * The lookup key is lowercased, so any capitalisation of an advertised name finds its address.
     */
    public fun addressOf(name: MdnsHostName): IpAddress? = records[name.value.lowercase()]

    /**
     * Advertise [name] → [address]. Names are matched case-insensitively, so re-advertising with
     * a different case replaces the old mapping rather than adding a second.
     */
    public fun advertise(name: MdnsHostName, address: IpAddress) {
        records[name.value.lowercase()] = address
    }

    /**
     * Withdraw an advertised name. Returns [MdnsWithdrawal.Goodbye] carrying the goodbye datagram
     * (see [MdnsMessage.encodeResponse]) when the name was advertised, or
     * [MdnsWithdrawal.NotAdvertised] otherwise.
     */
    public fun withdraw(name: MdnsHostName): MdnsWithdrawal {
        val key = name.value.lowercase()
        // An unknown name returns early, before any goodbye payload is encoded.
        val address = records.remove(key) ?: return MdnsWithdrawal.NotAdvertised
        // The goodbye datagram carries the caller's spelling of the name, not the lowercase key it
        // was stored under.
        return MdnsWithdrawal.Goodbye(
            name = name,
            withdrawn = address,
            payload =
                MdnsMessage.encodeResponse(
                    listOf(MdnsMessage.AnswerRecord(name.value, address)),
                    MdnsMessage.ResponseShape.Goodbye,
                    bufferFactory,
                ),
        )
    }

    /**
     * Answer one inbound datagram. Anything that is not answered (not a query, malformed, no
     * questions, names or types we don't hold) yields [MdnsResponse.Silent] with the
     * [MdnsSilenceReason].
     */
    public fun respond(
        payload: ReadBuffer,
        from: SocketAddress,
    ): MdnsResponse =
        when (val parsed = MdnsMessage.decodeQuery(payload)) {
            MdnsMessage.QueryDecode.NotAQuery ->
                MdnsResponse.Silent(MdnsSilenceReason.NotAQuery)
            MdnsMessage.QueryDecode.Malformed ->
                MdnsResponse.Silent(MdnsSilenceReason.Malformed)
            is MdnsMessage.QueryDecode.Decoded -> {
                val query = parsed.query
                when {
                    query.questions.isEmpty() -> MdnsResponse.Silent(MdnsSilenceReason.NoQuestions)
                    else -> {
                        val answers = ArrayList<MdnsMessage.AnswerRecord>()
                        val names = ArrayList<MdnsHostName>()
                        // Only the first reason is kept. Later misses never overwrite it, so a
                        // silent reply reports the earliest failing question.
                        var refusal: MdnsSilenceReason? = null
                        for (question in query.questions) {
                            // Matching is case-insensitive. For example, a question for
                            // "Host.local" hits a record stored as "host.local".
                            val address = records[question.name.lowercase()]
                            when {
                                address == null ->
                                    refusal = refusal ?: MdnsSilenceReason.NotOurs(MdnsHostName(question.name))
                                question.qType != TYPE_ANY &&
                                    question.qType != MdnsMessage.typeOf(address) ->
                                    // Known name, but not this record type — stay silent.
                                    refusal = refusal ?: MdnsSilenceReason.UnsupportedType(question.qType)
                                else -> {
                                    // One answer record per matching question; the answer's
                                    // owner name keeps the question's exact spelling.
                                    answers.add(MdnsMessage.AnswerRecord(question.name, address))
                                    names.add(MdnsHostName(question.name))
                                }
                            }
                        }
                        // If even one question matches, the reply answers it and the unmatched
                        // questions are simply left out. Silence happens only when every question
                        // fails, and it reports the first failure.
                        if (answers.isEmpty()) {
                            MdnsResponse.Silent(refusal ?: MdnsSilenceReason.NoQuestions)
                        } else {
                            // Source port ≠ 5353 ⇒ a legacy querier: it expects a unicast
                            // reply echoing its question. Port 5353 ⇒ a multicast reply in
                            // the shared shape.
                            val legacy = from.port != MDNS_UDP_PORT
                            // For example, a query from port 49152 gets a Legacy reply that echoes
                            // its question back to that port. A query from port 5353 gets the
                            // Shared shape sent to the multicast group.
                            val shape =
                                if (legacy) {
                                    MdnsMessage.ResponseShape.Legacy(query)
                                } else {
                                    MdnsMessage.ResponseShape.Shared
                                }
                            val destination =
                                if (legacy) {
                                    MdnsDestination.Unicast(from)
                                } else {
                                    MdnsDestination.Multicast
                                }
                            MdnsResponse.Answer(
                                payload = MdnsMessage.encodeResponse(answers, shape, bufferFactory),
                                destination = destination,
                                names = names,
                            )
                        }
                    }
                }
            }
        }
}
