/*
 * Drives the connect command through chat on a test client. Bad input must be answered without
 * leaving the server, while a good address must drop the current connection and open a connect
 * screen for it. The old connection is captured first so its disconnect reason can still be read
 * after the new screen has replaced it.
 */
package dev.delicate.command.commands

import dev.delicate.ui.menu.MainMenuScreen
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectCommandTest {
    private val mc = Main.startForTests()

    private fun run(line: String): String {
        Main.chat(mc, line)
        return mc.gui.hud.chat.shownLines.first()
    }

    @Test
    fun `connect leaves the server and joins the address, and reports a missing or bad one`() {
        val old = mc.connection!!.connection
        assertTrue(run(".connect").contains("Usage: .connect <address>"))
        assertTrue(run(".join play.example.org:port").contains("play.example.org:port is not a server address"))
        // Still null here, so neither the usage reply nor the refused address closed the
        // connection; ".join" gets the same command's answer, and a port that is not a number
        // makes the address unusable.
        assertNull(old.disconnectReason)

        Main.chat(mc, ".connect localhost:25570")
        assertEquals("Switching server", old.disconnectReason.string)
        // Host and port are split out of "localhost:25570", and the screen's parent is the main
        // menu rather than the screen of the server just left.
        val screen = mc.gui.screen() as ConnectScreen
        assertEquals("localhost", screen.address.host)
        assertEquals(25570, screen.address.port)
        assertEquals("localhost:25570", mc.currentServer!!.ip)
        assertInstanceOf(MainMenuScreen::class.java, screen.parent)
    }
}
