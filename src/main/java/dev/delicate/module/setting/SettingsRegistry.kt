/*
 * Base for a module's settings group. Each `add` helper builds one setting, appends it to the
 * module's own settings list, and returns it for chaining or delegation. Because of this, the
 * order of calls sets the order of the list.
 */
package dev.delicate.module.setting

import dev.delicate.module.Module
import dev.delicate.render.ColorMode

abstract class SettingsRegistry(
    module: Module,
) {
    /**
     * Holds a reference to the module's list, not a copy, so every add appears in the module at
     * once.
     */
    private val settings: MutableList<Setting<*>> = module.settings

    protected fun addBoolean(
        name: String,
        description: String = "",
        value: Boolean = false,
    ): BooleanSetting {
        val setting = BooleanSetting(name, description, value)
        settings.add(setting)
        return setting
    }

    protected fun addInt(
        name: String,
        description: String = "",
        value: Int,
        min: Int,
        max: Int,
    ): IntSetting {
        val setting = IntSetting(name, description, value, min, max)
        settings.add(setting)
        return setting
    }

    protected fun addFloat(
        name: String,
        description: String = "",
        value: Float,
        min: Float,
        max: Float,
    ): FloatSetting {
        val setting = FloatSetting(name, description, value, min, max)
        settings.add(setting)
        return setting
    }

    protected fun addColor(
        name: String,
        description: String = "",
        color: ModColor = ModColor(),
        mode: ColorMode = ColorMode.CUSTOM,
    ): ColorSetting {
        val setting = ColorSetting(name, description, color, mode)
        settings.add(setting)
        return setting
    }

    protected fun addEnum(
        name: String,
        options: List<String>,
        index: Int = 0,
        description: String = "",
    ): OptionSetting {
        // The options list becomes an array, and `index` chooses the initially selected entry.
        val setting = OptionSetting(name, description, options.toTypedArray(), index)
        settings.add(setting)
        return setting
    }

    protected fun blocks(
        name: String,
        description: String = "",
        blocks: Set<String> = emptySet(),
    ): RegistryFilterSetting {
        // Always targets blocks, starting from the given set of names.
        val setting = RegistryFilterSetting(name, description, blocks, TargetType.BLOCKS)
        settings.add(setting)
        return setting
    }

    /**
     * Adds a selector named "Page" whose first entry starts selected. Pair it with
     * `visibleIfSetting` to group settings. Calling it twice adds two settings with the same name.
     */
    protected fun addPage(vararg pages: String): OptionSetting {
        return addEnum("Page", pages.toList(), 0, "Which group of settings to show")
    }
}
