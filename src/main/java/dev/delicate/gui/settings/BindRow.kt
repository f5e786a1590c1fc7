package dev.delicate.gui.settings

import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.Binds
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.render.Render2D

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent

import kotlin.math.min

/**
 * Keybinding editor: a chip showing the bound key. Click to capture the next key,
 * which - when the setting allows combos - may combine with held modifiers into a
 * chord. While listening, a held modifier key shows as "Ctrl+…" until the chord
 * completes or the modifier is released on its own. Middle-click toggles HOLD;
 * right-click, Backspace or Delete clears; Escape cancels.
 */
class BindRow(setting: KeybindSetting) : SettingRow<KeybindSetting>(setting) {

    /** The modifier last pressed while listening, awaiting the main key of a chord. */
    private var pendingModifier = 0

    override fun paint(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double) {
        val tr = host.font
        val listening = host.focused === this
        val value = when {
            // A modifier held during capture shows as its label plus "+…" until the chord
            // completes.
            listening && pendingModifier != 0 ->
                Binds.label(Binds.key(pendingModifier)) + "+…"
            listening -> "Press a key…"
            setting.isBound -> Binds.label(setting.value)
            else -> "None"
        }
        val chipH = tr.lineHeight + 3
        val chipW = Widgets.chipWidth(tr, value)
        val chipX = x + w - 8 - chipW
        RowKit.drawName(context, tr, setting.name, x, y + (h - tr.lineHeight) / 2, chipX - 6, hover, host.highlighted(setting))
        val ink = when {
            listening -> Ui.accent
            !setting.isBound -> RowKit.textDim
            // Warning ink when any other setting uses the same binding.
            ModuleManager.bindClashes(setting.value, setting).isNotEmpty() -> Ui.warning
            else -> Ui.textPrimary
        }
        val fill = if (listening) Ui.accentSoft else Ui.alpha(Ui.text, 20)
        Widgets.chip(context, tr, chipX, y + (h - chipH) / 2, chipH, value, ink, fill)
        // A pulsing stroke so the capture state reads at a glance.
        if (listening) {
            // Alpha swings between 0.10 and 1.00, one cycle about every 1005 ms (2π × 160).
            val pulse = 0.55f + 0.45f * Math.sin(System.currentTimeMillis() / 160.0).toFloat()
            Render2D.strokeRounded(context, chipX.toFloat(), y + (h - chipH) / 2f, (chipX + chipW).toFloat(),
                y + (h + chipH) / 2f, min(Ui.controlRadius, chipH / 2f), Ui.fade(Ui.accent, pulse))
        }
    }

    override fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) {
        when (button) {
            2 -> {
                // Toggle HOLD: active only while the key is physically down.
                if (setting.combos && setting.isBound) {
                    // HOLD is offered only for bound settings that allow combos.
                    setting.value = Binds.withHold(setting.value, !Binds.isHold(setting.value))
                }
            }
            3 -> setting.clear()
            else -> { host.focus(this); pendingModifier = 0 }
        }
    }

    override fun focusedMouse(host: RowHost, button: Int, modifiers: Int): Boolean {
        // Button 1 is not consumed, so capture keeps listening.
        if (button == 1) return false
        host.focus(null)
        if (button == 3) {
            setting.clear()
        } else {
            // Other mouse buttons are bindable, with the same chord support.
            setting.value = Binds.withHold(
                Binds.mouse(Binds.mouseFromSdl(button), if (setting.combos) Binds.comboMods(modifiers) else 0),
                Binds.isHold(setting.value)
            )
        }
        return true
    }

    override fun keyPressed(host: RowHost, input: KeyEvent) {
        // Start of a chord: remember the modifier and wait for the main key.
        if (setting.combos && Binds.isModifierKey(input.key())) {
            pendingModifier = input.key()
            return
        }
        // Every remaining key ends capture, including the codes that bind nothing.
        host.focus(null)
        when (input.key()) {
            // These codes end capture and leave the binding unchanged.
            0, 41 -> { }
            42, 76 -> setting.clear()
            else -> {
                // The existing HOLD flag carries over to the new key.
                setting.value = Binds.withHold(
                    Binds.key(input.key(), if (setting.combos) Binds.comboMods(input.modifiers()) else 0),
                    Binds.isHold(setting.value)
                )
                host.keyBound(input.key())
            }
        }
    }

    override fun keyReleased(host: RowHost, input: KeyEvent): Boolean {
        // Releasing the pending modifier on its own binds the modifier key itself.
        if (input.key() == pendingModifier) {
            // Bound with no modifiers, since the modifier itself is the key.
            setting.value = Binds.withHold(Binds.key(input.key()), Binds.isHold(setting.value))
            host.keyBound(input.key())
            host.focus(null)
            return true
        }
        return false
    }

    /**
     * Dropping the pending modifier keeps a stale "+…" label off the next capture.
     */
    override fun blur(keep: Boolean) { pendingModifier = 0 }
}
