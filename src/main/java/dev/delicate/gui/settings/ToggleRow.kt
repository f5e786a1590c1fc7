/*
 * Shows a BooleanSetting as its name plus a switch sized from the row height, and each click flips
 * the value. The switch position in on is passed through ease toward 1 or 0 on every paint. It
 * starts as NaN and settle sets it back to NaN.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.kit.Widgets
import dev.delicate.module.setting.BooleanSetting

import kotlin.math.roundToInt

import net.minecraft.client.gui.GuiGraphicsExtractor

/** Toggle row. */
internal class ToggleRow(setting: BooleanSetting) : SettingRow<BooleanSetting>(setting) {
    private var on = Float.NaN

    override fun paint(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double) {
        val font = host.font
        // Example: h 20 gives 13, which is clamped to 12, and the width is then 21.
        val toggleH = (h - 7).coerceIn(TOGGLE_MIN_H, TOGGLE_MAX_H)
        val toggleW = (toggleH * 1.75f).roundToInt()
        // Right-aligned with an 8-pixel inset, and the name is clipped 6 pixels before the switch.
        val toggleX = x + w - toggleW - 8
        val toggleY = y + (h - toggleH) / 2
        RowKit.drawName(context, font, setting.name, x, y + (h - font.lineHeight) / 2, toggleX - 6, hover, host.highlighted(setting))
        on = ease(host, on, if (setting.value) 1f else 0f)
        Widgets.switch(context, toggleX, toggleY, toggleW, toggleH, on, hover)
    }

    override fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) = setting.toggle()

    override fun settle() {
        super.settle()
        on = Float.NaN
    }

    private companion object {
        const val TOGGLE_MIN_H = 8
        const val TOGGLE_MAX_H = 12
    }
}
