/*
 * Encodes and decodes the DNS messages that mDNS needs for host records. Queries are decoded to
 * their questions, and responses to their A and AAAA answers. Outgoing queries and responses are
 * written into a fixed-size ByteBuffer, which is then wrapped by the given BufferFactory. Decoding
 * works on a ByteBuffer around the payload's remaining bytes and reads names at absolute offsets,
 * and it turns short reads and bad names into Malformed or an empty list. readName and writeName
 * handle the label format for all four operations, and readName also follows compression pointers.
 */
package com.elbevel.webrtc.ice

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.copyRemaining
import com.elbevel.webrtc.stun.IpAddress
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/** The DNS wire format (RFC 1035) as mDNS (RFC 6762) uses it for A and AAAA host records. */
public object MdnsMessage {
    private const val HEADER = 12
    private const val FLAG_RESPONSE = 0x8000
    private const val FLAG_OPCODE = 0x7800
    /**
     * Sets the response bit plus the authoritative-answer bit.
     */
    private const val RESPONSE_FLAGS = 0x8400
    private const val CLASS_IN = 1
    /**
     * The top bit of the record class, set on shared answers so that receivers replace the records
     * they have cached for the name.
     */
    private const val CACHE_FLUSH = 0x8000
    private const val TYPE_A = 1
    private const val TYPE_AAAA = 28
    private const val SHARED_TTL = 120
    private const val LEGACY_TTL = 10
    /**
     * Caps the number of pointer hops in one name, so a pointer cycle ends in null instead of
     * looping.
     */
    private const val MAX_POINTERS = 16

    public data class Question(
        val name: String,
        val qType: Int,
    )

    public data class Query(
        val id: Int,
        val questions: List<Question>,
    )

    public sealed interface QueryDecode {
        public data object NotAQuery : QueryDecode

        public data object Malformed : QueryDecode

        public data class Decoded(
            val query: Query,
        ) : QueryDecode
    }

    /** An A or AAAA record: [name] has [address]. */
    public data class AnswerRecord(
        val name: String,
        val address: IpAddress,
    )

    /** How a response is laid out. */
    public sealed interface ResponseShape {
        /** For the multicast group: id 0, no questions, cache-flush records. */
        public data object Shared : ResponseShape

        /** For a legacy querier: its id and questions echoed, short TTL. */
        public data class Legacy(
            val query: Query,
        ) : ResponseShape

        /** Withdraws the records: TTL 0. */
        public data object Goodbye : ResponseShape
    }

    /** The record type for [address]: A (1) or AAAA (28). */
    public fun typeOf(address: IpAddress): Int = if (address is IpAddress.V4) TYPE_A else TYPE_AAAA

    /** Reads a query from [payload] without moving its position. */
    public fun decodeQuery(payload: ReadBuffer): QueryDecode {
        val input = ByteBuffer.wrap(payload.copyRemaining())
        return try {
            val id = input.getShort().toInt() and 0xFFFF
            val flags = input.getShort().toInt() and 0xFFFF
            // The response bit or a nonzero opcode means the message is not a standard query.
            if (flags and (FLAG_RESPONSE or FLAG_OPCODE) != 0) return QueryDecode.NotAQuery
            val count = input.getShort().toInt() and 0xFFFF
            // Skips the answer, authority and additional counts; a payload of 6 to 11 bytes makes
            // position throw IllegalArgumentException, which is read as Malformed.
            input.position(HEADER)
            val questions =
                List(count) {
                    // This return leaves decodeQuery itself, so a single bad name rejects the
                    // whole query.
                    val name = readName(input) ?: return QueryDecode.Malformed
                    val qType = input.getShort().toInt() and 0xFFFF
                    // The question class is read and discarded, including its top unicast-response
                    // bit.
                    input.getShort()
                    Question(name, qType)
                }
            QueryDecode.Decoded(Query(id, questions))
        } catch (e: BufferUnderflowException) {
            QueryDecode.Malformed
        } catch (e: IllegalArgumentException) {
            QueryDecode.Malformed
        }
    }

    /** The A and AAAA records answered in a response in [payload]; empty for anything else. */
    public fun decodeAnswers(payload: ReadBuffer): List<AnswerRecord> {
        val input = ByteBuffer.wrap(payload.copyRemaining())
        return try {
            input.getShort()
            // The id is skipped, and only messages with the response bit set are read further.
            if (input.getShort().toInt() and FLAG_RESPONSE == 0) return emptyList()
            val questions = input.getShort().toInt() and 0xFFFF
            val answers = input.getShort().toInt() and 0xFFFF
            input.position(HEADER)
            // Each question is skipped whole: its name, then its type and class read together as
            // one int.
            repeat(questions) {
                readName(input) ?: return emptyList()
                input.getInt()
            }
            List(answers) {
                val name = readName(input) ?: return emptyList()
                val type = input.getShort().toInt() and 0xFFFF
                input.getShort()
                input.getInt()
                val data = ByteArray(input.getShort().toInt() and 0xFFFF).also { input.get(it) }
                // Other record types leave a null slot that filterNotNull drops; the authority and
                // additional sections are never read.
                if (type == TYPE_A || type == TYPE_AAAA) AnswerRecord(name, IpAddress.of(data)) else null
            }.filterNotNull()
        } catch (e: BufferUnderflowException) {
            emptyList()
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }

    /** A multicast query for [name] of any type, from the mDNS port. */
    public fun encodeQuery(
        name: String,
        bufferFactory: BufferFactory,
    ): ReadBuffer {
        // For an ASCII name the encoded bytes are one per character plus two (the first length
        // byte and the terminator), then 4 for type and class; for example `abc.local` takes 12 +
        // 9 + 6 = 27 bytes.
        val out = ByteBuffer.allocate(HEADER + name.length + 6)
        // Header: id 0, flags 0, one question, and no other records.
        out.putShort(0).putShort(0).putShort(1).putShort(0).putShort(0).putShort(0)
        writeName(out, name)
        out.putShort(TYPE_ANY.toShort()).putShort(CLASS_IN.toShort())
        return bufferFactory.wrap(out.array().copyOf(out.position()))
    }

    public fun encodeResponse(
        answers: List<AnswerRecord>,
        shape: ResponseShape,
        bufferFactory: BufferFactory,
    ): ReadBuffer {
        val echoed = (shape as? ResponseShape.Legacy)?.query
        // Leaves room for the header plus generous space for each answer and each echoed question;
        // a record here is a name, 10 fixed bytes and 4 or 16 address bytes.
        val out = ByteBuffer.allocate(512 + answers.size * 300 + (echoed?.questions?.size ?: 0) * 260)
        out.putShort((echoed?.id ?: 0).toShort()).putShort(RESPONSE_FLAGS.toShort())
        out.putShort((echoed?.questions?.size ?: 0).toShort()).putShort(answers.size.toShort()).putShort(0).putShort(0)
        echoed?.questions?.forEach {
            writeName(out, it.name)
            out.putShort(it.qType.toShort()).putShort(CLASS_IN.toShort())
        }
        // The TTL is in seconds: 120 for shared answers, 10 for legacy answers, and 0 for a
        // goodbye, so that receivers drop the record.
        val ttl =
            when (shape) {
                ResponseShape.Shared -> SHARED_TTL
                is ResponseShape.Legacy -> LEGACY_TTL
                ResponseShape.Goodbye -> 0
            }
        // Legacy answers leave out the cache-flush bit (RFC 6762, section 6.7).
        val recordClass = if (echoed == null) CLASS_IN or CACHE_FLUSH else CLASS_IN
        for (answer in answers) {
            writeName(out, answer.name)
            val data = answer.address.bytes
            out.putShort(typeOf(answer.address).toShort()).putShort(recordClass.toShort()).putInt(ttl)
            out.putShort(data.size.toShort()).put(data)
        }
        return bufferFactory.wrap(out.array().copyOf(out.position()))
    }

    private fun writeName(
        out: ByteBuffer,
        name: String,
    ) {
        // The trailing dot is removed so that `host.local.` and `host.local` encode alike; each
        // label is written as a length byte followed by its bytes.
        for (label in name.trimEnd('.').split('.')) {
            val bytes = label.toByteArray()
            out.put(bytes.size.toByte()).put(bytes)
        }
        out.put(0)
    }

    /** A possibly compressed name; null when a pointer loops or the name runs past the end. */
    private fun readName(input: ByteBuffer): String? {
        val labels = ArrayList<String>()
        // Walks with the absolute index `at` instead of moving the input, so the position is set
        // only once the name ends.
        var at = input.position()
        var resumeAt = -1
        var pointers = 0
        while (true) {
            if (at >= input.limit()) return null
            val length = input.get(at).toInt() and 0xFF
            when {
                length == 0 -> break
                // A pointer: the low 14 bits of these two bytes are an offset from the start of
                // the message; for example, 0xC0 0x0C points to offset 12.
                length and 0xC0 == 0xC0 -> {
                    if (++pointers > MAX_POINTERS || at + 1 >= input.limit()) return null
                    // Only the first pointer decides where reading resumes, which is two bytes
                    // after that pointer.
                    if (resumeAt < 0) resumeAt = at + 2
                    at = ((length and 0x3F) shl 8) or (input.get(at + 1).toInt() and 0xFF)
                }
                // Length bytes whose top bits are 01 or 10 are not valid labels.
                length and 0xC0 != 0 -> return null
                else -> {
                    if (at + 1 + length > input.limit()) return null
                    labels += String(input.array(), at + 1, length)
                    at += 1 + length
                }
            }
        }
        // Example: starting at offset 12, the bytes 3 a b c 0xC0 0x20 give the label abc, then a
        // jump to offset 32, and leave the position at 18 after the name.
        input.position(if (resumeAt >= 0) resumeAt else at + 1)
        return labels.joinToString(".")
    }
}
