package dev.delicate.gui.font

import dev.delicate.config.GlobalSettings
import dev.delicate.config.GlobalSettings.FontChoice
import dev.delicate.config.GlobalSettings.TextShadow
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FontDescription
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier

/**
 * Centralized caches for font components, styles, and widths.
 * All lookups are O(1) after first access (HashMap).
 *
 * Separated into two cache sets: one for normal mode and one for GUI mode.
 */
internal object DelicateFontCache {

    /**
     * Every custom font lives under the "delicate" namespace; only the vanilla default is built
     * separately below.
     */
    private fun createResource(path: String): FontDescription.Resource {
        return FontDescription.Resource(Identifier.fromNamespaceAndPath("delicate", path))
    }

    // Text fonts, each with a separate GUI-mode variant
    private val googleSansResource = createResource("google_sans")
    private val jetBrainsResource = createResource("jetbrains")
    private val googleSansGuiResource = createResource("google_sans_gui")
    private val jetBrainsGuiResource = createResource("jetbrains_gui")

    // Iconography resources
    private val iconsResource = createResource("icons")
    private val iconsGuiResource = createResource("icons_gui")

    private val minecraftDefaultResource: FontDescription.Resource =
        FontDescription.Resource(Identifier.fromNamespaceAndPath("minecraft", "default"))

    /** Maximum number of entries per cache map before auto-trimming. */
    private const val MAX_CACHE_SIZE = 512

    /**
     * Picks both the cache set and the GUI or non-GUI font variant, so flipping it never serves
     * components built for the other mode.
     */
    var guiMode: Boolean = false

    /** All cache state for one font-mode (Normal or GUI) */
    private class FontCaches {
        /** Style per FontChoice */
        val styles = HashMap<FontChoice, Style>(4)

        /** Component per raw text string */
        val components = HashMap<String, MutableComponent>(256)

        /** Pre-calculated widths per text */
        val widths = HashMap<String, Int>(256)

        /** JetBrains-styled components per text */
        val literalComponents = HashMap<String, MutableComponent>()

        /** Iconography components */
        val charComponents = HashMap<Char, MutableComponent>()

        fun clearAll() {
            styles.clear()
            components.clear()
            widths.clear()
            literalComponents.clear()
            charComponents.clear()
        }
    }

    private val defaultCaches = FontCaches()
    private val guiCaches = FontCaches()

    /**
     * Last seen values; a change in any of them wipes both cache sets.
     */
    private var lastFont: Font? = null
    private var lastFontType: FontChoice? = null
    private var lastShadowMode: TextShadow? = null

    /** Get the active cache set based on mode */
    private fun currentCaches(): FontCaches {
        return if (guiMode) guiCaches else defaultCaches
    }

    val fontDescription: FontDescription
        get() = when (GlobalSettings.font) {
            // The vanilla font has no GUI variant, so both modes share one resource.
            FontChoice.GOOGLE_SANS -> if (guiMode) googleSansGuiResource else googleSansResource
            FontChoice.JETBRAINS -> if (guiMode) jetBrainsGuiResource else jetBrainsResource
            FontChoice.MINECRAFT -> minecraftDefaultResource
        }

    private val jetBrainsDescription: FontDescription
        get() = if (guiMode) jetBrainsGuiResource else jetBrainsResource

    /** Get the non-GUI custom font description, or null for the vanilla font */
    val fallbackDescription: FontDescription?
        get() = when (GlobalSettings.font) {
            FontChoice.GOOGLE_SANS -> googleSansResource
            FontChoice.JETBRAINS -> jetBrainsResource
            FontChoice.MINECRAFT -> null
        }

    /**
     * Any shadow mode other than OFF counts as shadowed.
     */
    val isShadowed: Boolean
        get() = GlobalSettings.textShadow != TextShadow.OFF

    fun clearCaches() {
        defaultCaches.clearAll()
        guiCaches.clearAll()
    }

    /**
     * Starts with nulls, so the first call always clears; afterwards it clears only when the font
     * choice or shadow mode differs from the last call.
     */
    private fun refreshCaches() {
        val current = GlobalSettings.font
        val shadowMode = GlobalSettings.textShadow

        if (current != lastFontType || shadowMode != lastShadowMode) {
            clearCaches()
            lastFontType = current
            lastShadowMode = shadowMode
        }
    }

    /**
     * Keyed only by font choice; the GUI and non-GUI styles stay apart because each mode has its
     * own cache set.
     */
    private val fontStyle: Style
        get() {
            val caches = currentCaches()
            return caches.styles.getOrPut(GlobalSettings.font) {
                Style.EMPTY.withFont(fontDescription)
            }
        }

    /**
     * Get the default component for the given text.
     * Always uses the JetBrains font (GUI variant in GUI mode).
     */
    fun getDefaultComponent(text: String): MutableComponent {
        refreshCaches()
        val caches = currentCaches()
        // Callers receive the cached instance, so any change to it shows up in later lookups of
        // the same text.
        return caches.literalComponents.getOrPut(text) {
            Component.literal(text).setStyle(Style.EMPTY.withFont(jetBrainsDescription))
        }
    }

    /**
     * Get an icon component for a given character.
     * Always uses the icons font.
     */
    fun getIconComponent(c: Char): MutableComponent {
        refreshCaches()
        val caches = currentCaches()
        return caches.charComponents.getOrPut(c) {
            Component.literal(c.toString()).setStyle(
                Style.EMPTY.withFont(if (guiMode) iconsGuiResource else iconsResource)
            )
        }
    }

    /**
     * Always uses Google Sans (GUI variant in GUI mode) regardless of user selection.
     */
    fun getGuiComponent(text: String): MutableComponent {
        // Skips refreshCaches and uses its own maps, which clearCaches never touches; only the
        // size trim empties them.
        val cache = if (guiMode) guiComponentCache else defaultComponentCache
        // Trim once the cache exceeds its size limit
        if (cache.size > MAX_CACHE_SIZE) cache.clear()
        
        return cache.getOrPut(text) {
            Component.literal(text).setStyle(
                Style.EMPTY.withFont(if (guiMode) googleSansGuiResource else googleSansResource)
            )
        }
    }

    private val defaultComponentCache = HashMap<String, MutableComponent>()
    private val guiComponentCache = HashMap<String, MutableComponent>()

    fun getStyledComponent(text: String): MutableComponent {
        refreshCaches()
        val caches = currentCaches()
        if (caches.components.size > MAX_CACHE_SIZE) caches.components.clear()
        return caches.components.getOrPut(text) {
            Component.literal(text).setStyle(fontStyle)
        }
    }

    /**
     * Get the width of a string in the configured font.
     * Caches results per text to avoid re-measuring.
     */
    fun getTextWidth(font: Font, text: String): Int {
        refreshCaches()
        // Compared by identity: a different Font instance drops every cached width.
        if (font !== lastFont) {
            clearCaches()
            lastFont = font
        }

        val caches = currentCaches()
        caches.widths[text]?.let { return it }

        // May itself clear the component map; the width matches what drawGuiText renders.
        val styledText = getStyledComponent(text)
        val width = font.width(styledText)
        if (caches.widths.size > MAX_CACHE_SIZE) caches.widths.clear()
        caches.widths[text] = width
        return width
    }
}
