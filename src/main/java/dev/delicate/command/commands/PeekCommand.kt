package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.TooltipModule

/**
 * Previews the shulker box or ender chest in hand through [TooltipModule].
 * Does nothing if that module is missing.
 */
class PeekCommand : Command(
    name = "peek",
    description = "Preview the shulker or ender chest you are holding",
    usage = ".peek"
) {
    override fun execute(args: List<String>) {
        // A missing module ends the command silently, with no message.
        val tooltips = ModuleRegistry.findModuleByClass(TooltipModule::class.java) ?: return
        // The check is handed to the client thread through execute; nothing is shown when the held
        // item can be peeked.
        DelicateMod.mc.execute { warnIfNothingToPeek(tooltips) }
    }

    // Runs as a task on the client thread.
    private fun warnIfNothingToPeek(tooltips: TooltipModule) {
        if (!tooltips.canPeekHeld()) {
            sendError("Hold a shulker box, or an ender chest you have opened this session")
        }
    }
}
