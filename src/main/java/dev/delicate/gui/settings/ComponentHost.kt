package dev.delicate.gui.settings

import dev.delicate.gui.Animator
import dev.delicate.gui.ModuleSearch
import dev.delicate.module.setting.Setting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font

/**
 * What a setting widget needs from the screen that hosts it: the font, the easing, the GUI scale,
 * the clipboard, and the one widget typed into or dragged at a time. Hovers are per widget, but
 * focus and drag are global to the open screen, so they are arbitrated here.
 */
class ComponentHost(
    /** The GUI's display scale, read on every use. */
    private val scaleSupplier: () -> Float = { 1f },
    /** The search text; settings whose name it matches are called out. */
    private val query: () -> String = { "" },
) {
    val font: Font get() = Minecraft.getInstance().font

    // Read on every use, so a scale change takes effect at once.
    val scale: Double get() = scaleSupplier().toDouble()

    /**
     * Maps a GUI x into the raw cursor units drag positions come in: the GUI is drawn scaled by
     * [scale] from the screen's origin.
     */
    fun toLocal(x: Double): Double = x * scale

    /** Eases [current] toward [target] at [speed]. */
    fun interpolate(current: Float, target: Float, speed: Float): Float = Animator.animateValue(current, target, speed)

    private var focusedWidget: SettingWidget<*>? = null

    /** The single widget taking the keyboard, if any. */
    val focused: SettingWidget<*>? get() = focusedWidget

    /** The setting of the focused widget; null while no setting is focused. */
    val activeSetting: Setting<*>? get() = focusedWidget?.setting

    /** The widget losing focus is told, so it can commit or drop what was typed. */
    fun setFocused(widget: SettingWidget<*>?) {
        val previous = focusedWidget
        // The new widget is set before the old one is told, and refocusing the same widget does
        // not unfocus it.
        focusedWidget = widget
        if (previous != null && previous !== widget) previous.setFocused(false)
    }

    /** The widget the mouse is dragging, if any; it stays lit while dragged. */
    var dragTarget: SettingWidget<*>? = null

    // Only the dragged widget counts as hovered here; plain hovers stay with each widget.
    val hovered: SettingWidget<*>? get() = dragTarget

    /** The last key a widget bound, so the screen does not also act on it until it is let go; 0 for none. */
    var consumedKey: Int = 0

    fun consumeKey(key: Int) {
        consumedKey = key
    }

    // Reads and writes go straight to the game's keyboard handler; nothing is kept here.
    var clipboard: String
        get() = Minecraft.getInstance().keyboardHandler.clipboard
        set(value) {
            Minecraft.getInstance().keyboardHandler.clipboard = value
        }

    /** Whether [setting] should be called out right now: its name matches the search. */
    fun isHighlighted(setting: Setting<*>): Boolean = ModuleSearch.matchesSetting(setting, query())
}
