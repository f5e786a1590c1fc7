// Stand-in for Minecraft's ShapedCraftingRecipeDisplay (a recipe whose places, row by row, form a width x height pattern).
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
