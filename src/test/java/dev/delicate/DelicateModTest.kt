package dev.delicate

import dev.delicate.command.CommandManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.HudModule
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The start, as Fabric runs it through fabric.mod.json, and the chat path the example host drives. */
class DelicateModTest {
    private val mc = Main.startForTests()

    @Test
    fun `start registers modules and commands and enables the HUD`() {
        assertTrue(ModuleRegistry.modules.isNotEmpty())
        assertTrue(CommandManager.getCommands().isNotEmpty())
        assertTrue(ModuleRegistry.findModuleByClass(HudModule::class.java)!!.isEnabled)
    }

    @Test
    fun `typed chat reaches the connection`() {
        Main.chat(mc, "hello")
        assertEquals("hello", mc.connection!!.sentChat.last())
    }

    @Test
    fun `an unknown command is answered in chat and never sent`() {
        Main.chat(mc, ".nosuchthing")
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("Unknown command nosuchthing"))
        assertFalse(mc.connection!!.sentChat.contains(".nosuchthing"))
    }
}
