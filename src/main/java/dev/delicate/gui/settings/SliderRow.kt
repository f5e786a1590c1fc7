/*
 * A settings row for an IntSetting or FloatSetting that shows the name, the current value and a
 * slider track, and lets the user either drag along the track or type a number. A click with
 * button 3 opens a text draft in typed; any other button sets the value from the click position
 * and starts a drag. The click records the track's screen position and width so that dragTo can
 * map later screen coordinates back to a fraction. A typed draft changes the setting only when
 * blur is called with keep set, after parsing and clamping to the setting's range.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.Panel
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.Setting
import dev.delicate.render.Render2D
import dev.delicate.util.trimmedDecimal

import kotlin.math.roundToInt

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent

/** Numeric slider row that can also take a typed value. */
internal class SliderRow(setting: Setting<*>) : SettingRow<Setting<*>>(setting) {
    /**
     * Null while not typing; otherwise the draft text. takesText and the editing look in paint
     * both depend on it.
     */
    private var typed: String? = null
    /**
     * Set when a draft starts, so the first typed character or paste replaces the prefilled value
     * instead of appending to it.
     */
    private var fresh = false
    /**
     * Track origin and width in screen pixels, captured on click for use by dragTo.
     */
    private var dragScreenX = 0.0
    private var dragScreenW = 1.0

    /**
     * The row assumes an IntSetting or FloatSetting, because any other setting type fails the cast
     * to FloatSetting.
     */
    private val fraction get() = (setting as? IntSetting)?.fraction ?: (setting as FloatSetting).fraction

    /**
     * Int values show with no decimals, and float values go through trimmedDecimal.
     */
    private fun text() = (setting as? IntSetting)?.value?.toInt()?.toString() ?: (setting as FloatSetting).value.trimmedDecimal()

    private fun setFraction(f: Float) {
        when (setting) {
            is IntSetting -> setting.setFromFraction(f)
            is FloatSetting -> setting.setFromFraction(f)
            else -> {}
        }
    }

    /**
     * The row is as tall as the larger of the panel's setting height plus EXTRA and a text line
     * plus the track block, so it grows with a larger font.
     */
    override fun height(host: RowHost) = maxOf(Panel.SETTING_HEIGHT + EXTRA, host.font.lineHeight + BLOCK + 2)

    override fun paint(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double) {
        val font = host.font
        val dragging = host.dragging == this
        val editing = typed != null && host.focused == this
        // Highlight stays full while dragging, even after the pointer leaves the row.
        val hot = maxOf(hover, if (dragging) 1f else 0f)
        val value = if (editing) typed + RowKit.caret() else text()
        // Centres the text line and the track together, but never less than 1 pixel below the row
        // top.
        val top = y + ((h - font.lineHeight - BLOCK) / 2).coerceAtLeast(1)
        val right = x + w - INSET
        // The value may use at most 45% of the row width and is right-aligned at the inset edge,
        // with the name clipped 6 pixels before it.
        val shown = Widgets.fitHead(font, value, (w * 0.45f).toInt())
        val valueX = right - fontWidth(font, shown)
        RowKit.drawName(context, font, setting.name, x, top, valueX - 6, hover, host.highlighted(setting))
        if (editing) {
            val boxH = font.lineHeight + 2
            Render2D.fillRounded(context, valueX - 3f, top - 1.5f, right + 3f, top - 1.5f + boxH, Ui.controlRadius, Ui.surfaceSunken)
            Render2D.strokeRounded(context, valueX - 3f, top - 1.5f, right + 3f, top - 1.5f + boxH, Ui.controlRadius, Ui.accent)
        }
        val fg = when {
            // Accent colour shows that the prefilled draft will be replaced by the next input.
            editing && fresh -> Ui.accent
            editing -> RowKit.textOn
            else -> Ui.mix(RowKit.textOff, RowKit.textOn, hot)
        }
        drawFontShadow(context, font, shown, valueX, top, fg)
        val trackX0 = (x + INSET).toFloat()
        val trackX1 = (x + w - INSET).toFloat()
        Widgets.slider(context, trackX0, top + font.lineHeight + 4f, trackX1, fraction, hot, 1.5f)
        if (hover > 0.5f || dragging) context.requestCursor(Cursors.HAND)
    }

    override fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) {
        // Button 3 starts a draft prefilled with the current value and takes focus, with no drag.
        if (button == 3) {
            typed = text()
            fresh = true
            host.focus(this)
            return
        }
        val trackX = x + INSET
        val trackW = (w - INSET * 2).coerceAtLeast(1)
        // Example: with w 200 the track is 182 wide from x+9, so a click at x+100 gives 91/182,
        // which is 0.5. The fraction is not clamped here.
        setFraction(((mx - trackX) / trackW).toFloat())
        // dragTo receives screen X rather than row coordinates, so the track is stored projected
        // and scaled by uiScale.
        dragScreenX = host.projectX(trackX)
        dragScreenW = trackW * host.uiScale
        host.startDrag(this)
    }

    override fun dragTo(host: RowHost, mx: Double, my: Double, screenX: Double) {
        // Clamped so that dragging past either end pins the value at min or max.
        setFraction(((screenX - dragScreenX) / dragScreenW).toFloat().coerceIn(0f, 1f))
    }

    override val takesText get() = typed != null

    override fun charTyped(host: RowHost, text: String) {
        // A fresh draft starts from an empty base, and with no draft open the input is ignored.
        val base = (if (fresh) "" else typed) ?: return
        // A chunk with any disallowed character, or one that would pass 12 characters, is dropped
        // whole.
        if (text.all { it.isDigit() || it == '.' || it == ',' || it == '-' } && base.length + text.length <= MAX_CHARS) {
            typed = base + text
            fresh = false
        }
    }

    override fun keyPressed(host: RowHost, input: KeyEvent) {
        val current = typed ?: return
        val base = if (fresh) "" else current
        when {
            input.isPaste -> {
                // Paste keeps only digits and separators and cuts the result to MAX_CHARS.
                typed = (base + host.clipboard.filter { it.isDigit() || it == '.' || it == ',' || it == '-' }).take(MAX_CHARS)
                fresh = false
            }

            // backspace
            input.key == 42 && current.isNotEmpty() -> {
                // Works on current even when the draft is fresh, so it trims the prefilled value
                // instead of clearing it.
                typed = current.dropLast(1)
                fresh = false
            }

            // escape
            input.key == 41 -> {
                // Clears the draft before dropping focus, so nothing is left to commit.
                typed = null
                host.focus(null)
            }

            // enter / keypad enter
            input.key == 40 || input.key == 88 -> host.focus(null)
        }
    }

    override fun blur(keep: Boolean) {
        val current = typed ?: return
        typed = null
        // keep false discards the draft.
        if (!keep) return
        // Example: "1,5" becomes 1.5. Text such as "-" fails to parse, and the setting is left
        // unchanged.
        val parsed = current.replace(',', '.').toFloatOrNull()
        if (parsed == null || !parsed.isFinite()) return; when (setting) {
        is IntSetting -> setting.value = parsed.roundToInt().coerceIn(setting.min, setting.max)
        is FloatSetting -> setting.value = parsed.coerceIn(setting.min, setting.max)
        else -> {}
    }
    }

    private companion object {
        const val INSET = 9
        const val EXTRA = 4
        const val BLOCK = 7
        const val MAX_CHARS = 12
    }
}
