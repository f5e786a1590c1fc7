/*
 * Checks MacroManager: the macros on a key run when onKey reports that key with action 1, in game
 * and with no screen open. fromJson either converts keys from an older format or keeps them as
 * saved.
 */
package dev.delicate.command

import com.google.gson.JsonParser
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MacroManagerTest {
    private val mc = Main.startForTests()

    @Test
    fun `a macro runs on its key press, only in game with no screen open`() {
        MacroManager.clear()
        MacroManager.addMacro(10, "/home")
        MacroManager.addMacro(10, ".nosuchmacro")
        val sent = mc.connection!!.sentCommands.size
        MacroManager.onKey(mc, 10, 0)
        MacroManager.onKey(mc, 11, 1)
        mc.gui.setScreen(ChatScreen(""))
        MacroManager.onKey(mc, 10, 1)
        mc.gui.setScreen(null)
        // None of the three calls above sent anything: one had the wrong action, one the wrong
        // key, and one came with chat open.
        assertEquals(sent, mc.connection!!.sentCommands.size)

        MacroManager.onKey(mc, 10, 1)
        // The slash is stripped before the text goes to the server as a command.
        assertEquals("home", mc.connection!!.sentCommands.last())
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("Unknown command nosuchmacro"))
        MacroManager.clear()
    }

    @Test
    fun `macros from an older config get their keys converted, and unusable ones are dropped`() {
        val old = JsonParser.parseString(
            """[{"key":65,"text":"hi"},{"key":66,"text":" "},{"key":1,"text":"x"},{"text":"no key"}]"""
        )
        // Passing false converts the keys: key 65 becomes 4, while the blank text, key 1 and the
        // entry with no key are dropped.
        MacroManager.fromJson(old, false)
        assertEquals(listOf(4 to "hi"), MacroManager.list.map { it.key to it.text })
        MacroManager.fromJson(MacroManager.toJson(), true)
        assertEquals(listOf(4 to "hi"), MacroManager.list.map { it.key to it.text })
        MacroManager.clear()
    }
}
