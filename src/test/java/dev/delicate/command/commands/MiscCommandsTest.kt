/*
 * Runs the misc modules' commands straight through CommandManager.dispatch, without the dot, and
 * reads the newest chat line with colour codes removed. CoordLogger and Notebot are actually run
 * for a tick or two against the test world, while visualrange and webhook are only checked for
 * their status and usage replies. World and module changes are undone in finally blocks, and the
 * config is saved after each test.
 */
package dev.delicate.command.commands

import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.CoordLoggerModule
import dev.delicate.module.modules.misc.NotebotModule
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The commands that work the misc modules. */
class MiscCommandsTest {
    private val mc = Main.startForTests()

    /** The modules switched on here are off again; the config is written as it was found. */
    @AfterEach
    fun saveConfig() = ConfigManager.saveIfDirty()

    private fun tick() = mc.tick()

    private fun lastLine() = mc.gui.hud.chat.shownLines.first().replace(Regex("§."), "")

    @Test
    fun `deathcoords shows the death CoordLogger recorded`() {
        val logger = ModuleRegistry.findModuleByClass(CoordLoggerModule::class.java)!!
        logger.enable()
        // The first tick runs with the player alive, the next one with health 0.
        tick()
        mc.player!!.health = 0f
        // Health and the module are put back even if the tick throws, so later tests get a live
        // player.
        try { tick() } finally { mc.player!!.health = 20f; logger.disable() }
        // lastdeath is answered by the deathcoords command with the block position recorded at the
        // death.
        CommandManager.dispatch("lastdeath")
        assertTrue(lastLine().contains("Last death: 0 64 0"))
    }

    @Test
    fun `visualrange lists the logout spots and shows its usage for anything else`() {
        CommandManager.dispatch("vr list")
        assertTrue(lastLine().contains("No logout spots recorded"))
        CommandManager.dispatch("vr bogus")
        assertTrue(lastLine().contains("Usage: .visualrange <list|clear>"))
    }

    @Test
    fun `notebot play punches the note block tuned to each note, and a missing song is refused`() {
        // The song is a one-line text file in the module's songs folder, which is created if it is
        // missing.
        NotebotModule.songsFolder.mkdirs()
        File(NotebotModule.songsFolder, "one.txt").writeText("0:12:0\n")
        val pos = BlockPos(1, 64, 0)
        // Flag 3 updates neighbours and sends the change to clients; the block is tuned to 12, the
        // number in the song's only line.
        mc.level!!.setBlock(pos, Blocks.NOTE_BLOCK.defaultBlockState().setValue(BlockStateProperties.NOTE, 12), 3)
        try {
            CommandManager.dispatch("nb play one.txt")
            tick()
        } finally {
            // The note block is cleared even if playing fails, so it does not stay in the shared
            // world.
            mc.level!!.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)
        }
        // The last start-destroy packet is the punch, and it must hit the tuned block.
        val punch = mc.connection!!.sentPackets.filterIsInstance<ServerboundPlayerActionPacket>()
            .last { it.action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK }
        assertEquals(pos, punch.pos)
        assertTrue(mc.gui.hud.chat.shownLines.any { it.contains("Notebot finished one") })

        // A song file that does not exist is refused, and the module is left switched off.
        CommandManager.dispatch("nb play nosuch.nbs")
        assertTrue(mc.gui.hud.chat.shownLines.any { it.contains("Notebot: cannot read") })
        assertFalse(ModuleRegistry.findModuleByClass(NotebotModule::class.java)!!.isEnabled)
    }

    @Test
    fun `webhook reports the alerts' setup and shows its usage for anything else`() {
        CommandManager.dispatch("webhook status")
        assertTrue(lastLine().contains("WebhookAlerts: Discord not set"))
        CommandManager.dispatch("webhook bogus")
        assertTrue(lastLine().contains("Usage: .webhook [test|status]"))
    }
}
