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

/**
 * Width and height are set in measure and read when drawing, so measure must run before
 * renderContent.
 */
class Watermark(module: Module) : HudElement(
    module,
    id = "watermark",
    title = "Watermark",
    defaultHorizontal = HudEditor.HorizontalAlign.LEFT,
    defaultVertical = HudEditor.VerticalAlign.TOP,
    defaultOffsetX = 4,
    defaultOffsetY = 4
) {
    private val watermarkColor =
        colorSetting("Watermark Color", default = ModColor(170, 170, 255, 255))
    private val showVersion =
        booleanSetting("Version", "Show the version beside the name", true)
    private var nameWidth = 0
    private var versionWidth = 0

    override fun measure(font: Font) {
        nameWidth = font.getTextWidth("Delicate")
        // Includes the 5-pixel gap before the version; zero when hidden so the box shrinks to the
        // name alone.
        versionWidth = if (showVersion.get()) font.getTextWidth(DelicateMod.VERSION) + 5 else 0
        // 4 pixels of padding on each side, e.g. name 40 + version 20 + gap 5 + 8 = 73.
        position.width = nameWidth + versionWidth + 8
        position.height = font.lineHeight + 8
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderBackground(extractor, context)
        val textY = position.y + 4
        val baseColor = watermarkColor.computeColor().argb

        extractor.drawGuiText(font, "Delicate", position.x + 4, textY, baseColor)
        if (showVersion.get()) {
            // Version text is dimmed to 75% brightness and 80% alpha of the name colour.
            val farColor = ShapeRenderer.ColorUtil.withAlphaScaled(
                ShapeRenderer.ColorUtil.scaleBrightness(baseColor, 0.75f), 0.8f
            )
            // Same 4 padding plus 5 gap that measure counted, so the text fits the measured box.
            extractor.drawGuiText(font, DelicateMod.VERSION, position.x + 4 + nameWidth + 5, textY, farColor)
        }
    }
}
