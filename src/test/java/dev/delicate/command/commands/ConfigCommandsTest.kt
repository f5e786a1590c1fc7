/*
 * Types mod commands into chat through the client and checks the newest chat line, covering the
 * prefix, saved configs, macros and opening the config folder. The tests set the prefix and
 * AutoXP's delay back after changing them, so later tests see the usual values.
 */
package dev.delicate.command.commands

import com.mojang.blaze3d.Blaze3D
import dev.delicate.command.CommandManager
import dev.delicate.command.MacroManager
import dev.delicate.config.ConfigManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.AutoXpModule
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** prefix, config, reload, macro and folder, typed in chat. */
class ConfigCommandsTest {
    private val mc = Main.startForTests()
    private val autoXp = ModuleRegistry.findModuleByClass(AutoXpModule::class.java)!!

    /**
     * The line goes through chat as if typed, so the prefix decides whether it is a mod command.
     */
    private fun run(line: String): String {
        Main.chat(mc, line)
        return mc.gui.hud.chat.shownLines.first()
    }

    @Test
    fun `the prefix changes only to a valid one`() {
        assertTrue(run(".prefix").contains("The prefix is ."))
        assertTrue(run(".prefix /x").contains("cannot start with /"))
        assertTrue(run(".prefix !").contains("The prefix is now ! — try !help"))
        assertEquals("!", CommandManager.prefix)
        // The prefix is now !, so only !prefix reaches the command to set it back.
        run("!prefix .")
        assertEquals(".", CommandManager.prefix)
    }

    @Test
    fun `a config is saved, listed and loaded back, and reload reads the active one`() {
        autoXp.delay.value = 300
        assertTrue(run(".config save cmtest").contains("Config cmtest saved"))
        // Loading after shutdown still finds the saved config.
        ConfigManager.shutdown()
        autoXp.delay.value = 800
        // cfg reaches the same command as config.
        assertTrue(run(".cfg load cmtest").contains("Config cmtest loaded"))
        assertEquals(300, autoXp.delay.value)
        assertTrue(run(".config list").contains("cmtest"))
        autoXp.delay.value = 900
        // reload reads cmtest again because it is the config loaded last.
        assertTrue(run(".reload").contains("Reloaded cmtest"))
        assertEquals(300, autoXp.delay.value)
        assertTrue(run(".config load nosuch").contains("No config called nosuch could be loaded"))
        assertTrue(run(".config").contains("Usage: "))
        assertTrue(run(".config share autoxp").contains("Share code copied: 1 module"))
        assertTrue(run(".config share nosuch").contains("No module called nosuch"))
        autoXp.delay.reset()
    }

    @Test
    fun `a macro is stored on a key, listed and removed`() {
        MacroManager.clear()
        assertTrue(run(".macro add k /home set").contains("k now sends /home set"))
        // The key is stored as its code from BindCommand's table, and the text keeps its space.
        assertEquals(listOf(BindCommand.keyCodes["k"] to "/home set"), MacroManager.list.map { it.key to it.text })
        run(".macros")
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("- k → /home set"))
        assertTrue(run(".macro add nokey hi").contains("Unknown key: nokey"))
        assertTrue(run(".macro add k").contains("Usage: .macro add <key> <text>"))
        // remove reports how many macros it took off the key.
        assertTrue(run(".macro remove k").contains("Removed 1 macro from k"))
        assertTrue(run(".macro remove k").contains("No macro on k"))
        assertTrue(run(".macro list").contains("No macros"))
    }

    @Test
    fun `folder opens the config folder`() {
        run(".folder")
        // The last path handed to Blaze3D to open is the mod's folder in the config directory.
        assertEquals(FabricLoader.getInstance().configDir.resolve("delicate").toString(), Blaze3D.opened.last())
    }
}
