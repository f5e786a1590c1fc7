/*
 * Sits in a Netty pipeline and tunnels a connection through the proxy described by a ProxyEntry
 * before any application bytes pass. When the channel becomes active it sends either the SOCKS5
 * greeting or the whole HTTP CONNECT request. Each reply is gathered in a pending buffer, and
 * channelRead then drives advance one step at a time through the stages. Writes from later
 * handlers wait in deferred, and flushes are held back until open replays them, passes on any
 * leftover bytes and removes the handler. Any handshake IOException goes to fail, which adds the
 * proxy label to the message, frees queued writes and closes the channel.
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
 * Talks the SOCKS5 and HTTP CONNECT handshakes so a connection can be
 * tunnelled through a proxy. Credentials supplied on the proxy are used
 * for whatever the proxy asks.
 */
private class ProxyHandshake(
    private val proxy: ProxyEntry,
    private val target: InetSocketAddress
) : ChannelDuplexHandler() {

    /**
     * GREETING, AUTH and CONNECT are the SOCKS5 steps in order, and HTTP is the single step of a
     * CONNECT proxy. OPEN means no more handshake bytes are expected, and fail sets it too.
     */
    private enum class Stage { GREETING, AUTH, CONNECT, HTTP, OPEN }

    private var stage = if (proxy.type == ProxyEntry.Type.SOCKS5)
        Stage.GREETING else Stage.HTTP
    /**
     * Holds reply bytes across reads. It is created on the first read and owned by this handler
     * until open or released drops it.
     */
    private var pending: ByteBuf? = null
    // Outbound writes are held until the tunnel is open.
    private val deferred = ArrayDeque<Pair<Any, ChannelPromise>>()

    override fun channelActive(ctx: ChannelHandlerContext) {
        if (proxy.type == ProxyEntry.Type.SOCKS5) {
            // Offer no-auth always, and user/password only when there
            // is a username to offer.
            val offered = if (proxy.username.isNotEmpty())
                // The bytes are version 5, the number of methods, then the method codes: 0 for no
                // login and 2 for username and password.
                byteArrayOf(5, 2, 0, 2) else byteArrayOf(5, 1, 0)
            ctx.writeAndFlush(Unpooled.wrappedBuffer(offered))
        } else {
            // IPv6 targets are bracketed in both the request line and
            // the Host header.
            val address = target.address.hostAddress
            val host = (if (target.address is Inet6Address) "[$address]" else address) + ":" + target.port
            val request = StringBuilder("CONNECT $host HTTP/1.1\r\nHost: $host\r\n")
            if (proxy.username.isNotEmpty()) {
                val credentials = "${proxy.username}:${proxy.password}"
                val encoded = Base64.getEncoder()
                    .encodeToString(credentials.toByteArray(StandardCharsets.UTF_8))
                request.append("Proxy-Authorization: Basic $encoded\r\n")
            }
            request.append("\r\n")
            ctx.writeAndFlush(Unpooled.copiedBuffer(request, StandardCharsets.US_ASCII))
        }
        // Activation is still passed on, so later handlers see an active channel, and their writes
        // are queued by the write override below.
        ctx.fireChannelActive()
    }

    override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
        if (stage == Stage.OPEN) ctx.write(msg, promise) else deferred.add(msg to promise)
    }

    override fun flush(ctx: ChannelHandlerContext) {
        // Flushes before OPEN are dropped, because open flushes the replayed writes itself.
        if (stage == Stage.OPEN) ctx.flush()
    }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (stage == Stage.OPEN || msg !is ByteBuf) {
            ctx.fireChannelRead(msg)
            return
        }
        // Each read is copied into the pending buffer and the original is released, so a reply
        // split over several reads is seen whole.
        val buffer = pending ?: ctx.alloc().buffer().also { pending = it }
        buffer.writeBytes(msg)
        msg.release()
        try {
            // This loops because one read may carry several steps, such as the method choice and
            // the auth result together. advance returns false when it needs more bytes.
            while (stage != Stage.OPEN && advance(ctx, buffer)) Unit
        } catch (failure: IOException) {
            fail(ctx, failure)
        }
    }

    /** Consumes the next complete step of the handshake, returning whether anything was done. */
    private fun advance(ctx: ChannelHandlerContext, buffer: ByteBuf): Boolean = when (stage) {
        Stage.GREETING -> {
            if (buffer.readableBytes() < 2) false
            else {
                // The reply is two bytes: the version, then the method the proxy picked from those
                // offered.
                if (buffer.readByte() != SOCKS) throw IOException("not a SOCKS5 proxy")
                when (buffer.readByte()) {
                    NO_AUTH -> sendConnect(ctx)
                    USER_PASS -> sendAuth(ctx)
                    else -> throw IOException("accepts none of the offered login methods")
                }
                true
            }
        }
        Stage.AUTH -> {
            if (buffer.readableBytes() < 2) false
            else {
                // Skips the version byte of the login reply. The status byte that follows must be
                // 0 for the login to be accepted.
                buffer.skipBytes(1)
                if (buffer.readByte() != SUCCESS) throw IOException("refused the username or password")
                sendConnect(ctx)
                true
            }
        }
        Stage.CONNECT -> {
            // getByte only peeks, so an incomplete reply is left in place and read again on the
            // next pass.
            if (buffer.readableBytes() < SOCKS_HEADER) false
            else {
                val offset = buffer.readerIndex()
                val code = buffer.getByte(offset + 1)
                // The bound address after a successful CONNECT is
                // variable-length (VER/REP/RSV/ATYP are 4 bytes, then an
                // address whose length the ATYP names), so the whole
                // reply has to be present before it can be skipped.
                val length = when (buffer.getByte(offset + 3)) {
                    // Worked lengths: an IPv4 reply is 4 + 4 + 2 port bytes = 10, and an IPv6
                    // reply is 22. A domain of 11 characters gives 4 + 1 length byte + 11 + 2 =
                    // 18.
                    ATYP_IPV4 -> SOCKS_HEADER + IPV4_BYTES + 2
                    ATYP_IPV6 -> SOCKS_HEADER + IPV6_BYTES + 2
                    ATYP_DOMAIN ->
                        SOCKS_HEADER + 1 + (buffer.getByte(offset + 4).toInt() and BYTE_MASK) + 2
                    else -> throw IOException("sent an unreadable reply")
                }
                // A refusal is reported as soon as the four header bytes are here, without waiting
                // for the address bytes.
                if (code != SUCCESS) throw IOException(socksError(code.toInt()))
                if (buffer.readableBytes() < length) false
                else {
                    buffer.skipBytes(length)
                    open(ctx, buffer)
                    true
                }
            }
        }
        Stage.HTTP -> {
            // The answer may span reads, so wait until the blank line
            // that ends the head is here.
            val reply = buffer.toString(
                buffer.readerIndex(), buffer.readableBytes(), StandardCharsets.ISO_8859_1
            )
            val end = reply.indexOf(HTTP_END)
            if (end < 0) {
                // If no terminator has arrived after 8192 characters, the connection fails rather
                // than letting the buffer keep growing.
                if (reply.length > MAX_HTTP_HEADER) throw IOException("sent an over-long answer")
                false
            } else {
                // The second space-separated field of the status line is the code, so "HTTP/1.1
                // 200 Connection established" gives "200". Any other code, or a line with no
                // second field, fails.
                val status = reply.substringBefore("\r\n").split(' ').getOrNull(1)
                if (status != "200") {
                    throw IOException("answered \"${reply.substringBefore("\r\n")}\"")
                }
                // Only the head is consumed. Bytes after the blank line are tunnel data and stay
                // readable for open.
                buffer.skipBytes(end + HTTP_END.length)
                open(ctx, buffer)
                true
            }
        }
        Stage.OPEN -> false
    }

    private fun sendAuth(ctx: ChannelHandlerContext) {
        val user = proxy.username.toByteArray(StandardCharsets.UTF_8)
        val password = proxy.password.toByteArray(StandardCharsets.UTF_8)
        // The login message is version 1, user length, user bytes, password length, then password
        // bytes, which is 3 bytes beyond the two strings.
        val out = Unpooled.buffer(3 + user.size + password.size)
        out.writeByte(1).writeByte(user.size).writeBytes(user).writeByte(password.size).writeBytes(password)
        ctx.writeAndFlush(out)
        stage = Stage.AUTH
    }

    private fun sendConnect(ctx: ChannelHandlerContext) {
        val host = target.address.address
        val out = Unpooled.buffer(4 + host.size + 2)
        // The bytes are version 5, command 1 for CONNECT and reserved 0. The address type follows,
        // 1 for a 4-byte IPv4 address or 4 otherwise, then the raw address and a two-byte port.
        out.writeByte(5).writeByte(1).writeByte(0).writeByte(if (host.size == 4) 1 else 4).writeBytes(host)
        out.writeShort(target.port)
        ctx.writeAndFlush(out)
        stage = Stage.CONNECT
    }

    private fun open(ctx: ChannelHandlerContext, buffer: ByteBuf) {
        // OPEN is set before the replay, so any write that reaches this handler from now on goes
        // straight through.
        stage = Stage.OPEN
        while (deferred.isNotEmpty()) {
            val (message, promise) = deferred.poll()
            ctx.write(message, promise)
        }
        ctx.flush()
        // pending is cleared before the buffer is handed on, so released, which runs on removal,
        // does not free a buffer the next handler now owns.
        pending = null
        if (buffer.isReadable) ctx.fireChannelRead(buffer) else buffer.release()
        // The handshake is done, so the handler leaves the pipeline.
        ctx.pipeline().remove(this)
    }

    private fun fail(ctx: ChannelHandlerContext, cause: IOException) {
        // Setting OPEN stops the read loop and lets later reads pass through untouched.
        stage = Stage.OPEN
        released()
        ctx.fireExceptionCaught(IOException("Proxy ${proxy.label} ${cause.message}"))
        ctx.close()
    }

    /**
     * Runs on removal after open or after a failure, and frees whatever the handler still holds.
     */
    override fun handlerRemoved(ctx: ChannelHandlerContext) = released()

    private fun released() {
        pending?.release()
        pending = null
        // Queued writes are dropped and their promises failed.
        while (deferred.isNotEmpty()) {
            val (message, promise) = deferred.poll()
            ReferenceCountUtil.release(message)
            promise.tryFailure(IOException("Proxy connection closed"))
        }
    }

    /**
     * Turns SOCKS5 reply codes into phrases that follow the proxy label in fail's message. Codes
     * not listed keep their number.
     */
    private fun socksError(code: Int) = when (code) {
        2 -> "is not allowed to reach that server"
        3 -> "says the network is unreachable"
        4 -> "says the server is unreachable"
        5 -> "was refused by the server"
        6 -> "timed out reaching the server"
        else -> "failed to connect (SOCKS error $code)"
    }

    private companion object {
        const val SOCKS = 5.toByte()
        const val NO_AUTH = 0.toByte()
        const val USER_PASS = 2.toByte()
        const val SUCCESS = 0.toByte()
        const val ATYP_IPV4 = 1.toByte()
        const val ATYP_DOMAIN = 3.toByte()
        const val ATYP_IPV6 = 4.toByte()
        // VER/REP/RSV/ATYP, before the variable-length address.
        const val SOCKS_HEADER = 4
        const val IPV4_BYTES = 4
        const val IPV6_BYTES = 16
        const val BYTE_MASK = 0xFF
        const val MAX_HTTP_HEADER = 8192
        const val HTTP_END = "\r\n\r\n"
    }
}
