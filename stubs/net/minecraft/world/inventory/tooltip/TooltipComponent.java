// Stand-in for Minecraft's TooltipComponent (data an item hands to its tooltip).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
