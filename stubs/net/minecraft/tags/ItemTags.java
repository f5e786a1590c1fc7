// Stand-in for Minecraft's ItemTags (the item tags the project names).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> SHULKER_BOXES = new TagKey<>(Identifier.withDefaultNamespace("shulker_boxes"));
}
