// Stand-in for Minecraft's EntityDimensions: an entity's box size and eye height in one pose.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
}
