/*
 * Turns each setting into its widget, building each one on first request and then reusing it so
 * that animation, expansion and editing state persist across frames. resetAll clears the animation
 * state of every widget built so far.
 */
package dev.delicate.gui.settings

import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting

object WidgetFactory {

    /**
     * Keyed by the setting object itself; entries are added but never removed here.
     */
    private val cache = HashMap<Setting<*>, SettingWidget<*>>()

    fun getWidget(setting: Setting<*>): SettingWidget<*> {
        return cache.getOrPut(setting) { createWidget(setting) }
    }

    private fun createWidget(setting: Setting<*>): SettingWidget<*> {
        // This when has no else branch, so it only compiles while these branches cover every
        // Setting subtype; adding a new subtype needs a branch here.
        return when (setting) {
            is BooleanSetting      -> BooleanSettingElement(setting)
            is OptionSetting    -> ChoiceComponent(setting)
            is KeybindSetting      -> KeybindComponent(setting)
            is StringSetting       -> TextSettingElement(setting)
            is IntSetting          -> NumberSettingElement(setting)
            is FloatSetting        -> NumberSettingElement(setting)
            is ColorSetting        -> ColorPickerSetting(setting)
            is RegistryFilterSetting -> ListSettingWidget(setting)
        }
    }

    fun resetAll() {
        cache.values.forEach { it.reset() }
    }
}
