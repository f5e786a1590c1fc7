/*
 * Holds one proxy's kind, address, login and label; toUrl renders kind, host and port without
 * credentials.
 */
package dev.delicate.account

class ProxyConfig(
    val type: ProxyType,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val label: String = ""
) {
    enum class ProxyType { SOCKS5, HTTP }

    fun toUrl(): String = "${type.name.lowercase()}://$host:$port"
}
