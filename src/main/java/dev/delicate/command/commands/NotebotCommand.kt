package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.NotebotModule
import java.io.File

/**
 * Plays noteblock songs from `config/delicate/songs` through the notebot module.
 *
 * `list` shows the available songs, `play <file>` sets the song and restarts
 * the module, and `stop` switches the module off.
 */
class NotebotCommand : Command(
    name = "notebot",
    description = "List and play songs from config/delicate/songs",
    usage = ".notebot <list|play < file>|stop>",
    aliases = arrayOf("nb")
) {
    private val subcommands = listOf("list", "play", "stop")

    override val suggestions: List<String> get() = subcommands

    override fun execute(args: List<String>) {
        val module = ModuleRegistry.findModuleByClass(NotebotModule::class.java)
        if (module == null) {
            sendError("Notebot module not found")
            return
        }

        when (args.getOrNull(0)?.lowercase()) {
            "list" -> {
                // listFiles returns null when the folder is missing or unreadable; that is treated
                // as having no songs.
                val songs = NotebotModule.songsFolder.listFiles { file -> isSongFile(file) } ?: emptyArray()
                if (songs.isEmpty()) {
                    sendMessage("§7No songs in §f${NotebotModule.songsFolder.path}")
                } else {
                    // Sorted by lowercased name, because listFiles returns files in no set order.
                    val names = songs.sortedBy { it.name.lowercase() }.joinToString("§7, §f") { it.name }
                    sendMessage("§7Songs: §f$names")
                }
            }
            "play" -> {
                // Everything after play is joined with single spaces, so a file name containing
                // spaces can be given.
                val name = args.drop(1).joinToString(" ")
                if (name.isBlank()) {
                    sendError("Usage: .notebot play < file>")
                    return
                }

                // Restart the module so the new song is picked up.
                module.fileName.value = name
                // An enabled module is disabled first, so enable below starts again with the new
                // file instead of the old song.
                if (module.isEnabled) {
                    module.disable()
                }
                // Runs whether or not the module was on, so play always starts playback.
                module.enable()
            }
            "stop" -> module.disable()
            else -> sendError("Usage: $usage")
        }
    }

    // Only .nbs and .txt files are listed as songs.
    private fun isSongFile(file: File): Boolean =
        file.isFile && file.extension.lowercase() in setOf("nbs", "txt")
}
