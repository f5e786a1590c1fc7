/*
 * Edits a bound ModColor through an HSV panel. bind() attaches the setting and seeds the hue from
 * its RGB. Each render() draws the panel and rewrites the hit rectangles that the mouse handlers
 * test. mousePressed chooses a region, mouseDragged keeps writing to the setting through
 * updateFromMouse, and mouseReleased ends the drag and marks the config dirty. The hue is held in
 * its own field because greys and black carry no hue in RGB, so editing saturation or brightness
 * to zero does not lose it.
 */
package dev.delicate.gui.kit

import dev.delicate.config.ConfigManager
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.drawText
import dev.delicate.gui.font.getPlainTextWidth
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ColorUtils
import dev.delicate.render.RoundedRectRenderer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/** Interactive HSV color picker panel (saturation/value box, hue bar, alpha bar, hex readout). */
class ColorPicker {
    companion object {
        const val GRADIENT_HEIGHT = 70
        const val PANEL_HEIGHT = 146

        /**
         * Tells updateFromMouse which control the current drag edits. REGION_NONE means no drag,
         * so mouseDragged and mouseReleased ignore input.
         */
        private const val REGION_NONE = -1
        private const val REGION_HUE = 0
        private const val REGION_SATURATION = 1
        private const val REGION_ALPHA = 2
    }

    var setting: ModColor? = null
        private set

    var label: String = ""
        private set

    private var hue = 0f
    private var activeRegion = REGION_NONE

    /**
     * Each array is x, y, width, height, as read by contains(). They stay all zero until the first
     * render, so before then no press can match a control. Despite the names, hueBounds covers the
     * saturation/brightness box and saturationBounds covers the hue strip.
     */
    private var hueBounds = IntArray(4)
    private var saturationBounds = IntArray(4)
    private var alphaBounds = IntArray(4)
    private var eyedropperBounds = IntArray(4)
    private var panelBounds = IntArray(4)

    fun hasSetting(): Boolean = setting != null

    fun bind(setting: ModColor, label: String) {
        this.setting = setting
        this.label = label
        // Index 0 of rgbToHsv is the hue; elsewhere indices 1 and 2 are used as saturation and
        // value.
        hue = ColorUtils.rgbToHsv(setting.red, setting.green, setting.blue)[0]
    }

    fun unbind() {
        setting = null
        activeRegion = REGION_NONE
    }

    fun render(
        extractor: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int,
        w: Int,
        mouseX: Int, mouseY: Int
    ) {
        // When unbound, nothing is drawn and the hit rectangles keep their previous values.
        val setting = this.setting ?: return
        val blurRadius = ColorPalette.blurRadius

        panelBounds = intArrayOf(x, y, w, PANEL_HEIGHT)

        // The finally block closes the batch even if a draw call throws, so later rendering never
        // runs inside an open batch.
        RoundedRectRenderer.beginBatch()
        try {
            ShapeRenderer.drawRoundedRing(
                extractor, x.toFloat(), (y + 2).toFloat(),
                (x + w).toFloat(), (y + PANEL_HEIGHT + 2).toFloat(),
                dev.delicate.gui.kit.ColorPalette.CORNER_RADIUS, 10F, ColorPalette.getScrimColor()
            )

            ShapeRenderer.drawRoundedRectFloat(
                extractor, x.toFloat(), y.toFloat(),
                (x + w).toFloat(), (y + PANEL_HEIGHT).toFloat(),
                dev.delicate.gui.kit.ColorPalette.CORNER_RADIUS, ColorPalette.borderColor
            )
        } finally {
            RoundedRectRenderer.endBatch()
        }

        WidgetDrawer.drawShadowedBox(extractor, x, y, x + w, y + PANEL_HEIGHT, dev.delicate.gui.kit.ColorPalette.CORNER_RADIUS, 0, ColorPalette.getDisabledColor(), false)

        val pad = 7
        val ix = x + pad
        val rightSide = x + w - pad
        val iw = rightSide - ix

        drawGuiText(extractor, font, label, ix, y + 6, ColorPalette.textColor)

        val hoverRadius = 13
        // The button is a 13-pixel square at the top-right inside the padding. For example, with x
        // 0 and w 200, rightSide is 193 and the square spans 180 to 193.
        eyedropperBounds = intArrayOf(rightSide - hoverRadius, y + 3, hoverRadius, hoverRadius)
        val hoverEyedropper = mouseX >= eyedropperBounds[0] &&
            mouseX < eyedropperBounds[0] + hoverRadius &&
            mouseY >= eyedropperBounds[1] &&
            mouseY < eyedropperBounds[1] + hoverRadius
        WidgetDrawer.drawIconButton(
            extractor, font, eyedropperBounds[0], eyedropperBounds[1], hoverRadius,
            Icons.EYEDROPPER_ICON, if (hoverEyedropper) 1f else 0f
        )
        if (hoverEyedropper) {
            extractor.requestCursor(Cursors.pointingHandCursor())
        }

        var gy = y + 20
        hueBounds = intArrayOf(ix, gy, iw, GRADIENT_HEIGHT)

        // ORing with -0x1000000 (0xFF000000) forces full alpha onto the RGB value returned by
        // hsvToRgb.
        val pureHue = -0x1000000 or ColorUtils.hsvToRgb(hue, 1f, 1f)
        // The box is a gradient from white to the pure hue, followed by a second pass drawn with
        // transparent and opaque black colors.
        ShapeRenderer.drawRoundedRectFloatGradient(
            extractor, ix.toFloat(), gy.toFloat(),
            rightSide.toFloat(), (gy + GRADIENT_HEIGHT).toFloat(), blurRadius,
            -0x1, pureHue
        )

        ShapeRenderer.drawRoundedRectFloat(
            extractor, ix.toFloat(), gy.toFloat(),
            rightSide.toFloat(), (gy + GRADIENT_HEIGHT).toFloat(), blurRadius,
            0x0, -0x1000000
        )
        WidgetDrawer.drawShadowedBox(
            extractor, ix, gy, rightSide, gy + GRADIENT_HEIGHT,
            blurRadius, 0, ColorPalette.blendColor(ColorPalette.accentColor, 48), false
        )

        val tint = ColorUtils.rgbToHsv(setting.red, setting.green, setting.blue)
        // Saturation maps to x and inverted value maps to y. For example, with saturation 0.5,
        // value 0.25 and iw 186, the cursor sits at ix+93 and gy+52.5, since 0.75 × 70 = 52.5.
        val cursorX = (ix + tint[1] * iw).toFloat()
        val cursorY = (gy + (1f - tint[2]) * GRADIENT_HEIGHT).toFloat()
        drawCursor(extractor, cursorX, cursorY, setting.withAlpha(255))

        // 78 is the 70-pixel box plus an 8-pixel gap.
        gy += 78
        val barHeight = 6
        // The hit area reaches 3 pixels above and below the 6-pixel bar, which makes grabbing
        // easier.
        saturationBounds = intArrayOf(ix, gy - 3, iw, barHeight + 6)

        // The hue strip is six gradient segments, each spanning a sixth of the hue range. Only the
        // first and last segments pass nonzero corner values.
        for (i in 0 until 6) {
            val sx1 = ix + iw.toFloat() * i / 6f
            val sx2 = ix + iw.toFloat() * (i + 1) / 6f
            val hueA = -0x1000000 or ColorUtils.hsvToRgb(i.toFloat() / 6f, 1f, 1f)
            val hueB = -0x1000000 or ColorUtils.hsvToRgb((i + 1).toFloat() / 6f % 1f, 1f, 1f)

            val corners = when (i) {
                0 -> 9
                5 -> 6
                else -> 0
            }

            // For the last segment, hueB would wrap to hue 0 because (6/6) % 1 = 0, so the end
            // color comes from hue 0.9999 instead.
            ShapeRenderer.drawRoundedRectFloatGradient(
                extractor, sx1, gy.toFloat(), sx2, (gy + barHeight).toFloat(),
                barHeight / 2f, hueA, if (i == 5) -0x1000000 or ColorUtils.hsvToRgb(0.9999f, 1f, 1f) else hueB, corners
            )
        }

        // The hue cursor sits at ix + hue × iw. Since hue is clamped to at most 0.9999, it stays
        // on the strip.
        drawCursor(extractor, (ix + hue * iw), (gy + barHeight / 2f).toFloat(), pureHue)

        gy += barHeight + 10
        alphaBounds = intArrayOf(ix, gy - 3, iw, barHeight + 6)

        val tintRgb = setting.rgb
        // The checkerboard sits behind a gradient that ends in the fully opaque color, so partial
        // alpha shows as see-through.
        WidgetDrawer.drawCheckerboardPanel(
            extractor, ix, gy, iw, barHeight, tintRgb, barHeight / 2f
        )

        ShapeRenderer.drawRoundedRectFloatGradient(
            extractor, ix.toFloat(), gy.toFloat(),
            rightSide.toFloat(), (gy + barHeight).toFloat(), barHeight / 2f,
            tintRgb, -0x1000000 or tintRgb
        )

        // The alpha cursor x is alpha / 255 of the bar width, so alpha 255 lands at the right
        // edge.
        drawCursor(extractor, (ix + setting.alpha / 255f * iw), (gy + barHeight / 2f).toFloat(), -0x1000000 or tintRgb)

        gy += barHeight + 9
        // Alpha is omitted when the color is opaque. For example, 255,128,0 at alpha 255 gives
        // "#FF8000", and at alpha 128 gives "#FF800080".
        val hex = if (setting.alpha == 255) {
            "#%02X%02X%02X".format(setting.red, setting.green, setting.blue)
        } else {
            "#%02X%02X%02X%02X".format(setting.red, setting.green, setting.blue, setting.alpha)
        }

        WidgetDrawer.drawCheckerboardPanel(extractor, ix, gy, 14, 10, setting.argb)

        drawText(extractor, font, hex, ix + 20, gy + 1, ColorPalette.sliderTrackColor)

        // Integer division truncates, so alpha 128 gives 12800 / 255 = 50 and the label reads
        // "50%".
        val opacity = "${(setting.alpha * 100 / 255)}%"
        drawText(
            extractor, font, opacity,
            rightSide - getPlainTextWidth(font, opacity), gy + 1,
            ColorPalette.sliderFillColor
        )
    }

    /**
     * Draws a translucent dark ring, a white circle, and a smaller circle filled with the given
     * color on top.
     */
    private fun drawCursor(extractor: GuiGraphicsExtractor, cx: Float, cy: Float, color: Int) {
        ShapeRenderer.drawRoundedRing(
            extractor, cx - 3.5f, cy - 3.5f,
            cx + 3.5f, cy + 3.5f, 3.5f, 1.5f, 0x60000000
        )
        ShapeRenderer.drawCircle(extractor, cx, cy, 7f, -0x1)
        ShapeRenderer.drawCircle(extractor, cx, cy, 4.5f, color)
    }

    /**
     * Hits are tested in this order: eyedropper, box, hue strip, alpha bar, then the rest of the
     * panel. A press on the rest of the panel is consumed without any change. A press outside the
     * panel unbinds and returns false, leaving the click to the caller.
     */
    fun mousePressed(mouseX: Double, mouseY: Double): Boolean {
        if (setting == null) return false

        // Checked first, so the button wins wherever it overlaps other areas.
        if (contains(eyedropperBounds, mouseX, mouseY)) {
            unbind()
            return true
        }
        if (contains(hueBounds, mouseX, mouseY)) {
            activeRegion = REGION_HUE
        } else if (contains(saturationBounds, mouseX, mouseY)) {
            activeRegion = REGION_SATURATION
        } else if (contains(alphaBounds, mouseX, mouseY)) {
            activeRegion = REGION_ALPHA
        } else if (contains(panelBounds, mouseX, mouseY)) {
            return true
        } else {
            unbind()
            return false
        }
        // Applying the value on press means a single click without dragging already sets it.
        updateFromMouse(mouseX, mouseY)
        return true
    }

    fun mouseDragged(mouseX: Double, mouseY: Double): Boolean {
        if (activeRegion == REGION_NONE) return false
        updateFromMouse(mouseX, mouseY)
        return true
    }

    fun mouseReleased(): Boolean {
        if (activeRegion == REGION_NONE) return false
        activeRegion = REGION_NONE
        // Saving is flagged once per drag, on release, rather than on every drag step.
        ConfigManager.markDirty()
        return true
    }

    private fun updateFromMouse(mouseX: Double, mouseY: Double) {
        val setting = this.setting ?: return
        when (activeRegion) {
            REGION_HUE -> {
                // In the box, x gives saturation and inverted y gives brightness, both clamped to
                // 0..1. For example, 93 pixels into a 186-wide box gives saturation 0.5.
                val sat = ((mouseX - hueBounds[0]) / hueBounds[2]).toFloat().coerceIn(0f, 1f)
                val bri = (1f - (mouseY - hueBounds[1]) / hueBounds[3]).toFloat().coerceIn(0f, 1f)
                applyRgb(setting, ColorUtils.hsvToRgb(hue, sat, bri))
            }
            REGION_SATURATION -> {
                // The hue is capped at 0.9999, matching the end color of the strip. Saturation and
                // value are taken from the current RGB so that only the hue changes.
                hue = ((mouseX - saturationBounds[0]) / saturationBounds[2]).toFloat().coerceIn(0f, 0.9999f)
                val hsv = ColorUtils.rgbToHsv(setting.red, setting.green, setting.blue)
                applyRgb(setting, ColorUtils.hsvToRgb(hue, hsv[1], hsv[2]))
            }
            REGION_ALPHA -> {
                // Halfway along the bar gives 127.5, which toInt truncates to 127. Points past
                // either end clamp to 0 or 255.
                setting.alpha = ((mouseX - alphaBounds[0]) / alphaBounds[2] * 255).toInt().coerceIn(0, 255)
            }
        }
    }

    private fun applyRgb(setting: ModColor, rgb: Int) {
        // The packed value is read as 0xRRGGBB, and the setting's alpha is left unchanged.
        setting.red = rgb shr 16 and 0xFF
        setting.green = rgb shr 8 and 0xFF
        setting.blue = rgb and 0xFF
    }

    /**
     * The rectangle is half-open: a point on the right or bottom edge counts as outside.
     */
    private fun contains(b: IntArray, mx: Double, my: Double): Boolean =
        mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]
}
