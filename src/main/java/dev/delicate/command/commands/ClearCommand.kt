/*
 * Empties the client chat box when the command runs. Any arguments are ignored.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command

/**
 * Wipe the chat box.
 */
class ClearCommand : Command(
    name = "clear",
    description = "Clear the chat box",
    usage = ".clear",
) {
    override fun execute(args: List<String>) {
        DelicateMod.mc.gui.hud.getChat().clearMessages(false)
    }
}
