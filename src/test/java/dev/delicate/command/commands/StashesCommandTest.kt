/*
 * Checks the stashes command through CommandManager.dispatch: count reports a number of stashes
 * for the current server, and an unknown word after the stash alias gives the usage line.
 */
package dev.delicate.command.commands

import dev.delicate.command.CommandManager
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StashesCommandTest {
    private val mc = Main.startForTests()

    private fun lastLine() = mc.gui.hud.chat.shownLines.first().replace(Regex("§."), "")

    @Test
    fun `count reports the stashes of this server and an unknown word shows the usage`() {
        CommandManager.dispatch("stashes count")
        // Any count passes, since stashes recorded earlier may be present, and either "stash" or
        // "stashes" is accepted.
        assertTrue(Regex("Tracking \\d+ stash(es)?").containsMatchIn(lastLine())) { lastLine() }
        CommandManager.dispatch("stash nonsense")
        assertTrue("Usage: .stashes <list [n]|goto [n]|count|clear>" in lastLine()) { lastLine() }
    }
}
