package dev.delicate.mixin.accessor;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundBufferLibrary.class)
public interface SoundBufferLibraryAccessor {
    @Accessor("resourceManager")
    @NotNull ResourceProvider getResourceManager();

    @Mutable
    @Accessor("resourceManager")
    void setResourceManager(@NotNull ResourceProvider value);
}
