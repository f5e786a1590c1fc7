// Stand-in for Minecraft's StringTag: a text value, shown quoted in SNBT.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public String toString() {
        // Always uses double quotes; Minecraft switches to single quotes when the first quote
        // character in the text is a double quote.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
