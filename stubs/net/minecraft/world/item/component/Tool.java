// Stand-in for Minecraft's Tool component (marks a stack as a digging tool, with its default mining speed).
package net.minecraft.world.item.component;

public record Tool(float defaultMiningSpeed) {
}
