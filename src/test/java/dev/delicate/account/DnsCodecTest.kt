package dev.delicate.account

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException

/** The DNS wire format: queries, compressed names and answers. */
class DnsCodecTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A response to "a.bc" A with the given answer records appended (rcode in [flags]). */
    private fun response(flags: Int, answers: Int, vararg records: Int) =
        bytes(0x12, 0x34, flags shr 8, flags and 0xFF, 0, 1, 0, answers, 0, 0, 0, 0,
            1, 'a'.code, 2, 'b'.code, 'c'.code, 0, 0, 1, 0, 1, *records)

    @Test
    fun `a query is a recursive question of labels`() {
        // Flags 1, 0 set only recursion desired, and 0, 28 is type AAAA. The trailing dot adds no
        // empty label.
        assertArrayEquals(
            bytes(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code, 2, 'b'.code, 'c'.code, 0, 0, 28, 0, 1),
            DnsCodec.buildQuery(0x1234, "a.bc.", DnsCodec.TYPE_AAAA),
        )
        assertThrows<IOException> { DnsCodec.buildQuery(1, "a..bc", 1) }
        // A 64-byte label is one over the 63-byte DNS label limit.
        assertThrows<IOException> { DnsCodec.buildQuery(1, "x".repeat(64) + ".bc", 1) }
    }

    @Test
    fun `answers follow name pointers and keep only records of the asked size`() {
        // The response has id 0x1234, the flags, one question, the answer count, then a.bc type A
        // class IN. Each record's 0xC0, 12 points at offset 12, the question's name.
        val answer = response(0x8180, 2,
            0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 1, // A via a pointer to the question
            0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 3, 9, 9, 9) // a broken A of 3 bytes
        assertEquals(listOf(listOf<Byte>(10, 0, 0, 1)), DnsCodec.extractAddresses(answer, 1).map { it.toList() })
        // Offset 22 is the first answer: a 12-byte header plus 6 bytes of name and 4 of type and
        // class.
        assertEquals("a.bc", DnsCodec.readName(answer, 22))
        assertTrue(DnsCodec.extractAddresses(response(0x8183, 0), 1).isEmpty()) // NXDOMAIN
        assertThrows<IOException> { DnsCodec.extractAddresses(response(0x8182, 0), 1) } // SERVFAIL
        assertThrows<IOException> { DnsCodec.extractAddresses(response(0x8180, 1, 0xC0, 12, 0, 1), 1) } // cut short
        assertThrows<IOException> { DnsCodec.readName(bytes(0xC0, 0), 0) } // a pointer to itself
    }

    @Test
    fun `an SRV answer gives port and target`() {
        val answer = response(0x8180, 1,
            0xC0, 12, 0, 33, 0, 1, 0, 0, 0, 60, 0, 8, 0, 0, 0, 0, 0x63, 0xE2, 0xC0, 12)
        val record = DnsCodec.parseSrvRecord(answer)!!
        // The port bytes 0x63, 0xE2 give 0x63E2 = 25570.
        assertEquals(25570, record.port)
        assertEquals("a.bc", record.host)
    }
}
