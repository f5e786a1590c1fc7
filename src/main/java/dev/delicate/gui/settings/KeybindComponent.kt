package dev.delicate.gui.settings

import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent
import kotlin.math.min
import kotlin.math.sin

/**
 * A keybind picker on the settings grid: the value is a modifier-encoded key code (see
 * [KeyBinds]); clicking focuses the row so the next key combination is captured. When the
 * setting takes modifiers ([KeybindSetting.toggle]), held modifiers are added to the bind, and
 * a modifier key pressed and released on its own is bound by itself.
 */
class KeybindComponent(
    setting: KeybindSetting,
) : SettingWidget<KeybindSetting>(setting) {
    /**
     * Holds the key code of a modifier pressed while listening, or 0 when none is pending.
     */
    private var pendingKey = 0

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
        val tr = host.font
        val focused = host.focused === this
        val text =
            when {
                // A pending modifier is shown while the bind waits for its key, e.g. `ctrl+…`.
                focused && pendingKey != 0 -> KeyBinds.displayName(KeyBinds.withModifiers(pendingKey)) + "+…"
                focused -> "Press a key…"
                setting.bound -> KeyBinds.displayName(setting.value.toInt())
                else -> "None"
            }

        val tagHeight = tr.lineHeight + 3
        val tagWidth = WidgetDrawer.measureTextWidth(tr, text)
        val tagRight = x + width - 8
        val tagLeft = tagRight - tagWidth

        WidgetRenderer.drawLabel(
            extractor,
            tr,
            setting.name,
            x,
            y + (height - tr.lineHeight) / 2,
            tagLeft - 6,
            animatedProgress,
            host.isHighlighted(setting),
        )

        // A focused (listening) tag takes the accent; an unbound key reads muted.
        val textColor =
            when {
                focused -> ColorPalette.primaryColor
                !setting.bound -> WidgetRenderer.mutedColor
                ModuleRegistry.getBindingLabels(
                    setting.value.toInt(),
                    setting,
                ).isNotEmpty()
                -> ColorPalette.highlightColor
                else -> ColorPalette.textColor
            }
        WidgetDrawer.drawTag(
            extractor,
            tr,
            tagLeft,
            y + (height - tagHeight) / 2,
            tagHeight,
            text,
            textColor,
            if (focused) ColorPalette.shadowColor else ColorPalette.blendColor(ColorPalette.accentColor, 20),
        )
        if (focused) {
            // Listening state: a pulsing accent ring on the tag while the next key is captured.
            val pulse = 0.55f + 0.45f * sin(System.currentTimeMillis() / 160.0).toFloat()
            // The corner radius is capped at half the tag height, so the outline never rounds past
            // a pill shape.
            ShapeRenderer.drawRoundedOutline(
                extractor,
                tagLeft.toFloat(),
                y + (height - tagHeight) / 2f,
                (tagLeft + tagWidth).toFloat(),
                y + (height + tagHeight) / 2f,
                min(ColorPalette.blurStrength, tagHeight / 2f),
                ColorPalette.withAlpha(ColorPalette.primaryColor, pulse),
            )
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
        // Button 2 flips the hold flag, button 3 resets, and any other button starts listening.
        when (button) {
            2 -> {
                // Flips the hold flag of a bound key.
                if (setting.repeatable && setting.bound) {
                    // Only a bound setting that takes modifiers has its hold flag flipped.
                    // Otherwise this click does nothing.
                    setting.value = KeyBinds.withHold(setting.value.toInt(), !(KeyBinds.isHold(setting.value.toInt())))
                }
            }
            3 -> setting.reset()
            else -> {
                host.setFocused(this)
                // A fresh click starts listening with no modifier left over from an earlier
                // attempt.
                pendingKey = 0
            }
        }
    }

    override fun onMouseReleased(
        host: ComponentHost,
        button: Int,
        modifiers: Int,
    ): Boolean {
        // Button 1 is ignored here and leaves focus unchanged.
        if (button == 1) return false
        host.setFocused(null)
        if (button == 3) {
            setting.reset()
            return true
        }
        // Any other button becomes a mouse bind that keeps the previous value's hold flag. Held
        // modifiers count only when the setting takes them.
        setting.value =
            KeyBinds.withHold(
                KeyBinds.mouseBind(KeyBinds.mouseButtonIndex(button), if (setting.repeatable) KeyBinds.modifierBits(modifiers) else 0),
                KeyBinds.isHold(setting.value.toInt()),
            )
        return true
    }

    override fun onKeyPressed(
        host: ComponentHost,
        event: KeyEvent,
    ) {
        // A modifier press is only remembered as the pending key.
        if (setting.repeatable && KeyBinds.isModifierKey(event.key())) {
            // Focus is kept, so the next key or this modifier's release completes the bind.
            pendingKey = event.key()
            return
        }

        // Any non-modifier key ends listening, whatever happens to the value.
        host.setFocused(null)
        when (event.key()) {
            // Codes 0 and 41 end listening and leave the bind unchanged, while 42 and 76 reset it.
            0, 41 -> Unit

            42, 76 -> {
                setting.reset()
            }

            else -> {
                setting.value =
                    KeyBinds.withHold(
                        KeyBinds.withModifiers(event.key(), if (setting.repeatable) KeyBinds.modifierBits(event.modifiers()) else 0),
                        KeyBinds.isHold(setting.value.toInt()),
                    )
                host.consumeKey(event.key())
            }
        }
    }

    override fun onKeyReleased(
        host: ComponentHost,
        event: KeyEvent,
    ): Boolean {
        // Releasing the pending modifier without another key binds that modifier on its own.
        if (event.key() != pendingKey) return false
        // The previous hold flag is kept and no modifier bits are added, so the modifier is bound
        // on its own.
        setting.value = KeyBinds.withHold(KeyBinds.withModifiers(event.key()), KeyBinds.isHold(setting.value.toInt()))
        host.consumeKey(event.key())
        host.setFocused(null)
        return true
    }

    override fun setFocused(focused: Boolean) {
        // Any focus change drops a pending modifier.
        pendingKey = 0
    }
}
