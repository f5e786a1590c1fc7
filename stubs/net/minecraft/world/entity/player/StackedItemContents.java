// Stand-in for Minecraft's StackedItemContents: how many of each item are at hand, and which recipes that covers.
package net.minecraft.world.entity.player;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class StackedItemContents {
    private final Map<Item, Integer> amounts = new LinkedHashMap<>();

    public void clear() { amounts.clear(); }

    /** Counts [stack] in. */
    public void accountStack(ItemStack stack) {
        if (!stack.isEmpty()) amounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
    }

    /** Whether one item each can be found for all [ingredients] at once. */
    public boolean canCraft(List<Ingredient> ingredients) {
        return assign(ingredients, 0, new LinkedHashMap<>(amounts));
    }

    private static boolean assign(List<Ingredient> ingredients, int index, Map<Item, Integer> left) {
        if (index == ingredients.size()) return true;
        for (Map.Entry<Item, Integer> entry : left.entrySet()) {
            if (entry.getValue() <= 0 || !ingredients.get(index).test(new ItemStack(entry.getKey()))) continue;
            entry.setValue(entry.getValue() - 1);
            boolean found = assign(ingredients, index + 1, left);
            entry.setValue(entry.getValue() + 1);
            if (found) return true;
        }
        return false;
    }
}
