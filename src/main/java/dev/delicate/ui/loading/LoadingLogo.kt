/*
 * Draws a centered loading logo and a thin progress bar under it, both sized from the current GUI
 * dimensions. registerTexture binds a LogoTexture to the shared texture identifier, which drawLogo
 * later draws by that identifier, so registration must happen before drawing. computeLogoSize and
 * computeLogoY set the logo's size and position, and drawProgress places its bar relative to them.
 * The texture image is read from the classpath rather than from the resource manager.
 */
package dev.delicate.ui.loading

import com.mojang.blaze3d.platform.NativeImage
import dev.delicate.config.GlobalSettings
import java.io.IOException
import java.io.InputStream
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.MipmapStrategy
import net.minecraft.client.renderer.texture.ReloadableTexture
import net.minecraft.client.renderer.texture.TextureContents
import net.minecraft.client.renderer.texture.TextureManager
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.resources.ResourceManager

object LoadingLogo {
    val texture: Identifier = Identifier.fromNamespaceAndPath("delicate", "loading/mark")

    private const val LOGO_PATH = "/assets/logo.png"
    private const val TEXTURE_SIZE = 256
    private const val SIZE_RATIO = 0.22f
    private const val MAX_SIZE = 64

    fun registerTexture(manager: TextureManager) {
        manager.registerAndLoad(texture, LogoTexture())
    }

    fun getAlpha(): Int {
        return GlobalSettings.backgroundColor.withAlpha(255)
    }

    /**
     * OR-ing the tint with 0xFFFFFF forces the RGB bits to white, so only the tint's top byte
     * (alpha) changes the drawing.
     */
    fun drawLogo(extractor: GuiGraphicsExtractor, tint: Int) {
        val logoSize = computeLogoSize(extractor)
        val x = (extractor.guiWidth() - logoSize) / 2
        val y = computeLogoY(extractor)

        extractor.blit(
            RenderPipelines.GUI_TEXTURED,
            texture,
            x,
            y,
            0f,
            0f,
            logoSize,
            logoSize,
            TEXTURE_SIZE,
            TEXTURE_SIZE,
            TEXTURE_SIZE,
            TEXTURE_SIZE,
            tint or 0xFFFFFF
        )
    }

    fun drawProgress(extractor: GuiGraphicsExtractor, progress: Float, fade: Float) {
        // Returns early when fade is close to zero, since fade*255 would round to an alpha of 0 or
        // 1.
        if (fade <= 0.004f) return

        val logoSize = computeLogoSize(extractor)
        // Example: a logo size of 53 gives 79.5, which rounds to 80. The smallest logo, 24, gives
        // 36, which is raised to 40.
        val barWidth = (logoSize * 1.5f).roundToInt().coerceAtLeast(40)
        val x = (extractor.guiWidth() - barWidth) / 2
        val y = computeLogoY(extractor) + logoSize + 14
        val alphaValue = (fade * 255f).roundToInt().coerceIn(0, 255)

        // Faint white track behind the progress bar
        extractor.fill(x, y, x + barWidth, y + 1, (alphaValue * 28 / 255 shl 24) or 0xFFFFFF)

        // Progress is clamped to [0, 1]. Example: 0.5 on an 80-wide bar fills 40.
        val filled = (barWidth * progress.coerceIn(0f, 1f)).roundToInt()
        if (filled > 0) {
            extractor.fill(
                x,
                y,
                x + filled,
                y + 1,
                GlobalSettings.accentColor.withAlpha(alphaValue)
            )
        }
    }

    /**
     * Example: a 320x240 GUI gives 240*0.22 = 52.8, which rounds to 53. The result is always
     * clamped to 24..64.
     */
    private fun computeLogoSize(extractor: GuiGraphicsExtractor): Int {
        return min(extractor.guiWidth(), extractor.guiHeight())
            .let { (it * SIZE_RATIO).roundToInt() }
            .coerceIn(24, MAX_SIZE)
    }

    private fun computeLogoY(extractor: GuiGraphicsExtractor): Int {
        // Centers the logo vertically, then lifts it 8 pixels. Example: height 240 and size 53
        // give 93 - 8 = 85.
        return (extractor.guiHeight() - computeLogoSize(extractor)) / 2 - 8
    }

    private class LogoTexture : ReloadableTexture(texture) {
        @Throws(IOException::class)
        override fun loadContents(manager: ResourceManager): TextureContents {
            // The return inside use leaves loadContents directly and closes the stream. A missing
            // resource gives null, which leads to the IOException.
            LoadingLogo::class.java.getResourceAsStream(LOGO_PATH)
                ?.use { inputStream: InputStream ->
                    return TextureContents(
                        NativeImage.read(inputStream),
                        TextureMetadataSection(true, true, MipmapStrategy.MEAN, 0.0f)
                    )
                }
                ?: throw IOException("Missing $LOGO_PATH")
        }
    }
}
