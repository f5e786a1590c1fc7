/*
 * With no argument, shows the prefix held by the command manager. Otherwise it checks the first
 * argument with the global settings' prefix rule and stores it there, ignoring any further
 * arguments.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings

/**
 * Changes the command prefix. Without an argument, shows the current one.
 */
class PrefixCommand : Command(
    name = "prefix",
    description = "Change the command prefix",
    usage = ".prefix <new prefix>"
) {
    override fun execute(args: List<String>) {
        val requested = args.getOrNull(0)
        if (requested == null) {
            sendMessage("§7The prefix is §f${CommandManager.prefix}")
            return
        }

        if (!GlobalSettings.isValidPrefix(requested)) {
            sendError("A prefix is one to three characters, with no spaces, and cannot start with §f/§c, which belongs to the server")
            return
        }

        GlobalSettings.prefix = requested
        // Flagged right after the assignment so the config manager treats the global settings as
        // changed.
        ConfigManager.markDirty()
        sendMessage("§aThe prefix is now §f$requested§a — try §f${requested}help")
    }
}
