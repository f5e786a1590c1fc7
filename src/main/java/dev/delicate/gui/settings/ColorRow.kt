package dev.delicate.gui.settings

import dev.delicate.gui.Panel
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ColorMath
import dev.delicate.render.ColorSource
import dev.delicate.render.Render2D
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * The colour swatch row with its expandable picker, custom colour or a shared source name, with the
 * name and swatch always in view. The picker is a saturation and value square with a hue and alpha
 * bar under it.
 */
class ColorRow(setting: ColorSetting) : SettingRow<ColorSetting>(setting) {
    var expanded = false
    private var hue = 0f
    private var hueFor = -1
    private var dragging = Part.SQUARE
    private var pickX = 0
    private var pickW = 1
    private var squareTop = 0
    private var squareH = 1
    /** What the last copy or paste did, shown in this row for a beat. */
    private var note = ""
    private var noteOk = true
    private var noteAt = 0L

    /**
     * The header row, the square, then the hue, alpha and Sync rows.
     */
    override fun height(host: RowHost): Int =
        if (expanded) Panel.SETTING_HEIGHT + SQUARE_H + Panel.SETTING_HEIGHT * 3 else Panel.SETTING_HEIGHT

    /**
     * The name stays in the header row even when the picker is open.
     */
    override fun labelHeight(height: Int): Int = minOf(height, Panel.SETTING_HEIGHT)

    /**
     * RGB alone cannot give back the hue of a grey, so the hue used by the last edit is kept while
     * the colour is unchanged. Without this, the hue bar and the square would jump when saturation
     * or value is dragged to zero.
     */
    private fun shownHue(): Float {
        val c = setting.custom
        return if (c.rgb == hueFor) hue else ColorMath.rgbToHsv(c.r, c.g, c.b)[0]
    }

    /** Sets the custom colour from hue, saturation and value and remembers the hue it was made with. */
    private fun applyHsv(h: Float, s: Float, v: Float) {
        val rgb = ColorMath.hsvToRgb(h, s, v)
        setting.setRgb((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
        hue = h
        hueFor = setting.custom.rgb
    }

    override fun paint(
        host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double,
    ) {
        val tr = host.font
        // The swatch shows the effective value, which may follow a shared source. The picker
        // always edits the custom colour.
        val shown = setting.value
        val col = setting.custom
        val rowH = Panel.SETTING_HEIGHT
        val chevronPad = 8
        val chevron = 9
        val chevronX = x + w - chevronPad - chevron + 2

        // The swatch sits just left of the chevron, a little wider than it is tall.
        val swatchH = rowH - 7
        val swatchW = swatchH + 6
        val swatchX = chevronX - 3 - swatchW
        val textY = y + (rowH - tr.lineHeight) / 2

        // A copy or paste note takes the space it needs and the name gives up whatever is left, so
        // neither is ever cut off at the other.
        val note = freshNote()
        val highlight = host.highlighted(setting)
        if (note == null) {
            RowKit.drawName(context, tr, setting.name, x, textY, swatchX - 6, hover, highlight)
        } else {
            // The note is right-aligned against the swatch, and the name is clipped to the space
            // left over.
            val noteX = swatchX - 6 - fontWidth(tr, note)
            RowKit.drawName(context, tr, setting.name, x, textY, noteX - 6, hover, highlight)
            drawFontShadow(context, tr, note, noteX, textY, if (noteOk) Ui.accent else Ui.danger)
        }
        Widgets.swatch(context, swatchX, y + (rowH - swatchH) / 2, swatchW, swatchH, shown.argb,
            min(Ui.controlRadius, swatchH / 2f))
        Icons.draw(context, tr, if (expanded) '\ue06d' else '\ue06f', chevronX, y + (rowH - chevron) / 2,
            Ui.mix(RowKit.textDim, RowKit.textOn, hover))

        if (!expanded) return
        val px1 = x + PICK_INSET
        val px2 = x + w - PICK_INSET
        val pw = px2 - px1
        val svTop = y + rowH + PICK_PAD
        val svBottom = y + rowH + SQUARE_H - PICK_PAD
        val displayHue = shownHue()

        // Saturation goes right and value goes up. The clicks map against this same rectangle.
        val r = Ui.controlRadius
        val hueArgb = argb(displayHue, 1f, 1f)
        Render2D.fillRoundedH(context, px1, svTop, px2, svBottom, r, 0xFFFFFFFF.toInt(), hueArgb)
        Render2D.fillRounded(context, px1, svTop, px2, svBottom, r, 0, 0xFF000000.toInt())
        Render2D.strokeRounded(context, px1, svTop, px2, svBottom, r, Ui.alpha(Ui.text, 48))

        // A ring on the chosen point, drawn in the colour it picked.
        val hsv = ColorMath.rgbToHsv(col.r, col.g, col.b)
        val svMarkX = px1 + hsv[1] * pw
        val svMarkY = svTop + (1f - hsv[2]) * (svBottom - svTop)
        // The ring is forced opaque so it shows the colour itself, not its alpha.
        marker(context, svMarkX, svMarkY, 0xFF000000.toInt() or col.rgb)

        // Hue across the full colour wheel.
        val stripH = 6f
        val hueY = (y + rowH + SQUARE_H) + rowH / 2f
        val hueTop = hueY - stripH / 2f
        val hueBottom = hueY + stripH / 2f
        for (seg in 0 until HUE_STOPS) {
            // Each of the six segments is a gradient between two neighbouring hue stops, for
            // example 0 to 1/6 for the first one.
            val seg1 = px1 + pw.toFloat() * seg / HUE_STOPS
            val seg2 = px1 + pw.toFloat() * (seg + 1) / HUE_STOPS
            val c1 = argb(seg.toFloat() / HUE_STOPS, 1f, 1f)
            val c2 = argb((seg + 1).toFloat() / HUE_STOPS, 1f, 1f)
            // Only the first and last segments round their outer ends.
            val ends = when (seg) {
                0 -> 9
                HUE_STOPS - 1 -> 6
                else -> 0
            }
            Render2D.fillRoundedH(context, seg1, hueTop, seg2, hueBottom, stripH / 2f, c1, c2, ends)
        }
        marker(context, px1 + displayHue * pw, hueY, hueArgb)

        // Alpha over the chosen colour, dragged like the hue bar above.
        val alphaY = hueY + rowH
        val alphaTop = alphaY - stripH / 2f
        val rgb = col.rgb
        // The bar ends fully opaque at the right, matching the marker at alpha 255.
        Widgets.swatch(context, px1, alphaTop.roundToInt(), pw, stripH.toInt(), rgb, stripH / 2f)
        Render2D.fillRoundedH(context, px1, alphaTop.roundToInt(), px2, alphaTop.roundToInt() + stripH, stripH / 2f,
            rgb, 0xFF000000.toInt() or rgb)
        marker(context, px1 + col.a / 255f * pw, alphaY, 0xFF000000.toInt() or rgb)

        // The Sync row, with the shared source name on the right, dim for custom and accent once a
        // source is chosen.
        val sy = y + rowH + SQUARE_H + rowH * 2
        val hovered = mx >= x && mx < x + w && my >= sy && my < sy + rowH
        val sourceY = sy + (rowH - tr.lineHeight) / 2
        drawFontShadow(context, tr, "Sync", x + PICK_INSET, sourceY, if (hovered) RowKit.textOn else RowKit.setText)
        val label = setting.source.display
        val labelColor = if (setting.source == ColorSource.CUSTOM) RowKit.textDim else Ui.accent
        // This is the same x as the header chevron, so the two arrows line up.
        val arrowX = x + w - chevronPad - chevron + 2
        drawFontShadow(context, tr, label, arrowX - 1 - fontWidth(tr, label), sourceY, labelColor)
        Icons.draw(context, tr, '\ue06f', arrowX, sy + (rowH - chevron) / 2, Ui.fade(labelColor, 0.6f))
    }

    /** The picker's little ring, a shadow under a white rim around the colour it sits on. */
    private fun marker(context: GuiGraphicsExtractor, cx: Float, cy: Float, argb: Int) {
        Render2D.softShadow(context, cx - 3.5f, cy - 3.5f, cx + 3.5f, cy + 3.5f, 3.5f, 1.5f, 0x60000000)
        Render2D.disc(context, cx, cy, 7f, 0xFFFFFFFF.toInt())
        Render2D.disc(context, cx, cy, 4.5f, argb)
    }

    override fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) {
        val rowH = Panel.SETTING_HEIGHT
        val rel = (my - y).toInt() - rowH
        if (rel < 0) {
            expanded = !expanded
            return
        }
        if (rel >= SQUARE_H + rowH * 2) {
            // The Sync row: cycle the shared source this colour follows.
            val order = ColorSource.entries
            // Sources are cycled in declaration order and wrap back to the first.
            setting.source = order[(setting.source.ordinal + 1) % order.size]
            return
        }
        // dragTo gets no row geometry, so it is stored here. It must match the rectangle paint
        // uses. The width is kept at least 1 so the division in dragTo never hits zero.
        pickX = x + PICK_INSET
        pickW = (w - PICK_INSET * 2).coerceAtLeast(1)
        squareTop = y + rowH + PICK_PAD
        squareH = SQUARE_H - PICK_PAD * 2
        // Bands below the header are the square, then one row each for hue and alpha. The Sync row
        // was already handled above.
        dragging = when {
            rel < SQUARE_H -> Part.SQUARE
            rel < SQUARE_H + rowH -> Part.HUE
            else -> Part.ALPHA
        }
        dragTo(host, mx, my, 0.0)
        host.startDrag(this)
    }

    override fun dragTo(host: RowHost, mx: Double, my: Double, screenX: Double) {
        // The pointer is clamped to the picker's width, so a drag past either end stops at 0 or 1.
        val f = (((mx - pickX) / pickW).toFloat().coerceIn(0f, 1f))
        val c = setting.custom
        when (dragging) {
            // The hue comes from shownHue rather than the RGB, so dragging into the grey edge
            // keeps the hue. Value is flipped because the square draws value rising upward.
            Part.SQUARE -> applyHsv(shownHue(), f, (1f - (my - squareTop) / squareH).toFloat().coerceIn(0f, 1f))
            Part.HUE -> {
                val hsv = ColorMath.rgbToHsv(c.r, c.g, c.b)
                applyHsv(f, hsv[1], hsv[2])
            }
            // The fraction is truncated, so 255 is only reached at the far right end.
            Part.ALPHA -> setting.setAlpha((f * 255).toInt())
        }
    }

    /** Copies the shown colour to the clipboard as a hex string. */
    fun copy(host: RowHost) {
        val c = setting.value
        // Alpha is left out when it is 255, so "#1E50C8" is copied rather than "#1E50C8FF". Both
        // forms paste back the same colour.
        val hex = if (c.a == 255) "#%02X%02X%02X".format(c.r, c.g, c.b)
            else "#%02X%02X%02X%02X".format(c.r, c.g, c.b, c.a)
        host.clipboard = hex
        note("Copied $hex", true)
    }

    /**
     * Pastes a hex or rgb colour from the clipboard. The shared sources are flipped back to
     * Custom so the pasted colour actually takes.
     */
    fun paste(host: RowHost) {
        // Text with no alpha keeps the current custom alpha.
        val pasted = parseColor(host.clipboard, setting.custom.a)
        if (pasted == null) {
            note("Not a colour", false)
            return
        }
        setting.custom = pasted
        // The source is reset so the pasted custom colour is the one shown.
        setting.source = ColorSource.CUSTOM
        note("Pasted", true)
    }

    /** Shows a copy or paste note in the row, starting its time now. */
    private fun note(text: String, ok: Boolean) {
        note = text
        noteOk = ok
        noteAt = System.currentTimeMillis()
    }

    /** The note while it is still fresh, or null once it has been up for NOTE_MS. */
    private fun freshNote(): String? =
        note.takeIf { it.isNotEmpty() && System.currentTimeMillis() - noteAt < NOTE_MS }

    /** Which part of the picker a drag is moving. */
    private enum class Part { SQUARE, HUE, ALPHA }

    companion object {
        private const val SQUARE_H = 64
        private const val HUE_STOPS = 6
        private const val PICK_INSET = 9
        private const val PICK_PAD = 2
        private const val NOTE_MS = 1_200L

        private fun argb(h: Float, s: Float, v: Float): Int = 0xFF000000.toInt() or ColorMath.hsvToRgb(h, s, v)

        /** How the clipboard shortcuts of this row work. */
        const val CLIPBOARD_HINT: String = "Hover and press Ctrl+C to copy it as hex, or Ctrl+V to paste one in."

        /**
         * Finds a colour in text: hex as 3, 6 or 8 digits, written as #, 0x or bare, or as some rgb or
         * rgba, split by commas, spaces or semicolons, in brackets or not. Null when there is no colour
         * to find.
         */
        fun parseColor(text: String, alpha: Int): ModColor? {
            val raw = text.trim()
            if (raw.isEmpty()) return null
            // rgb(30, 80, 200) or 30, 80, 200, with the brackets and commas thrown away.
            val listed = if (raw.contains('(')) raw.substringAfter('(').substringBefore(')') else raw
            val numbers = listed.split(',', ' ', ';').filter { it.isNotBlank() }
            if (numbers.size in 3..4 && numbers.all { it.trim().toIntOrNull()?.let { v -> v in 0..255 } == true }) {
                val n = numbers.map { it.trim().toInt() }
                return ModColor(n[0], n[1], n[2], if (n.size > 3) n[3] else alpha)
            }
            val code = raw.startsWith("0x", ignoreCase = true)
            // A 0x prefix takes only 6 or 8 digits, and 8 are read as AARRGGBB. A # or bare prefix
            // takes 3, 6 or 8 digits, and 8 are read as RRGGBBAA, the order copy writes. Lengths
            // 1, 2, 4, 5 and 7 fall through to null.
            val hex = if (code) raw.substring(2) else raw.removePrefix("#")
            if (hex.isEmpty() || hex.length > 8 || !hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                return null
            }
            // At most 8 hex digits, so the value always fits in a Long.
            val v = hex.toLong(16)
            return when {
                // Each short digit is doubled, so "#F80" gives 255, 136, 0.
                hex.length == 3 && !code -> ModColor(
                    ((v shr 8) and 0xF).toInt() * 17, ((v shr 4) and 0xF).toInt() * 17, (v and 0xF).toInt() * 17, alpha,
                )
                hex.length == 6 -> ModColor(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(),
                    (v and 0xFF).toInt(), alpha)
                hex.length == 8 && code -> ModColor(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(),
                    (v and 0xFF).toInt(), ((v shr 24) and 0xFF).toInt())
                hex.length == 8 -> ModColor(((v shr 24) and 0xFF).toInt(), ((v shr 16) and 0xFF).toInt(),
                    ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
                else -> null
            }
        }
    }
}
