// Stand-in for Minecraft's ClientboundPlayerPositionPacket (the server moving the player, e.g. a setback).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerPositionPacket implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundPlayerPositionPacket"; }
}
