// Stand-in for Minecraft's EnchantmentTags (the enchantment tags the project names).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.Enchantment;

public final class EnchantmentTags {
    private EnchantmentTags() {}

    public static final TagKey<Enchantment> CURSE = new TagKey<>(Identifier.withDefaultNamespace("curse"));
}
