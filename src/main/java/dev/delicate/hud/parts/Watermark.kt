/*
 * Draws a top-left HUD label reading "Delicate", optionally followed by the mod version in a
 * dimmer shade of the configured color. measure caches text widths and sets the box size;
 * renderContent places the version using the cached name width, so measure must run first.
 */
package dev.delicate.hud.parts

import dev.delicate.DelicateMod
import dev.delicate.gui.HudEditor
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

class Watermark(module: Module) : HudElement(
    module,
    key = "watermark",
    displayName = "Watermark",
    align = HudEditor.HorizontalAlign.LEFT,
    anchor = HudEditor.VerticalAlign.TOP,
    offsetX = 4,
    offsetY = 4
) {
    private val watermarkColor =
        colorSetting("Watermark Color", defaultValue = ModColor(170, 170, 255, 255))
    private val showVersion =
        booleanSetting("Version", "Show the version beside the name", true)
    private var nameWidth = 0
    private var versionWidth = 0

    override fun measure(font: Font) {
        nameWidth = getTextWidth(font, "Delicate")
        // Adds a 5-pixel gap before the version; a hidden version adds no width.
        versionWidth = if (showVersion.value) getTextWidth(font, DelicateMod.VERSION) + 5 else 0
        // 4-pixel padding per side: a name of 40 plus a version of 25+5 gives a width of 78.
        position.baseWidth = nameWidth + versionWidth + 8
        position.baseHeight = font.lineHeight + 8
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderBackground(extractor, context)
        val textY = position.screenY + 4
        val baseColor = watermarkColor.computeColor().argb

        drawGuiText(extractor, font, "Delicate", position.screenX + 4, textY, baseColor)
        if (showVersion.value) {
            // Brightness is scaled to 75% and alpha to 80% of the name color.
            val farColor = ShapeRenderer.withAlphaScaled(
                ShapeRenderer.scaleBrightness(baseColor, 0.75f), 0.8f
            )
            // This gap of 5 matches the one counted in measure.
            drawGuiText(extractor, font, DelicateMod.VERSION, position.screenX + 4 + nameWidth + 5, textY, farColor)
        }
    }
}
