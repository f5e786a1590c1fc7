/*
 * GlobalSettings is a singleton holding the client's GUI preferences. Each preference is a Setting
 * added to one shared list by register, so that list follows declaration order. Enum choices are
 * stored as OptionSetting indexes and read back as typed enum properties through EnumDelegate.
 * toJson writes every value under a fixed key, and load reads them back, skipping missing or
 * unknown entries and keeping current values. Object initialization runs top to bottom, so the
 * init block attaches font listeners only to the settings declared above it.
 */
package dev.delicate.config

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.delicate.gui.font.GuiFontScaler
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.getValue
import dev.delicate.module.setting.setValue
import kotlin.math.pow
import kotlin.reflect.KProperty

object GlobalSettings {
    /**
     * Filled in declaration order while the object initializes. getSettings hands out this same
     * list, colors included, so later changes to it are seen by every holder.
     */
    private val settings = arrayListOf<Setting<*>>()

    /** How text shadows are drawn. */
    enum class TextShadow(val display: String) {
        SOFT("Soft"),
        CLASSIC("Classic"),
        OFF("Off"),
    }

    /** The curve the GUI's animations follow; applied to raw 0..1 progress by applyEasing. */
    enum class AnimationCurve(val display: String) {
        LINEAR("Linear"),
        EXPO("Expo"),
        QUAD("Quad"),
        CUBIC("Cubic"),
    }

    /** Where the ClickGUI's tab bar sits. */
    enum class Sidebar(val display: String) {
        TOP("Top"),
        BOTTOM("Bottom"),
    }

    /** The font Delicate draws its own UI in. */
    enum class FontChoice(val display: String) {
        GOOGLE_SANS("Google Sans"),
        MINECRAFT("Minecraft"),
        JETBRAINS("JetBrains"),
    }

    /** The logo animation the main menu opens with. */
    enum class IntroStyle(val display: String) {
        FLY_IN("Fly In"),
        FORGE("Forge"),
        DROP("Drop"),
        GLINT("Glint"),
        OFF("Off"),
    }

    /** An enum choice backed by a registered OptionSetting saved with everything else. */
    private class EnumDelegate<E : Enum<E>>(
        private val options: List<E>,
        val setting: OptionSetting,
    ) {
        /**
         * Clamps the stored index into range. With four curves, a stored 7 reads as index 3 and a
         * negative value reads as index 0.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): E =
            options[setting.value.coerceIn(0, options.size - 1)]

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: E) {
            // The ordinal equals the option index because every caller passes the enum's entries,
            // which are in declaration order.
            setting.value = value.ordinal
        }
    }

    /**
     * The label of each entry becomes its option string, and the default's ordinal is the starting
     * index. The setting is registered before the delegate wraps it, so it takes its place in the
     * list here.
     */
    private fun <E : Enum<E>> enumSetting(
        name: String, description: String, options: List<E>, default: E, label: (E) -> String,
    ) = EnumDelegate(options, register(
        OptionSetting(name, description, options.map(label).toTypedArray(), default.ordinal)))

    /**
     * Returns the same instance typed as S, so callers keep ColorSetting or BooleanSetting without
     * a cast.
     */
    private fun <S : Setting<*>> register(setting: S): S {
        settings += setting
        return setting
    }

    private fun booleanSetting(name: String, description: String, value: Boolean) =
        register(BooleanSetting(name, description, value))

    private fun colorSetting(name: String, description: String, value: ModColor) =
        register(ColorSetting(name, description, value))

    var font by enumSetting("Font", "The font Delicate draws its text in",
        FontChoice.entries, FontChoice.GOOGLE_SANS) { it.display }

    var textShadow by enumSetting("Shadow", "Text shadows: one screen pixel, vanilla's whole GUI unit, or none",
        TextShadow.entries, TextShadow.SOFT) { it.display }

    var fontEverywhere by booleanSetting("Font Everywhere", "Minecraft's own menus, chat, tooltips and HUD use the font too", true)

    /**
     * Moving this block below later declarations would hook the font rescale onto those settings
     * as well.
     */
    init {
        // The settings registered so far are the three above; the fonts follow a change of any of
        // them at once instead of waiting for the next resource reload.
        for (setting in settings) setting.addListener(GuiFontScaler::updateFontScale)
    }

    var animations by enumSetting("Easing", "The curve the GUI's animations follow",
        AnimationCurve.entries, AnimationCurve.EXPO) { it.display }

    /** Moves the ClickGUI's tab bar between the top and the bottom. */
    var sidebar by enumSetting("Tab Bar", "Whether the ClickGUI's tab bar sits at the top or the bottom",
        Sidebar.entries, Sidebar.BOTTOM) { it.display }

    var blur by booleanSetting("Blur", "Blur the world behind Delicate's menus", false)

    var intro by enumSetting("Intro", "The logo animation the main menu opens with",
        IntroStyle.entries, IntroStyle.FLY_IN) { it.display }

    var introSound by booleanSetting("Intro Sound", "The intro plays its amethyst chimes", true)

    var updateNotice by booleanSetting("Update Notice", "Ask for a newer release at launch and say so on the main menu", true)

    var smoothCorners by booleanSetting("Smooth Corners", "Round corners in a shader instead of in steps", true)

    /** Dragged HUD elements latch to the screen edges and each other. */
    var hudSnap by booleanSetting("HUD Snap", "HUD elements snap to the screen and to each other while dragged", true)

    /** Draw a grid while arranging HUD elements. */
    var hudGrid by booleanSetting("HUD Grid", "The HUD editor shows a grid that dragged elements snap to", false)
    /**
     * Kept private and read through the getters below, which return whatever the setting holds at
     * each access, including edits made through the settings list.
     */
    private val accentSetting = colorSetting("Accent", "The GUI's accent",
        ModColor(119, 68, 255, 255))

    private val headerSetting = colorSetting("Header", "Column headers",
        ModColor(106, 60, 255, 255))

    private val backgroundSetting = colorSetting("Background", "Panels and windows; its alpha is the panel opacity",
        ModColor(8, 8, 18, 242))

    private val textSetting = colorSetting("Text", "Text in the GUI",
        ModColor(255, 255, 255, 255))

    private val borderSetting = colorSetting("Border", "Panel and window borders",
        ModColor(42, 26, 96, 255))

    private val hoverSetting = colorSetting("Hover", "Rows under the cursor",
        ModColor(42, 26, 88, 255))

    private val enabledSetting = colorSetting("Enabled", "Rows of modules that are on",
        ModColor(58, 34, 120, 255))

    val accentColor: ModColor get() = accentSetting.color

    val headerColor: ModColor get() = headerSetting.color

    val backgroundColor: ModColor get() = backgroundSetting.color

    val textColor: ModColor get() = textSetting.color

    val borderColor: ModColor get() = borderSetting.color

    val hoverColor: ModColor get() = hoverSetting.color

    val enabledColor: ModColor get() = enabledSetting.color

    /** The command prefix. */
    var prefix: String = "."

    /** Whether the GUI has been opened before. */
    var guiOpened = false

    /** Applies the animation curve to raw 0..1 progress. */
    fun applyEasing(p: Float): Float {
        // Clamps the input first, so 1.5 eases as 1 and -0.2 eases as 0.
        val t = p.coerceIn(0f, 1f)
        return when (animations) {
            AnimationCurve.LINEAR -> t
            // Without the special case, t = 1 would give 1 - 2^-10, about 0.999, so an animation
            // would never land exactly on its end. At t = 0.5 this gives 1 - 2^-5 = 0.96875.
            AnimationCurve.EXPO -> if (t == 1f) 1f else 1f - 2f.pow(-10f * t)
            // At t = 0.5 this gives 1 - 0.25 = 0.75.
            AnimationCurve.QUAD -> 1f - (1f - t) * (1f - t)
            // At t = 0.5 this gives 1 - 0.125 = 0.875.
            AnimationCurve.CUBIC -> 1f - (1f - t) * (1f - t) * (1f - t)
        }
    }

    /**
     * Pairs each JSON key with its color setting. Both toJson and load walk this list, so an entry
     * added here is saved and loaded under the same key.
     */
    private val colorSettings = listOf(
        "accentColor" to accentSetting,
        "backgroundColor" to backgroundSetting,
        "textColor" to textSetting,
        "borderColor" to borderSetting,
        "hoverColor" to hoverSetting,
        "enabledColor" to enabledSetting,
        "headerColor" to headerSetting,
    )

    /**
     * Enums are written by name, not index, so load matches them by name and a saved choice keeps
     * its meaning if entries are reordered. Each color becomes a nested object with r, g, b and a
     * fields.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("blur", blur)
        addProperty("prefix", prefix)
        addProperty("smoothCorners", smoothCorners)
        addProperty("sidebar", sidebar.name)
        addProperty("font", font.name)
        addProperty("textShadow", textShadow.name)
        addProperty("fontEverywhere", fontEverywhere)
        addProperty("animations", animations.name)
        addProperty("intro", intro.name)
        addProperty("introSound", introSound)
        addProperty("updateNotice", updateNotice)
        addProperty("hudSnap", hudSnap)
        addProperty("hudGrid", hudGrid)
        addProperty("guiOpened", guiOpened)
        for ((key, color) in colorSettings) add(key, colorToJson(color.color))
    }

    /**
     * A null or non-object element changes nothing. Each key is applied only when present, so a
     * partial config updates just the values it names.
     */
    fun load(element: JsonElement?) {
        val json = element as? JsonObject ?: return
        json.get("blur")?.let { blur = it.asBoolean }
        // An invalid stored prefix is ignored.
        runCatching { json.get("prefix")?.asString }.getOrNull()
            ?.let { if (isValidPrefix(it)) prefix = it }
        json.get("smoothCorners")?.let { smoothCorners = it.asBoolean }
        // A name that matches no entry is skipped and the current choice stays.
        json.get("sidebar")?.asString?.let { name ->
            Sidebar.entries.find { it.name == name }?.let { sidebar = it }
        }
        // For example, a stored "PRODUCT_SANS" is read as GOOGLE_SANS, and any other unknown name
        // leaves the font unchanged.
        json.get("font")?.asString?.let { name ->
            // Older configs stored this font as PRODUCT_SANS.
            val key = if (name == "PRODUCT_SANS") "GOOGLE_SANS" else name
            FontChoice.entries.find { it.name == key }?.let { font = it }
        }
        json.get("textShadow")?.asString?.let { name ->
            TextShadow.entries.find { it.name == name }?.let { textShadow = it }
        }
        json.get("animations")?.asString?.let { name ->
            AnimationCurve.entries.find { it.name == name }?.let { animations = it }
        }
        json.get("intro")?.asString?.let { name ->
            IntroStyle.entries.find { it.name == name }?.let { intro = it }
        }
        json.get("introSound")?.let { introSound = it.asBoolean }
        json.get("updateNotice")?.let { updateNotice = it.asBoolean }
        json.get("fontEverywhere")?.let { fontEverywhere = it.asBoolean }
        json.get("hudSnap")?.let { hudSnap = it.asBoolean }
        json.get("hudGrid")?.let { hudGrid = it.asBoolean }
        // Once true, this flag stays true. While false, it takes the stored value, and a missing
        // or unreadable one counts as true. So loading any config object marks the GUI as opened
        // unless that config stores false.
        if (!guiOpened) guiOpened = runCatching { json.get("guiOpened")?.asBoolean }.getOrNull() ?: true
        // A color key that is absent leaves its setting untouched.
        for ((key, color) in colorSettings) loadColor(json.get(key), color)
    }

    /** A prefix must be one to three characters, contain no whitespace, and not start with "/". */
    fun isValidPrefix(value: String): Boolean =
        value.length in 1..3 && !value.startsWith("/") && value.none { it.isWhitespace() }

    /**
     * Components are written as integers under single-letter keys, the same keys loadColor reads.
     */
    private fun colorToJson(color: ModColor) = JsonObject().apply {
        addProperty("r", color.red)
        addProperty("g", color.green)
        addProperty("b", color.blue)
        addProperty("a", color.alpha)
    }

    /** Reads one stored color, keeping the current value of any component that is missing. */
    private fun loadColor(element: JsonElement?, setting: ColorSetting) {
        val json = element as? JsonObject ?: return
        val current = setting.color
        // A malformed entry is ignored.
        runCatching {
            // Missing components fall back to the current ones. With a current color of (119, 68,
            // 255, 255) and a stored {"r": 10}, the result is (10, 68, 255, 255). A component that
            // is present but not numeric makes asInt throw, so runCatching drops the whole entry
            // and all four current components stay.
            setting.value = ModColor(
                json.get("r")?.asInt ?: current.red,
                json.get("g")?.asInt ?: current.green,
                json.get("b")?.asInt ?: current.blue,
                json.get("a")?.asInt ?: current.alpha,
            )
        }
    }

    /**
     * Returns the backing list itself rather than a copy.
     */
    fun getSettings(): ArrayList<Setting<*>> {
        return settings
    }
}
