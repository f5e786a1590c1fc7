// Stand-in for Minecraft's ServerboundPlaceRecipePacket (a recipe clicked in the recipe book, to be laid out in the grid).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;

public record ServerboundPlaceRecipePacket(int containerId, RecipeDisplayId recipe, boolean useMaxItems) implements Packet<Object> {
}
