package dev.delicate.account

import dev.delicate.DelicateMod

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlin.io.use

import net.minecraft.client.multiplayer.resolver.AddressCheck
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress
import net.minecraft.client.multiplayer.resolver.ServerAddress

/**
 * Resolves server names through the configured proxy.
 *
 * Domain names are not handed to the local resolver; they are asked of Cloudflare's resolver over
 * HTTPS, through a tunnel the proxy opens.
 */
object ProxyDns {

    /** DNS over HTTPS at one set destination; not read from proxy-controlled configuration. */
    private const val DOH_HOST = "cloudflare-dns.com"
    private const val DOH_IP = "1.1.1.1"
    private const val DOH_PORT = 443
    private const val TIMEOUT_MS = 8000
    private const val CACHE_MS = 60_000L

    /** An answer lives 60 seconds — a reconnect inside the same minute asks no one. */
    private val cache = ConcurrentHashMap<String, Cached>()

    /**
     * Resolves [address] through [proxy].
     *
     * An IP is used as it stands; a domain name is resolved here, and [AddressCheck] then looks
     * at where the name actually points.
     *
     * @return where to connect; empty if nothing was found or the address is not allowed.
     */
    fun resolve(proxy: ProxyEntry, address: ServerAddress, check: AddressCheck): Optional<ResolvedServerAddress> {
        val located = locate(proxy, address.host, address.port)
        // The resolved address is checked first, so a permitted name cannot lead to a blocked IP.
        if (located != null && !check.isAllowed(located)) return Optional.empty()
        if (!check.isAllowed(address)) return Optional.empty()
        // On the standard game port only, a domain name's SRV record (type 33) names the host to connect to.
        if (!literal(address.host) && address.port == DEFAULT_PORT) {
            val msg = runCatching { DnsMessage.srv(lookup(proxy, "_minecraft._tcp.${address.host}", 33)) }
                .onFailure { DelicateMod.logger.warn("[Proxy] could not look up the SRV record of {} through {}: {}", address.host, proxy.label, it.message) }
                .getOrNull() ?: return Optional.ofNullable(located)
            // Trims any trailing dots and adds one back, so the SRV target is always fully
            // qualified, e.g. "mc.example.com" becomes "mc.example.com.".
            val target = msg.target.trimEnd('.') + "."
            return Optional.ofNullable(locate(proxy, target, msg.port)).filter(check::isAllowed)
        }
        return Optional.ofNullable(located)
    }

    /** A name turned into somewhere to connect to, looked up through the proxy: an A record first, then AAAA. */
    private fun locate(proxy: ProxyEntry, host: String, port: Int): ResolvedServerAddress? {
        if (literal(host)) return ResolvedServerAddress.from(InetSocketAddress(InetAddress.getByName(host), port))
        return runCatching {
            // Record types: 1 is A, 28 is AAAA.
            val v4 = lookup(proxy, host, 1)
            val address = DnsMessage.addresses(v4, 1).firstOrNull()
                ?: DnsMessage.addresses(lookup(proxy, host, 28), 28).firstOrNull()
                ?: return null

            // getByAddress keeps the hostname attached without asking any resolver.
            ResolvedServerAddress.from(InetSocketAddress(InetAddress.getByAddress(host, address), port))
        }.onFailure { DelicateMod.logger.warn("[Proxy] could not look up {} through {}: {}", host, proxy.label, it.message) }
            .getOrNull()
    }

    /** An answer, out of the [cache] or freshly asked. */
    private fun lookup(proxy: ProxyEntry, name: String, type: Int): ByteArray {
        // The proxy label is part of the key, so answers fetched through different proxies are
        // never shared.
        val key = "${proxy.label} $type $name"
        val now = System.currentTimeMillis()
        val hit = cache[key]
        if (hit != null && hit.until > now) return hit.message
        // A random ID in 0..65535, the full 16-bit range.
        val query = DnsMessage.query(ThreadLocalRandom.current().nextInt(ID_LIMIT), name, type)
        // Only answers that arrive are cached; a failed ask throws before the store.
        return ask(proxy, query).also { cache[key] = Cached(it, now + CACHE_MS) }
    }

    private fun ask(proxy: ProxyEntry, query: ByteArray): ByteArray {
        val socket = Socket()
        return try {
            socket.connect(InetSocketAddress(proxy.host, proxy.port), TIMEOUT_MS)
            socket.soTimeout = TIMEOUT_MS
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            tunnel(proxy, input, output)

            // Wraps the tunnelled socket with autoClose true, so closing the TLS socket also
            // closes the proxy connection; DOH_HOST and DOH_PORT name the peer for the TLS session
            // only.
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, DOH_HOST, DOH_PORT, true) as SSLSocket
            val parameters = tls.sslParameters
            // The tunnel targets a bare IP, so the certificate is checked against DOH_HOST rather
            // than against the address actually dialled.
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            parameters.serverNames = listOf(SNIHostName(DOH_HOST))
            tls.sslParameters = parameters
            tls.use {
                it.startHandshake()
                // Connection: close lets body fall back to reading until end of stream when no
                // length is given.
                val request = ("POST /dns-query HTTP/1.1\r\n" +
                    "Host: $DOH_HOST\r\n" +
                    "Content-Type: application/dns-message\r\n" +
                    "Accept: application/dns-message\r\n" +
                    "Content-Length: ${query.size}\r\n" +
                    "Connection: close\r\n\r\n")
                    .toByteArray(StandardCharsets.US_ASCII)
                it.outputStream.apply { write(request); write(query); flush() }
                body(it.getInputStream())
            }
        } finally {
            // Closes the raw socket even when tunnel or the handshake throws before tls.use takes
            // over; a failed close is ignored.
            socket.runCatching { close() }
        }
    }

    /** Has the proxy open a connection to the DoH server. */
    private fun tunnel(proxy: ProxyEntry, input: InputStream, output: OutputStream) {
        val data = DataInputStream(input)
        if (proxy.type == ProxyEntry.Type.HTTP) {
            // CONNECT names an IP, so the proxy itself never has to resolve a name.
            val request = StringBuilder("CONNECT $DOH_IP:$DOH_PORT HTTP/1.1\r\nHost: $DOH_IP:$DOH_PORT\r\n")
            if (proxy.username.isNotEmpty())
                request.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString("${proxy.username}:${proxy.password}".toByteArray(StandardCharsets.UTF_8)))
                    .append("\r\n")
            output.write(request.append("\r\n").toString().toByteArray(StandardCharsets.US_ASCII))
            output.flush()

            // head reads byte by byte, so the TLS bytes that follow the proxy's reply are left
            // unread for the handshake.
            val status = head(input).substringBefore("\r\n")
            if (status.split(' ').getOrNull(1) != "200")
                throw IOException("the proxy answered \"$status\"")
            return
        }

        val users = proxy.username.isNotEmpty()
        // Greeting: version 5, the method count, then methods 0 (no login) and, when a username is
        // set, 2 (username/password).
        output.write(if (users) byteArrayOf(5, 2, 0, 2) else byteArrayOf(5, 1, 0))
        output.flush()

        if (data.readByte() != 5.toByte()) throw IOException("not a SOCKS5 proxy")
        when (data.readByte()) {
            2.toByte() -> {
                val user = proxy.username.toByteArray(StandardCharsets.UTF_8)
                val pass = proxy.password.toByteArray(StandardCharsets.UTF_8)
                output.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
                output.flush()
                // Skips the sub-negotiation version byte; the status byte after it must be 0.
                data.readByte()
                if (data.readByte() != 0.toByte()) throw IOException("the proxy refused the username or password")
            }
            0.toByte() -> {}
            else -> throw IOException("the proxy accepts none of the offered login methods")
        }

        // CONNECT command: version 5, command 1, reserved 0, address type 1 (IPv4), four address
        // bytes, then port 443 as big-endian 0x01 0xBB.
        output.write(byteArrayOf(5, 1, 0, 1) + InetAddress.getByName(DOH_IP).address + byteArrayOf(1, 0xBB.toByte()))
        output.flush()
        val head = ByteArray(4)
        data.readFully(head)
        if (head[1] != 0.toByte()) throw IOException("the proxy could not reach the resolver (SOCKS error ${head[1]})")
        // Bound address length by type: 1 is IPv4 (4 bytes), 4 is IPv6 (16), 3 is a domain
        // prefixed by its own length byte.
        val rest = when (head[3].toInt()) {
            1 -> 4; 4 -> 16; 3 -> data.readUnsignedByte()
            else -> throw IOException("the proxy sent an unreadable reply")
        }
        // Discards the bound address plus its 2 port bytes, leaving the stream at the first
        // tunnelled byte.
        data.readFully(ByteArray(rest + 2))
    }

    /**
     * Reads the resolver's HTTP response, demanding a 200.
     *
     * The body is either chunked, of a given Content-Length, or runs until the connection closes.
     */
    private fun body(input: InputStream): ByteArray {
        val head = head(input)
        val status = head.substringBefore("\r\n")
        if (status.split(' ').getOrNull(1) != "200") throw IOException("the resolver answered \"$status\"")
        // Chunked encoding takes precedence over any Content-Length header.
        if (head.lineSequence().any { it.startsWith("transfer-encoding:", true) && it.contains("chunked", true) }) return chunked(input)
        val length = head.lineSequence().firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toIntOrNull()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER)
        // With no Content-Length, reads until the connection closes.
        while (length == null || out.size() < length) {
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            if (out.size() > MAX_BODY) throw IOException("the resolver sent an over-long answer")
        }
        return out.toByteArray()
    }

    private fun chunked(input: InputStream): ByteArray {
        val data = DataInputStream(input)
        val out = ByteArrayOutputStream()
        while (true) {
            // Chunk extensions after ';' are dropped; the size is hexadecimal, e.g. "1a" is 26
            // bytes.
            val length = line(input).substringBefore(';').trim().toIntOrNull(16) ?: throw IOException("an unreadable chunk size")
            // A zero-size chunk ends the body; the socket is closed right after, so anything
            // following it is never read.
            if (length == 0) return out.toByteArray()
            if (out.size() + length > MAX_BODY) throw IOException("the resolver sent an over-long answer")
            val chunk = ByteArray(length)
            data.readFully(chunk)
            out.write(chunk)
            // Consumes the CRLF that follows each chunk's data.
            line(input)
        }
    }

    private fun line(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) throw IOException("the connection closed mid-answer")
            // ISO-8859-1 maps each byte to one character, so no byte sequence can fail to decode.
            if (next == '\n'.code) return out.toString(StandardCharsets.ISO_8859_1).trimEnd('\r')
            out.write(next)
            if (out.size() > MAX_HEADER) throw IOException("an over-long answer")
        }
    }

    /** Reads through to the blank line, byte by byte, so that the body is left in the stream. */
    private fun head(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) throw IOException("the connection closed mid-answer")
            out.write(next)
            val size = out.size()
            if (size >= 4 && out.toByteArray().copyOfRange(size - 4, size).contentEquals(byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())))
                return out.toString(StandardCharsets.ISO_8859_1)
            if (size > MAX_HEADER) throw IOException("an over-long answer")
        }
    }

    /** Whether [host] is already written as an address (IPv6, or dotted IPv4) rather than a name to look up. */
    fun literal(host: String): Boolean = ':' in host || IPV4.matches(host)

    /**
     * Matches the dotted shape only, not the value range of each part.
     */
    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    private class Cached(val message: ByteArray, val until: Long)

    /** The standard Minecraft port — only under it is an SRV record looked up. */
    private const val DEFAULT_PORT = 25565

    /** DNS message IDs are 16 bits. */
    private const val ID_LIMIT = 65536
    private const val BUFFER = 4096
    private const val MAX_BODY = 65536
    private const val MAX_HEADER = 8192
    private const val HEX = 16

    /** Standard SOCKS5 codes — RFC 1928. */
    private const val SOCKS = 5.toByte()
    private const val USER_PASS = 2.toByte()
}
