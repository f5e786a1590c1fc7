package dev.delicate.command.commands

import com.mojang.blaze3d.Blaze3D
import dev.delicate.command.Command
import java.net.URI

/**
 * Opens a player's NameMC page in the browser.
 */
class NameMcCommand : Command(
    name = "namemc",
    description = "Open a player's NameMC page in your browser",
    usage = ".namemc <player>"
) {
    override fun execute(args: List<String>) {
        // Only the first argument is used; any further ones are ignored.
        val name = args.getOrNull(0) ?: run {
            sendError("Usage: $usage")
            return
        }
        // A Minecraft name is one to sixteen letters, digits or underscores.
        if (!name.matches(Regex("[A-Za-z0-9_]{1,16}"))) {
            sendError("§f$name§c is not a Minecraft name")
            return
        }

        // The name check above leaves only letters, digits and underscores, so the URI always
        // parses.
        Blaze3D.openUri(URI("https://namemc.com/profile/$name"))
    }
}
