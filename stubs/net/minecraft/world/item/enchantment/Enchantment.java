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

    private int maxLevel = 1;
    private final java.util.Set<net.minecraft.world.item.Item> supportedItems = new java.util.HashSet<>();

    /** Sets the highest normal level and the items it goes on, when the enchantment is made. */
    public Enchantment withDefinition(int maxLevel, net.minecraft.world.item.Item... supportedItems) {
        this.maxLevel = maxLevel;
        this.supportedItems.addAll(java.util.List.of(supportedItems));
        return this;
    }

    public int getMaxLevel() { return maxLevel; }

    /** Whether the stack's item is one this enchantment goes on. */
    public boolean canEnchant(net.minecraft.world.item.ItemStack stack) { return supportedItems.contains(stack.getItem()); }
}
