// Stand-in for Minecraft's CompoundTag: named tags in order, shown in SNBT as {key:value,...}.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, unlike Minecraft's hash-map-backed CompoundTag.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public void put(String key, Tag tag) { tags.put(key, tag); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            String key = e.getKey();
            out.append(key.matches("[A-Za-z0-9._+-]+") ? key : new StringTag(key).toString()).append(':').append(e.getValue());
        }
        return out.append('}').toString();
    }
}
