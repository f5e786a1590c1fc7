/*
 * Draws a label and a text field for a StringSetting, and writes each keystroke directly into the
 * setting while the row has focus. A click focuses the row and records the value at that moment.
 * Escape writes that recorded value back, while Enter just releases focus and keeps the edits.
 * Masked settings show asterisks while editing and describeValue's text otherwise.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.setting.StringSetting
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent

/** Click-to-edit text field row for [StringSetting], with optional masking and Esc-cancel. */
class TextSettingElement(setting: StringSetting) : SettingWidget<StringSetting>(setting) {
    /**
     * The value recorded at the start of editing, which Escape restores.
     */
    private var originalValue = ""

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
        val textY = y + (height - font.lineHeight) / 2
        val rightPadding = 8
        // The field's right edge sits 6 px inside the row.
        val inputRight = x + width - rightPadding + 2

        // The label is bounded to the left half of the row, and the returned value plus 6 marks
        // where the field may begin.
        val nameWidth = WidgetRenderer.drawLabel(
            extractor,
            font,
            setting.name,
            x,
            textY,
            x + width / 2 - 6,
            animatedProgress,
            host.isHighlighted(setting),
        ) + 6

        // The field starts at that point or at one third of the row width, whichever is further
        // right.
        val inputX = max(nameWidth, x + width / 3)
        // Hover uses the field's own box, inset 2 px from the top and bottom, and drives the field
        // highlight and the I-beam cursor.
        val hovered = mouseX >= inputX && mouseX < inputRight && mouseY >= y + 2 && mouseY < y + height - 2
        val editing = host.focused === this
        val display = when {
            !setting.masked -> setting.value
            // Example: a 40-character value shows 32 asterisks while editing.
            editing -> "*".repeat(min(setting.value.length, MAX_LENGTH))
            else -> StringSetting.describeValue(setting.value)
        }

        WidgetDrawer.drawTextField(
            extractor,
            font,
            inputX,
            y + 2,
            inputRight - inputX,
            height - 4,
            text = display,
            hint = "empty",
            focused = editing,
            hover = if (hovered) 1f else 0f,
        )

        if (hovered) {
            extractor.requestCursor(Cursors.ibeamCursor())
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
        startEditing(host)
    }

    /** Enters edit mode, remembering the value so Esc can revert it. */
    fun startEditing(host: ComponentHost) {
        host.setFocused(this)
        originalValue = setting.value
    }

    /**
     * This is always true, because edits go straight into the setting and need no buffer.
     */
    override val isTextInput: Boolean get() = true

    override fun onCharTyped(host: ComponentHost, text: String) {
        // A typed chunk containing any control character, or one that would exceed maxLength, is
        // dropped whole.
        if (text.all { c -> !Character.isISOControl(c) } && setting.value.length + text.length <= setting.maxLength) {
            setting.value += text
        }
    }

    override fun onKeyPressed(host: ComponentHost, event: KeyEvent) {
        when {
            event.isPaste() ->
                setting.value = (setting.value + host.clipboard.filterNot { c -> Character.isISOControl(c) })
                    .take(setting.maxLength)

            // backspace; with Ctrl it removes the last word
            event.key() == 42 && setting.value.isNotEmpty() -> {
                setting.value = if (event.hasControlDown()) {
                    // Example: "foo bar  " trims to "foo bar" and then drops "bar", leaving "foo
                    // ".
                    setting.value.trimEnd().dropLastWhile { c -> !c.isWhitespace() }
                } else {
                    setting.value.dropLast(1)
                }
            }

            // escape: restore the value from before editing
            event.key() == 41 -> {
                // Focus is released after the value is restored.
                setting.value = originalValue
                host.setFocused(null)
            }

            // enter / keypad enter
            event.key() == 40 || event.key() == 88 -> host.setFocused(null)
        }
    }

    companion object {
        private const val MAX_LENGTH = 32
    }
}
