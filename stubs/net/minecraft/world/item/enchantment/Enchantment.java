// Stand-in for Minecraft's Enchantment (an enchantment kind).
package net.minecraft.world.item.enchantment;

public class Enchantment {
    private final java.util.Set<net.minecraft.core.component.DataComponentType<?>> effects = new java.util.HashSet<>();

    /** Gives this enchantment an effect when it is made. */
    public Enchantment withEffect(net.minecraft.core.component.DataComponentType<?> type) {
        effects.add(type);
        return this;
    }

    public boolean hasEffect(net.minecraft.core.component.DataComponentType<?> type) { return effects.contains(type); }
}
