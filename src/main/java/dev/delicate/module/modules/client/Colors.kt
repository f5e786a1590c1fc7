package dev.delicate.module.modules.client

import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.gui.GuiTheme
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.ColorSource

/**
 * The shared palette that colour settings in every module can follow, the
 * animations it runs on, and the colouring of the ClickGUI itself.
 *
 * Sync All points many colour settings at one palette source in one go,
 * keeping their own picked colours.
 */
class Colors : Module("Colors", "Shared palette every colour setting can sync to, and the colour of the ClickGUI itself", Category.CLIENT) {

    // The settings are split across pages so the module does not scroll as tall.
    private val page = pages(PAGE_PALETTE, PAGE_ANIMATED, PAGE_GUI, PAGE_SYNC)

    val primary = color("Primary", "The client's main colour", ModColor(0x77, 0x44, 0xFF, 255)).on(page, PAGE_PALETTE)
    val secondary = color("Secondary", "The colour that sits beside Primary", ModColor(60, 220, 200, 255)).on(page, PAGE_PALETTE)
    // On by default; off, Accent uses its own picker.
    val followTheme = bool("Accent Follows Theme", "Take Accent from the ClickGUI's own accent, so the menu and the world agree", true).on(page, PAGE_PALETTE)
    val accent = color("Accent", "The highlight colour", ModColor(0xFF, 0x8C, 0x3C, 255)).on(page, PAGE_PALETTE) { !followTheme.value }
    val friend = color("Friend", "Friends, in every module that marks them out", ModColor(0x55, 0xFF, 0x78, 255)).on(page, PAGE_PALETTE)
    val target = color("Target", "The player you are fighting, in every module that marks them out", ModColor(0xFF, 0x46, 0x46, 255)).on(page, PAGE_PALETTE)

    /**
     * At 60 degrees per second, the rainbow completes one full cycle every 6 seconds.
     */
    val rainbowSpeed = float("Rainbow Speed", "Degrees of hue per second", 60f, 5f, 360f).on(page, PAGE_ANIMATED)
    val rainbowSaturation = float("Rainbow Saturation", "How colourful the rainbow runs", 0.85f, 0.1f, 1f).on(page, PAGE_ANIMATED)
    val rainbowBrightness = float("Rainbow Brightness", "How bright the rainbow runs", 1f, 0.2f, 1f).on(page, PAGE_ANIMATED)

    val gradientStart = color("Gradient Start", default = ModColor(0x77, 0x44, 0xFF, 255)).on(page, PAGE_ANIMATED)
    val gradientEnd = color("Gradient End", default = ModColor(60, 220, 200, 255)).on(page, PAGE_ANIMATED)
    val gradientSpeed = float("Gradient Speed", "Seconds for one pass between the two ends", 4f, 0.5f, 20f).on(page, PAGE_ANIMATED)

    /**
     * At 6, two things 10 blocks apart sit 60 degrees apart on the sweep.
     */
    val spread = float("Spread", "How far apart on the rainbow or gradient two things a block apart sit, in degrees of a full sweep; 0 keeps everything in step. Used where a module draws many things at once, like ESP and Tracers", 6f, 0f, 45f).on(page, PAGE_ANIMATED)

    // ── The ClickGUI ──────────────────────────────────────────────────────────

    /** On: the GUI takes its colour from the palette. Off: from Global Settings. */
    val themeGui = bool("Theme ClickGUI", "Colour the ClickGUI, its windows and the HUD's accent from the palette; off, they use Global Settings' own colours", true).on(page, PAGE_GUI)

    /**
     * The stored value is an index into GUI_SOURCES, clamped by guiSource, so reordering that list
     * changes which entry a stored index picks.
     */
    private val guiColor = enum("GUI Colour", GUI_SOURCES.map { it.display }, 0,
        "Which palette entry the GUI is drawn in. Header, enabled, hover and border are darker shades of it").on(page, PAGE_GUI) { themeGui.value }

    /** How far along the sweep each row of the GUI is from the one above it. */
    val cascade = float("Cascade", "On Rainbow or Gradient, how far along the sweep each row of the GUI is from the one above, in degrees, so the colour flows down the columns; 0 colours the whole GUI the same", 8f, 0f, 30f).on(page, PAGE_GUI) { themeGui.value && guiSource.animated }

    /** A haze of the GUI colour rising from the bottom of the screen, behind the columns. */
    val glow = bool("Glow", "A haze of the GUI colour rising from the bottom of the screen behind the columns", false).on(page, PAGE_GUI) { themeGui.value }
    val glowStrength = int("Glow Strength", "How strong the haze is at the bottom edge", 70, 10, 200).on(page, PAGE_GUI) { themeGui.value && glow.value }

    /** Which palette entry the GUI is drawn in, one of [GUI_SOURCES]. */
    val guiSource: ColorSource get() = GUI_SOURCES[guiColor.value.toInt().coerceIn(0, GUI_SOURCES.size - 1)]

    // ── Sync All ──────────────────────────────────────────────────────────────
    // Points the chosen colour settings of every other module at one source
    // when Apply is switched on.

    private val syncTo = enum("Sync To", SYNC_TO, 0, "What Apply points the colours at. Default puts each back on the source it started with").on(page, PAGE_SYNC)
    private val syncWhich = enum("Sync Which", SYNC_WHICH, 0, "Every colour in every module, only the friend or target ones, or only those still on their own picker").on(page, PAGE_SYNC)
    private val applySync = bool("Apply", "Point the chosen colours at the chosen source now; their own picked colours are kept", false).on(page, PAGE_SYNC)

    override fun onRegister() {
        // Apply is checked every tick and run once when switched on.
        onEventPersistent<ClientTickEvent> {
            if (applySync.value) {
                // Cleared before syncAll runs, so the sync runs once per switch-on even if it
                // fails.
                applySync.value = false // a button, not a toggle left on
                syncAll()
            }
        }
    }

    /**
     * The accent as RGB: the Accent picker, or when it follows the theme, the
     * ClickGUI's accent if the GUI is themed, otherwise Global Settings' accent.
     */
    fun accentRgb(): Int = when {
        !followTheme.value -> accent.custom.rgb
        themeGui.value -> GuiTheme.flatAccent.rgb
        else -> GlobalSettings.accentColor.rgb
    }

    private fun syncAll() {
        // If no ColorSource has this display name, as with Default, target stays null and each
        // setting goes back to its own defaultSource.
        val target = ColorSource.entries.firstOrNull { it.display == syncTo.current }
        var changed = 0
        for (module in ModuleManager.modules) {
            // This module's own colour settings form the palette, and Sync All never repoints
            // them.
            if (module === this) continue
            for (setting in module.settings) {
                if (setting !is ColorSetting || !matches(setting)) continue
                val to = target ?: setting.defaultSource
                // Only real changes are counted, so the config is marked dirty and the chat count
                // reports only settings that actually moved.
                if (setting.source != to) {
                    setting.source = to
                    changed++
                }
            }
        }
        // Mark the config dirty so the new sources are saved.
        if (changed > 0) ConfigManager.markDirty()
        val point = target?.let { "now follow \u00a7f${it.display}" } ?: "went back to where they started"
        CommandManager.chat("\u00a75[Colors] \u00a77$changed ${if (changed == 1) "colour" else "colours"} $point")
    }

    /**
     * Custom is tested on the current source, while Friend and Target are tested on defaultSource,
     * so a friend or target colour that was already moved to another source still matches.
     */
    private fun matches(setting: ColorSetting): Boolean = when (syncWhich.current) {
        WHICH_CUSTOM -> setting.source == ColorSource.CUSTOM
        WHICH_TARGET -> setting.defaultSource == ColorSource.TARGET
        WHICH_FRIEND -> setting.defaultSource == ColorSource.FRIEND
        else -> true
    }

    private companion object {
        const val PAGE_PALETTE = "Palette"
        const val PAGE_ANIMATED = "Animated"
        const val PAGE_GUI = "ClickGUI"
        const val PAGE_SYNC = "Sync All"
        // The palette entries the GUI can be drawn in.
        val GUI_SOURCES = listOf(ColorSource.PRIMARY, ColorSource.SECONDARY, ColorSource.RAINBOW, ColorSource.GRADIENT)

        /**
         * TO_DEFAULT is a const, inlined at compile time, so using it above its declaration still
         * gives the string. Custom and Default are listed last, so index 0 is the first non-custom
         * source.
         */
        val SYNC_TO: List<String> = ColorSource.entries.filter { it != ColorSource.CUSTOM }.map { it.display } +
            listOf(ColorSource.CUSTOM.display, TO_DEFAULT)
        const val TO_DEFAULT = "Default"

        /**
         * The WHICH_ constants are consts too, so this list holds their strings even though they
         * are declared below it.
         */
        val SYNC_WHICH = listOf(WHICH_ALL, WHICH_FRIEND, WHICH_TARGET, WHICH_CUSTOM)
        const val WHICH_ALL = "Every Colour"
        const val WHICH_FRIEND = "Friend Colours"
        const val WHICH_TARGET = "Target Colours"
        const val WHICH_CUSTOM = "Still Custom"
    }
}
