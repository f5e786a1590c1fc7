package dev.delicate.util

import com.sun.net.httpserver.HttpServer
import dev.delicate.config.GlobalSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** The update check against an update server on 127.0.0.1. */
class UpdateCheckerTest {
    @Test
    fun `a newer version on the server is kept for the menu, an older one or a failure is not`() {
        var answer = "1.4.0\n"
        var status = 200
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/version.txt") { ex ->
            val body = answer.toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("delicate.update.url", "http://127.0.0.1:${server.address.port}/version.txt")

        assertEquals("1.4.0", UpdateChecker.checkForUpdates().get(5, TimeUnit.SECONDS))
        assertEquals("1.4.0", UpdateChecker.latestVersion)
        answer = "0.9.9"
        assertNull(UpdateChecker.checkForUpdates().get(5, TimeUnit.SECONDS))
        answer = "2.0.0"
        status = 500
        assertNull(UpdateChecker.checkForUpdates().get(5, TimeUnit.SECONDS))
        status = 200
        GlobalSettings.updateNotice = false
        assertNull(UpdateChecker.checkForUpdates().get(5, TimeUnit.SECONDS))
        server.stop(0)
    }
}
