package dev.delicate.gui.font

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.blaze3d.font.GlyphBitmap
import com.mojang.blaze3d.font.GlyphInfo
import com.mojang.blaze3d.font.GlyphProvider
import com.mojang.blaze3d.font.TrueTypeGlyphProvider
import com.mojang.blaze3d.font.UnbakedGlyph
import com.mojang.serialization.JsonOps
import dev.delicate.DelicateMod
import dev.delicate.config.GlobalSettings
import dev.delicate.mixin.accessor.FontManagerAccessor
import dev.delicate.mixin.accessor.FontSetAccessor
import dev.delicate.mixin.accessor.MinecraftClientAccessor
import it.unimi.dsi.fastutil.ints.IntSet
import java.util.EnumSet
import java.util.HashMap
import java.util.HashSet
import java.util.IdentityHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.font.FontManager
import net.minecraft.client.gui.font.FontOption
import net.minecraft.client.gui.font.FontSet
import net.minecraft.client.gui.font.GlyphStitcher
import net.minecraft.client.gui.font.glyphs.BakedGlyph
import net.minecraft.client.gui.font.providers.TrueTypeGlyphProviderDefinition
import net.minecraft.network.chat.FontDescription
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier
import net.minecraft.util.FormattedCharSequence
import net.minecraft.util.FormattedCharSink
import org.joml.Matrix3x2fc
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Re-rasterises Delicate's TTF fonts at the current GUI scale and font scale, and swaps in sized fonts
 * for text drawn under a scaled pose.
 */
object GuiFontScaler {

    private const val NAMESPACE = "delicate"

    /** Delicate fonts rasterised at the GUI scale under their own ids. */
    private val PRIMARY_FONT_NAMES = listOf("google_sans", "jetbrains", "google_sans_display", "icons")

    /** Delicate fonts rasterised at the settled font scale into `_gui` sets. */
    private val GUI_FONT_NAMES = listOf("google_sans", "jetbrains", "icons")

    /** Suffix of the GUI font set ids. */
    const val GUI_SUFFIX = "_gui"

    /** Upper bound for the GUI scale and the GUI glyph oversample. */
    private const val GUI_SCALES_DRAWN_1_TO_1 = 8.0f

    /** How many consecutive unchanged updates before the settled scale catches up to [fontScale]. */
    private const val STABLE_FRAME_LIMIT = 3

    /** Sized fonts are named `<base>_s<size>`, the size being the pose scale in quarters. */
    private const val SIZE_SUFFIX = "_s"

    /** How far the pose scale may drift from 1 before text is swapped to a sized font. */
    private const val SCALE_TOLERANCE = 0.15f

    private const val MAX_FONT_SIZE = 24.0f

    private fun fontId(path: String): Identifier = Identifier.fromNamespaceAndPath(NAMESPACE, path)

    private val mc: Minecraft get() = DelicateMod.mc

    /**
     * Any failure reading the window gives 1.
     */
    private fun getGuiScale(): Float = try { mc.window.guiScale.coerceAtLeast(1).toFloat().coerceAtMost(GUI_SCALES_DRAWN_1_TO_1) } catch (e: Throwable) { 1.0f }

    private fun computeGlyphScale(s: Float): Float {
        val exact = getGuiScale() * s
        // E.g. GUI scale 3 and font scale 1.1 give 3.3, rounded to hundredths and clamped to 1..8.
        return ((exact * 100f).roundToInt() / 100f).coerceIn(1.0f, GUI_SCALES_DRAWN_1_TO_1)
    }

    /**
     * With classic shadows the bold/shadow offset stays 1; otherwise it is one raster pixel in GUI
     * units, e.g. oversample 4 gives 0.25.
     */
    private fun computeAdvanceScale(s: Float): Float = if (GlobalSettings.textShadow == GlobalSettings.TextShadow.CLASSIC) 1.0f else 1.0f / s

    /** The oversample and advance scale a font set was last rasterised with. */
    private class RasterSettings(val oversample: Float, val advanceScale: Float)

    /** Wraps a provider's glyph, replacing its advance and bold/shadow offsets. */
    private class ScaledGlyph(
        private val glyph: UnbakedGlyph,
        private val offset: Float,
        private val advance: Float
    ) : UnbakedGlyph {

        private val info = ScaledGlyphInfo(advance, offset)

        override fun info(): GlyphInfo = info

        override fun bake(stitcher: UnbakedGlyph.Stitcher): BakedGlyph {
            val scaledStitcher = ScaledStitcher(stitcher, this)
            return glyph.bake(scaledStitcher)
        }

        private class ScaledStitcher(
            private val stitcher: UnbakedGlyph.Stitcher,
            private val scaled: ScaledGlyph
        ) : UnbakedGlyph.Stitcher {

            override fun getMissing(): BakedGlyph = stitcher.getMissing()

            override fun stitch(info: GlyphInfo, bitmap: GlyphBitmap): BakedGlyph {
                // Stitch the provider's bitmap with the scaled metrics.
                val scaledInfo = ScaledGlyphInfo(scaled.advance, scaled.offset)
                // The provider's own metrics are replaced by the scaled ones; the bitmap is used
                // as it is.
                return stitcher.stitch(scaledInfo, bitmap)
            }
        }
    }

    /** Glyph metrics with a fixed advance and bold/shadow offset. */
    private class ScaledGlyphInfo(private val advance: Float, private val offset: Float) : GlyphInfo {
        override fun getAdvance(): Float = advance
        override fun getBoldOffset(): Float = offset
        override fun getShadowOffset(): Float = offset
    }

    /**
     * Serves a re-rasterised provider's glyphs with the given offset, taking each advance from
     * [fallback] when it has the glyph.
     */
    private class FallbackGlyphProvider(
        private val provider: GlyphProvider,
        private val offset: Float,
        // Provider whose advances the glyphs take, when set.
        private val fallback: GlyphProvider? = null
    ) : GlyphProvider {

        override fun getGlyph(codepoint: Int): UnbakedGlyph? {
            val glyph = provider.getGlyph(codepoint) ?: return null
            val advance = if (fallback != null) {
                // The fallback's advance wins when it has the glyph; otherwise the glyph keeps its
                // own.
                fallback.getGlyph(codepoint)?.info()?.advance ?: glyph.info().advance
            } else {
                glyph.info().advance
            }
            return ScaledGlyph(glyph, offset, advance)
        }

        override fun getSupportedGlyphs(): IntSet = provider.getSupportedGlyphs()

        override fun close() {
            provider.close()
        }
    }

    /** Font set rasterisation settings by font id; [loadFonts] rebuilds any set whose settings changed. */
    private val rasterSettings = HashMap<Identifier, RasterSettings>()

    /** Providers installed into each set, so they are dropped when the set is rebuilt. */
    private val createdProviders = HashMap<Identifier, List<GlyphProvider>>()

    /** The font scale the settings ask for; picked up by [updateFontScale]. */
    @Volatile
    var fontScale: Float = 1.0f
    private var lastFontScale: Float = 1.0f
    private var stableFrames: Int = 0
    private var settledFontScale: Float = 1.0f

    var reloadCount: Int = 0
        private set

    /** While set, [resolveDescription] passes every description through unchanged. */
    @JvmStatic
    var overrideActive: Boolean = false

    /** The Delicate font that stands in for the default font, or null. */
    private var activeDescription: FontDescription? = null

    /** Sizes requested per base font, rasterised again on each [loadFonts]. */
    private val requestedSizes = HashMap<String, MutableSet<Int>>()

    /** Sized font descriptions by id. */
    private val descriptionCache = HashMap<Identifier, FontDescription>()

    /** Sized font ids that could not be loaded, so each is probed only once. */
    private val missingFonts = HashSet<Identifier>()

    /** Resolved styles per quantised pose scale (in quarters), negated while [overrideActive] is set. */
    private val styleCache = HashMap<Int, IdentityHashMap<Style, Style>>()

    private var lastReloadCount = -1

    /** No-op; calling it initialises the object. */
    @JvmStatic
    fun ensureLoaded() {
    }

    /** Clears the caches and rasterises the fonts again after a font reload. */
    fun reload(fontManager: FontManager) {
        // With the settings cleared, every set is rasterised again; requestedSizes and
        // descriptionCache are kept, so sized fonts are rebuilt as well.
        rasterSettings.clear()
        createdProviders.clear()
        missingFonts.clear()
        styleCache.clear()
        loadFonts(fontManager)
        refreshState()
    }

    fun refreshFonts() {
        val fontManager = getFontManager() ?: return
        loadFonts(fontManager)
    }

    /**
     * Lets the font scale stay unchanged for a few updates before the GUI fonts follow it, then
     * refreshes the fonts and the active description.
     */
    fun updateFontScale() {
        val s = fontScale
        // Differences up to 0.001 count as unchanged.
        if (abs(s - lastFontScale) > 0.001f) {
            lastFontScale = s
            stableFrames = 0
        } else if (stableFrames < STABLE_FRAME_LIMIT) {
            stableFrames++
        }
        // The settled scale follows only after 3 updates in a row without a change, so a scale
        // changed on update n reaches the GUI fonts on update n + 3.
        if (stableFrames >= STABLE_FRAME_LIMIT) settledFontScale = lastFontScale
        // Runs on every update; unchanged sets return early in rasterizeFont.
        refreshFonts()
        refreshState()
    }

    /**
     * The default font resolves to the active Delicate font unless an override is active; other fonts
     * pass through untouched.
     */
    @JvmStatic
    fun resolveDescription(description: FontDescription): FontDescription {
        val active = activeDescription ?: return description
        // The override is checked only when a Delicate font is active.
        if (overrideActive) return description
        return if (description != FontDescription.DEFAULT) description else active
    }

    private fun refreshState() {
        val active: FontDescription? = if (!GlobalSettings.fontEverywhere) null else {
            // With the forced Unicode font on, no Delicate font replaces the default.
            val forceUnicode = try { mc.options.forceUnicodeFont().get() } catch (e: Throwable) { false }
            if (forceUnicode) null else DelicateFontCache.fallbackDescription
        }
        // A font whose set is not loaded falls back to the default font.
        val effective = active?.takeIf { hasLoadedFontSet(it) }

        val out = reloadCount
        if (effective != activeDescription) {
            activeDescription = effective
            DelicateFontCache.clearCaches()
            styleCache.clear()
            // -1 never equals reloadCount, so a change of font always rescales the chat.
            lastReloadCount = -1 // forces the chat to be rescaled below
        }
        // The chat is rescaled only when a font set was rebuilt or the active font changed.
        if (lastReloadCount != out) {
            lastReloadCount = out
            try { mc.gui.hud.chat.rescaleChat() } catch (_: Throwable) {}
        }
    }

    /** Whether [description]'s resource font is loaded. */
    private fun hasLoadedFontSet(description: FontDescription): Boolean {
        if (description !is FontDescription.Resource) return false
        val fontManager = getFontManager() ?: return false
        return (fontManager as FontManagerAccessor).delicateFontSets().containsKey(description.id())
    }

    private fun getFontManager(): FontManager? = try {
        (mc as MinecraftClientAccessor).delicateFontManager()
    } catch (_: Throwable) {
        null
    }

    /**
     * Wraps a text sequence drawn under a scaled pose so its Delicate fonts are swapped for sizes that
     * match the quantised scale. A (near-)identity or non-finite scale returns the sequence untouched.
     */
    @JvmStatic
    fun scaleSequence(matrix: Matrix3x2fc, sequence: FormattedCharSequence): FormattedCharSequence {
        // Length of the first column of the pose, so a rotated pose gives its scale too: m00 = m01
        // = 1.06 gives about 1.5.
        val scale = sqrt(matrix.m00() * matrix.m00() + matrix.m01() * matrix.m01())
        // Scales from 0.85 to 1.15 keep the sequence. NaN fails the first test, so the finite
        // check returns it as well.
        if (abs(scale - 1.0f) <= SCALE_TOLERANCE || !scale.isFinite()) return sequence
        // Quarters clamped to 1..32, i.e. 0.25x to 8x; 1.5 gives 6.
        val quantized = (scale * 4.0f).roundToInt().coerceIn(1, 32)
        if (quantized == 4) return sequence
        return FormattedCharSequence { sink -> acceptScaled(sequence, quantized, sink) }
    }

    /** The style resolved at a quantized pose scale; resolved (and cached) on first use only. */
    private fun resolveStyle(style: Style, scale: Int): Style {
        val scaleCache = styleCache.getOrPut(if (overrideActive) -scale else scale) { IdentityHashMap() }
        // Keyed by instance, so equal but distinct styles are resolved separately.
        scaleCache[style]?.let { return it }
        val font = style.font
        val resolved = resolveDescription(font)
        val font2 = if (resolved is FontDescription.Resource) {
            val id = resolved.id()
            // Only the primary Delicate fonts get sized variants; sized and GUI ids are not in the
            // list, so they are never sized again.
            if (id != null && id.namespace == NAMESPACE && id.path in PRIMARY_FONT_NAMES) id.path else null
        } else null
        val result = if (font2 != null) {
            val sized = loadSizedFont(font2, scale)
            if (sized != null) style.withFont(sized) ?: style else style
        } else style
        // The whole map for one scale is dropped past 512 styles to bound its size.
        if (scaleCache.size > 512) scaleCache.clear()
        scaleCache[style] = result
        return result
    }

    /** The sized description of a base font, rasterised on first use at its exact size. */
    private fun loadSizedFont(baseName: String, size: Int): FontDescription? {
        val id = sizedFontId(baseName, size)
        descriptionCache[id]?.let { return it }
        // Cleared on reload, so a missing size is probed again once per font reload.
        if (id in missingFonts) return null
        val fontManager = getFontManager() ?: return null
        // The base font is the fallback, so sized glyphs keep the advances of the base font's
        // installed glyphs.
        rasterizeFont(fontManager, fontId(baseName), id, scaleForSize(size), fontId(baseName))
        if (!(fontManager as FontManagerAccessor).delicateFontSets().containsKey(id)) {
            missingFonts.add(id)
            return null
        }
        // Recorded only after a successful load, so loadFonts re-rasterises this size when the GUI
        // scale changes.
        requestedSizes.getOrPut(baseName) { HashSet() }.add(size)
        return FontDescription.Resource(id).also { descriptionCache[id] = it }
    }

    private fun sizedFontId(baseName: String, size: Int): Identifier = fontId("$baseName$SIZE_SUFFIX$size")

    /**
     * E.g. GUI scale 2 and size 6 give 2 * 6 / 4 = 3.0, rounded to hundredths and clamped to
     * 1..24.
     */
    private fun scaleForSize(size: Int): Float = ((getGuiScale() * size / 4.0f * 100f).roundToInt() / 100f).coerceIn(1.0f, MAX_FONT_SIZE)

    /** Rasterises the primary, GUI and requested sized fonts; bumps [reloadCount] if any changed. */
    private fun loadFonts(fontManager: FontManager) {
        // Nothing to rasterise before the font sets are loaded.
        if ((fontManager as FontManagerAccessor).delicateFontSets().isEmpty()) return

        // Primary fonts track the live GUI scale.
        var changed = false
        val rebuiltBases = HashSet<String>()
        for (name in PRIMARY_FONT_NAMES) {
            val guiScale = getGuiScale()
            if (rasterizeFont(fontManager, fontId(name), fontId(name), guiScale, null)) {
                changed = true
                rebuiltBases.add(name)
            }
        }

        // GUI fonts are rasterised at the settled font scale into their own sets.
        for (name in GUI_FONT_NAMES) {
            val glyphScale = computeGlyphScale(settledFontScale)
            if (rasterizeFont(fontManager, fontId(name), fontId("$name$GUI_SUFFIX"), glyphScale, null)) changed = true
        }

        // Sized fonts follow the live GUI scale.
        for ((baseName, sizes) in requestedSizes) for (s in sizes) {
            // A rebuilt base font replaces the providers its sized fonts take advances from.
            if (baseName in rebuiltBases) rasterSettings.remove(sizedFontId(baseName, s))
            if (rasterizeFont(fontManager, fontId(baseName), sizedFontId(baseName, s), scaleForSize(s), fontId(baseName))) changed = true
        }
        if (changed) {
            // The new count makes refreshState rescale the chat.
            reloadCount++
            DelicateFontCache.clearCaches()
        }
    }

    /**
     * Rasterises [baseId]'s Minecraft-provided TTF providers into [targetId]'s font set.
     */
    private fun rasterizeFont(
        fontManager: FontManager,
        baseId: Identifier,
        targetId: Identifier,
        oversample: Float,
        fallbackBaseId: Identifier? = null
    ): Boolean {
        val advanceScale = computeAdvanceScale(oversample)
        val previous = rasterSettings[targetId]
        val fontSets = (fontManager as FontManagerAccessor).delicateFontSets()
        val targetSet = fontSets[targetId]
        // Nothing is rebuilt while the target set exists and both settings match, so calling this
        // every update costs a lookup and bumps no reload count.
        if (targetSet != null && previous != null && previous.oversample == oversample && previous.advanceScale == advanceScale) return false
        val baseSet = fontSets[baseId] ?: return false
        val definition = readDefinition(baseId) ?: return false
        val defaultTtfGlyphProviders = fontSets[Minecraft.DEFAULT_FONT]?.let { set ->
            (set as FontSetAccessor).delicateAllProviders().map { it.provider() }.toSet()
        } ?: emptySet()
        // Glyph advances follow the provider already installed for the fallback font, if any.
        val fallbackProvider: GlyphProvider? = if (fallbackBaseId != null) {
            fontSets[fallbackBaseId]?.let { set ->
                (set as FontSetAccessor).delicateAllProviders().map { it.provider() }.firstOrNull { it is FallbackGlyphProvider }
            }
        } else {
            null
        }
        val newProviders = ArrayList<GlyphProvider>()
        val newProvidersRaw = ArrayList<GlyphProvider>()
        val newUnbaked = ArrayList<GlyphProvider.Conditional>()
        for (conditional in (baseSet as FontSetAccessor).delicateAllProviders()) {
            val provider = conditional.provider()
            // TTF providers shared with the default font set count as non-TTF here, so they are
            // kept as they are.
            val isTTF = provider is TrueTypeGlyphProvider && provider !in defaultTtfGlyphProviders
            val newUnbakedProvider =
                if (provider !is FallbackGlyphProvider && !isTTF) {
                    conditional // Keep non-TTF providers and the default font's own TTF providers as they are.
                } else {
                    // Load the TTF again at the new oversample.
                    val definitionProvider = loadProvider(definition, oversample)
                    if (definitionProvider == null) {
                        // On a failed load the providers made so far are closed and the target set
                        // is left as it was.
                        newProviders.forEach { it.close() }
                        return false
                    }

                    // advanceScale becomes the bold and shadow offset of every glyph.
                    val newProvider = FallbackGlyphProvider(definitionProvider, advanceScale, fallbackProvider)
                    newProviders.add(newProvider)
                    newProvidersRaw.add(provider)
                    GlyphProvider.Conditional(newProvider, conditional.filter())
                }
            newUnbaked.add(newUnbakedProvider)
        }
        // A base font with no TTF provider creates no target set.
        if (newProviders.isEmpty()) return false
        // A new set is put into the manager's map so hasLoadedFontSet and later lookups find it.
        val fontSet = targetSet ?: FontSet(GlyphStitcher(mc.textureManager, targetId)).also {
            fontSets[targetId] = it
        }
        fontSet.reload(newUnbaked, getFontOptions())
        // Untrack and close the providers this set replaced.
        val providersToClose = (fontManager as FontManagerAccessor).delicateProvidersToClose()
        // When the target is the base set itself, the providers replaced are the ones just read
        // from it (newProvidersRaw); otherwise they are the ones this object installed into the
        // target last time.
        val previousProviders = if (targetId == baseId) newProvidersRaw else createdProviders[targetId] ?: emptyList()
        for (p in previousProviders) {
            providersToClose.remove(p)
            try { p.close() } catch (_: Throwable) {}
        }
        createdProviders[targetId] = newProviders
        // The new providers are tracked by the manager, so they are closed along with its other
        // providers.
        providersToClose.addAll(newProviders)
        // Settings are recorded only after a successful rebuild, so a failed one is tried again on
        // the next call.
        rasterSettings[targetId] = RasterSettings(oversample, advanceScale)
        DelicateMod.logger.debug("Font {} rasterised at oversample {}", targetId, oversample)
        return true
    }

    /** The `type: ttf` provider definition read from the font json of [baseId]. */
    private fun readDefinition(baseId: Identifier): TrueTypeGlyphProviderDefinition? {
        // E.g. delicate:google_sans reads delicate:font/google_sans.json.
        val resource = mc.resourceManager.getResource(baseId.withPath { fontPath(it) }).orElse(null) ?: return null
        return try {
            resource.openAsReader().use { reader ->
                val providers = JsonParser.parseReader(reader).asJsonObject.getAsJsonArray("providers")
                // Only the first ttf entry is used; its "type" key is dropped and the other fields
                // are parsed as the definition.
                val ttf = providers.map { it.asJsonObject }.firstOrNull { it.get("type")?.asString == "ttf" }
                    ?: return null
                val definitionJson = JsonObject().also { json ->
                    ttf.entrySet().forEach { (key, value) -> if (key != "type") json.add(key, value) }
                }
                TrueTypeGlyphProviderDefinition.CODEC.codec()
                    .parse(JsonOps.INSTANCE, definitionJson)
                    .result().orElse(null)
            }
        } catch (e: Throwable) {
            DelicateMod.logger.warn("Could not read font {}: {}", baseId, e.toString())
            null
        }
    }

    /** Loads a provider from [definition], rasterised at [oversample]. */
    private fun loadProvider(definition: TrueTypeGlyphProviderDefinition, oversample: Float): GlyphProvider? {
        // Location, size, shift and skip are kept; only the oversample changes.
        val sized = TrueTypeGlyphProviderDefinition(definition.location(), definition.size(), oversample, definition.shift(), definition.skip())
        return try {
            // A definition that does not unpack to a loader throws here and is logged as a failed
            // load.
            sized.unpack().left().orElseThrow().load(mc.resourceManager)
        } catch (e: Throwable) {
            DelicateMod.logger.warn("Could not load font {}: {}", definition.location(), e.toString())
            null
        }
    }

    /** The font options taken from the game settings. */
    private fun getFontOptions(): Set<FontOption> {
        val options = mc.options
        val fontOptions = EnumSet.noneOf(FontOption::class.java)
        if (options.forceUnicodeFont().get()) fontOptions.add(FontOption.UNIFORM)
        if (options.japaneseGlyphVariants().get()) fontOptions.add(FontOption.JAPANESE_VARIANTS)
        return fontOptions
    }

    /** Applies the resolved style (quantized-scale sized font) at the given index and glyph. */
    private fun acceptStyled(sink: FormattedCharSink, scale: Int, i: Int, style: Style, codepoint: Int): Boolean =
        sink.accept(i, resolveStyle(style, scale), codepoint)

    /** Re-emits [sequence] with each style's font swapped for the size at [scale]. */
    private fun acceptScaled(sequence: FormattedCharSequence, scale: Int, sink: FormattedCharSink): Boolean =
        sequence.accept { i, style, codepoint -> acceptStyled(sink, scale, i, style, codepoint) }

    /** The font json path of a font id: `font/<path>.json`. */
    private fun fontPath(path: String): String = "font/$path.json"
}
