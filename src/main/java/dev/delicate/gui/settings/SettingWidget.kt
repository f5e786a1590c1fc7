/*
 * Base for widgets that draw and edit one setting, with default no-op or false input hooks that
 * subclasses override as needed. render asks for the full height, tests hover against the clamped
 * height, eases animatedProgress toward 1 or 0, draws the highlight and then hands the full height
 * to renderContent. Subclasses read animatedProgress to fade their own colours in step with that
 * highlight.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.ModulePanel as ScaleHelper
import dev.delicate.module.setting.Setting
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent

abstract class SettingWidget<S : Setting<*>>(val setting: S) {

    /**
     * NaN means no frame has been drawn yet, so the first ease jumps straight to the target
     * instead of animating from a stale value; reset puts it back.
     */
    protected var animatedProgress: Float = Float.NaN

    open fun getHeight(host: ComponentHost): Int = ScaleHelper.defaultHeight

    open fun clampHeight(height: Int): Int = height

    fun render(host: ComponentHost, extractor: GuiGraphicsExtractor, x: Int, y: Int, width: Int, mouseX: Double, mouseY: Double) {
        val h = getHeight(host)
        // The clamped height limits hover and highlight, while renderContent still gets the
        // unclamped height.
        val hh = clampHeight(h)
        val target = if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + hh) 1f else 0f
        animatedProgress = ease(host, animatedProgress, target)
        WidgetRenderer.drawHighlight(extractor, x, y, width, hh, animatedProgress)
        renderContent(host, extractor, x, y, width, h, mouseX, mouseY)
    }

    protected abstract fun renderContent(host: ComponentHost, extractor: GuiGraphicsExtractor, x: Int, y: Int, width: Int, height: Int, mouseX: Double, mouseY: Double)

    open fun onClick(host: ComponentHost, x: Int, y: Int, width: Int, mouseX: Double, mouseY: Double, button: Int) {}
    open fun onDrag(host: ComponentHost, mouseX: Double, mouseY: Double, delta: Double) {}
    open fun onMouseScroll(x: Int, y: Int, width: Int, mouseX: Double, mouseY: Double, amount: Double): Boolean = false

    open fun isScrollable(): Boolean = false

    open val isTextInput: Boolean get() = false

    open fun onCharTyped(host: ComponentHost, typed: String) {}

    open fun onKeyPressed(host: ComponentHost, event: KeyEvent) {}

    open fun onKeyReleased(host: ComponentHost, event: KeyEvent): Boolean = false

    open fun onMouseReleased(host: ComponentHost, button: Int, modifiers: Int): Boolean = false
    open fun setFocused(focused: Boolean) {}
    open fun reset() {
        animatedProgress = Float.NaN
    }


    /**
     * Snaps to the target once within 0.002, the same threshold below which drawHighlight skips
     * drawing; otherwise the step size comes from host.interpolate.
     */
    protected fun ease(host: ComponentHost, current: Float, target: Float, speed: Float = WidgetRenderer.ANIMATION_SPEED): Float =
        if (current.isNaN() || kotlin.math.abs(target - current) < 0.002f) target else host.interpolate(current, target, speed)
}
