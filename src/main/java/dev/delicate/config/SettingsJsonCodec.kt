/*
 * Converts each supported setting kind to and from Gson JSON, keyed by the setting's name. On
 * save, writeSetting adds one property per setting. On load, findElement locates the value by name
 * and then by legacy tags, and readSetting applies it. Any read or validation failure is reported
 * as false instead of being thrown. Masked strings pass through SecretSealer on both sides, and
 * colors are stored as an object of channels plus mode names.
 */
package dev.delicate.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import dev.delicate.account.SecretSealer
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import dev.delicate.render.ColorMode

/**
 * Writer/reader for the values of module settings in `.json` settings sections.
 */
object SettingsJsonCodec {

    /** Writes [setting]'s current value into [json] under `setting.name`. */
    fun writeSetting(json: JsonObject, setting: Setting<*>) {
        // There is no else branch, so a setting that matches none of these types writes nothing.
        when (setting) {
            is BooleanSetting -> json.addProperty(setting.name, setting.value)
            is IntSetting -> json.addProperty(setting.name, setting.value)
            is FloatSetting -> json.addProperty(setting.name, setting.value)
            is OptionSetting -> json.addProperty(setting.name, setting.selected)
            is StringSetting -> {
                // Masked values are stored as the output of SecretSealer.seal, which is why
                // readSetting unseals them; unmasked strings are written as they are.
                json.addProperty(
                    setting.name,
                    if (setting.masked) SecretSealer.seal(setting.value) else setting.value
                )
            }
            is KeybindSetting -> json.addProperty(setting.name, setting.value)
            is RegistryFilterSetting -> json.add(
                setting.name,
                JsonArray().also { array ->
                    setting.value.sorted().forEach(array::add)
                }
            )
            is ColorSetting -> json.add(
                setting.name,
                JsonObject().apply {
                    // Channels come from setting.stored, the same values readSetting falls back to
                    // for any channel missing on load.
                    addProperty("r", setting.stored.red)
                    addProperty("g", setting.stored.green)
                    addProperty("b", setting.stored.blue)
                    addProperty("a", setting.stored.alpha)
                    // Modes are stored by enum name and restored through ColorMode.fromName.
                    addProperty("source", setting.mode.name)
                    addProperty("defaultSource", setting.default.name)
                }
            )
        }
    }

    /** The value element recorded for [setting] (under its name or a legacy tag). */
    fun findElement(json: JsonObject, setting: Setting<*>): JsonElement? {
        // The current name takes precedence over tags, and tags are tried in order with the first
        // present one winning, so a renamed setting still loads from files written under an old
        // tag.
        json.get(setting.name)?.let { return it }
        for (tag in setting.tags) {
            json.get(tag)?.let { return it }
        }
        return null
    }

    /**
     * Applies [element] to [setting]. Returns false if the element could not
     * be read as a value of the setting's type.
     */
    fun readSetting(setting: Setting<*>, element: JsonElement, isPressing: Boolean): Boolean {
        // An exception from any as* accessor, require or setter becomes a false return, but steps
        // that ran before it stay applied, for example a color already set before the mode lookup
        // throws.
        return runCatching {
            when (setting) {
                is BooleanSetting -> setting.value = element.asBoolean
                is IntSetting -> setting.value = element.asInt.coerceIn(setting.min, setting.max)
                is FloatSetting -> setting.value = element.asFloat.coerceIn(setting.min, setting.max)
                is OptionSetting -> {
                    // An option that is not listed gives -1, which require turns into a failure
                    // and leaves the value unchanged. Otherwise the index is stored, for example
                    // "B" in [A, B, C] becomes 1.
                    val index = setting.options.indexOf(element.asString)
                    require(index >= 0)
                    setting.value = index
                }
                is StringSetting -> {
                    val value = if (setting.masked) {
                        // A null result from unseal becomes an empty string.
                        SecretSealer.unseal(element.asString) ?: ""
                    } else {
                        element.asString
                    }
                    // The value is cut to maxLength characters, so a 40-character value with
                    // maxLength 32 keeps its first 32.
                    setting.value = value!!.take(setting.maxLength)
                }
                is KeybindSetting -> setting.value = KeyBinds.normalize(element.asInt, isPressing)
                is RegistryFilterSetting -> setting.value = element.asJsonArray.mapTo(mutableSetOf()) { it.asString }
                is ColorSetting -> {
                    val obj = element.asJsonObject
                    // This is read before setColor so that any channel missing from the object
                    // keeps its prior value.
                    val fallback = setting.stored
                    setting.setColor(
                        ModColor(
                            obj.get("r")?.asInt ?: fallback.red,
                            obj.get("g")?.asInt ?: fallback.green,
                            obj.get("b")?.asInt ?: fallback.blue,
                            obj.get("a")?.asInt ?: fallback.alpha
                        )
                    )
                    // Both names default to "CUSTOM" when absent, and setModeIfDefault decides
                    // whether the mode is actually applied.
                    setting.setModeIfDefault(
                        ColorMode.fromName(obj.get("source")?.asString ?: "CUSTOM"),
                        ColorMode.fromName(obj.get("defaultSource")?.asString ?: "CUSTOM")
                    )
                }
            }
        }.isSuccess
    }
}
