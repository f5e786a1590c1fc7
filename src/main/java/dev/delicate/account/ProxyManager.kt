package dev.delicate.account

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.delicate.DelicateMod
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelInitializer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import net.fabricmc.loader.api.FabricLoader

/**
 * Keeps the saved proxies in proxies.json and routes server connections
 * through the active one.
 */
object ProxyManager {

    val proxies = ArrayList<ProxyConfig>()
    var activeProxy: ProxyConfig? = null
        private set

    private val configFile = FabricLoader.getInstance().configDir
        .resolve("delicate").resolve("proxies.json").toFile()
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private var loaded = false

    fun selectProxy(proxy: ProxyConfig?) {
        activeProxy = proxy
        save()
    }

    fun load() {
        // The flag is set before reading, so a failed or partial read is never retried in this
        // session.
        if (loaded) return
        loaded = true
        if (!configFile.exists()) return
        var migrate = false
        runCatching {
            val root = JsonParser.parseString(configFile.readText()).asJsonObject
            // "active" is an index into the file's list, so it is matched by file position; a
            // missing key, -1 or an out-of-range index leaves no proxy active.
            val activeIndex = root.get("active")?.asInt ?: -1
            for ((index, element) in root.getAsJsonArray("proxies").withIndex()) {
                runCatching {
                val obj = element.asJsonObject
                val stored = obj.get("password")?.asString ?: ""
                migrate = migrate || SecretSealer.needsSealing(stored)
                val opened = SecretSealer.unseal(stored)
                // When the password cannot be opened, label keeps the sealed text so that save
                // writes it back unchanged instead of dropping it.
                proxies.add(ProxyConfig(
                    type = ProxyConfig.ProxyType.valueOf(obj.get("type").asString),
                    host = obj.get("host").asString,
                    port = obj.get("port").asInt,
                    username = obj.get("username")?.asString ?: "",
                    password = opened ?: "",
                    label = if (opened == null) stored else "",
                ))
                if (opened == null) {
                    DelicateMod.logger.warn(
                        "The saved password of proxy {} was sealed on another computer or Windows account",
                        proxies.last().toUrl(),
                    )
                }
                if (index == activeIndex) activeProxy = proxies.last()
                }.onFailure { DelicateMod.logger.warn("Could not read an entry in proxies.json", it) }
            }
            activeProxy?.let { DelicateMod.logger.info("Server connections go through " + it.toUrl()) }
        }.onFailure { DelicateMod.logger.warn("Could not read proxies.json", it) }
        if (migrate) {
            // Rewrites the file so that passwords saved in the clear get sealed.
            save()
        }
    }

    private fun save() {
        val list = JsonArray()
        for (proxy in proxies) {
            list.add(JsonObject().apply {
                addProperty("type", proxy.type.name)
                addProperty("host", proxy.host)
                addProperty("port", proxy.port)
                if (proxy.username.isNotEmpty()) addProperty("username", proxy.username)
                // A password that could not be opened is written back as it was stored.
                val stored = if (proxy.password.isNotEmpty()) {
                    SecretSealer.seal(proxy.password)
                } else {
                    proxy.label
                }
                if (stored.isNotEmpty()) addProperty("password", stored)
            })
        }
        val root = JsonObject().apply {
            add("proxies", list)
            // indexOf gives -1 for an active proxy that is no longer in the list.
            addProperty("active", activeProxy?.let { proxies.indexOf(it) } ?: -1)
        }
        runCatching {
            configFile.parentFile.mkdirs()
            // Writing to a temp file and then moving it over the old one means a failed write
            // leaves the previous proxies.json intact.
            val temp = File(configFile.parentFile, configFile.name + ".tmp")
            temp.writeText(gson.toJson(root))
            Files.move(
                temp.toPath(),
                configFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }.onFailure { DelicateMod.logger.error("Could not save proxies.json", it) }
    }

    /** Adds a proxy, null on success, otherwise a ready English error message. */
    fun addProxy(
        type: ProxyConfig.ProxyType,
        address: String,
        username: String,
        password: String,
    ): String? {
        // lastIndexOf splits at the port colon, so "[::1]:25565" gives host "::1" and port 25565.
        // A missing colon, or a leading one as in ":25565", is rejected.
        val input = address.trim()
        val separator = input.lastIndexOf(':')
        if (separator <= 0) return "Write the address as host:port"
        val host = input.substring(0, separator).removePrefix("[").removeSuffix("]")
        val port = input.substring(separator + 1).toIntOrNull()
        // toIntOrNull returns null for text such as "abc", so a non-numeric port falls into the
        // same message as one out of range.
        if (host.isBlank() || port == null || port !in 1..MAX_PORT) {
            return "Write the address as host:port, port 1 to 65535"
        }
        proxies.add(ProxyConfig(type, host, port, username.trim(), password))
        save()
        return null
    }

    fun removeProxy(proxy: ProxyConfig) {
        proxies.remove(proxy)
        // An active proxy that has been removed must not keep routing connections.
        if (activeProxy == proxy) activeProxy = null
        save()
    }

    /** The active proxy, unless the host is a local scope, local addresses stay direct. */
    fun getProxyForHost(host: String): ProxyConfig? {
        val proxy = activeProxy ?: return null
        val lowerCase = host.lowercase()
        val inner = lowerCase.removePrefix("[").removeSuffix("]")
        val localScope = inner == "localhost" ||
            inner.endsWith(".localhost") ||
            inner == "::1" ||
            inner.startsWith("127.")
        if (localScope) {
            return null
        }
        return proxy
    }

    /** Connects through the active proxy, falls back to the direct connect for local scopes. */
    fun connect(bootstrap: Bootstrap, address: InetAddress, port: Int, fallback: () -> ChannelFuture): ChannelFuture {
        val proxy = activeProxy
        // Without an active proxy, or for a loopback address, the connection goes direct
        if (proxy == null || address.isLoopbackAddress) {
            return fallback()
        }
        // This is captured before the handler is replaced, so the game's own initializer still
        // runs on the proxied channel.
        val originalHandler = bootstrap.config().handler()
        val target = InetSocketAddress(address, port)
        bootstrap.handler(object : ChannelInitializer<Channel>() {
            override fun initChannel(ch: Channel) {
                ch.pipeline().addLast(originalHandler)
                // The proxy handshake handler goes in front of the game's handlers
                ch.pipeline().addFirst(PROXY_HANDLER_NAME, ProxyHandler(proxy, target))
            }
        })
        // The channel connects to the proxy itself. The real server address is carried only by
        // target inside the handshake handler.
        return bootstrap.connect(proxy.host, proxy.port)
    }

    private const val PROXY_HANDLER_NAME = "delicate_proxy"
    private const val MAX_PORT = 65535
}
