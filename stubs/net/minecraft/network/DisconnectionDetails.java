// Stand-in for Minecraft's DisconnectionDetails: why the client left or was removed from a server.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason) {
}
