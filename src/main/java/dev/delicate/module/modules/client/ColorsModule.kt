/*
 * Holds the client's shared palette (primary, secondary, accent, friend, target and enemy colours,
 * plus rainbow and gradient timing) and the options that theme the ClickGUI from it, with each
 * setting shown only on its page of the page selector. The palette and theme settings are public
 * fields, and currentSource and accentRgb resolve the GUI colour and the accent from them. The
 * Sync All page works as a one-shot button: a tick listener sees Apply, clears it and runs
 * applySync. That pass re-points every other module's matching colour settings at one source, or
 * back to their defaults, and reports the count in chat.
 */
package dev.delicate.module.modules.client

import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.gui.ThemeColors
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.ColorMode

/**
 * This owns the colours that belong to no single module, and the one switch
 * that points every colour setting in the client at a chosen source.
 */
class ColorsModule : Module(
    name = "Colors",
    description = "Shared palette every colour setting can sync to, and the colour of the ClickGUI itself",
    category = ModuleCategory.CLIENT,
    hiddenByDefault = true
) {
    /**
     * Page selector whose option names are the strings each visibleIfSetting call below passes, so
     * a setting shows only while its page is selected.
     */
    private val paletteGroup = pageSetting("Palette", "Animated", "ClickGUI", "Sync All")

    val primary = colorSetting("Primary", "The client's main colour", ModColor(119, 68, 255, 255))
        .visibleIfSetting(paletteGroup, "Palette")
    val secondary = colorSetting("Secondary", "The colour that sits beside Primary", ModColor(60, 220, 200, 255))
        .visibleIfSetting(paletteGroup, "Palette")

    val accentFollowsTheme = boolSetting(
        "Accent Follows Theme",
        "Take Accent from the ClickGUI's own accent, so the menu and the world agree",
        true
    ).visibleIfSetting(paletteGroup, "Palette")
    /**
     * Hidden while Accent Follows Theme is on, because accentRgb then ignores this picker.
     */
    val accent = colorSetting("Accent", "The highlight colour", ModColor(255, 140, 60, 255))
        .visibleIfSetting(paletteGroup, "Palette") { !accentFollowsTheme.value }
    val friend = colorSetting("Friend", "Friends, in every module that marks them out", ModColor(85, 255, 120, 255))
        .visibleIfSetting(paletteGroup, "Palette")
    val target = colorSetting("Target", "The player you are fighting, in every module that marks them out", ModColor(255, 70, 70, 255))
        .visibleIfSetting(paletteGroup, "Palette")
    val enemy = colorSetting("Enemy", "Players on your enemy list, in every module that marks them out", ModColor(255, 110, 20, 255))
        .visibleIfSetting(paletteGroup, "Palette")

    /**
     * Allowed range is 5 to 360 degrees per second, so at most one full hue sweep each second.
     */
    val rainbowSpeed = floatSetting("Rainbow Speed", "Degrees of hue per second", 60f, 5f, 360f)
        .visibleIfSetting(paletteGroup, "Animated")
    val rainbowSaturation = floatSetting("Rainbow Saturation", "How colourful the rainbow runs", 0.85f, 0.1f, 1f)
        .visibleIfSetting(paletteGroup, "Animated")
    val rainbowBrightness = floatSetting("Rainbow Brightness", "How bright the rainbow runs", 1f, 0.2f, 1f)
        .visibleIfSetting(paletteGroup, "Animated")

    val gradientStart = colorSetting("Gradient Start", null, ModColor(119, 68, 255, 255))
        .visibleIfSetting(paletteGroup, "Animated")
    val gradientEnd = colorSetting("Gradient End", null, ModColor(60, 220, 200, 255))
        .visibleIfSetting(paletteGroup, "Animated")
    /**
     * Ranges from 0.5 to 20 seconds for one pass from Gradient Start to Gradient End.
     */
    val gradientSpeed = floatSetting("Gradient Speed", "Seconds for one pass between the two ends", 4f, 0.5f, 20f)
        .visibleIfSetting(paletteGroup, "Animated")

    /** How far apart on the rainbow two things a block apart sit, in degrees of a full sweep; 0 keeps every thing in step. */
    val spread = floatSetting(
        "Spread",
        "How far apart on the rainbow or gradient two things a block apart sit, in degrees of a full sweep; 0 keeps everything in step. Used where a module draws many things at once, like ESP and Tracers",
        6f,
        0f,
        45f
    ).visibleIfSetting(paletteGroup, "Animated")

    /** Off keeps Global Settings' own ClickGUI colours untouched. */
    val themeClickGui = boolSetting(
        "Theme ClickGUI",
        "Colour the ClickGUI, its windows and the HUD's accent from the palette; off, they use Global Settings' own colours",
        true
    ).visibleIfSetting(paletteGroup, "ClickGUI")

    /** Index into paletteSources, offered by display name. */
    private val guiColour = enumSetting(
        "GUI Colour",
        options = paletteSources.map { it.display },
        default = 0,
        description = "Which palette entry the GUI is drawn in. Header, enabled, hover and border are darker shades of it"
    ).visibleIfSetting(paletteGroup, "ClickGUI") { themeClickGui.value }

    /**
     * Shown only when the chosen GUI source is animated; with Primary or Secondary there is no
     * sweep to stagger.
     */
    val cascade = floatSetting(
        "Cascade",
        "On Rainbow or Gradient, how far along the sweep each row of the GUI is from the one above, in degrees, so the colour flows down the columns; 0 colours the whole GUI the same",
        8f,
        0f,
        30f
    ).visibleIfSetting(paletteGroup, "ClickGUI") { themeClickGui.value && currentSource().animated }

    val glow = boolSetting(
        "Glow",
        "A haze of the GUI colour rising from the bottom of the screen behind the columns",
        false
    ).visibleIfSetting(paletteGroup, "ClickGUI") { themeClickGui.value }
    /**
     * Allowed range is 10 to 200, and it only shows while Glow is on.
     */
    val glowStrength = intSetting("Glow Strength", "How strong the haze is at the bottom edge", 70, 10, 200)
        .visibleIfSetting(paletteGroup, "ClickGUI") { themeClickGui.value && glow.value }

    /**
     * Options come from syncToOptions; default 0 is the first option that is not the CUSTOM entry.
     */
    private val syncTo = enumSetting(
        "Sync To",
        syncToOptions,
        0,
        "What Apply points the colours at. Default puts each back on the source it started with"
    ).visibleIfSetting(paletteGroup, "Sync All")

    private val syncWhich = enumSetting(
        "Sync Which",
        syncWhichOptions,
        0,
        "Every colour in every module, only the friend, target or enemy ones, or only those still on their own picker"
    ).visibleIfSetting(paletteGroup, "Sync All")

    /**
     * Acts as a button rather than a lasting switch; the tick listener in onLoad sets it back to
     * false.
     */
    private val apply = boolSetting(
        "Apply",
        "Point the chosen colours at the chosen source now; their own picked colours are kept",
        false
    ).visibleIfSetting(paletteGroup, "Sync All")

    /**
     * The stored index is clamped to the four paletteSources entries, so a bad saved value of 7
     * gives GRADIENT and -1 gives PRIMARY instead of throwing.
     */
    fun currentSource(): ColorMode = paletteSources[guiColour.value.coerceIn(paletteSources.indices)]

    override fun onLoad() {
        // Polled every tick, so a press of Apply is carried out on the next client tick.
        EventBus.register<MinecraftTickEvent> {
            if (apply.value) {
                // Cleared before the sync runs, so it fires once per press, and an exception in
                // applySync cannot make it repeat on every tick.
                apply.value = false
                applySync()
            }
        }
    }

    /** The accent's RGB, from its own picker, the ClickGUI theme or Global Settings. */
    fun accentRgb(): Int = when {
        // The first rule wins: the accent's own picker is used whenever following is off, whatever
        // the ClickGUI theme settings say.
        !accentFollowsTheme.value -> accent.stored.rgb
        themeClickGui.value -> ThemeColors.INSTANCE.colorSix.rgb
        else -> GlobalSettings.accentColor.rgb
    }

    private fun applySync() {
        // Found by display name; the Default option normally matches no entry, which leaves source
        // null.
        val source = ColorMode.entries.firstOrNull { it.display == syncTo.selected }
        var changed = 0
        for (module in ModuleRegistry.modules) {
            // Skips this module, so the palette's own colour settings are never re-pointed by a
            // sync.
            if (module === this) continue
            for (setting in module.settings) {
                if (setting !is ColorSetting) continue
                if (!matchesSync(setting)) continue

                // With no source, each setting goes back to the mode it was declared with.
                val target = source ?: setting.default
                // Only settings whose mode really changes are counted, so pressing Apply twice
                // reports 0 the second time.
                if (setting.mode != target) {
                    setting.mode = target
                    changed++
                }
            }
        }
        // The config is only marked for saving when at least one setting changed.
        if (changed > 0) ConfigManager.markDirty()

        val noun = if (changed == 1) "colour" else "colours"
        val point = if (source == null) "went back to where they started" else "now follow §f${source.display}"
        // For example, 3 changes with Default selected prints that 3 colours went back to where
        // they started.
        CommandManager.sendChatMessage("§5[Colors] §7$changed $noun $point")
    }

    /**
     * The friend, target and enemy filters test the mode a setting started with, so a friend
     * colour already moved to Rainbow still matches; Still Custom tests the current mode instead.
     */
    private fun matchesSync(setting: ColorSetting): Boolean = when (syncWhich.selected) {
        FRIEND_COLOURS_OPTION -> setting.default == ColorMode.FRIEND
        TARGET_COLOURS_OPTION -> setting.default == ColorMode.TARGET
        ENEMY_COLOURS_OPTION -> setting.default == ColorMode.ENEMY
        // Every Colour, and any option not listed here, falls through to true.
        STILL_CUSTOM_OPTION -> setting.mode == ColorMode.CUSTOM
        else -> true
    }

    private companion object {
        const val PALETTE_GROUP = "Palette"
        const val ANIMATED_GROUP = "Animated"
        const val CLICKGUI_GROUP = "ClickGUI"
        const val SYNC_ALL_GROUP = "Sync All"
        const val DEFAULT_OPTION = "Default"

        /** Palette entries the ClickGUI can be drawn in. */
        val paletteSources = listOf(
            ColorMode.PRIMARY,
            ColorMode.SECONDARY,
            ColorMode.RAINBOW,
            ColorMode.GRADIENT
        )

        /**
         * Every ColorMode display name with CUSTOM's moved to the end, followed by Default as the
         * last option.
         */
        val syncToOptions: List<String> =
            ColorMode.entries
                .filter { it != ColorMode.CUSTOM }
                .map { it.display } + listOf(ColorMode.CUSTOM.display, DEFAULT_OPTION)

        const val EVERY_COLOUR_OPTION = "Every Colour"
        const val FRIEND_COLOURS_OPTION = "Friend Colours"
        const val TARGET_COLOURS_OPTION = "Target Colours"
        const val ENEMY_COLOURS_OPTION = "Enemy Colours"
        const val STILL_CUSTOM_OPTION = "Still Custom"

        /**
         * The order here is the order the Sync Which choices are offered in.
         */
        val syncWhichOptions = listOf(
            EVERY_COLOUR_OPTION, FRIEND_COLOURS_OPTION,
            TARGET_COLOURS_OPTION, ENEMY_COLOURS_OPTION, STILL_CUSTOM_OPTION
        )
    }
}
