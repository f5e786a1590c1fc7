// Stand-in for Minecraft's ShulkerBoxBlock (a shulker box placed in the world).
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends BaseEntityBlock {
    private final net.minecraft.world.item.DyeColor color;

    /** An undyed shulker box. */
    public ShulkerBoxBlock() { this(null); }

    public ShulkerBoxBlock(net.minecraft.world.item.DyeColor color) { this.color = color; }

    /** The dye colour, or null for an undyed box. */
    public net.minecraft.world.item.DyeColor getColor() { return color; }
}
