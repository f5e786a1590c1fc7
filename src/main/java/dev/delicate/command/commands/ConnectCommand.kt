/*
 * Checks that the given text is a server address and then switches the client to that server. The
 * switch is queued onto the client thread with mc.execute. There, connect drops any current
 * connection and starts a ConnectScreen with a new MainMenuScreen as its parent screen.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import dev.delicate.ui.menu.MainMenuScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.network.chat.Component

class ConnectCommand : Command(
    "connect",
    "Join a server by address",
    ".connect <address>",
    aliases = arrayOf("join"),
) {

    override fun execute(args: List<String>) {
        val address = args.getOrNull(0) ?: run {
            sendError("Usage: $usage")
            return
        }
        if (!ServerAddress.isValidAddress(address)) {
            sendError("§f$address§c is not a server address")
            return
        }

        val mc = DelicateMod.mc
        // mc.execute runs the lambda on the client's main thread, where disconnecting and opening
        // screens take place.
        mc.execute { connect(mc, address) }
    }

    private fun connect(mc: Minecraft, address: String) {
        // Leave the current server before connecting to the new one
        mc.connection?.connection?.disconnect(Component.literal("Switching server"))

        // The raw address serves as both the entry name and its address.
        val serverData = ServerData(address, address, ServerData.Type.OTHER)
        ConnectScreen.startConnecting(MainMenuScreen(), mc, ServerAddress.parseString(address), serverData, false, null)
    }
}
