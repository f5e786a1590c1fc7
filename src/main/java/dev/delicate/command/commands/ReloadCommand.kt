/*
 * Asks the config manager for the current config, passes that same value back to its load, and
 * names it in a green confirmation message.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.config.ConfigManager

/**
 * Re-reads the active config from disk.
 */
class ReloadCommand : Command(
    name = "reload",
    description = "Reload the active config from disk",
    usage = ".reload"
) {
    override fun execute(args: List<String>) {
        val config = ConfigManager.getCurrentConfig()
        ConfigManager.load(config)
        sendMessage("§aReloaded §f$config")
    }
}
