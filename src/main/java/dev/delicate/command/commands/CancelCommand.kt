/*
 * Handles the cancel command. It checks that Baritone is present first, then asks it to stop and
 * reports the outcome in chat.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.util.BaritoneBridge

/**
 * Cancel whatever Baritone is currently doing.
 *
 *     .cancel / .stop / .c
 */
class CancelCommand : Command(
    name = "cancel",
    description = "Cancel any running Baritone task",
    usage = ".cancel",
    aliases = arrayOf("stop", "c"),
) {
    override fun execute(args: List<String>) {
        if (!BaritoneBridge.isAvailable()) {
            sendError("Baritone is not installed")
            return
        }
        // The Boolean from cancelPath chooses between the success message and the error.
        if (BaritoneBridge.cancelPath()) {
            sendMessage("§5pathing cancelled")
        } else {
            sendError("Baritone cancel failed")
        }
    }
}
