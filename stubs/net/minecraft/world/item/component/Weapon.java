// Stand-in for Minecraft's Weapon component (marks a stack as a weapon; durability it loses per hit).
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack) {
}
