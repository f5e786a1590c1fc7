// Stand-in for Minecraft's ChargedProjectiles (the projectiles loaded into a crossbow).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    private final List<ItemStack> items;

    public ChargedProjectiles(List<ItemStack> items) { this.items = List.copyOf(items); }

    /** Whether a loaded projectile is of [item]. */
    public boolean contains(Item item) {
        for (ItemStack stack : items) if (stack.getItem() == item) return true;
        return false;
    }
}
