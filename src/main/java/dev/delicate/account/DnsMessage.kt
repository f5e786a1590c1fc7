package dev.delicate.account

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * DNS query and answer messages, written and read by hand, for A, AAAA and SRV records.
 */
internal object DnsMessage {
    /** An IPv4 address record. */
    const val TYPE_A = 1

    /** An IPv6 address record. */
    const val TYPE_AAAA = 28

    /** A record naming the host and port of a service. */
    const val TYPE_SRV = 33

    private const val CLASS_IN = 1
    private const val HEADER = 12
    private const val QUESTION_TAIL = 4
    private const val RECORD_TAIL = 10
    private const val SRV_FIXED = 6

    /** Ask for a recursive answer. */
    private const val FLAG_RECURSION = 0x0100
    private const val RCODE_MASK = 0x000F

    /** A name that does not exist; read as no records rather than an error. */
    private const val RCODE_NAME_ERROR = 3

    private const val MAX_LABEL = 63
    private const val MAX_JUMPS = 32
    private const val POINTER = 0xC0
    private const val BYTE = 0xFF

    /** The length in bytes of an IPv4 address. */
    private const val IPV4 = 4

    /** The length in bytes of an IPv6 address. */
    private const val IPV6 = 16

    /**
     * Writes a query for one record of [name], recursion desired.
     *
     * @param id what this query is, echoed in its answer
     * @param type [TYPE_A], [TYPE_AAAA], or [TYPE_SRV]
     */
    fun query(id: Int, name: String, type: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.writeShort(id)
        out.writeShort(FLAG_RECURSION)
        out.writeShort(1) // questions
        out.writeShort(0) // answers
        out.writeShort(0) // authorities
        out.writeShort(0) // additionals
        // The question: its name as length-prefixed labels, ending with the empty one,
        // then what record it asks for.
        for (label in name.trimEnd('.').split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            // Empty labels, as in "a..b" or an empty name, are refused; only trailing dots are
            // trimmed first.
            if (!(bytes.isNotEmpty() && bytes.size <= MAX_LABEL)) {
                throw IOException("'$name' is not a host name")
            }
            // Labels of at most 63 bytes keep the top two bits clear, so a length byte is never
            // read as a pointer.
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
        out.writeShort(type)
        out.writeShort(CLASS_IN)
        return out.toByteArray()
    }

    /**
     * The records of [type] a [message] answers with, one [data offset, length] pair per record.
     *
     * A name error gives an empty list, as does an answer with no such record. Any other error code,
     * or an answer cut short, is an [IOException].
     */
    fun answers(message: ByteArray, type: Int): List<Pair<Int, Int>> {
        if (message.size < HEADER) throw IOException("a DNS answer shorter than its header")
        // The response code is the low four bits of the second flags byte.
        when (message[3].toInt() and RCODE_MASK) {
            0 -> {}
            RCODE_NAME_ERROR -> return emptyList()
            else -> throw IOException("the DNS server answered with error ${message[3].toInt() and RCODE_MASK}")
        }
        val questions = u16(message, 4)
        val answers = u16(message, 6)
        var at = HEADER
        // Its echo of the question, which precedes the answers and is ours to skip.
        repeat(questions) {
            // QUESTION_TAIL skips the question's two-byte type and class.
            at = skipName(message, at) + QUESTION_TAIL
        }
        val found = ArrayList<Pair<Int, Int>>()
        repeat(answers) {
            at = skipName(message, at) // the name the record is for, which is not needed
            if (at + RECORD_TAIL > message.size) throw IOException("a DNS answer cut short")
            val recordType = u16(message, at)
            // RECORD_TAIL is type, class, a four-byte TTL and the data length, so the length is
            // its last two bytes.
            val length = u16(message, at + RECORD_TAIL - 2)
            at += RECORD_TAIL
            if (at + length > message.size) throw IOException("a DNS answer cut short")
            // Offsets into the whole message rather than copies, so a name in the data can still
            // follow pointers to earlier bytes.
            if (recordType == type) found.add(at to length)
            at += length
        }
        return found
    }

    /** The addresses a message's [TYPE_A] or [TYPE_AAAA] records give, each as its bytes. */
    fun addresses(message: ByteArray, type: Int): List<ByteArray> {
        // Any type but TYPE_A is read as sixteen-byte addresses; records of another length are
        // dropped.
        val bytes = if (type == TYPE_A) IPV4 else IPV6
        return answers(message, type)
            .filter { it.second == bytes }
            .map { (at, _) -> message.copyOfRange(at, at + bytes) }
    }

    /**
     * The target and port named by the first of a message's SRV records; no record is none.
     *
     * The target is a host name and is not resolved here.
     */
    fun srv(message: ByteArray): Srv? {
        val (at, length) = answers(message, TYPE_SRV).firstOrNull() ?: return null
        // Priority, weight and port take six bytes; at least one more is needed for the target,
        // whose shortest form is the root's single zero.
        if (length < SRV_FIXED + 1) throw IOException("an SRV answer cut short")
        // A priority and a weight come first; they are not used, the first record is taken.
        val port = u16(message, at + 4)
        return Srv(readName(message, at + SRV_FIXED), port)
    }

    /**
     * The name that starts at [start], following compression pointers to earlier names, giving up
     * after [MAX_JUMPS] of them.
     */
    fun readName(message: ByteArray, start: Int): String {
        val labels = ArrayList<String>()
        var at = start
        var jumps = 0
        while (true) {
            if (at >= message.size) throw IOException("a DNS name runs off the end")
            val head = message[at].toInt() and BYTE
            when {
                head == 0 -> return labels.joinToString(".")
                head and POINTER == POINTER -> {
                    // Pointers can point at one another in a cycle; the jump count ends that
                    // instead of looping forever.
                    if (++jumps > MAX_JUMPS) throw IOException("a DNS name loops")
                    if (at + 1 >= message.size) throw IOException("a DNS name runs off the end")
                    // A pointer's offset is the low 14 bits of its two bytes, counted from the
                    // message start: bytes C0 0C give 12, the first name after the header.
                    at = ((head and POINTER.inv()) shl 8) or (message[at + 1].toInt() and BYTE)
                }
                else -> {
                    if (at + 1 + head > message.size) throw IOException("a DNS name runs off the end")
                    labels.add(String(message, at + 1, head, Charsets.US_ASCII))
                    at += 1 + head
                }
            }
        }
    }

    /** Where one SRV record points: at a host by its name, and at that host's port for the service. */
    class Srv(
        /** The host the service names, with no trailing dot. */
        val target: String,
        /** The port the host answers the service on. */
        val port: Int,
    )

    /** The offset just past the name that starts at [start]; a pointer ends the name and is not followed. */
    private fun skipName(message: ByteArray, start: Int): Int {
        var at = start
        while (true) {
            if (at >= message.size) throw IOException("a DNS name runs off the end")
            val head = message[at].toInt() and BYTE
            when {
                head == 0 -> return at + 1
                // A pointer takes two bytes and always ends a name, so skipping never follows it.
                head and POINTER == POINTER -> return at + 2
                else -> at += 1 + head
            }
        }
    }

    private fun u16(message: ByteArray, at: Int): Int =
        ((message[at].toInt() and BYTE) shl 8) or (message[at + 1].toInt() and BYTE)

    private fun ByteArrayOutputStream.writeShort(value: Int) {
        // Big-endian, keeping only the low sixteen bits: an id of 0x10001 is written as 1.
        write(value ushr 8 and BYTE)
        write(value and BYTE)
    }
}
