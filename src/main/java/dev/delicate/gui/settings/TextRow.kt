/*
 * A row that edits a StringSetting in place. Every accepted keystroke writes straight into
 * setting.value rather than into a draft. Clicking calls edit, which takes focus and snapshots the
 * value, so escape can restore it. Enter only drops focus and keeps the edits.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Widgets
import dev.delicate.module.setting.StringSetting

import kotlin.math.max

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent

/** String row; click to edit. */
internal class TextRow(setting: StringSetting) : SettingRow<StringSetting>(setting) {
    /**
     * Value at the start of editing, restored by escape.
     */
    private var original = ""

    override fun paint(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double) {
        val font = host.font
        val top = y + (h - font.lineHeight) / 2
        val right = x + w - 8 + 2
        val labelEnd = RowKit.drawName(context, font, setting.name, x, top, x + w / 2 - 6, hover, host.highlighted(setting))
        // The field starts at whichever is further right: 6 pixels past the label, or a third of
        // the row width.
        val boxX = max(labelEnd + 6, x + w / 3)
        // Half-open hover test with a 2-pixel vertical margin, matching the field box.
        val fieldHovered = mx in boxX.toDouble()..<right.toDouble() && my in (y + 2).toDouble()..<(y + h - 2).toDouble()
        Widgets.field(
            context, font, boxX, y + 2, right - boxX, h - 4, setting.value, "empty",
            host.focused == this, if (fieldHovered) 1f else 0f
        )
        if (fieldHovered) context.requestCursor(Cursors.TEXT)
    }

    override fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) = edit(host)

    fun edit(host: RowHost) {
        host.focus(this)
        original = setting.value
    }

    override val takesText get() = true

    override fun charTyped(host: RowHost, text: String) {
        // A chunk containing control characters, or one that would exceed maxLength, is dropped
        // whole.
        if (text.all { !it.isISOControl() } && setting.value.length + text.length <= setting.maxLength) setting.value += text
    }

    override fun keyPressed(host: RowHost, input: KeyEvent) {
        when {
            // Pasted text loses control characters, and the result is cut to maxLength.
            input.isPaste -> setting.value = (setting.value + host.clipboard.filterNot { it.isISOControl() }).take(setting.maxLength)
            // backspace
            input.key == 42 && setting.value.isNotEmpty() ->
                setting.value = if (input.hasControlDown()) setting.value.trimEnd().dropLastWhile { !it.isWhitespace() } else setting.value.dropLast(1)

            // escape
            input.key == 41 -> {
                setting.value = original
                host.focus(null)
            }

            // enter / keypad enter
            input.key == 40 || input.key == 88 -> host.focus(null)

            else -> {}
        }
    }
}
