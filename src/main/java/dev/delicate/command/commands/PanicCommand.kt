package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.ModuleRegistry

/**
 * Switches off every enabled module at once.
 */
class PanicCommand : Command(
    name = "panic",
    description = "Switch off every module at once",
    usage = ".panic"
) {
    override fun execute(args: List<String>) {
        // Modules that cannot be bound are left as they are.
        val toggleable = ModuleRegistry.modules.filter { it.isEnabled && it.isBindable }
        // The filtered list is kept, so the reply counts exactly the modules switched off.
        toggleable.forEach { it.disable() }

        sendMessage(
            if (toggleable.isEmpty()) "§7Nothing was on"
            else "§cSwitched off §f${toggleable.size} §cmodules"
        )
    }
}
