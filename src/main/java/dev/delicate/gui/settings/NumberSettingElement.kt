/*
 * Edits an IntSetting or FloatSetting through a slider and an optional typed value. Clicking or
 * dragging maps the mouse onto the slider track as a fraction of the setting's range. Mouse button
 * 3 opens a text buffer instead. Typing and paste only change that buffer. The setting is written
 * only when focus is lost through setFocused(false), after the text is parsed and clamped.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.ModulePanel
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.Setting
import dev.delicate.render.ShapeRenderer
import dev.delicate.util.FloatFormatter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent

/** Slider row with a numeric text input opened by mouse button 3. */
class NumberSettingElement(setting: Setting<*>) : SettingWidget<Setting<*>>(setting) {
    /**
     * Null means the row is not in text-edit mode; otherwise it holds the digits typed so far.
     */
    private var editBuffer: String? = null
    /**
     * While true, the next typed character or paste replaces the whole buffer instead of appending
     * to it, and the text is drawn in the primary colour.
     */
    private var replaceOnType = false
    /**
     * Left edge of the track and its scaled width, both in the host's local units, stored at click
     * time so that onDrag can turn a position into a fraction.
     */
    private var dragOrigin = 0.0
    private var dragScale = 1.0

    /**
     * The slider position, as the fraction of the setting's range reported by cycleFraction.
     */
    private val numericValue: Float
        get() = when (val s = setting) {
            is IntSetting -> s.cycleFraction()
            else -> (s as FloatSetting).cycleFraction()
        }

    private val displayText: String
        get() = when (val s = setting) {
            is IntSetting -> s.value.toString()
            else -> FloatFormatter.formatTrimmedHundredths((s as FloatSetting).value)
        }

    /**
     * Setting types other than these two are ignored.
     */
    private fun setNumericValue(value: Float) {
        when (val s = setting) {
            is IntSetting -> s.setFraction(value)
            is FloatSetting -> s.setFraction(value)
            else -> Unit
        }
    }

    /**
     * Example: with a line height of 9, the second term is 9 + 7 + 2 = 18; the row takes this or
     * the panel default plus 4, whichever is larger.
     */
    override fun getHeight(host: ComponentHost): Int =
        max(ModulePanel.defaultHeight + 4, host.font.lineHeight + VERTICAL_PADDING + 2)

    override fun renderContent(
        host: ComponentHost,
        extractor: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        mouseX: Double,
        mouseY: Double,
    ) {
        val font = host.font
        val hovered = host.hovered === this
        val editing = editBuffer != null && host.focused === this
        // Hover progress is at least the row's animation progress and goes straight to 1 while the
        // mouse is over the row.
        val hoverProgress = max(animatedProgress, if (hovered) 1f else 0f)
        val text = if (editing) editBuffer + WidgetRenderer.cursor else displayText
        val paddingRight = 9
        val paddingLeft = 9
        val textRight = x + width - paddingRight
        // Example: with a height of 22 and a line height of 9, this gives (22 - 9 - 7) / 2 = 3. On
        // short rows the offset never drops below 1 px.
        val textY = y + ((height - font.lineHeight - VERTICAL_PADDING) / 2).coerceAtLeast(1)
        // The value text is truncated to 45% of the row width, for example 90 px on a 200 px row,
        // and is right-aligned at textRight.
        val maxInputWidth = (width * 0.45f).toInt()
        val innerText = WidgetDrawer.truncateText(font, text, maxInputWidth)
        val innerTextWidth = getTextWidth(font, innerText)
        val innerStart = textRight - innerTextWidth
        WidgetRenderer.drawLabel(
            extractor,
            font,
            setting.name,
            x,
            textY,
            innerStart - 6,
            animatedProgress,
            host.isHighlighted(setting),
        )
        if (editing) {
            val h = font.lineHeight + 2
            ShapeRenderer.drawRoundedOutline(extractor, innerStart - 3f, textY - 1.5f, textRight + 3f, textY - 1.5f + h, ColorPalette.blurStrength, ColorPalette.selectedBackground)
            ShapeRenderer.drawRoundedOutline(extractor, innerStart - 3f, textY - 1.5f, textRight + 3f, textY - 1.5f + h, ColorPalette.blurStrength, ColorPalette.primaryColor)
        }
        val textColor = when {
            editing && replaceOnType -> ColorPalette.primaryColor
            editing -> WidgetRenderer.textColor
            else -> ColorPalette.mixColor(WidgetRenderer.accentColor, WidgetRenderer.textColor, hoverProgress)
        }
        drawGuiText(extractor, font, innerText, innerStart, textY, textColor)
        // The slider sits SMALL_GAP below the text and spans the same 9 px insets on both sides.
        WidgetDrawer.drawSlider(
            extractor,
            (x + paddingLeft).toFloat(),
            textY + font.lineHeight + SMALL_GAP.toFloat(),
            (x + width - paddingRight).toFloat(),
            numericValue,
            hoverProgress,
            1.5f,
        )
        if (animatedProgress > 0.5f || hovered) {
            extractor.requestCursor(Cursors.pointingHandCursor())
        }
    }

    override fun onClick(
        host: ComponentHost,
        x: Int,
        y: Int,
        width: Int,
        mouseX: Double,
        mouseY: Double,
        button: Int,
    ) {
        // The buffer is seeded with the displayed value and replace mode is set, so the first
        // keystroke overwrites the value rather than appending to it.
        if (button == 3) { // type a value
            editBuffer = displayText
            replaceOnType = true
            host.setFocused(this)
            return
        }
        val left = x + 9
        // Keeping the width at 1 or more avoids division by zero on very narrow rows. Example: x =
        // 0 and width = 218 give a 200 px track, and mouseX 59 gives (59 - 9) / 200 = 0.25.
        val trackWidth = (width - 18).coerceAtLeast(1)
        setNumericValue(((mouseX - left) / trackWidth).toFloat())
        // The origin goes through host.toLocal and the width is multiplied by host.scale, so
        // onDrag's position is compared in the same units.
        dragOrigin = host.toLocal(left.toDouble())
        dragScale = trackWidth * host.scale
        host.dragTarget = this
    }

    override fun onDrag(host: ComponentHost, mouseX: Double, mouseY: Double, position: Double) {
        setNumericValue(((position - dragOrigin) / dragScale).toFloat().coerceIn(0f, 1f))
    }

    override val isTextInput: Boolean get() = editBuffer != null

    override fun onCharTyped(host: ComponentHost, text: String) {
        // When not in edit mode the buffer is null and the input is ignored.
        val buffer = (if (replaceOnType) "" else editBuffer) ?: return
        // Only digits, '.', ',' and '-' are accepted, up to MAX_INPUT_LENGTH in total. A chunk
        // that fails either check is dropped whole and leaves replace mode unchanged.
        if (text.all { c -> c.isDigit() || c == '.' || c == ',' || c == '-' } &&
            buffer.length + text.length <= MAX_INPUT_LENGTH
        ) {
            editBuffer = buffer + text
            replaceOnType = false
        }
    }

    override fun onKeyPressed(host: ComponentHost, event: KeyEvent) {
        val buffer = editBuffer ?: return
        val base = if (replaceOnType) "" else buffer
        when {
            event.isPaste() -> {
                val clip = host.clipboard.filter { c -> c.isDigit() || c == '.' || c == ',' || c == '-' }
                // Disallowed clipboard characters are removed and the result is cut to
                // MAX_INPUT_LENGTH.
                editBuffer = (base + clip).take(MAX_INPUT_LENGTH)
                replaceOnType = false
            }
            // backspace
            event.key() == 42 && buffer.isNotEmpty() -> {
                // Backspace works on the seeded buffer even in replace mode, and it ends replace
                // mode.
                editBuffer = buffer.dropLast(1)
                replaceOnType = false
            }
            // escape: discard the input
            event.key() == 41 -> {
                // The buffer is cleared before focus is released, so a setFocused call that
                // follows finds nothing to commit.
                editBuffer = null
                host.setFocused(null)
            }
            // enter / keypad enter
            event.key() == 40 || event.key() == 88 -> {
                // Enter only releases focus and keeps the buffer, so setFocused(false) parses and
                // commits it.
                host.setFocused(null)
            }
        }
    }

    /** Commits the typed value (clamped to the setting's range) on blur. */
    override fun setFocused(focused: Boolean) {
        // Any focus change ends editing, but only losing focus goes on to parse and commit.
        val buffer = editBuffer ?: return
        editBuffer = null
        if (focused) return
        // A comma is read as a decimal point, so "1,5" becomes 1.5. Infinite and NaN results fail
        // the abs check. Unparsable text such as "-" keeps the old value.
        val parsed = buffer.replace(',', '.').toFloatOrNull()?.takeIf { f -> abs(f) <= Float.MAX_VALUE } ?: return
        when (val s = setting) {
            is IntSetting -> s.value = parsed.roundToInt().coerceIn(s.min, s.max)
            is FloatSetting -> s.value = parsed.coerceIn(s.min, s.max)
            else -> Unit
        }
    }

    companion object {
        private const val SLIDER_PADDING = 9
        private const val SMALL_GAP = 4
        private const val VERTICAL_PADDING = 7

        /**
         * This limit applies to both typing and paste.
         */
        private const val MAX_INPUT_LENGTH = 12
    }
}
