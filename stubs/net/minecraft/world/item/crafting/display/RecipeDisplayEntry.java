// Stand-in for Minecraft's RecipeDisplayEntry (a recipe in the client's recipe book: its id, display and the ingredients it takes).
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public record RecipeDisplayEntry(RecipeDisplayId id, RecipeDisplay display, Optional<List<Ingredient>> craftingRequirements) {
    /** The stacks the recipe makes. */
    public List<ItemStack> resultItems(ContextMap context) { return display.result().resolveForStacks(context); }

    /** Whether [contents] hold everything the recipe takes; a recipe without requirements can't be crafted. */
    public boolean canCraft(StackedItemContents contents) {
        return craftingRequirements.map(contents::canCraft).orElse(false);
    }
}
