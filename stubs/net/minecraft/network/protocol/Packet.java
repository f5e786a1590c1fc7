// Stand-in for Minecraft's network Packet (a message between client and server).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
