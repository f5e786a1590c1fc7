/*
 * Prints one chat line per module category, walking the categories in enum order and filtering the
 * registry's module list for each, so modules keep their registry order within a line. Categories
 * with no modules produce no line at all.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry

/**
 * Lists all modules, grouped by category.
 */
class ModulesCommand : Command(
    name = "modules",
    description = "List all modules",
    usage = ".modules",
    aliases = arrayOf("mods")
) {
    override fun execute(args: List<String>) {
        for (category in ModuleCategory.entries) {
            val inCategory = ModuleRegistry.modules.filter { it.category == category }
            if (inCategory.isEmpty()) continue

            // Names are joined by dark-gray commas, and the §r after each comma resets the color
            // so a disabled module's plain name shows in the default color.
            sendMessage("§5${category.displayName}§8: §r" + inCategory.joinToString("§8, §r") { formatModule(it) })
        }
    }

    // Enabled modules are shown in green.
    private fun formatModule(module: Module): CharSequence =
        if (module.isEnabled) "§a${module.name}" else module.name
}
