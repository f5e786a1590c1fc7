/*
 * Runs a SOCKS5 or HTTP CONNECT handshake on a newly opened channel, then steps aside so the
 * channel carries raw traffic to proxyAddress. channelActive sends the first request. channelRead
 * gathers reply bytes in pendingBuf and drives processInput, whose state moves GREETING, AUTH,
 * CONNECT, OPEN for SOCKS5, or straight from HTTP to OPEN. Until OPEN, writes from later handlers
 * wait in pendingWrites and their flushes are dropped. onTunnelOpen replays those writes, hands on
 * surplus bytes and removes the handler, while failHandshake fails the queued writes, reports the
 * error and closes the channel.
 */
package dev.delicate.account

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import io.netty.util.ReferenceCountUtil
import java.io.IOException
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.Base64

/**
 * Turns the TCP connection to a proxy server into a transparent pipe to the intended destination
 * by running the SOCKS5 or CONNECT handshake before any other data is passed along.
 */
internal class ProxyHandler(
    private val config: ProxyConfig,
    private val proxyAddress: InetSocketAddress
) : ChannelDuplexHandler() {

    /**
     * Each state names the reply being awaited; OPEN means the handler only forwards.
     */
    private enum class HandshakeState { GREETING, AUTH, CONNECT, HTTP, OPEN }

    /**
     * SOCKS5 first awaits the proxy's method choice, and HTTP awaits the CONNECT answer.
     */
    private var state =
        if (config.type == ProxyConfig.ProxyType.SOCKS5) {
            HandshakeState.GREETING
        } else {
            HandshakeState.HTTP
        }

    /** Bytes of the answer received so far; only used while the handshake is in progress. */
    private var pendingBuf: ByteBuf? = null

    /** Writes that happen before the tunnel is open will be delayed until it is. */
    private val pendingWrites = ArrayDeque<Pair<Any, ChannelPromise>>()

    /**
     * context.writeAndFlush starts at the handler ahead of this one, so these handshake bytes
     * bypass this handler's own write queue.
     */
    override fun channelActive(context: ChannelHandlerContext) {
        if (config.type == ProxyConfig.ProxyType.SOCKS5) {
            // The greeting is version, method count, then methods. Only the username decides
            // whether password login is offered, so an empty username offers no login even if a
            // password is set.
            val greeting =
                if (config.username.isNotEmpty()) {
                    // No authentication, and offering username and password
                    byteArrayOf(SOCKS_VERSION, 2, NO_AUTH, USER_PASS_AUTH)
                } else {
                    // No authentication
                    byteArrayOf(SOCKS_VERSION, 1, NO_AUTH)
                }
            context.writeAndFlush(Unpooled.wrappedBuffer(greeting))
        } else {
            // Brackets keep an IPv6 literal apart from its port, as in [::1]:8080.
            val host =
                if (proxyAddress.address is Inet6Address) {
                    "[${proxyAddress.address.hostAddress}]"
                } else {
                    proxyAddress.address.hostAddress
                }
            // The CONNECT target is always the numeric address and port of proxyAddress, never a
            // host name.
            val hostPort = "$host:${proxyAddress.port}"
            val request = buildString {
                append("CONNECT $hostPort HTTP/1.1\r\nHost: $hostPort\r\n")
                if (config.username.isNotEmpty()) {
                    // Basic authentication carries base64 of "username:password" in UTF-8.
                    val credentials = Base64.getEncoder().encodeToString(
                        "${config.username}:${config.password}".toByteArray(StandardCharsets.UTF_8)
                    )
                    append("Proxy-Authorization: Basic $credentials\r\n")
                }
                // The blank line ends the request header.
                append("\r\n")
            }
            context.writeAndFlush(Unpooled.copiedBuffer(request, StandardCharsets.US_ASCII))
        }
        // Passed on after the request is written, so later handlers may write at once; their
        // writes land in pendingWrites.
        context.fireChannelActive()
    }

    /**
     * Messages are held with their promises, in arrival order, until the tunnel opens or the
     * handshake fails.
     */
    override fun write(context: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
        if (state == HandshakeState.OPEN) {
            context.write(msg, promise)
        } else {
            pendingWrites.add(msg to promise)
        }
    }

    /**
     * Flushes before OPEN are dropped, not remembered; onTunnelOpen flushes once after replaying
     * the queue.
     */
    override fun flush(context: ChannelHandlerContext) {
        if (state == HandshakeState.OPEN) context.flush()
    }

    override fun channelRead(context: ChannelHandlerContext, msg: Any) {
        // Anything that is not a buffer is forwarded unchanged, even mid-handshake.
        if (state == HandshakeState.OPEN || msg !is ByteBuf) {
            context.fireChannelRead(msg)
            return
        }
        // A reply may arrive split over several reads, so bytes gather in one buffer created on
        // first use.
        val buf = pendingBuf ?: context.alloc().buffer().also { pendingBuf = it }
        buf.writeBytes(msg)
        msg.release()
        // processInput returns false when it needs more bytes. Once a reply completes it returns
        // true, and OPEN then ends the loop.
        try {
            // Process the accumulated data until waiting for more of it
            while (state != HandshakeState.OPEN && processInput(context, buf)) {
            }
        } catch (e: IOException) {
            failHandshake(context, e)
        }
    }

    /** @return `true` to continue with the next step of the handshake in the same buffer. */
    private fun processInput(context: ChannelHandlerContext, buf: ByteBuf): Boolean =
        when (state) {
            // The reply is a version byte then the chosen method. For example, 05 02 leads to the
            // login step, and any method not offered is rejected.
            HandshakeState.GREETING -> {
                if (buf.readableBytes() < 2) return false
                if (buf.readByte() != SOCKS_VERSION) throw IOException("not a SOCKS5 proxy")
                when (buf.readByte()) {
                    NO_AUTH -> sendConnectRequest(context)
                    USER_PASS_AUTH -> sendAuthRequest(context)
                    else -> throw IOException("accepts none of the offered login methods")
                }
                true
            }
            // The login reply is a version byte, skipped here, then a status where 0 means
            // accepted.
            HandshakeState.AUTH -> {
                if (buf.readableBytes() < 2) return false
                buf.skipBytes(1)
                if (buf.readByte().toInt() != 0) throw IOException("refused the username or password")
                sendConnectRequest(context)
                true
            }
            HandshakeState.CONNECT -> {
                // The fixed part is version, status, reserved and address type; the bound address
                // after it varies in length.
                if (buf.readableBytes() < REQUEST_HEADER_LENGTH) return false
                val index = buf.readerIndex()
                val status = buf.getByte(index + 1).toInt()
                val addressType = buf.getByte(index + 3)
                // IPv4 gives 4+4+2 = 10 bytes and IPv6 gives 4+16+2 = 22. A domain of 11
                // characters gives 4+1+11+2 = 18, the 1 being its length byte and the 2 the port.
                val replyLength =
                    when (addressType) {
                        ATYP_IPV4 -> REQUEST_HEADER_LENGTH + IPV4_ADDRESS_LENGTH + 2
                        ATYP_IPV6 -> REQUEST_HEADER_LENGTH + IPV6_ADDRESS_LENGTH + 2
                        ATYP_DOMAIN -> {
                            // The mask keeps lengths above 127 from turning negative.
                            val domainLength = buf.getByte(index + 4).toInt() and BYTE_MASK
                            REQUEST_HEADER_LENGTH + 1 + domainLength + 2
                        }
                        else -> throw IOException("sent an unreadable reply")
                    }
                // A failure status is reported once the fixed header is in, without waiting for
                // the address.
                if (status != 0) throw IOException(socksErrorMessage(status))
                if (buf.readableBytes() < replyLength) return false
                // The bound address is skipped unread; any bytes after it are already tunnel data.
                buf.skipBytes(replyLength)
                onTunnelOpen(context, buf)
                true
            }
            HandshakeState.HTTP -> {
                // Give up once the answer grows past MAX_HEADER_SIZE without the end of its header
                val answer = buf.toString(buf.readerIndex(), buf.readableBytes(), StandardCharsets.ISO_8859_1)
                val headerEnd = answer.indexOf(HTTP_HEADER_END)
                if (headerEnd < 0) {
                    if (answer.length > MAX_HEADER_SIZE) throw IOException("sent an over-long answer")
                    return false
                }
                val statusLine = answer.substringBefore("\r\n")
                // For "HTTP/1.1 200 Connection established" the second space-separated token is
                // "200". Any other code, or a line without a space, fails.
                val status = statusLine.split(' ').getOrNull(1)
                if (status != "200") throw IOException("answered \"$statusLine\"")
                // Consumes the header up to and including the blank line, leaving any body bytes
                // in buf.
                buf.skipBytes(headerEnd + HTTP_HEADER_END.length)
                onTunnelOpen(context, buf)
                true
            }
            // channelRead and its loop both stop before reaching OPEN here.
            HandshakeState.OPEN -> false
        }

    /**
     * Username/password subnegotiation is version 1, then each field prefixed by its length as one
     * byte. For example, "bob" and "pw" give 1,3,b,o,b,2,p,w in an 8-byte buffer.
     */
    private fun sendAuthRequest(context: ChannelHandlerContext) {
        val username = config.username.toByteArray(StandardCharsets.UTF_8)
        val password = config.password.toByteArray(StandardCharsets.UTF_8)
        context.writeAndFlush(
            Unpooled.buffer(3 + username.size + password.size).apply {
                writeByte(1)
                writeByte(username.size)
                writeBytes(username)
                writeByte(password.size)
                writeBytes(password)
            }
        )
        // The next reply is parsed as the login result.
        state = HandshakeState.AUTH
    }

    private fun sendConnectRequest(context: ChannelHandlerContext) {
        // The raw address bytes number 4 for IPv4 or 16 for IPv6, and that count picks the address
        // type byte.
        val address = proxyAddress.address.address
        context.writeAndFlush(
            Unpooled.buffer(4 + address.size + 2).apply {
                writeByte(SOCKS_VERSION.toInt())
                // Command 1 requests CONNECT.
                writeByte(1)
                writeByte(RESERVED.toInt())
                writeByte((if (address.size == 4) ATYP_IPV4 else ATYP_IPV6).toInt())
                writeBytes(address)
                // Netty writes the port as two bytes, high byte first.
                writeShort(proxyAddress.port)
            }
        )
        state = HandshakeState.CONNECT
    }

    private fun onTunnelOpen(context: ChannelHandlerContext, buf: ByteBuf) {
        // Set first, so any write reaching this handler from now on is forwarded instead of
        // queued.
        state = HandshakeState.OPEN
        while (pendingWrites.isNotEmpty()) {
            val (msg, promise) = pendingWrites.poll()
            context.write(msg, promise)
        }
        context.flush()
        // Cleared before removal so handlerRemoved does not release buf, which is either passed on
        // or released just below.
        pendingBuf = null
        // Bytes that arrived along with the reply are forwarded, so no tunnel data is lost.
        if (buf.isReadable) context.fireChannelRead(buf) else buf.release()
        // No longer needed once the tunnel is open
        context.pipeline().remove(this)
    }

    private fun failHandshake(context: ChannelHandlerContext, e: IOException) {
        // Let any later reads and writes pass straight through
        state = HandshakeState.OPEN
        // Queued writes are failed and the partial reply freed before the error goes out.
        releasePending()
        context.fireExceptionCaught(IOException("Proxy ${config.toUrl()} ${e.message}"))
        context.close()
    }

    /**
     * Frees whatever the handshake still holds if the handler leaves the pipeline before the
     * tunnel opened.
     */
    override fun handlerRemoved(context: ChannelHandlerContext) {
        releasePending()
    }

    private fun releasePending() {
        pendingBuf?.release()
        pendingBuf = null
        // Each queued message is released and its promise failed, so callers waiting on those
        // writes get an error instead of waiting forever.
        while (pendingWrites.isNotEmpty()) {
            val (msg, promise) = pendingWrites.poll()
            ReferenceCountUtil.release(msg)
            promise.tryFailure(IOException("Proxy connection closed"))
        }
    }

    /**
     * Maps SOCKS5 reply codes to the text that follows the proxy URL; codes without a case fall to
     * the generic text with the number.
     */
    private fun socksErrorMessage(status: Int): String =
        when (status) {
            2 -> "is not allowed to reach that server"
            3 -> "says the network is unreachable"
            4 -> "says the server is unreachable"
            5 -> "was refused by the server"
            6 -> "timed out reaching the server"
            else -> "failed to connect (SOCKS error $status)"
        }

    /**
     * SOCKS5 protocol bytes and the length limits used by the parsers and request builders.
     */
    private companion object {
        const val SOCKS_VERSION: Byte = 5
        const val NO_AUTH: Byte = 0
        const val USER_PASS_AUTH: Byte = 2
        const val RESERVED: Byte = 0
        const val ATYP_IPV4: Byte = 1
        const val ATYP_DOMAIN: Byte = 3
        const val ATYP_IPV6: Byte = 4
        const val REQUEST_HEADER_LENGTH = 4
        const val IPV4_ADDRESS_LENGTH = 4
        const val IPV6_ADDRESS_LENGTH = 16
        const val BYTE_MASK = 0xFF
        const val MAX_HEADER_SIZE = 8 * 1024
        const val HTTP_HEADER_END = "\r\n\r\n"
    }
}
