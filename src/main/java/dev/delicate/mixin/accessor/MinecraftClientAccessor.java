package dev.delicate.mixin.accessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftClientAccessor {
    /**
     * The client's own font manager, whose font sets GuiFontScaler rebuilds.
     */
    @Accessor("fontManager")
    @NotNull FontManager delicateFontManager();
}
