/*
 * Opens a fixed invite URI through Blaze3D.openUri and confirms in chat.
 */
package dev.delicate.command.commands

import com.mojang.blaze3d.Blaze3D
import dev.delicate.command.Command
import java.net.URI

class DiscordCommand : Command("discord", "Join the Delicate Discord", ".discord") {

    override fun execute(args: List<String>) {
        Blaze3D.openUri(URI("https://discord.example/invite"))
        sendMessage("§aOpening Discord invite...")
    }
}
