package dev.delicate.account

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The DNS wire format (RFC 1035), made by hand: queries are built as
 * binary messages, and response parsing follows message compression.
 */
internal object DnsCodec {

  const val TYPE_A = 1
  const val TYPE_AAAA = 28
  const val TYPE_SRV = 33

  /** An SRV answer: the host to connect to and the port (RFC 2782). */
  class SrvRecord(val host: String, val port: Int)

  /** A recursion-desired query of one `type` for `host`. */
  fun buildQuery(id: Int, host: String, type: Int): ByteArray {
    val out = ByteArrayOutputStream()

    fun putShort(value: Int) {
      out.write(value ushr 8 and 0xFF)
      out.write(value and 0xFF)
    }

    putShort(id)
    /**
     * 0x0100 sets only the recursion-desired bit; the opcode and all other flags stay zero.
     */
    putShort(0x0100) // flags: standard query, recursion desired
    putShort(1) // QDCOUNT
    putShort(0) // ANCOUNT
    putShort(0) // NSCOUNT
    putShort(0) // ARCOUNT
    /**
     * The trailing dot is trimmed so "example.com." yields no empty last label; the root is the
     * single zero byte written after the loop.
     */
    for (label in host.trimEnd('.').split('.')) {
      val bytes = label.toByteArray(Charsets.US_ASCII)
      // An empty label would be read back as the terminating zero, and a length byte above 63
      // would set the top bits that mark a compression pointer.
      if (bytes.isEmpty() || bytes.size > 63) throw IOException("'$host' is not a host name")
      out.write(bytes.size)
      out.write(bytes)
    }
    out.write(0)
    putShort(type)
    putShort(1) // class IN
    return out.toByteArray()
  }

  /**
   * The A or AAAA records in [response], in wire order.  An NXDOMAIN
   * answer is none at all rather than an error.
   */
  fun extractAddresses(response: ByteArray, type: Int): List<ByteArray> {
    // Answers whose rdata length is neither 4 (A) nor 16 (AAAA) are dropped.
    val length = if (type == TYPE_A) 4 else 16
    return findAnswers(response, type)
      .filter { (_, rdLength) -> rdLength == length }
      .map { (offset, _) -> response.copyOfRange(offset, offset + length) }
  }

  /** The first SRV record of [response], or null. */
  fun parseSrvRecord(response: ByteArray): SrvRecord? {
    val srv = findAnswers(response, TYPE_SRV).firstOrNull() ?: return null
    val (offset, rdLength) = srv
    // priority, weight, port, then the target name (RFC 2782).
    if (rdLength < 7) throw IOException("an SRV answer cut short")
    // rdata is priority(2), weight(2), port(2), then a name of at least one byte, hence the
    // minimum of 7.
    val port = response.readUint16(offset + 4)
    return SrvRecord(readName(response, offset + 6), port)
  }

  /**
   * The answers of [response] of [type], as (rdata offset, rdata length)
   * pairs in wire order.  An NXDOMAIN answer is none at all rather
   * than an error.
   */
  fun findAnswers(response: ByteArray, type: Int): List<Pair<Int, Int>> {
    if (response.size < 12) throw IOException("a DNS answer shorter than its header")
    // The low 4 bits of the fourth header byte are the response code.
    val rcode = response[3].toInt() and 0x0F
    if (rcode == 3) return emptyList() // NXDOMAIN
    if (rcode != 0) throw IOException("the DNS server answered with error $rcode")
    val questions = response.readUint16(4)
    val answers = response.readUint16(6)

    var offset = 12
    repeat(questions) {
      // Each question is a name followed by 4 bytes of QTYPE and QCLASS.
      offset = skipName(response, offset) + 4 // QTYPE + QCLASS
    }
    val records = ArrayList<Pair<Int, Int>>()
    repeat(answers) {
      offset = skipName(response, offset)
      // TYPE, CLASS, TTL, RDLENGTH.
      if (offset + 10 > response.size) throw IOException("a DNS answer cut short")
      val recordType = response.readUint16(offset)
      val rdLength = response.readUint16(offset + 8)
      val rdOffset = offset + 10
      if (rdOffset + rdLength > response.size) throw IOException("a DNS answer cut short")
      // Records of other types are stepped over so later ones stay aligned.
      if (recordType == type) records += rdOffset to rdLength
      offset = rdOffset + rdLength
    }
    return records
  }

  /** The domain name at [start], following compression pointers. */
  fun readName(msg: ByteArray, start: Int): String {
    val labels = ArrayList<String>()
    var offset = start
    var hops = 0
    while (true) {
      if (offset >= msg.size) throw IOException("a DNS name runs off the end")
      val len = msg[offset].toInt() and 0xFF
      when {
        len == 0 -> return labels.joinToString(".")
        len and 0xC0 == 0xC0 -> {
          // A compression pointer; more than 32 jumps means the name loops.
          if (++hops > 32) throw IOException("a DNS name loops")
          if (offset + 1 >= msg.size) throw IOException("a DNS name runs off the end")
          // The pointer is 14 bits, so 0xC0 0x0C jumps to offset 12, the first name after the
          // header.
          offset = (len and 0x3F shl 8) or (msg[offset + 1].toInt() and 0xFF)
        }
        else -> {
          if (offset + 1 + len > msg.size) throw IOException("a DNS name runs off the end")
          labels += String(msg, offset + 1, len, Charsets.US_ASCII)
          offset += 1 + len
        }
      }
    }
  }

  /** The offset right behind the name at [start]; pointers end a name. */
  private fun skipName(msg: ByteArray, start: Int): Int {
    var offset = start
    while (true) {
      if (offset >= msg.size) throw IOException("a DNS name runs off the end")
      val len = msg[offset].toInt() and 0xFF
      when {
        len == 0 -> return offset + 1
        // A pointer is two bytes and always ends the name, so its target is never followed.
        len and 0xC0 == 0xC0 -> return offset + 2
        else -> offset += 1 + len
      }
    }
  }

  private fun ByteArray.readUint16(at: Int): Int =
    (this[at].toInt() and 0xFF) shl 8 or (this[at + 1].toInt() and 0xFF)
}
