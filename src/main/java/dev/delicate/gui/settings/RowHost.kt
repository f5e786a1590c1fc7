package dev.delicate.gui.settings

import dev.delicate.module.setting.Setting
import net.minecraft.client.gui.Font

/**
 * Everything a row needs from its owner: widget physics and field focus. Hovers
 * are per-row, but the slider being dragged and the box being typed into are
 * global to the open frame, so they are arbitrated here.
 */
interface RowHost {
    /**
     * This font is used for all row text and width measurement.
     */
    val font: Font

    /** Eases [current] toward [target] at [rate]. */
    fun approach(current: Float, target: Float, rate: Float): Float

    /** The single row whose text box is focused, if any. */
    val focused: SettingRow<*>?
    fun focus(row: SettingRow<*>?)

    /** The slider drag in progress, if any. */
    val dragging: SettingRow<*>?
    fun startDrag(row: SettingRow<*>)

    /** Maps a raw cursor x into the open GUI's virtual space. */
    fun projectX(x: Double): Double

    /** The GUI's display scale. */
    val uiScale: Float

    fun keyBound(key: Int)
    /**
     * There is one clipboard per host, shared by every row it serves.
     */
    var clipboard: String

    /** Whether [setting] should be called out right now. */
    fun highlighted(setting: Setting<*>): Boolean
}
