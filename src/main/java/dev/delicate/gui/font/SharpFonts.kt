/*
 * Keeps the TrueType fonts in the "delicate" namespace rasterised at an oversample that follows
 * the window's GUI scale. It rebuilds each target font set in the font manager from the source
 * set's providers, swapping the custom TrueType ones for freshly loaded copies. tick drives the
 * cycle: it debounces the GUI density, then refresh runs rebuild, which calls sync for the base
 * fonts, the GUI copies and any scaled copies, and updateDefault chooses what resolve substitutes
 * for the default font. forPose sends text drawn under a scaled pose to per-scale font copies that
 * scaledFont creates lazily. Shared maps record how each target was built and which providers it
 * owns, and generation increases whenever a set is rebuilt.
 */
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
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.font.FontManager
import net.minecraft.client.gui.font.FontOption
import net.minecraft.client.gui.font.FontSet
import net.minecraft.client.gui.font.GlyphStitcher
import net.minecraft.client.gui.font.glyphs.BakedGlyph
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition
import net.minecraft.client.gui.font.providers.TrueTypeGlyphProviderDefinition
import net.minecraft.network.chat.FontDescription
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier
import net.minecraft.util.FormattedCharSequence
import org.joml.Matrix3x2fc

object SharpFonts {
    private const val NAMESPACE = "delicate"

    /**
     * Fonts rebuilt in place at the HUD oversample; these are also the only fonts whose styles
     * scaledStyle redirects.
     */
    private val BASE = listOf("google_sans", "jetbrains", "google_sans_display", "icons")

    /**
     * Each of these gets a separate copy named with GUI_SUFFIX, rasterised at the debounced GUI
     * density.
     */
    private val GUI = listOf("google_sans", "jetbrains", "icons")

    const val GUI_SUFFIX = "_gui"

    private const val MAX_OVERSAMPLE = 8f

    /**
     * Number of further unchanged ticks a new density must survive before it is applied.
     */
    private const val GUI_SETTLE_TICKS = 3

    private const val SCALED_SUFFIX = "_s"

    /**
     * A pose scale within 0.15 of 1 keeps the unscaled font.
     */
    private const val SCALE_TOLERANCE = 0.15f

    private const val MAX_SCALED_OVERSAMPLE = 24f

    /**
     * Oversample and shadow each target was last built with; sync skips a target whose set exists
     * and whose values still match.
     */
    private val built = HashMap<Identifier, Built>()

    /**
     * Providers created for each target, closed when that target is rebuilt.
     */
    private val owned = HashMap<Identifier, List<GlyphProvider>>()

    /**
     * Requested density; tick copies it into pendingGuiDensity and applies it only after it
     * settles.
     */
    @Volatile
    var guiDensity: Float = 1f

    private var pendingGuiDensity: Float = 1f

    private var guiDensitySince = 0

    private var appliedGuiDensity: Float = 1f

    /**
     * Read by updateDefault, which rescales chat once per generation.
     */
    var generation: Int = 0
        private set

    /**
     * While true, resolve returns every font unchanged.
     */
    @JvmStatic
    var worldPass: Boolean = false

    private var defaultTarget: FontDescription? = null

    /**
     * Quarter buckets created per base font, so rebuild keeps each scaled copy in step with the
     * HUD oversample.
     */
    private val scaledMade = HashMap<String, MutableSet<Int>>()

    private val scaledDescriptions = HashMap<Identifier, FontDescription>()

    /**
     * Scaled targets whose creation failed; they are not retried until fonts reload.
     */
    private val scaledFailed = HashSet<Identifier>()

    /**
     * Identity cache from original to redirected style, one per quarter bucket; it is cleared
     * whenever the default target changes.
     */
    private val scaledStyles = HashMap<Int, IdentityHashMap<Style, Style>>()

    /**
     * Generation for which chat was last rescaled; -1 forces a rescale on the next updateDefault.
     */
    private var chatWrappedFor = -1

    private val mc get() = DelicateMod.mc

    private fun id(path: String): Identifier = Identifier.fromNamespaceAndPath(NAMESPACE, path)

    /**
     * GUI scale clamped to 1..8; if the window cannot be read, 0 is used and becomes 1.
     */
    private fun hudOversample(): Float =
        runCatching { mc.window.guiScale }.getOrDefault(0)
            .coerceAtLeast(1).coerceAtMost(MAX_OVERSAMPLE.toInt()).toFloat()

    /**
     * For example, HUD scale 3 and density 1.5 give 4.5, while density 3 gives 9, which is clamped
     * to 8.
     */
    private fun guiOversample(density: Float): Float {
        val target = hudOversample() * density
        return ((target * 100).roundToInt() / 100f).coerceIn(1f, MAX_OVERSAMPLE)
    }

    /**
     * The classic setting keeps a fixed offset of 1; otherwise the offset shrinks as oversample
     * grows, so 4 gives 0.25.
     */
    private fun shadowFor(oversample: Float): Float =
        if (GlobalSettings.textShadow == GlobalSettings.TextShadow.CLASSIC) 1f else 1f / oversample

    /**
     * Per-target state is cleared because the sets were recreated. scaledMade and
     * scaledDescriptions are kept, so rebuild recreates the scaled copies under the same ids.
     */
    fun onFontsReloaded(manager: FontManager) {
        built.clear()
        owned.clear()
        scaledFailed.clear()
        scaledStyles.clear()
        rebuild(manager)
        updateDefault()
    }

    fun refresh() {
        val fontManager = fontManager() ?: return
        rebuild(fontManager)
    }

    /**
     * Example: the density changes from 1 to 2, so pending becomes 2 and the counter resets to 0.
     * The next three unchanged ticks count 1, 2 and 3, and the third applies 2. refresh runs every
     * tick, but sync rebuilds only what changed.
     */
    fun tick() {
        // The GUI density only takes effect once it has stayed unchanged for a few ticks.
        val wanted = guiDensity
        if (abs(wanted - pendingGuiDensity) > 0.001f) {
            pendingGuiDensity = wanted
            guiDensitySince = 0
        } else if (guiDensitySince < GUI_SETTLE_TICKS) {
            guiDensitySince++
        }
        if (guiDensitySince >= GUI_SETTLE_TICKS) {
            appliedGuiDensity = pendingGuiDensity
        }
        refresh()
        updateDefault()
    }

    /**
     * Only the default font is replaced, and only when a target is set and no world pass is
     * active.
     */
    @JvmStatic
    fun resolve(font: FontDescription): FontDescription {
        val target = defaultTarget ?: return font
        return when {
            worldPass -> font
            font != FontDescription.DEFAULT -> font
            else -> target
        }
    }

    /**
     * The target is null when fontEverywhere is off, when the forced Unicode font is on, or when
     * the base font's set is not loaded. A new target clears the style cache, because those styles
     * were derived through resolve.
     */
    private fun updateDefault() {
        val wanted = (if (!GlobalSettings.fontEverywhere) null
        else if (runCatching { mc.options.forceUnicodeFont().get() }.getOrDefault(false)) null
        else Fonts.base())?.takeIf { exists(it) }
        val wrapped = generation

        if (wanted != defaultTarget) {
            defaultTarget = wanted
            scaledStyles.clear()
            Fonts.invalidate()
            chatWrappedFor = -1
        }

        // Chat is rescaled once per generation, and also after any change of target.
        if (chatWrappedFor != wrapped) {
            chatWrappedFor = wrapped
            runCatching { mc.gui.hud.chat.rescaleChat() }
        }
    }

    /**
     * Only resource descriptions can match a loaded font set.
     */
    private fun exists(font: FontDescription): Boolean {
        val resource = font as? FontDescription.Resource ?: return false
        return (fontManager() as FontManagerAccessor?)?.delicateFontSets()?.containsKey(resource.id()) == true
    }

    private fun fontManager(): FontManager? =
        runCatching { (mc as MinecraftClientAccessor).delicateFontManager() }.getOrNull()

    @JvmStatic
    fun forPose(pose: Matrix3x2fc, text: FormattedCharSequence): FormattedCharSequence {
        // Length of the matrix's first column, which is the horizontal scale including any
        // rotation; a scale of 2 gives 2.
        val scale = sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01())
        if (abs(scale - 1f) <= SCALE_TOLERANCE || !abs(scale).isFinite()) return text
        // Scale is bucketed in quarter steps so each bucket gets its own rasterised font.
        val quarters = (scale * 4f).roundToInt().coerceIn(1, 32)
        if (quarters == 4) return text
        // Wraps lazily: each visit maps the styles as they pass and leaves the original sequence
        // untouched.
        return FormattedCharSequence { sink ->
            text.accept { index, style, codepoint -> sink.accept(index, scaledStyle(style, quarters), codepoint) }
        }
    }

    /**
     * Styles whose resolved font is not a base font in this namespace map to themselves. When a
     * bucket's cache grows past 512 entries, it is emptied wholesale.
     */
    private fun scaledStyle(style: Style, quarters: Int): Style {
        val cache = scaledStyles.getOrPut(quarters) { IdentityHashMap() }
        cache[style]?.let { return it }
        val source = resolve(style.font).let { (it as? FontDescription.Resource)?.id() }
            ?.takeIf { it.namespace == NAMESPACE && it.path in BASE }
            ?.path
        val moved = source?.let { scaledFont(it, quarters) }?.let { style.withFont(it) } ?: style
        if (cache.size > 512) cache.clear()
        cache[style] = moved
        return moved
    }

    /**
     * The copy is rasterised from the base font but takes its advances from it, so scaled text
     * keeps the unscaled layout widths.
     */
    private fun scaledFont(name: String, quarters: Int): FontDescription? {
        val target = scaledId(name, quarters)
        scaledDescriptions[target]?.let { return it }
        if (target in scaledFailed) return null
        val fontManager = fontManager() ?: return null
        sync(fontManager, id(name), target, scaledOversample(quarters), advancesFrom = id(name))
        if (target !in (fontManager as FontManagerAccessor).delicateFontSets()) {
            scaledFailed += target
            return null
        }
        scaledMade.getOrPut(name) { HashSet() } += quarters
        val description = FontDescription.Resource(target)
        scaledDescriptions[target] = description
        return description
    }

    private fun scaledId(name: String, quarters: Int): Identifier = id("$name$SCALED_SUFFIX$quarters")

    /**
     * For example, HUD scale 2 with 6 quarters gives 3.0. The higher cap of 24 allows large
     * scales.
     */
    private fun scaledOversample(quarters: Int): Float {
        val target = hudOversample() * quarters / 4f
        return ((target * 100).roundToInt() / 100f).coerceIn(1f, MAX_SCALED_OVERSAMPLE)
    }

    /**
     * Does nothing until font sets exist. Base fonts are synced first, so the scaled copies find
     * the base font's current wrapped provider to take advances from.
     */
    private fun rebuild(fontManager: FontManager) {
        val sets = (fontManager as FontManagerAccessor).delicateFontSets()
        if (sets.isEmpty()) return
        var changed = false
        for (name in BASE) {
            if (sync(fontManager, id(name), id(name), hudOversample())) changed = true
        }
        for (name in GUI) {
            if (sync(fontManager, id(name), id("$name$GUI_SUFFIX"), guiOversample(appliedGuiDensity))) changed = true
        }
        for ((name, sizes) in scaledMade) {
            for (quarters in sizes) {
                if (sync(fontManager, id(name), scaledId(name, quarters), scaledOversample(quarters), advancesFrom = id(name))) {
                    changed = true
                }
            }
        }
        if (changed) {
            generation++
            Fonts.invalidate()
        }
    }

    /**
     * Returns true only when the target set was reloaded. It returns false when the target is up
     * to date, the source or its definition is missing, no provider qualifies, or a load fails.
     */
    private fun sync(fontManager: FontManager, source: Identifier, target: Identifier, oversample: Float, advancesFrom: Identifier? = null): Boolean {
        val shadow = shadowFor(oversample)
        val last = built[target]
        val accessor = fontManager as FontManagerAccessor
        val sets = accessor.delicateFontSets()

        val existing = sets[target]
        if (existing != null && last != null && last.oversample == oversample && last.shadow == shadow) return false

        val sourceSet = sets[source] ?: return false
        val definition = definition(source) ?: return false

        // TrueType providers shared with the vanilla default font are left as they are.
        val vanilla = (sets[Minecraft.DEFAULT_FONT] as FontSetAccessor?)?.delicateAllProviders()?.map { it.provider() }?.toSet().orEmpty()
        // The first wrapped provider of the advances font, which supplies glyph widths for the
        // copy.
        val reference = advancesFrom?.let { from -> (sets[from] as FontSetAccessor?)?.delicateAllProviders()?.map { it.provider() }?.firstOrNull { it is Sharp } }

        // TrueType providers that are not part of the vanilla font are replaced by freshly rasterised ones.
        val sharp = ArrayList<Sharp>()
        val ttf = ArrayList<GlyphProvider>()
        val conditionals = ArrayList<GlyphProvider.Conditional>()
        for (entry in (sourceSet as FontSetAccessor).delicateAllProviders()) {
            val provider = entry.provider()
            // Wrapped providers qualify too, because after the first in-place build the source set
            // holds them instead of the original TrueType ones. Each qualifying entry is reloaded
            // from the same first ttf definition.
            if (provider is Sharp || (provider is TrueTypeGlyphProvider && provider !in vanilla)) {
                val loaded = load(definition, oversample)
                if (loaded == null) {
                    // Providers already created in this pass are closed, so a partial build leaks
                    // nothing.
                    sharp.forEach(Sharp::close)
                    return false
                }
                val wrapped = Sharp(loaded, shadow, reference)
                sharp += wrapped
                ttf += provider
                conditionals += GlyphProvider.Conditional(wrapped, entry.filter())
            } else {
                conditionals += entry
            }
        }
        if (sharp.isEmpty()) return false

        // An existing set is reloaded in place; a new one gets its own stitcher and is registered
        // under the target id.
        val set = existing ?: FontSet(GlyphStitcher(mc.textureManager, target)).also { sets[target] = it }
        set.reload(conditionals, fontOptions())

        val managed = accessor.delicateProvidersToClose()
        // For an in-place build, the replaced providers are the ones just taken from the set;
        // otherwise they are the ones owned by the target's earlier build. Either way they leave
        // the manager's close list and are closed.
        val previous = if (target == source) ttf else owned[target].orEmpty()
        previous.forEach { old ->
            managed.remove(old)
            runCatching { old.close() }
        }

        owned[target] = sharp
        // Registered with the manager so it closes them along with its other providers.
        managed.addAll(sharp)
        built[target] = Built(oversample, shadow)
        DelicateMod.logger.debug("Font {} rasterised at oversample {}", target, oversample)
        return true
    }

    /**
     * Reads font/<path>.json in the font's namespace and decodes its first ttf provider with the
     * "type" key removed. It returns null when the resource is missing, when there is no ttf
     * provider, or on a parse failure, which is logged.
     */
    private fun definition(font: Identifier): TrueTypeGlyphProviderDefinition? {
        val path = font.withPath { "font/$it.json" }
        val resource = mc.resourceManager.getResource(path).orElse(null) ?: return null
        return runCatching {
            val root = resource.openAsReader().use { JsonParser.parseReader(it).asJsonObject }
            val provider = root.getAsJsonArray("providers")
                .map { it.asJsonObject }
                .firstOrNull { it.get("type")?.asString == "ttf" } ?: return null
            val fields = JsonObject().apply {
                for ((key, value) in provider.entrySet()) if (key != "type") add(key, value)
            }
            TrueTypeGlyphProviderDefinition.CODEC.codec().parse(JsonOps.INSTANCE, fields).result().orElse(null)
        }.onFailure {
            DelicateMod.logger.warn("Could not read font {}: {}", font, it.toString())
        }.getOrNull()
    }

    /**
     * The definition is copied with only the oversample replaced; the left side of unpack holds
     * the loader.
     */
    private fun load(definition: TrueTypeGlyphProviderDefinition, oversample: Float): GlyphProvider? {
        val sized = TrueTypeGlyphProviderDefinition(
            definition.location(), definition.size(), oversample, definition.shift(), definition.skip(),
        )
        return runCatching {
            val loader = sized.unpack().left().orElseThrow() as GlyphProviderDefinition.Loader
            loader.load(mc.resourceManager)
        }.onFailure {
            DelicateMod.logger.warn("Could not load font {}: {}", definition.location(), it.toString())
        }.getOrNull()
    }

    /**
     * Mirrors the client's Unicode and Japanese glyph settings so the rebuilt set matches the
     * vanilla ones.
     */
    private fun fontOptions(): Set<FontOption> {
        val options = mc.options
        val result = EnumSet.noneOf(FontOption::class.java)
        if (options.forceUnicodeFont().get()) result += FontOption.UNIFORM
        if (options.japaneseGlyphVariants().get()) result += FontOption.JAPANESE_VARIANTS
        return result
    }

    private class Built(val oversample: Float, val shadow: Float)

    /**
     * Wraps a provider: its glyphs take the reference font's advance when the reference has that
     * codepoint and use the given offset for bold and shadow.
     */
    private class Sharp(
        private val delegate: GlyphProvider,
        private val offset: Float,
        private val reference: GlyphProvider? = null,
    ) : GlyphProvider {
        override fun getGlyph(codepoint: Int): UnbakedGlyph? {
            val glyph = delegate.getGlyph(codepoint) ?: return null
            val advance = reference?.getGlyph(codepoint)?.info()?.getAdvance() ?: glyph.info().getAdvance()
            return Glyph(glyph, offset, advance)
        }

        override fun getSupportedGlyphs(): IntSet = delegate.getSupportedGlyphs()

        override fun close() = delegate.close()
    }

    /**
     * Baking passes the delegate a stitcher that swaps in the overridden info, so the baked glyph
     * carries the new advance and offsets.
     */
    private class Glyph(private val delegate: UnbakedGlyph, private val offset: Float, private val advance: Float) : UnbakedGlyph {
        private val info = Info(advance, offset)

        override fun info(): GlyphInfo = info

        override fun bake(stitcher: UnbakedGlyph.Stitcher): BakedGlyph =
            delegate.bake(object : UnbakedGlyph.Stitcher {
                override fun stitch(glyphInfo: GlyphInfo, glyphBitmap: GlyphBitmap): BakedGlyph =
                    stitcher.stitch(Info(advance, offset), glyphBitmap)

                override fun getMissing(): BakedGlyph = stitcher.missing
            })
    }

    /**
     * The same offset serves both bold and shadow.
     */
    private class Info(private val advance: Float, private val offset: Float) : GlyphInfo {
        override fun getAdvance(): Float = advance
        override fun getBoldOffset(): Float = offset
        override fun getShadowOffset(): Float = offset
    }
}
