package dev.delicate.account

class ProxyEntry(
    val type: Type,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val locked: String = ""
) {
    /**
     * SOCKS5 uses the binary handshake; HTTP sends a CONNECT request.
     */
    enum class Type { SOCKS5, HTTP }

    /** Human-readable form of the proxy address. Never the password. */
    val label: String
        get() = "${type.name.lowercase()}://$host:$port"
}
