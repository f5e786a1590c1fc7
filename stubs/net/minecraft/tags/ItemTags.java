// Stand-in for Minecraft's ItemTags (the item tags the project names).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    /**
     * Each key holds only the tag id, where Minecraft's TagKey also names the item registry.
     */
    public static final TagKey<Item> SHULKER_BOXES = new TagKey<>(Identifier.withDefaultNamespace("shulker_boxes"));
    public static final TagKey<Item> PICKAXES = new TagKey<>(Identifier.withDefaultNamespace("pickaxes"));
    public static final TagKey<Item> CAT_FOOD = new TagKey<>(Identifier.withDefaultNamespace("cat_food"));
    public static final TagKey<Item> PARROT_FOOD = new TagKey<>(Identifier.withDefaultNamespace("parrot_food"));
    public static final TagKey<Item> AXES = new TagKey<>(Identifier.withDefaultNamespace("axes"));
    public static final TagKey<Item> SHOVELS = new TagKey<>(Identifier.withDefaultNamespace("shovels"));
    public static final TagKey<Item> HOES = new TagKey<>(Identifier.withDefaultNamespace("hoes"));
    public static final TagKey<Item> BEDS = new TagKey<>(Identifier.withDefaultNamespace("beds"));
    public static final TagKey<Item> SWORDS = new TagKey<>(Identifier.withDefaultNamespace("swords"));
    public static final TagKey<Item> SPEARS = new TagKey<>(Identifier.withDefaultNamespace("spears"));
    public static final TagKey<Item> BOATS = new TagKey<>(Identifier.withDefaultNamespace("boats"));
}
