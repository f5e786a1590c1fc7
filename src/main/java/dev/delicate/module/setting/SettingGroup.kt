/*
 * Base for setting groups, giving subclasses one-call builders that construct a setting, add it to
 * the owning module's settings collection and return it so it can be stored or chained. Each
 * builder call adds exactly one setting, so a setting joins the module when the builder runs.
 */
package dev.delicate.module.setting

import dev.delicate.module.Module
import dev.delicate.render.ColorSource

abstract class SettingGroup(module: Module) {

    /**
     * Captured once at construction, so builders add to whatever collection the module exposed
     * then.
     */
    private val settings = module.settings

    protected fun bool(name: String, description: String = "", default: Boolean = false) =
        BooleanSetting(name, description, default).also { settings.add(it) }

    protected fun int(name: String, description: String = "", default: Int, min: Int, max: Int) =
        IntSetting(name, description, default, min, max).also { settings.add(it) }

    protected fun float(name: String, description: String = "", default: Float, min: Float, max: Float) =
        FloatSetting(name, description, default, min, max).also { settings.add(it) }

    protected fun color(
        name: String,
        description: String = "",
        default: ModColor = ModColor(),
        sync: ColorSource = ColorSource.CUSTOM,
    ) = ColorSetting(name, description, default, sync).also { settings.add(it) }

    protected fun enum(name: String, values: List<String>, default: Int = 0, description: String = "") =
        EnumSetting(name, description, values.toTypedArray(), default).also { settings.add(it) }

    protected fun blocks(name: String, description: String = "", default: Set<String> = emptySet()) =
        EntityListSetting(name, description, default, ListKind.BLOCKS).also { settings.add(it) }

    /**
     * Makes a "Page" enum whose choices are the given section names; other settings use on() with
     * it to appear only under one section.
     */
    protected fun pages(vararg sections: String) =
        enum("Page", sections.toList(), description = "Which group of settings to show")
}
