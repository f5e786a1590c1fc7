// Stand-in for Minecraft's BaseEntityBlock (a block that holds a block entity).
package net.minecraft.world.level.block;

public class BaseEntityBlock extends Block implements EntityBlock {
}
