/*
 * Clears a named module's keybind by setting its key code to zero. It then tells the user whether
 * a binding existed beforehand.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.module.ModuleRegistry

/** Removes a module's keybind. */
class UnbindCommand : Command(
    name = "unbind",
    description = "Remove a module's keybind",
    usage = ".unbind <module>",
) {
    override fun execute(args: List<String>) {
        val inputName = args.getOrNull(0) ?: return sendError("Usage: $usage")
        val module = ModuleRegistry.findModule(inputName)
            ?: return sendError("Unknown module: §f$inputName")
        // This check must run before setKeyCode(0) overwrites the value. Zero is what this command
        // treats as no binding, so an unbound module is still set to zero and gets the no-binding
        // message.
        val hadBinding = module.keyCode != 0
        module.setKeyCode(0)
        sendMessage(
            if (hadBinding) "§5${module.name} §runbound"
            else "§5${module.name} §7had no binding",
        )
    }

    /**
     * Only the first position is completed, from listEnabledModuleNames; later positions get no
     * suggestions.
     */
    override fun suggest(args: List<String>): List<String> =
        if (args.size == 1) CommandCompletions.listEnabledModuleNames() else emptyList()
}
