package dev.delicate.gui.settings

import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EntityListSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting

/**
 * Retained row fixtures, keyed by setting identity.
 *
 * Editors own widgets that must survive panel rebuilds: a field in edit mode or
 * a key awaiting a press cannot live inside whatever the host rebuilt this
 * frame. With one fixture per setting, two rows never share a setting, so "the"
 * focused text box is simply the single fixture that asked to take the keyboard.
 */
object SettingRows {
    /**
     * Entries are never removed here, so each row lives as long as this object.
     */
    private val rows = HashMap<Setting<*>, SettingRow<*>>()

    /**
     * A row is created once per setting. Later calls return the same instance, so state like
     * ListRow.expanded or a field being edited persists across rebuilds.
     */
    fun of(setting: Setting<*>): SettingRow<*> = rows.getOrPut(setting) { create(setting) }

    /** Total over every [Setting] kind, with no fallback branch. */
    private fun create(setting: Setting<*>): SettingRow<*> = when (setting) {
        is BooleanSetting -> ToggleRow(setting)
        is KeybindSetting -> BindRow(setting)
        is EnumSetting -> ChoiceRow(setting)
        is StringSetting -> TextRow(setting)
        is IntSetting -> SliderRow(setting)
        is FloatSetting -> SliderRow(setting)
        is ColorSetting -> ColorRow(setting)
        is EntityListSetting -> ListRow(setting)
    }

    /** Resets every retained row's hover so the next draw starts from rest. */
    fun settleAll() {
        // Every retained row is settled, including rows not currently shown.
        for (row in rows.values) row.settle()
    }
}
