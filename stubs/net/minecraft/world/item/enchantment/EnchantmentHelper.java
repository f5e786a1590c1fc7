// Stand-in for Minecraft's EnchantmentHelper (reads enchantment levels off item stacks).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** True when an enchantment on [stack] carries the effect [type]. */
    public static boolean has(ItemStack stack, net.minecraft.core.component.DataComponentType<?> type) {
        ItemEnchantments enchantments = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        if (enchantments == null) return false;
        for (Holder<Enchantment> e : enchantments.keySet()) if (e.value().hasEffect(type)) return true;
        return false;
    }

    /** Lets [change] edit the stack's enchantments, then stores the result on the stack. */
    public static void updateEnchantments(ItemStack stack, java.util.function.Consumer<ItemEnchantments.Mutable> change) {
        // This always edits ENCHANTMENTS. Minecraft edits STORED_ENCHANTMENTS on an enchanted
        // book.
        ItemEnchantments current = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(current == null ? new ItemEnchantments(java.util.Map.of()) : current);
        change.accept(mutable);
        stack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        ItemEnchantments enchantments = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        return enchantments == null ? 0 : enchantments.getLevel(enchantment);
    }

    /** Riptide's launch strength: 1.5 at level I, 0.75 more a level; 0 without Riptide. */
    public static float getTridentSpinAttackStrength(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        ItemEnchantments enchantments = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        if (enchantments == null) return 0f;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            int level = enchantments.getLevel(holder);
            // Only Riptide counts here; level III gives 1.5 + 0.75 * 2 = 3.0.
            if (holder.is(Enchantments.RIPTIDE) && level > 0) return 1.5f + 0.75f * (level - 1);
        }
        return 0f;
    }
}
