package dev.delicate.mixin.accessor;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FontManager.class)
public interface FontManagerAccessor {
    /**
     * The returned map is the manager's own field, so changes affect its font sets directly.
     */
    @Accessor("fontSets")
    @NotNull Map<Identifier, FontSet> delicateFontSets();

    /**
     * Providers added here share the list FontManager keeps; its own code decides when they are
     * closed.
     */
    @Accessor("providersToClose")
    @NotNull List<GlyphProvider> delicateProvidersToClose();
}
