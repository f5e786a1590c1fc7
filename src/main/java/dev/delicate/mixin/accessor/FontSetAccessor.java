package dev.delicate.mixin.accessor;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.List;

import net.minecraft.client.gui.font.FontSet;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FontSet.class)
public interface FontSetAccessor {
    /**
     * Holds conditional providers, not plain GlyphProvider, unlike FontManagerAccessor's list.
     */
    @Accessor("allProviders")
    @NotNull List<GlyphProvider.Conditional> delicateAllProviders();
}
