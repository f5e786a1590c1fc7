// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket (the server sets what the player may do: fly, build ...).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean canFly, boolean instabuild,
                                               float flyingSpeed, float walkingSpeed) implements Packet<Object> {
}
