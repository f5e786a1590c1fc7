/*
 * Draws the window kit's shared controls (buttons, value labels, centered tooltips and checkbox
 * highlights) on top of WidgetDrawer, ShapeRenderer and the colour palette. A button both paints
 * itself and records its rectangle in the caller's HitRegions under its action key, so click
 * handling run after drawing can map a point back to that action. fitsWidth measures labels the
 * same way buttons size themselves, so a caller can check whether a row of buttons fits before
 * drawing it. Hover state is animated per button, and a hovered button asks for the pointing-hand
 * cursor.
 */
package dev.delicate.gui.windows

import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.gui.kit.WidgetDrawer.ButtonStyle
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Reusable UI widget helpers: styled button, adaptive fit check, tooltip, label,
 * checkbox rendering.
 */
internal object Widgets {

    /**
     * Returns the width used, so a caller can step x along a row of buttons; the hover test uses
     * the same half-open edges as HitRegions.contains.
     */
    fun drawButton(
        extractor: GuiGraphicsExtractor,
        font: Font,
        hitRegions: HitRegions,
        id: String,
        action: String,
        x: Int,
        y: Int,
        text: String,
        ic: Char?,
        mouseX: Int,
        mouseY: Int,
        style: ButtonStyle = ButtonStyle.NORMAL,
        enabled: Boolean = true,
        width: Int = WidgetDrawer.measureLabelWidth(font, text, ic),
        height: Int = 16
    ): Int {
        val hovered = enabled && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
        // The animation is keyed by the id and action pair, so the same action drawn under two ids
        // fades on its own.
        val hoverAnim = Animations.animateToggle(id to action, hovered, 22f)
        WidgetDrawer.drawButton(extractor, font, x, y, width, height, text, ic, style, hoverAnim, enabled = enabled)
        // A disabled button records no region, so a click on it resolves to no action.
        if (enabled) hitRegions.putRegion(action, x, y, width, height)
        if (hovered) extractor.requestCursor(Cursors.pointingHandCursor())
        return width
    }

    /**
     * Example: labels measuring 30 and 40 with gap 4 total 74; an empty list totals 0, because the
     * gap count is clamped at zero.
     */
    fun fitsWidth(font: Font, actions: List<Pair<String, Char?>>, maxWidth: Int, gap: Int = 4): Boolean {
        var total = actions.sumOf { WidgetDrawer.measureLabelWidth(font, it.first, it.second) }
        total += gap * (actions.size - 1).coerceAtLeast(0)
        return total <= maxWidth
    }

    /**
     * Text is centered vertically in a 16-pixel row; the optional value tag ends exactly at x +
     * width and is lineHeight + 2 tall.
     */
    fun drawLabel(extractor: GuiGraphicsExtractor, font: Font, x: Int, labelY: Int, width: Int, text: String, value: Int? = null) {
        drawGuiText(extractor, font, text, x, labelY + (16 - font.lineHeight) / 2, ColorPalette.sliderFillColor)
        if (value != null) {
            val s = value.toString()
            val w = WidgetDrawer.measureTextWidth(font, s)
            WidgetDrawer.drawTag(extractor, font, x + width - w, labelY + (16 - font.lineHeight - 2) / 2, font.lineHeight + 2, s, ColorPalette.sliderTrackColor)
        }
    }

    fun drawTooltip(
        extractor: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        text: String?,
        icon: Char? = null
    ) {
        // With no height nothing is drawn, not even the background.
        if (height <= 0) return
        val radius = ColorPalette.blurStrength + 1f
        ShapeRenderer.drawRoundedRectFloat(extractor, x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), radius, ColorPalette.selectedBackground)
        ShapeRenderer.drawRoundedOutline(extractor, x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), radius, ColorPalette.blendColor(ColorPalette.accentColor, 16))

        if (text == null) return
        // Lines wrap to the width less 16 and are centered horizontally, leaving a margin at each
        // side.
        val textWidth = width - 16
        val lines = WidgetDrawer.wrapText(font, text, textWidth)
        // The icon (14 px) and lines (lineHeight + 2 each) are centered as one block; e.g. height
        // 60, lineHeight 9, two lines and an icon give (60 - 14 - 22) / 2 = 12, and anything
        // taller than the box is pinned 4 px below the top.
        var textY = y + (height - (if (icon != null) 14 else 0) - (lines.size * (font.lineHeight + 2))) / 2
        if (textY < y + 4) textY = y + 4

        if (icon != null) {
            Icons.drawIcon(extractor, font, icon, x + (width - 9) / 2, textY, ColorPalette.sliderKnobColor)
            textY += 14
        }
        for (line in lines) {
            val lw = getTextWidth(font, line)
            drawGuiText(extractor, font, line, x + (width - lw) / 2, textY, ColorPalette.sliderFillColor)
            textY += font.lineHeight + 2
        }
    }

    /**
     * Active draws a filled box plus a thin bar inset 4 px from the top and bottom at the left
     * edge; inactive draws only a hover fill faded by hoverAnim.
     */
    fun drawCheckbox(extractor: GuiGraphicsExtractor, x: Int, y: Int, width: Int, height: Int, active: Boolean, hoverAnim: Float) {
        val r = ColorPalette.blurStrength
        if (active) {
            ShapeRenderer.drawRoundedRectFloat(extractor, x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), r, ColorPalette.shadowColor)
            ShapeRenderer.drawRoundedRectFloat(extractor, x + 1.5f, y + 4f, x + 3f, y + height - 4f, 0.75f, ColorPalette.primaryColor)
        } else if (hoverAnim > 0.01f) {
            ShapeRenderer.drawRoundedRectFloat(extractor, x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), r, ColorPalette.withAlpha(ColorPalette.tooltipColor, hoverAnim))
        }
    }
}
