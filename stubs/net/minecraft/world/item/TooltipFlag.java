// Stand-in for Minecraft's TooltipFlag (whether advanced tooltips, F3+H, are on).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
