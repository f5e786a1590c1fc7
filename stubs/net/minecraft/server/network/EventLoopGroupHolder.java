// Stand-in for Minecraft's EventLoopGroupHolder (the Netty event loops of connections).
package net.minecraft.server.network;

public class EventLoopGroupHolder {
}
