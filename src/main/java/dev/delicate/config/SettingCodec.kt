/*
 * Turns module settings into JSON properties and back. `write` picks the encoding by setting type.
 * `find` looks a stored value up by the setting's current name first, then by each alias in order.
 * `read` applies a found element and clamps or trims it to the setting's limits. Any exception
 * raised while reading is turned into a false result, so one bad value does not stop other
 * settings from loading.
 */
package dev.delicate.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.delicate.module.setting.Binds
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EntityListSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import dev.delicate.render.ColorSource

/**
 * How a setting is written to and read back from disk.
 */
internal object SettingCodec {

    /** Writes one setting's current value into [obj], under its name. */
    fun write(obj: JsonObject, setting: Setting<*>) = when (setting) {
        is BooleanSetting -> obj.addProperty(setting.name, setting.value)
        is IntSetting -> obj.addProperty(setting.name, setting.value)
        is FloatSetting -> obj.addProperty(setting.name, setting.value)
        is EnumSetting -> obj.addProperty(setting.name, setting.current)
        is StringSetting -> obj.addProperty(setting.name, setting.value)
        is KeybindSetting -> obj.addProperty(setting.name, setting.value)
        is EntityListSetting -> obj.add(setting.name, JsonArray().apply {
            // Names are sorted so the saved array has the same order each time. Reading keeps the
            // file's order in a LinkedHashSet.
            setting.value.sorted().forEach(::add)
        })
        is ColorSetting -> obj.add(setting.name, JsonObject().apply {
            // The custom colour is saved as separate r, g, b and a numbers next to the names of
            // both colour sources, so `read` can fall back for each field on its own.
            addProperty("r", setting.custom.r)
            addProperty("g", setting.custom.g)
            addProperty("b", setting.custom.b)
            addProperty("a", setting.custom.a)
            addProperty("source", setting.source.name)
            addProperty("defaultSource", setting.defaultSource.name)
        })
    }

    /** The element stored for this setting — by its name, or by any name it used to have. */
    fun find(obj: JsonObject, setting: Setting<*>): JsonElement? =
        obj[setting.name] ?: setting.aliases.firstNotNullOfOrNull { obj[it] }

    /**
     * Applies [elem] to [setting]. Returns false when the value could not be read.
     *
     * [sdl] is passed on to [Binds.load] for keybind values.
     */
    fun read(setting: Setting<*>, elem: JsonElement, sdl: Boolean): Boolean = runCatching {
        // Numbers are clamped instead of rejected. For example, an IntSetting with range 0..10
        // that reads 15 gets 10.
        when (setting) {
            is BooleanSetting -> setting.value = elem.asBoolean
            is IntSetting -> setting.value = elem.asInt.coerceIn(setting.min, setting.max)
            is FloatSetting -> setting.value = elem.asFloat.coerceIn(setting.min, setting.max)
            is EnumSetting -> {
                // An unknown name gives index -1, so `require` throws. `read` then returns false
                // and the old value stays.
                val idx = setting.values.indexOf(elem.asString)
                require(idx >= 0)
                setting.value = idx
            }

            is StringSetting -> setting.value = elem.asString.take(setting.maxLength)
            is KeybindSetting -> setting.value = Binds.load(elem.asInt, sdl)
            is EntityListSetting -> setting.value = elem.asJsonArray.mapTo(LinkedHashSet()) { it.asString }

            is ColorSetting -> {
                // A missing channel keeps its current value, so {"r":255} changes only red.
                val c = elem.asJsonObject
                val own = setting.custom
                setting.custom = ModColor(
                    c["r"]?.asInt ?: own.r,
                    c["g"]?.asInt ?: own.g,
                    c["b"]?.asInt ?: own.b,
                    c["a"]?.asInt ?: own.a
                )
                // Older files without source names load as "CUSTOM".
                val saved = ColorSource.of(c["source"]?.asString ?: "CUSTOM")
                val savedDefault = ColorSource.of(c["defaultSource"]?.asString ?: "CUSTOM")
                setting.loadSource(saved, savedDefault)
            }
        }
        // This is reached only when no branch above threw.
        true
    }.getOrDefault(false)
}
