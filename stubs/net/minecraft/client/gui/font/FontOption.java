// Stand-in for Minecraft's FontOption (options a glyph provider can be limited to) and its filter.
package net.minecraft.client.gui.font;

import java.util.Map;
import java.util.Set;

public enum FontOption {
    UNIFORM,
    JAPANESE_VARIANTS;

    /** Required value per option; an empty filter accepts every option set. */
    public record Filter(Map<FontOption, Boolean> values) {
        public static final Filter ALWAYS_PASS = new Filter(Map.of());

        public boolean apply(Set<FontOption> options) {
            for (Map.Entry<FontOption, Boolean> e : values.entrySet()) {
                if (options.contains(e.getKey()) != e.getValue()) return false;
            }
            return true;
        }
    }
}
