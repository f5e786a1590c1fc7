/*
 * Checks the new-chunks command through CommandManager.dispatch: after clear, the count for the
 * current dimension is 0, and an unknown word gives the usage line. nc gets the same command's
 * answer, and each assertion shows the stripped last line when it fails.
 */
package dev.delicate.command.commands

import dev.delicate.command.CommandManager
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NewChunksCommandTest {
    private val mc = Main.startForTests()

    private fun lastLine() = mc.gui.hud.chat.shownLines.first().replace(Regex("§."), "")

    @Test
    fun `clear then count reports none in this dimension and an unknown word shows the usage`() {
        CommandManager.dispatch("newchunks clear")
        CommandManager.dispatch("nc count")
        assertTrue("Tracking 0 new chunks in the Overworld" in lastLine()) { lastLine() }
        CommandManager.dispatch("nc bogus")
        assertTrue("Usage: .newchunks <clear|count>" in lastLine()) { lastLine() }
    }
}
