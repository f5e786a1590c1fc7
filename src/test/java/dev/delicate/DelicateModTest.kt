package dev.delicate

import dev.delicate.command.CommandManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.HudModule
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The start, as Fabric runs it through fabric.mod.json. */
class DelicateModTest {
    private val mc = Main.startForTests()

    @Test
    fun `start registers modules and commands and enables the HUD`() {
        assertTrue(ModuleRegistry.modules.isNotEmpty())
        assertTrue(CommandManager.getCommands().isNotEmpty())
        assertTrue(ModuleRegistry.findModuleByClass(HudModule::class.java)!!.isEnabled)
    }
}
