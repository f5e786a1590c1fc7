// Stand-in for Minecraft's ServerboundMoveVehiclePacket (the client moves the vehicle it steers).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround) implements Packet<Object> {
}
