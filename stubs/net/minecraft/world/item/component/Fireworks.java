// Stand-in for Minecraft's Fireworks component (a rocket's flight duration).
package net.minecraft.world.item.component;

public record Fireworks(int flightDuration) {
}
