/*
 * Shows a delayed, fading tooltip for the setting in hoveredSetting, or for a title and body
 * passed straight to showTip. updateTooltip builds a tip from the hovered setting once the hover
 * delay has passed, unless a tip is already set. renderTip draws the current tip, or the last one
 * while it fades out, with fade easing toward 1 or 0.
 */
package dev.delicate.gui

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.Setting
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.max

class TooltipOverlay {
    private var tip: Tip? = null
	/**
	 * Keeps the last shown tip so it can keep drawing while fading out after tip becomes null.
	 */
	private var lastTip: Tip? = null
	private var fade = 0f

	var hoveredSetting: Setting<*>? = null
	private var lastHovered: Setting<*>? = null
	private var hoverStartMillis = 0L

	fun clearHover() {
        tip = null
        hoveredSetting = null
    }

	fun showTip(title: String, body: String) {
        tip = Tip(title, body)
    }

	fun updateTooltip(draggedSlider: Boolean) {
        val h = hoveredSetting
        // The identity check restarts the hover delay whenever a different setting, or none,
        // becomes hovered.
        if (h !== lastHovered) {
            lastHovered = h
            hoverStartMillis = System.currentTimeMillis()
        }
        // An already set tip, such as one from showTip, takes precedence, and no tip is built
        // while a slider is being dragged.
        if (h == null || this.tip != null || draggedSlider) return
        // Compares with false, so tooltips still appear when the module or its tooltips value is
        // null.
        if (ClickGuiModule.getInstance()?.tooltips?.value == false) return

        val desc = when (h) {
            is ColorSetting -> "${h.description} Hover and press Ctrl+C to copy it as hex, or Ctrl+V to paste one in.".trim()
            is KeybindSetting -> {
                val others = ModuleRegistry.getBindingLabels(h.value, h)
                if (others.isEmpty()) h.description else "${h.description}. Also on this key: ${others.joinToString()}"
            }
            else -> h.description
        }
        if (desc.isEmpty()) return
        // Waits until the same setting has been hovered for HOVER_DELAY_MS, e.g. 450 ms.
        if (System.currentTimeMillis() - hoverStartMillis < HOVER_DELAY_MS) return
        tip = Tip(h.name, desc)
    }

	fun renderTip(graphics: GuiGraphicsExtractor, mc: Font, mx: Int, my: Int, width: Int, height: Int) {
        this.tip?.let { this.lastTip = it }
        this.fade = Animator.animate(this.fade, if (this.tip != null) 1f else 0f, FADE_SPEED)
        val shown = this.lastTip ?: return
        if (this.fade < 0.01f) return
        val body = WidgetDrawer.wrapText(mc, shown.body, MAX_TIP_WIDTH)
        val tooltipSize = WidgetDrawer.measureTooltip(mc, shown.title, body)
        val tipW = tooltipSize.first
        val tipH = tooltipSize.second
        var tx = mx + 12
        var ty = my + 12
        // Flip to the other side of the cursor when the tip would leave the screen
        if (tx + tipW > width - 4) tx = max(4, mx - 12 - tipW)
        if (ty + tipH > height - 4) ty = max(4, my - 12 - tipH)
        val a = GlobalSettings.applyEasing(fade)
        // The tip slides up by up to 3 px as it fades in; at a = 0.5 it sits 1 px lower.
        val tty = ty + ((1f - a) * 3).toInt()
        WidgetDrawer.drawTooltip(graphics, mc, tx, tty, shown.title, body, a)
    }

	fun reset() {
        tip = null
        lastTip = null
        fade = 0f
    }

	private data class Tip(val title: String, val body: String)

	companion object {
		private const val MAX_TIP_WIDTH = 170
		private const val FADE_SPEED = 22f
		private const val HOVER_DELAY_MS = 450L
	}
}
