package dev.delicate.module.modules.render

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.textures.FilterMode
import dev.delicate.DelicateMod
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import kotlin.math.max
import kotlin.math.roundToInt
import net.minecraft.client.renderer.feature.ItemFeatureRenderer
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier

/**
 * Recolours the enchantment glint by replacing the two glint textures
 * ([ItemFeatureRenderer.ENCHANTED_GLINT_ITEM] for items,
 * [ItemFeatureRenderer.ENCHANTED_GLINT_ARMOR] for worn armour) with tinted copies of
 * the vanilla images.
 *
 * The vanilla images are read once into memory and every tint is computed from those
 * copies, so re-tinting never feeds on its own output. On disable the replaced
 * textures are released and the copies closed.
 */
class GlintModule : Module(
    name = "Glint",
    description = "Recolours the enchantment glint on items and armour",
    category = ModuleCategory.RENDER,
) {

    private val itemColorSetting = colorSetting("Color", "Glint colour on items", ModColor(0x77, 0x44, 0xFF, 0xFF))

    private val armorColorEnabled = boolSetting("Armor Color", "Give worn armour its own glint colour", default = false)

    private val armorColorSetting = colorSetting(
        "Armor",
        "Glint colour on worn armour",
        ModColor(0xFF, 0x46, 0xC8, 0xFF),
    ).visibleIf { armorColorEnabled.value }

    private val strengthSetting = floatSetting(
        "Strength",
        "How bright the glint is, as a multiple of vanilla's",
        default = 1.0f,
        min = 0.2f,
        max = 2.5f,
    )

    /**
     * These stay null until the first tick, and also when reading fails. Both are loaded together.
     */
    private var itemGlintImage: NativeImage? = null
    private var armorGlintImage: NativeImage? = null

    private var lastItemColor = 0
    private var lastArmorColor = 0
    /**
     * NaN never equals any strength, so the next comparison always re-tints.
     */
    private var lastStrength = Float.NaN

    override fun onEnable() {
        // Force a re-tint on the first tick after enabling.
        lastStrength = Float.NaN
        EventBus.register<MinecraftTickEvent>(this, priority = 0) {
            // Skip while an overlay is shown.
            if (mc.gui.overlay() != null) return@register

            // Read the vanilla images once; they are kept until the module is disabled.
            if (itemGlintImage == null && armorGlintImage == null) {
                // Images are loaded on the tick rather than in onEnable.
                itemGlintImage = loadGlintImage(ItemFeatureRenderer.ENCHANTED_GLINT_ITEM)
                armorGlintImage = loadGlintImage(ItemFeatureRenderer.ENCHANTED_GLINT_ARMOR)
                // Fresh copies: force the tint to run once on them.
                lastStrength = Float.NaN
            }

            // This runs every tick but returns early unless a colour or the strength changed.
            retintIfChanged()
        }
    }

    /**
     * Restores both vanilla textures by releasing the tinted ones, then frees the
     * in-memory copies.
     */
    override fun onDisable() {
        val textures = mc.textureManager

        // Only release textures that were loaded and tinted.
        if (itemGlintImage != null) {
            textures.release(ItemFeatureRenderer.ENCHANTED_GLINT_ITEM)
        }
        if (armorGlintImage != null) {
            textures.release(ItemFeatureRenderer.ENCHANTED_GLINT_ARMOR)
        }

        // Images are closed only after both textures are released.
        itemGlintImage?.close()
        armorGlintImage?.close()
        itemGlintImage = null
        armorGlintImage = null
    }

    /**
     * Re-tints both glint textures from the in-memory vanilla copies, but only when a
     * colour or the strength changed since the last call.
     */
    private fun retintIfChanged() {
        val itemColor = itemColorSetting.computeColor().argb
        // When Armor Color is off, armour follows the item colour.
        val armorColor = if (armorColorEnabled.value) armorColorSetting.computeColor().argb else itemColor
        val strength = strengthSetting.value

        if (itemColor == lastItemColor && armorColor == lastArmorColor && strength == lastStrength) return

        lastItemColor = itemColor
        lastArmorColor = armorColor
        lastStrength = strength

        itemGlintImage?.let { tintGlint(ItemFeatureRenderer.ENCHANTED_GLINT_ITEM, it, itemColor, strength) }
        armorGlintImage?.let { tintGlint(ItemFeatureRenderer.ENCHANTED_GLINT_ARMOR, it, armorColor, strength) }
    }

    /**
     * Reads a glint texture from the resources, or returns `null` and logs a warning if
     * it cannot be read. Any texture registered under [identifier] is released first.
     */
    private fun loadGlintImage(identifier: Identifier): NativeImage? {
        mc.textureManager.release(identifier)
        return runCatching {
            mc.resourceManager.open(identifier).use { NativeImage.read(it) }
        }.onFailure { throwable ->
            DelicateMod.logger.warn("[Glint] Could not read $identifier", throwable)
        }.getOrNull()
    }

    /** Writes a tinted copy of [source] under the same identifier, replacing vanilla. */
    private fun tintGlint(identifier: Identifier, source: NativeImage, color: Int, strength: Float) {
        // Only the tint's RGB is used. Output alpha always comes from the source pixel.
        val tr = ((color shr 16) and 0xFF) / 255f
        val tg = ((color shr 8) and 0xFF) / 255f
        val tb = (color and 0xFF) / 255f

        // A new image is written, so source stays vanilla and every re-tint starts from the
        // original.
        val tinted = NativeImage(source.width, source.height, false)
        for (y in 0 until source.height) {
            for (x in 0 until source.width) {
                val pixel = source.getPixel(x, y)
                val alpha = (pixel ushr 24) and 0xFF

                // Brightness is the brightest channel, scaled by the strength.
                val red = (pixel shr 16) and 0xFF
                val green = (pixel shr 8) and 0xFF
                val blue = pixel and 0xFF
                // Example: a brightest channel of 200 at strength 1.5 gives 300. With a red tint
                // of 1.0 that is 300, clamped to 255.
                val intensity = max(red, max(green, blue)).toFloat() * strength

                val redOut = (intensity * tr).toColorChannel()
                val greenOut = (intensity * tg).toColorChannel()
                val blueOut = (intensity * tb).toColorChannel()

                tinted.setPixel(x, y, (alpha shl 24) or (redOut shl 16) or (greenOut shl 8) or blueOut)
            }
        }

        // Re-registering the same identifier swaps the texture the item layer samples.
        mc.textureManager.register(identifier, GlintTexture(identifier.path, tinted))
    }

    /**
     * Rounded and then clamped, because strength up to 2.5 can push values past 255.
     */
    private fun Float.toColorChannel(): Int = roundToInt().coerceIn(0, 0xFF)

    /** Dynamic texture holding a tinted glint image, sampled with linear filtering and repeat. */
    private class GlintTexture(path: String, image: NativeImage) :
        DynamicTexture({ "delicate glint $path" }, image) {
        init {
            // The repeat sampler lets the glint texture wrap as its coordinates run past the
            // edges.
            sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR)
        }
    }
}
