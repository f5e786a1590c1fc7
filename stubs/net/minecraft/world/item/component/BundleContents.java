// Stand-in for Minecraft's BundleContents: the stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public Stream<ItemStack> itemCopies() { return items.stream().map(ItemStack::copy); }
}
