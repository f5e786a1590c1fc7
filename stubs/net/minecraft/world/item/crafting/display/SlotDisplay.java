// Stand-in for Minecraft's SlotDisplay (what one place of a recipe shows: nothing, an item or a stack).
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface SlotDisplay {
    /** The stacks this place shows. */
    List<ItemStack> resolveForStacks(ContextMap context);

    /** Whether [stack] fits this place: an empty place takes nothing, another the item it shows. */
    default boolean matches(ItemStack stack) {
        List<ItemStack> shown = resolveForStacks(ContextMap.EMPTY);
        if (shown.isEmpty()) return stack.isEmpty();
        return shown.stream().anyMatch(s -> s.getItem() == stack.getItem() && !stack.isEmpty());
    }

    final class Empty implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        private Empty() {}

        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(); }
    }

    record ItemSlotDisplay(Item item) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(new ItemStack(item)); }
    }

    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(stack.copy()); }
    }
}
