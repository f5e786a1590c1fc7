package dev.delicate.mixin.accessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface DrawContextAccessor {
    /**
     * Both the method name and the type name differ from the target; the string must match the
     * field in GuiGraphicsExtractor.
     */
    @Accessor("guiRenderState")
    @NotNull GuiRenderState getGuiRenderState();
}
