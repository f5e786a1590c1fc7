/*
 * Toggles whether a module appears in the HUD module list. With no argument, it lists the hidden
 * modules instead. Completion offers module names for the first word only.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.module.ModuleRegistry

class DrawnCommand : Command(
    name = "drawn",
    description = "Show or hide a module in the HUD module list",
    usage = ".drawn <module>",
    aliases = arrayOf("hide"),
) {

    override fun execute(args: List<String>) {
        val moduleName = args.getOrNull(0) ?: run {
            listHidden()
            return
        }

        val module = ModuleRegistry.findModule(moduleName) ?: run {
            sendError("Unknown module: §f$moduleName")
            return
        }

        // The flag is flipped by writing the negation of its current value. The message below
        // reads the flag again, so it reports the new state.
        module.setVisibleInHud(!module.isVisibleInHud)

        val state = if (module.isVisibleInHud) "§ashown" else "§chidden"
        sendMessage("§f${module.name} §7is $state §7in the module list")
    }

    override fun suggest(args: List<String>): List<String> {
        return if (args.size == 1) {
            CommandCompletions.listModuleNames()
        } else {
            emptyList()
        }
    }

    private fun listHidden() {
        // Hidden means isVisibleInHud is false. The names are joined with grey separators.
        val hidden = ModuleRegistry.modules.filter { !it.isVisibleInHud }

        if (hidden.isEmpty()) {
            sendMessage("§7Every module is shown in the module list")
            return
        }

        sendMessage("§7Hidden: §f" + hidden.joinToString(separator = "§7, §f") { it.name })
    }
}
