// Stand-in for Minecraft's ClientRecipeBook: the recipes the server told this player about.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;

public class ClientRecipeBook {
    private List<RecipeCollection> collections = List.of();

    /** The known recipes, each in its own collection; a new recipe makes a new list. */
    public List<RecipeCollection> getCollections() { return collections; }

    /** The server tells the player about [entry]. */
    public void add(RecipeDisplayEntry entry) {
        List<RecipeCollection> grown = new ArrayList<>(collections);
        // Minecraft's groups related recipes into shared collections; this never does.
        grown.add(new RecipeCollection(List.of(entry)));
        collections = List.copyOf(grown);
    }

    /** The known recipe with [id], or null. */
    public RecipeDisplayEntry get(RecipeDisplayId id) {
        for (RecipeCollection collection : collections)
            for (RecipeDisplayEntry entry : collection.getRecipes()) if (entry.id().equals(id)) return entry;
        return null;
    }
}
