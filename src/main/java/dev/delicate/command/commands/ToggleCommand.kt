/*
 * Flips a named module between enabled and disabled, then reports the state it ended in. Tab
 * completion offers module names for the first argument only.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.module.ModuleRegistry

/** Turns a client module on or off by name. */
class ToggleCommand : Command(
    name = "toggle",
    description = "Toggle a module on or off",
    usage = ".toggle <module>",
    aliases = arrayOf("t"),
) {
    override fun execute(args: List<String>) {
        // Both guards return early through sendError, so a missing argument or an unknown name
        // leaves every module untouched.
        val inputName = args.getOrNull(0) ?: return sendError("Usage: $usage")
        val module = ModuleRegistry.findModule(inputName)
            ?: return sendError("Unknown module: §f$inputName")
        module.toggle()
        // isEnabled is read after toggle(), so the message shows the state the module ended in.
        sendMessage("${module.name} ${if (module.isEnabled) "§aenabled" else "§cdisabled"}")
    }

    override fun suggest(args: List<String>): List<String> =
        if (args.size == 1) CommandCompletions.listModuleNames() else emptyList()
}
