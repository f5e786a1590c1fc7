// Stand-in for Minecraft's PiercingWeapon component (marks a stab weapon such as a spear).
package net.minecraft.world.item.component;

public record PiercingWeapon() {
}
