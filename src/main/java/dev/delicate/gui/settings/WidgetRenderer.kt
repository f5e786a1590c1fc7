/*
 * Holds the shared spacing and timing constants, theme colours derived from the palette, and
 * helpers that draw the hover highlight and inset, width-truncated text. The colours are getters,
 * so every read reflects the palette's current values.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.GuiGraphicsExtractor

object WidgetRenderer {
    const val ITEM_INSET = 9
    const val TEXT_PADDING = 6
    const val DISABLED_ALPHA = 0.45f
    const val CHECKBOX_SIZE = 8
    const val ANIMATION_SPEED = 14f

    const val BLINK_PERIOD_MS = 500L

    val backgroundColor: Int get() = ColorPalette.mixColor(ColorPalette.textColor, ColorPalette.sliderTrackColor, 0.25f)
    val textColor: Int get() = ColorPalette.textColor
    val accentColor: Int get() = ColorPalette.sliderTrackColor
    val mutedColor: Int get() = ColorPalette.sliderFillColor
    /**
     * Switches every 500 ms: at 1200 ms, 1200 / 500 = 2 is even, so "_" is shown, and at 1600 ms
     * it becomes a space.
     */
    val cursor: String get() = if (System.currentTimeMillis() / BLINK_PERIOD_MS % 2 == 0L) "_" else " "

    fun drawHighlight(extractor: GuiGraphicsExtractor, x: Int, y: Int, width: Int, height: Int, alpha: Float) {
        if (alpha <= 0.002f) {
            return
        }

        // Starts CHECKBOX_SIZE - 3 = 5 px in from x, the same left edge ListSettingWidget uses for
        // its row hover fill.
        ShapeRenderer.fillRectFloat(
            extractor,
            x + CHECKBOX_SIZE - 3f,
            y.toFloat(),
            x + width.toFloat(),
            y.toFloat() + height,
            ColorPalette.withAlpha(ColorPalette.tooltipColor, alpha * 0.8f)
        )
    }

    fun drawLabel(
        extractor: GuiGraphicsExtractor,
        font: net.minecraft.client.gui.Font,
        text: String,
        x: Int,
        y: Int,
        maxX: Int,
        alpha: Float = 0f,
        active: Boolean = false
    ): Int {
        val textX = x + ITEM_INSET
        // Text is cut to the space left before maxX, and to zero width when maxX is already left
        // of the inset start.
        val label = WidgetDrawer.truncateText(font, text, (maxX - textX).coerceAtLeast(0))
        // An active label blends primary into glow colour, and any other label blends background
        // into text colour, both by alpha.
        drawGuiText(extractor, font, label, textX, y, if (active) ColorPalette.mixColor(ColorPalette.primaryColor, ColorPalette.glowColor, alpha) else ColorPalette.mixColor(backgroundColor, textColor, alpha))
        // Returns the right edge of the drawn label so callers can place content after it.
        return textX + getTextWidth(font, label)
    }

    fun drawText(
        extractor: GuiGraphicsExtractor,
        font: net.minecraft.client.gui.Font,
        text: String,
        x: Int,
        y: Int,
        maxX: Int,
        color: Int
    ) {
        val textX = x + ITEM_INSET
        drawGuiText(extractor, font, WidgetDrawer.truncateText(font, text, (maxX - textX).coerceAtLeast(0)), textX, y, color)
    }
}
