// Stand-in for Minecraft's ClientboundPlayerPositionPacket (the server moving the player, e.g. a setback).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(int id, net.minecraft.world.entity.PositionMoveRotation change,
                                              java.util.Set<net.minecraft.world.entity.Relative> relatives) implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundPlayerPositionPacket"; }
}
