/*
 * Sends commands to CommandManager without the chat prefix and reads the reply from the newest
 * chat line. It then asks complete what it offers for a partly typed line. Module names match
 * regardless of case, and the suggestions for an argument depend on the command or module before
 * it.
 */
package dev.delicate.command

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.AutoXpModule
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandManagerTest {
    private val mc = Main.startForTests()
    private val autoXp = ModuleRegistry.findModuleByClass(AutoXpModule::class.java)!!

    /**
     * shownLines holds the newest line first.
     */
    private fun lastLine() = mc.gui.hud.chat.shownLines.first()

    @Test
    fun `an unknown name, an out-of-range value and an unknown setting are refused`() {
        CommandManager.dispatch("nosuch arg")
        assertTrue(lastLine().contains("Unknown command nosuch"))

        CommandManager.dispatch("AutoXP Delay 5000")
        // The out-of-range value is refused, so Delay keeps 200.
        assertEquals(200, autoXp.delay.value)
        assertTrue(lastLine().contains("Delay goes from 0 to 2000"))
        CommandManager.dispatch("autoxp nosetting 1")
        assertTrue(lastLine().contains("AutoXP has no setting nosetting"))
        autoXp.delay.reset()
    }

    @Test
    fun `completion offers command and module names, then the module's settings`() {
        assertTrue("bind" in CommandManager.complete("bi").suggestions)
        // The suggestion comes back in lower case even though AUTO was typed in capitals.
        assertTrue("autoxp" in CommandManager.complete("AUTO").suggestions)
        val setting = CommandManager.complete("autoxp de")
        assertEquals(listOf("delay"), setting.suggestions)
        // position is where the completed word starts: "autoxp " is 7 characters, so "de" starts
        // at 7.
        assertEquals(7, setting.position)
        assertEquals(listOf("on", "off", "toggle"), CommandManager.complete("autoxp armor ").suggestions)
    }

    @Test
    fun `commands complete their own arguments`() {
        assertEquals(listOf("add", "remove", "list"), CommandManager.complete("friend ").suggestions)
        assertEquals(listOf("autoxp"), CommandManager.complete("t autox").suggestions)
        // set offers global first, then module names.
        assertEquals(listOf("global", "autoxp"), CommandManager.complete("set ").suggestions.take(1) + CommandManager.complete("set autox").suggestions)
        assertEquals(listOf("delay"), CommandManager.complete("reset autoxp de").suggestions)
        assertEquals(listOf("hold"), CommandManager.complete("bind autoxp k h").suggestions)
        assertEquals(listOf("n", "ne", "nw"), CommandManager.complete("yaw n").suggestions)
        // panic offers nothing for its argument.
        assertEquals(emptyList<String>(), CommandManager.complete("panic x").suggestions)
    }
}
