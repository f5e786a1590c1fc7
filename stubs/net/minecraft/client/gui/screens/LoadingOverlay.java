// Stand-in for Minecraft's LoadingOverlay (the resource-loading screen with its progress bar).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class LoadingOverlay extends Overlay {
    /** The game's logo in the middle of the overlay. */
    public static final Identifier MOJANG_STUDIOS_LOGO_LOCATION = Identifier.withDefaultNamespace("textures/gui/title/mojangstudios.png");
    private static final int BRAND_BACKGROUND = 0xFFEF323D;

    /** How far the resource reload has come, 0 to 1. */
    private final java.util.function.DoubleSupplier reloadProgress;
    private float currentProgress;

    public LoadingOverlay(java.util.function.DoubleSupplier reloadProgress) {
        this.reloadProgress = reloadProgress;
    }

    /** Registers the overlay's textures when the client starts; the stand-in has no image for the logo. */
    public static void registerTextures(TextureManager manager) {
        manager.register(MOJANG_STUDIOS_LOGO_LOCATION, new AbstractTexture(256, 256));
    }

    /** One frame of the overlay: the background, the logo, then the bar, whose progress eases toward the reload's. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        graphics.fill(0, 0, width, height, BRAND_BACKGROUND);
        int logoHeight = (int) (Math.min(width * 0.75, height) * 0.25);
        int x = (width - logoHeight * 4) / 2;
        int y = (height - logoHeight) / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, MOJANG_STUDIOS_LOGO_LOCATION, x, y, 0f, 0f, logoHeight * 4, logoHeight, 256, 64, 256, 256, -1);
        currentProgress = Mth.clamp(currentProgress * 0.95f + (float) reloadProgress.getAsDouble() * 0.05f, 0f, 1f);
        // Fade stays 1 here. The real overlay fades out and removes itself once the reload ends.
        drawProgressBar(graphics, x, y + logoHeight + 10, x + logoHeight * 4, y + logoHeight + 20, 1f);
    }

    /** The bar: a white outline filled to the current progress, faded by [fade]. */
    private void drawProgressBar(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float fade) {
        int color = Math.round(fade * 255f) << 24 | 0xFFFFFF;
        graphics.fill(x0 + 2, y0 + 2, x0 + 2 + Math.round((x1 - x0 - 4) * currentProgress), y1 - 2, color);
        graphics.fill(x0 + 1, y0, x1 - 1, y0 + 1, color);
        graphics.fill(x0 + 1, y1, x1 - 1, y1 - 1, color);
        graphics.fill(x0, y0, x0 + 1, y1, color);
        graphics.fill(x1, y0, x1 - 1, y1, color);
    }
}
