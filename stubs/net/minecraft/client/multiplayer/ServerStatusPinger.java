// Stand-in for Minecraft's ServerStatusPinger (pings servers in the server list).
package net.minecraft.client.multiplayer;

public class ServerStatusPinger {
}
