// Stand-in for Minecraft's ItemParser: reads an item id ("totem_of_undying" or "minecraft:...") into a stack maker.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemParser {
    public ItemParser(RegistryAccess registries) {
    }

    /** The item read, ready to make stacks of. */
    public record ItemResult(Item item) {
        public ItemStack createItemStack(int count) { return new ItemStack(item, count); }
    }

    /** Reads the rest of [reader] as an item id; item components ("[...]") are not read here. */
    public ItemResult parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.getRemaining().trim();
        if (text.contains("[")) throw new CommandSyntaxException("Item components are not read by the stand-in: " + text);
        String id = text.startsWith("minecraft:") ? text.substring("minecraft:".length()) : text;
        // Matches only Items constants by path, so other namespaces fail; Minecraft looks ids up
        // in the item registry.
        for (java.lang.reflect.Field f : Items.class.getFields()) {
            try {
                Object value = f.get(null);
                if (value instanceof Item item && item != Items.AIR && item.getId().equals(id)) {
                    reader.setCursor(reader.getString().length());
                    return new ItemResult(item);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        throw new CommandSyntaxException("Unknown item '" + text + "'");
    }
}
