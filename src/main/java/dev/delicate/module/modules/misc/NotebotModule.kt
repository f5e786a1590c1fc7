package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.notebot.Note
import dev.delicate.util.notebot.Song
import dev.delicate.util.notebot.SongLoader
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import java.io.File

/**
 * Plays a song from config/delicate/songs on the tuned note blocks around the player, punching
 * the block whose instrument and pitch match each note as its tick comes.
 */
class NotebotModule : Module(
    name = "Notebot",
    description = "Plays a song from config/delicate/songs on the tuned note blocks around you",
    category = ModuleCategory.MISC,
) {
    val fileName = textSetting("File", "Song in config/delicate/songs, .nbs or .txt", "song.nbs", 128)

    private var song: Song? = null
    private var tick = 0
    private var missing = 0

    override fun onEnable() {
        val file = File(songsFolder, fileName.value)
        val loaded = if (file.isFile) runCatching { SongLoader.load(file) }.getOrNull() else null
        if (loaded == null) {
            CommandManager.sendChatMessage("§cNotebot: cannot read §f${file.path}")
            disable()
            return
        }
        song = loaded
        tick = 0
        missing = 0
        CommandManager.sendChatMessage("§dNotebot §7playing §f${loaded.title}")
        onEvent<MinecraftTickEvent> { playTick() }
    }

    override fun onDisable() {
        song = null
    }

    private fun playTick() {
        val current = song ?: return
        current.notesByTick[tick]?.forEach { note -> findBlock(note)?.let(::punch) ?: missing++ }
        tick++
        if (tick > current.lengthTicks) {
            val gaps = if (missing > 0) ", $missing notes had no tuned block in reach" else ""
            CommandManager.sendChatMessage("§dNotebot §7finished §f${current.title}§7$gaps")
            disable()
        }
    }

    /** The note block in reach tuned to [note]; any instrument does when the note names none. */
    private fun findBlock(note: Note): BlockPos? {
        val player = mc.player ?: return null
        val level = mc.level ?: return null
        val centre = player.blockPosition()
        return BlockPos.betweenClosed(centre.offset(-REACH, -REACH, -REACH), centre.offset(REACH, REACH, REACH))
            .firstOrNull { pos ->
                val state = level.getBlockState(pos)
                state.`is`(Blocks.NOTE_BLOCK) && state.getValue(BlockStateProperties.NOTE) == note.level &&
                    (note.instrument == null || state.getValue(BlockStateProperties.NOTEBLOCK_INSTRUMENT) == note.instrument)
            }?.immutable()
    }

    /** A punch plays a note block; the break is called off at once so it never breaks. */
    private fun punch(pos: BlockPos) {
        val connection = mc.connection ?: return
        connection.send(ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, Direction.UP))
        connection.send(ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, pos, Direction.UP))
    }

    companion object {
        /** Blocks the player reaches on each axis. */
        private const val REACH = 4

        val songsFolder: File
            get() = FabricLoader.getInstance().configDir.resolve("delicate").resolve("songs").toFile()
    }
}
