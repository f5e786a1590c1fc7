package dev.delicate.gui

import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.Setting

/**
 * The row height for a setting, read from the panel's default height.
 */
fun settingHeight(setting: Setting<*>): Int =
    if (setting is ColorSetting) ModulePanel.defaultHeight else ModulePanel.defaultHeight
