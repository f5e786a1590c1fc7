// Stand-in for Minecraft's ShapelessCraftingRecipeDisplay (a recipe whose ingredients go anywhere in the grid).
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
