// Stand-in for Minecraft's EntityBlock (a block kind that carries a block entity).
package net.minecraft.world.level.block;

public interface EntityBlock {
}
