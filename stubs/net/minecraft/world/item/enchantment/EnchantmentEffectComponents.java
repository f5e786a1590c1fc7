// Stand-in for Minecraft's EnchantmentEffectComponents (effects an enchantment can carry).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public final class EnchantmentEffectComponents {
    private EnchantmentEffectComponents() {}

    /** Curse of Binding's effect: the piece can't be taken off. */
    public static final DataComponentType<Boolean> PREVENT_ARMOR_CHANGE = new DataComponentType<>("prevent_armor_change");
}
