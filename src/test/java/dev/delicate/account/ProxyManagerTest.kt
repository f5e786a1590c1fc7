/*
 * Checks ProxyManager's proxy list and the proxies.json file it keeps in the mod's config folder.
 * addProxy returns null on success or an error message otherwise. Each change rewrites the file
 * with passwords sealed by SecretSealer, and the proxy in use is stored as an index under active.
 */
package dev.delicate.account

import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** Proxies added and saved with sealed passwords (ProxiedDnsResolverTest joins a server through one). */
class ProxyManagerTest {
    init {
        // JUnit builds a new instance for each test, so each test seals with its own temporary key
        // folder.
        SecretSealer.directory = Files.createTempDirectory("delicate-sealer")
    }

    @Test
    fun `a SOCKS5 and an HTTP proxy with a login are saved sealed, with the one in use`() {
        val file = FabricLoader.getInstance().configDir.resolve("delicate").resolve("proxies.json").toFile()
        assertNull(ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "127.0.0.1:1080", "user", "s3cret-pw"))
        // Surrounding spaces are trimmed, as the saved URL below shows.
        assertNull(ProxyManager.addProxy(ProxyConfig.ProxyType.HTTP, " 127.0.0.1:8080 ", "user", "s3cret-pw"))
        assertFalse(file.readText().contains("s3cret-pw"))
        assertTrue(file.readText().contains("sealed:aes:"))

        ProxyManager.selectProxy(ProxyManager.proxies[1])
        assertEquals("http://127.0.0.1:8080", ProxyManager.activeProxy!!.toUrl())
        // The HTTP proxy is second in the list, so it is saved as index 1.
        assertTrue(file.readText().contains("\"active\": 1"))
    }

    @Test
    fun `addresses are checked and local hosts stay direct`() {
        assertEquals("Write the address as host:port", ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "proxy", "", ""))
        assertEquals("Write the address as host:port, port 1 to 65535", ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "proxy:70000", "", ""))
        // A bracketed IPv6 literal is accepted, and toUrl prints it without brackets.
        assertNull(ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "[::1]:1080", "", ""))
        val proxy = ProxyManager.proxies.last()
        assertEquals("socks5://::1:1080", proxy.toUrl())

        ProxyManager.selectProxy(proxy)
        assertSame(proxy, ProxyManager.getProxyForHost("play.example"))
        assertNull(ProxyManager.getProxyForHost("LOCALHOST"))
        assertNull(ProxyManager.getProxyForHost("127.0.0.2"))
        ProxyManager.removeProxy(proxy)
        // Removing the proxy in use leaves no proxy in use.
        assertNull(ProxyManager.activeProxy)
    }

    @Test
    fun `a proxy that cannot be read is skipped, and the ones after it stay with the one in use`() {
        val file = FabricLoader.getInstance().configDir.resolve("delicate").resolve("proxies.json").toFile()
        file.parentFile.mkdirs()
        file.writeText(
            """{"proxies":[{"type":"SOCKS5","host":"a.example","port":1080,"password":"pw"},
            {"type":"SOCKS9","host":"b.example","port":1},{"type":"HTTP","host":"c.example","port":8080}],"active":2}""",
        )
        // Loading skips the SOCKS9 entry and keeps the others.
        ProxyManager.load()
        // The saved index 2 still picks c.example, the third entry in the file.
        assertEquals("http://c.example:8080", ProxyManager.activeProxy!!.toUrl())
        // Sealing a.example's clear password rewrote the file without dropping c.example.
        assertFalse(file.readText().contains("\"pw\""))
        assertTrue(file.readText().contains("c.example"))
        // The other cases count the proxies they add from an empty list.
        ProxyManager.selectProxy(null)
        ProxyManager.proxies.clear()
    }
}
