// Stand-in for Minecraft's PositionMoveRotation (a position, a velocity and a look, as a teleport carries them).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
