package dev.delicate

import dev.delicate.command.CommandManager
import dev.delicate.module.ModuleRegistry
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The start, as Fabric runs it through fabric.mod.json. */
class DelicateModTest {
    /**
     * The client starts while the test instance is built, before the test method runs.
     */
    private val mc = Main.startForTests()

    @Test
    fun `start registers modules and commands`() {
        assertTrue(ModuleRegistry.modules.isNotEmpty())
        assertTrue(CommandManager.getCommands().isNotEmpty())
    }
}
