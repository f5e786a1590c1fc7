package dev.delicate.gui.settings

import dev.delicate.gui.Panel
import dev.delicate.module.setting.Setting
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent
import kotlin.math.abs

/**
 * A module setting's widget: laid out, painted, and handed its input. Each row
 * eases its own label-strip hover in [draw].
 */
abstract class SettingRow<S : Setting<*>>(val setting: S) {
    /** Eased hover of the label strip in `[0, 1]`; NaN until first drawn. */
    protected var hover = Float.NaN

    /** Height of the whole row; rows may grow (color picker, key capture). */
    open fun height(host: RowHost): Int = Panel.SETTING_HEIGHT

    /** Height of the label strip that takes the hover background. */
    open fun labelHeight(height: Int): Int = height

    /** All rendering: updates the hover, paints the background, then the body. */
    fun draw(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, mx: Double, my: Double) {
        // The height is taken before painting, and the label strip is derived from it.
        val h = height(host)
        val lh = labelHeight(h)
        // Bounds are half-open, so a cursor on the border between two rows hovers only the lower
        // one. Only the label strip counts, not any grown body.
        hover = ease(host, hover, if (mx >= x && mx < x + w && my >= y && my < y + lh) 1f else 0f)
        // The background goes down before the body so widgets paint over it.
        RowKit.background(context, x, y, w, lh, hover)
        paint(host, context, x, y, w, h, mx, my)
    }

    /** Row body (widget) plus its [RowKit.drawName] label. */
    protected abstract fun paint(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double)

    open fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) {}

    open fun dragTo(host: RowHost, mx: Double, my: Double, screenX: Double) {}

    open fun scroll(x: Int, y: Int, w: Int, mx: Double, my: Double, vertical: Double): Boolean = false

    /** True while a field inside this row owns typed text. */
    open val takesText: Boolean get() = false

    open fun charTyped(host: RowHost, text: String) {}

    open fun keyPressed(host: RowHost, input: KeyEvent) {}

    open fun keyReleased(host: RowHost, input: KeyEvent): Boolean = false

    open fun focusedMouse(host: RowHost, button: Int, modifiers: Int): Boolean = false

    /** The row lost focus. */
    open fun blur(keep: Boolean) {}

    /** Resets the hover so the next draw starts from rest. */
    open fun settle() {
        // NaN makes the next ease return the target directly instead of animating from a stale
        // value.
        hover = Float.NaN
    }

    /** One ease step toward [target]; snaps when unset or already close. */
    protected fun ease(host: RowHost, current: Float, target: Float, rate: Float = 14f): Float =
        if (current.isNaN()) target
        else if (abs(target - current) < 0.002f) target
        else host.approach(current, target, rate)
}
