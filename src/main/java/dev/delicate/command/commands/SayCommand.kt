/*
 * Sends the joined arguments to the server as if the player typed them. Text starting with a slash
 * goes out as a command without the slash, and anything else as a chat message.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command

class SayCommand : Command("say", "Send a chat message as written, prefix and all", ".say <message>") {

    override fun execute(args: List<String>) {
        val text = args.joinToString(" ")
        if (text.isBlank()) {
            sendError("Usage: $usage")
            return
        }
        val connection = DelicateMod.mc.connection ?: return sendError("Not connected")
        if (text.startsWith("/")) connection.sendCommand(text.removePrefix("/"))
        else connection.sendChat(text)
    }
}
