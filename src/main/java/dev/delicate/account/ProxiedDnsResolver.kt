/*
 * Resolves Minecraft server addresses by sending DNS queries as DNS-over-HTTPS POST requests
 * through the user's HTTP or SOCKS5 proxy, so the lookups also travel through the proxy. resolve
 * asks resolveHost for A and then AAAA records and, for names on the default port, follows an SRV
 * record. Each question goes through queryCached, which serves answers from a shared map for a
 * minute or calls sendQuery. sendQuery connects to the proxy, has negotiateProxy open a tunnel to
 * the resolver's IP, runs TLS over that tunnel, and has readHttpBody read the raw DNS answer.
 * Failed lookups inside resolveHost and the SRV query are logged, not thrown.
 */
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
import java.util.Base64
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import net.minecraft.client.multiplayer.resolver.AddressCheck
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress
import net.minecraft.client.multiplayer.resolver.ServerAddress

object ProxiedDnsResolver {

    /**
     * Shared by all threads and keyed by proxy URL, query type and name, so each proxy has its own
     * cached answers. Failed queries are never stored, because sendQuery throws before the put.
     */
    private val DNS_CACHE = ConcurrentHashMap<String, DnsCacheEntry>()

    /**
     * DOH_HOST is used for the Host header, SNI and certificate checking. CLOUDFLARE_IP is the
     * address the proxy is asked to connect to. Both, and the port, can be overridden with system
     * properties.
     */
    private val DOH_HOST = System.getProperty("delicate.doh.host", "cloudflare-dns.com")
    private val CLOUDFLARE_IP = System.getProperty("delicate.doh.ip", "1.1.1.1")
    private val DOH_PORT = Integer.getInteger("delicate.doh.port", 443)
    private const val MINECRAFT_PORT = 25565

    /** Connect, proxy-negotiation, TLS-handshake and answer-read timeout, in ms. */
    private const val TIMEOUT_MILLIS = 8000

    /** How long one answered question stays good, in ms. */
    private const val CACHE_TTL_MILLIS = 60_000L

    /** The range DNS message IDs are drawn from. */
    private const val DNS_ID_RANGE = 1 shl 16

    /** The read buffer size. */
    private const val BUFFER_SIZE = 4096

    /** The most DNS answer that will be read. */
    private const val MAX_ANSWER_SIZE = 1 shl 16

    /** The longest HTTP header or chunk line that will be read. */
    private const val MAX_LINE_LENGTH = 8192

    /** The radix of the hexadecimal chunk sizes sent in a chunked HTTP body. */
    private const val HEX_RADIX = 16

    // SOCKS5 constants
    private const val SOCKS_VERSION: Byte = 0x05
    /**
     * The SOCKS5 method code for username/password login. The proxy also echoes it back when it
     * picks that method.
     */
    private const val SOCKS_AUTH_USER_PASS: Byte = 0x02

    /** `\r`, one end of the blank line closing an HTTP header block. */
    private const val CR: Byte = 0x0D

    /** `\n`, the other end of the blank line closing an HTTP header block. */
    private const val LF: Byte = 0x0A

    /**
     * A cache entry: the DNS answer to one question, and the time
     * (`System.currentTimeMillis`) at which this answer must no longer be used.
     */
    private class DnsCacheEntry(val data: ByteArray, val expiresAt: Long)

    /**
     * Returns empty if the first lookup found a disallowed address or if the unresolved address
     * itself is disallowed. Because && binds tighter than ||, a null result only fails the second
     * check.
     */
    fun resolve(proxy: ProxyConfig, address: ServerAddress, check: AddressCheck): Optional<ResolvedServerAddress> {
        var found = resolveHost(proxy, address.host, address.port)
        if (found != null && !check.isAllowed(found) || !check.isAllowed(address)) return Optional.empty()

        /**
         * SRV records are only consulted for hostnames on the default port, because an explicit
         * port means the player chose the target.
         */
        if (!isIpLiteral(address.host) && address.port == MINECRAFT_PORT) {
            val srv = runCatching {
                val srvData = queryCached(proxy, "_minecraft._tcp.${address.host}", 33) // SRV
                DnsCodec.parseSrvRecord(srvData)
            }
            srv.exceptionOrNull()?.let { e ->
                DelicateMod.logger.warn(
                    "[Proxy] could not look up the SRV record of {} through {}: {}",
                    address.host, proxy.toUrl(), e.message
                )
            }
            // A failed SRV query yields null here, so the plain A/AAAA result stands.
            val record = srv.getOrNull()
            if (record != null) {
                // The target is normalised to exactly one trailing dot. Its lookup replaces the
                // earlier result, and the takeIf drops it if the check disallows it.
                found = resolveHost(proxy, record.host.trimEnd('.') + ".", record.port)
                    ?.takeIf { check.isAllowed(it) }
            }
        }

        return Optional.ofNullable(found)
    }

    private fun resolveHost(proxy: ProxyConfig, hostname: String, port: Int): ResolvedServerAddress? {
        // Literal addresses skip DNS entirely. getByName parses them without a lookup, so no query
        // leaks outside the proxy.
        if (isIpLiteral(hostname)) {
            return ResolvedServerAddress.from(InetSocketAddress(InetAddress.getByName(hostname), port))
        }

        val result = runCatching {
            // A records first, then AAAA
            val addr = DnsCodec.extractAddresses(queryCached(proxy, hostname, 1), 1).firstOrNull()
                ?: DnsCodec.extractAddresses(queryCached(proxy, hostname, 28), 28).firstOrNull()
                ?: return null

            // Binding the hostname to the raw bytes avoids any reverse lookup. An address that is
            // neither 4 nor 16 bytes throws, and runCatching catches it.
            val inetAddr = InetAddress.getByAddress(hostname, addr)
            ResolvedServerAddress.from(InetSocketAddress(inetAddr, port))
        }
        result.exceptionOrNull()?.let { e ->
            DelicateMod.logger.warn("[Proxy] could not look up {} through {}: {}", hostname, proxy.toUrl(), e.message)
        }
        return result.getOrNull()
    }

    /**
     * The answer to one question, sent through the proxy only if it has not
     * been asked within [CACHE_TTL_MILLIS].
     */
    private fun queryCached(proxy: ProxyConfig, name: String, qtype: Int): ByteArray {
        val now = System.currentTimeMillis()
        // Two threads missing the same key at once both query; the later write wins.
        val key = "${proxy.toUrl()} $qtype $name"
        DNS_CACHE[key]?.let { entry ->
            if (entry.expiresAt > now) return entry.data
        }
        // DNS IDs are 16-bit, so nextInt(1 shl 16) yields 0 to 65535.
        val query = DnsCodec.buildQuery(ThreadLocalRandom.current().nextInt(DNS_ID_RANGE), name, qtype)
        val data = sendQuery(proxy, query)
        DNS_CACHE[key] = DnsCacheEntry(data, now + CACHE_TTL_MILLIS)
        return data
    }

    private fun sendQuery(proxy: ProxyConfig, query: ByteArray): ByteArray {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(proxy.host, proxy.port), TIMEOUT_MILLIS)
            // Set after connecting, so every later blocking read (proxy reply, TLS handshake, HTTP
            // answer) gives up after TIMEOUT_MILLIS.
            socket.soTimeout = TIMEOUT_MILLIS
            negotiateProxy(proxy, socket.getInputStream(), socket.getOutputStream())

            val sslFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            (sslFactory.createSocket(socket, DOH_HOST, DOH_PORT, true) as SSLSocket).use { tls ->
                val params = tls.sslParameters
                // The TCP peer is only an IP behind a proxy, so the certificate is checked against
                // DOH_HOST instead, and SNI names it too.
                params.endpointIdentificationAlgorithm = "HTTPS"
                params.serverNames = listOf(SNIHostName(DOH_HOST))
                tls.sslParameters = params
                tls.startHandshake()

                val request = buildString {
                    append("POST /dns-query HTTP/1.1\r\n")
                    append("Host: $DOH_HOST\r\n")
                    append("Content-Type: application/dns-message\r\n")
                    append("Accept: application/dns-message\r\n")
                    append("Content-Length: ${query.size}\r\n")
                    // With Connection: close, readHttpBody can read to end-of-stream when no
                    // length is given.
                    append("Connection: close\r\n\r\n")
                }
                val out = tls.outputStream

                out.write(request.toByteArray(Charsets.US_ASCII))
                out.write(query)
                out.flush()

                return readHttpBody(tls.inputStream)
            }
        }
    }

    private fun negotiateProxy(proxy: ProxyConfig, input: InputStream, out: OutputStream) {
        // DataInputStream adds no buffering, so it reads nothing beyond what each call needs. This
        // leaves the first TLS byte unread for the handshake.
        val din = DataInputStream(input)
        if (proxy.type == ProxyConfig.ProxyType.HTTP) {
            val request = buildString {
                append("CONNECT $CLOUDFLARE_IP:$DOH_PORT HTTP/1.1\r\n")
                append("Host: $CLOUDFLARE_IP:$DOH_PORT\r\n")
                if (proxy.username.isNotEmpty()) {
                    val str = "${proxy.username}:${proxy.password}"
                    val auth = Base64.getEncoder().encodeToString(str.toByteArray(Charsets.UTF_8))
                    append("Proxy-Authorization: Basic $auth\r\n")
                }
                append("\r\n")
            }
            out.write(request.toByteArray(Charsets.US_ASCII))
            out.flush()

            // readHeaders stops right after the blank line. For example, "HTTP/1.1 200 Connection
            // established" splits into a second word of "200".
            val status = readHeaders(input).substringBefore("\r\n")
            if (status.split(' ').getOrNull(1) != "200") {
                throw IOException("the proxy answered \"$status\"")
            }
            return
        }

        val methods = if (proxy.username.isNotEmpty()) {
            // The server must pick one offered method. Offering only "none" when there is no
            // username means a proxy that demands a login fails below.
            byteArrayOf(SOCKS_VERSION, 0x02, 0x00, SOCKS_AUTH_USER_PASS) // version + number of methods + method "none" + method "username/password"
        } else {
            byteArrayOf(SOCKS_VERSION, 0x01, 0x00) // version + number of methods + method "none"
        }
        out.write(methods)
        out.flush()

        if (din.readByte() != SOCKS_VERSION) throw IOException("not a SOCKS5 proxy")
        when (val method = din.readByte()) {
            SOCKS_AUTH_USER_PASS -> {
                val u = proxy.username.toByteArray(Charsets.UTF_8)
                val p = proxy.password.toByteArray(Charsets.UTF_8)
                // The username/password sub-negotiation: sub-version 1, then each of username and
                // password preceded by its byte length.
                out.write(byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
                out.flush()
                din.readByte() // Auth sub-version
                if (din.readByte() != 0x00.toByte()) throw IOException("the proxy refused the username or password")
            }
            0x00.toByte() -> {}
            else -> throw IOException("the proxy accepts none of the offered login methods")
        }

        val dstIp = InetAddress.getByName(CLOUDFLARE_IP).address
        // A CONNECT (0x01) to an IPv4 address (kind 0x01), with the port in big-endian order. For
        // example, 443 becomes 0x01, 0xBB.
        out.write(byteArrayOf(SOCKS_VERSION, 0x01, 0x00, 0x01) + dstIp + byteArrayOf(((DOH_PORT shr 8) and 0xFF).toByte(), (DOH_PORT and 0xFF).toByte()))
        out.flush()

        val reply = ByteArray(4) // version + reply code + reserved byte + the address kind
        din.readFully(reply)
        if (reply[1] != 0x00.toByte()) throw IOException("the proxy could not reach the resolver (SOCKS error ${reply[1]})")
        
        val len = when (reply[3].toInt()) {
            0x01 -> 4 // IPv4
            0x04 -> 16 // IPv6
            0x03 -> din.readUnsignedByte() // A domain-name kind prefixes the bound address with its length.
            else -> throw IOException("the proxy sent an unreadable reply")
        }
        // Skips the bound address and its two port bytes, for example 4 + 2 = 6 for IPv4, so the
        // stream is left at the tunnel's first byte.
        din.readFully(ByteArray(len + 2))
    }

    /**
     * Reads the body of the HTTP response on [stream]: chunked, of the given
     * Content-Length, or up to the end of the connection.
     */
    private fun readHttpBody(stream: InputStream): ByteArray {
        val headers = readHeaders(stream)
        val status = headers.substringBefore("\r\n")
        val code = status.split(' ').getOrNull(1)
        if (code != "200") throw IOException("the resolver answered \"$status\"")

        // A chunked body takes priority over any Content-Length header.
        val chunked = headers.lineSequence().any {
            it.startsWith("transfer-encoding:", ignoreCase = true) && it.contains("chunked", ignoreCase = true)
        }
        if (chunked) return readChunkedBody(stream)

        val length = headers.lineSequence()
            .firstOrNull { it.startsWith("content-length:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.toIntOrNull()
        val body = ByteArrayOutputStream()
        val buf = ByteArray(BUFFER_SIZE)
        // With no length, reading goes on until the server closes. Otherwise it stops once the
        // body reaches the length, and the size limit applies in both cases.
        while (length == null || body.size() < length) {
            val read = stream.read(buf)
            if (read < 0) break
            body.write(buf, 0, read)
            if (body.size() > MAX_ANSWER_SIZE) throw IOException("the resolver sent an over-long answer")
        }
        return body.toByteArray()
    }

    private fun readChunkedBody(stream: InputStream): ByteArray {
        val din = DataInputStream(stream)
        val body = ByteArrayOutputStream()
        while (true) {
            // A size line such as "1a;ext" drops the extension after ';' and parses as 26.
            val size = readLine(stream).substringBefore(';').trim().toIntOrNull(HEX_RADIX)
                ?: throw IOException("an unreadable chunk size")
            // A zero-size chunk ends the body. Any trailers go unread, since the connection is
            // then closed.
            if (size == 0) return body.toByteArray()
            // The limit is checked before allocating, so a huge declared size never allocates its
            // buffer.
            if (body.size() + size > MAX_ANSWER_SIZE) throw IOException("the resolver sent an over-long answer")

            val chunk = ByteArray(size)
            din.readFully(chunk)
            body.write(chunk)
            readLine(stream) // the CRLF ending the chunk
        }
    }

    /** Reads one line, without reading past its end. */
    private fun readLine(stream: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            when (val read = stream.read()) {
                -1 -> throw IOException("the connection closed mid-answer")
                // Lines end at LF. A preceding CR is trimmed, so both CRLF and bare-LF lines work.
                LF.toInt() -> return line.toString(Charsets.ISO_8859_1).trimEnd('\r')
                else -> line.write(read)
            }
            if (line.size() > MAX_LINE_LENGTH) throw IOException("an over-long answer")
        }
    }

    /**
     * Reads byte by byte so that nothing past the header block is consumed. This matters after a
     * proxy CONNECT, where the next bytes belong to TLS.
     */
    private fun readHeaders(stream: InputStream): String {
        val buf = ByteArrayOutputStream()
        while (true) {
            val read = stream.read()
            if (read < 0) throw IOException("the connection closed mid-answer")
            buf.write(read)
            val size = buf.size()
            if (size >= 4) {
                val bytes = buf.toByteArray()
                if (bytes[size - 4] == CR && bytes[size - 3] == LF && bytes[size - 2] == CR && bytes[size - 1] == LF) {
                    return buf.toString(Charsets.ISO_8859_1)
                }
            }
            // The MAX_LINE_LENGTH limit applies to the whole header block, not to each line.
            if (size > MAX_LINE_LENGTH) throw IOException("an over-long answer")
        }
    }

    /**
     * A colon marks IPv6. Otherwise it matches four dot-separated groups of 1 to 3 digits, without
     * checking that each is at most 255.
     */
    fun isIpLiteral(host: String): Boolean = host.contains(':') || host.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))
}
