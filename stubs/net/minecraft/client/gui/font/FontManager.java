// Stand-in for Minecraft's FontManager: the loaded font sets by id and the providers it closes on reload.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class FontManager {
    private final Map<Identifier, FontSet> fontSets = new HashMap<>();
    private final List<GlyphProvider> providersToClose = new ArrayList<>();

    /** Takes the font sets a resource reload prepared; the stand-in's sets stay as they are. */
    public void apply() {
    }
}
