/*
 * Handles `.set <target> ...` by passing it to SettingCommands. The first word picks a module or
 * the global settings, and the remaining words go on unchanged to list, show or change a setting.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.command.SettingCommands

class SetCommand : Command(
    "set",
    "List a module's settings, or the global ones, show one, or change it; `.<module> ...` does the same",
    ".set <module|global> [setting] [value]",
    *arrayOf("setting")
) {

    override fun execute(args: List<String>) {
        val targetName = args.getOrNull(0) ?: return sendError("Usage: $usage")
        val target = SettingCommands.findTarget(targetName) ?: return sendError("Unknown module: \u00a7f$targetName")
        SettingCommands.setSetting(target, args.drop(1))
    }

    /**
     * The first word completes to "global" plus module names. Later words complete only when the
     * first word names a known target, and otherwise complete to nothing.
     */
    override fun suggest(args: List<String>): List<String> =
        if (args.size == 1) listOf("global") + CommandCompletions.listModuleNames()
        else SettingCommands
            .findTarget(args[0])
            ?.let { SettingCommands.completeSetting(it, args.drop(1)) }
            .orEmpty()
}
