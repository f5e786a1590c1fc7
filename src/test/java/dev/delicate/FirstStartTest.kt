package dev.delicate

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import dev.delicate.util.UpdateChecker
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** What the start does on its own: modules on at a first start, and the update check. */
class FirstStartTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a first start in a fresh game folder turns the HUD and the chat notifications on`() {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val process = ProcessBuilder(java, "-cp", classPath, "net.minecraft.client.main.Main")
            .directory(dir).redirectErrorStream(true).start()
        // With no input at all, closing stdin at once lets the host reach end of input and exit.
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue(), output)

        val modules = JsonParser.parseString(File(dir, "run/config/delicate/default.json").readText())
            .asJsonObject.getAsJsonObject("modules")
        fun enabled(name: String) = modules.getAsJsonObject(name).get("enabled").asBoolean
        assertTrue(enabled("HUD") && enabled("Notifications"))
        // This shows that only the named modules are turned on, not every module.
        assertFalse(enabled("RenderStyle"))
    }

    @Test
    fun `the start asks the update server, and a newer release it names is kept for the menu`() {
        val asked = AtomicInteger()
        // Port 0 takes any free loopback port, and the update URL is built from the port actually
        // bound.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/version.txt") { exchange ->
            asked.incrementAndGet()
            val body = "9.9.9".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // This is set before startForTests so that the start asks this server.
            System.setProperty("delicate.update.url", "http://127.0.0.1:${server.address.port}/version.txt")
            Main.startForTests()
            val deadline = System.currentTimeMillis() + 10_000
            // The answer may arrive after startForTests returns, so latestVersion is polled for up
            // to 10 seconds.
            while (UpdateChecker.latestVersion == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals("9.9.9", UpdateChecker.latestVersion)
            // Exactly one request means the start asks only once.
            assertEquals(1, asked.get())
        } finally {
            server.stop(0)
        }
    }
}
