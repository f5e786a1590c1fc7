/*
 * Decides which dropped items get a silhouette glow and in what color, and draws them. composite()
 * copies the current look settings into a reused style and hands it to SilhouetteRenderer with the
 * item mask, while glowColorFor is asked per entity for an opaque color or null. Colors come from
 * an ordered chain of category checks where the first enabled match wins, then fall back to rarity
 * or the default color when All Items is on. Both methods do nothing while the module is disabled.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.effect.EntityMask
import dev.delicate.render.effect.ShaderLook
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteStyle
import net.minecraft.core.component.DataComponents
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.Rarity
import net.minecraft.world.level.block.ShulkerBoxBlock

class ItemGlow : Module("ItemGlow", "Soft neon glow, outline and tint around dropped items", Category.RENDER, 0) {

    private companion object {
        const val PAGE_GENERAL = "General"
        const val PAGE_LOOK = "Look"
        const val PAGE_ITEMS = "Items"
    }

    /**
     * Every setting below is tied to one of these three pages through on(..., page, name).
     */
    val page = pages(PAGE_GENERAL, PAGE_LOOK, PAGE_ITEMS)

    val allItems = on(bool("All Items", "Glow on every dropped item", true), page, PAGE_GENERAL)
    val defaultColor = on(color("Default Color", "Glow color for standard items", ModColor(255, 90, 150, 255)), page, PAGE_GENERAL)
    val useRarity = on(bool("Use Rarity", "Color non-special items by their vanilla rarity", false), page, PAGE_GENERAL)

    // ── LOOK ──────────────────────────────────────────────────────────────────────
    val shaderLook = ShaderLook(this, page, PAGE_LOOK,
        defaults = ShaderLook.Defaults(gradient = 45, glowRadius = 14f, glowIntensity = 1.1f,
            outlineWidth = 4f, outlineGlow = 0.6f,
            gradientColor = ModColor(255, 170, 220, 255)))
    /**
     * One style object is reused for every composite call, and shaderLook overwrites its fields
     * each time before drawing.
     */
    private val style = SilhouetteStyle()

    // ── CATEGORIES ────────────────────────────────────────────────────────────────
    val totems = on(bool("Totems", "Highlight Totems of Undying", true), page, PAGE_ITEMS)
    val totemColor = on(color("Totem Color", "Glow color for totems", ModColor(255, 215, 0, 255)), page, PAGE_ITEMS)

    val shulkers = on(bool("Shulkers", "Highlight all Shulker Boxes", true), page, PAGE_ITEMS)
    val shulkerColor = on(color("Shulker Color", "Glow color for shulkers", ModColor(255, 0, 255, 255)), page, PAGE_ITEMS)

    val books = on(bool("Enchanted Books", "Highlight Enchanted Books", true), page, PAGE_ITEMS)
    val bookColor = on(color("Book Color", "Glow color for enchanted books", ModColor(0, 255, 255, 255)), page, PAGE_ITEMS)

    val goldenApples = on(bool("Golden Apples", "Highlight Golden and Enchanted Golden Apples", true), page, PAGE_ITEMS)
    val gappleColor = on(color("GApple Color", "Glow color for golden apples", ModColor(255, 170, 0, 255)), page, PAGE_ITEMS)

    val netherite = on(bool("Netherite", "Highlight Netherite equipment and items", true), page, PAGE_ITEMS)
    val netheriteColor = on(color("Netherite Color", "Glow color for netherite", ModColor(160, 60, 255, 255)), page, PAGE_ITEMS)

    val crystals = on(bool("Crystals", "Highlight End Crystals and Respawn Anchors", true), page, PAGE_ITEMS)
    val crystalColor = on(color("Crystal Color", "Glow color for crystals", ModColor(255, 100, 200, 255)), page, PAGE_ITEMS)

    val allEnchanted = on(bool("All Enchanted", "Highlight any enchanted armor or tool", false), page, PAGE_ITEMS)
    val enchantedColor = on(color("Enchanted Color", "Glow color for enchanted items", ModColor(120, 150, 255, 255)), page, PAGE_ITEMS)

    /**
     * Measured from the camera, not the player, and compared as a squared distance in
     * glowColorFor.
     */
    val range = on(int("Range", "Max distance to highlight dropped items", 64, 8, 256), page, PAGE_ITEMS)

    /** Draws the dropped-item silhouettes with the current look. */
    fun composite() {
        if (!enabled) return
        shaderLook.applyTo(style)
        // Set after applyTo, so this value always holds whatever the look settings contain.
        style.visibleOnly = false
        SilhouetteRenderer.composite(style, EntityMask.ITEMS)
    }

    /** Opaque ARGB glow color for a dropped item, or null when it should not glow. */
    fun glowColorFor(entity: Entity): Int? {
        // When the renderer is unavailable no colors are handed out, so nothing is queued for a
        // pass that cannot draw.
        if (!enabled || !SilhouetteRenderer.available) return null
        if (entity !is ItemEntity) return null
        // With no player present, such as before a world is joined, every entity gets null.
        val self = mc.player ?: return null

        val camPos = mc.gameRenderer.mainCamera().position()

        val maxDist = range.value.toDouble()
        // Squared distances avoid a square root: with range 64 the limit is 4096, so an item 70
        // blocks away (4900) is skipped.
        if (entity.distanceToSqr(camPos) > (maxDist * maxDist)) return null

        // ORing with -0x1000000 (0xFF000000) forces alpha to 255 and keeps the RGB bits, so totem
        // gold 0xFFD700 becomes 0xFFFFD700.
        return rgbForStack(entity.item)?.let { it or -0x1000000 }
    }

    /**
     * Returns a 24-bit RGB value. The checks run in a fixed order and the first enabled match
     * wins. For example, an enchanted netherite sword gets the netherite color, and only gets the
     * enchanted color when Netherite is off.
     */
    private fun rgbForStack(stack: ItemStack): Int? {
        if (stack.isEmpty) return null
        val item = stack.item

        if (totems.value && item == Items.TOTEM_OF_UNDYING) return totemColor.value.rgb
        // Matches by block class, so every shulker box color variant gets the same glow.
        if (shulkers.value && item is BlockItem && item.block is ShulkerBoxBlock) return shulkerColor.value.rgb
        if (books.value && item == Items.ENCHANTED_BOOK) return bookColor.value.rgb
        if (goldenApples.value && (item == Items.GOLDEN_APPLE || item == Items.ENCHANTED_GOLDEN_APPLE)) return gappleColor.value.rgb
        if (netherite.value && isNetherite(item)) return netheriteColor.value.rgb
        if (crystals.value && (item == Items.END_CRYSTAL || item == Items.RESPAWN_ANCHOR)) return crystalColor.value.rgb
        if (allEnchanted.value && isEnchanted(stack)) return enchantedColor.value.rgb

        // With All Items off, only the enabled categories above produce a glow and every other
        // item returns null.
        if (allItems.value) {
            if (useRarity.value) {
                // The when covers every Rarity constant, so it needs no else branch. These rarity
                // colors are fixed and cannot be changed in settings.
                return when (stack.rarity) {
                    Rarity.COMMON -> 0xFFFFFF
                    Rarity.UNCOMMON -> 0xFFFF55
                    Rarity.RARE -> 0x55FFFF
                    Rarity.EPIC -> 0xFF55FF
                }
            }
            return defaultColor.value.rgb
        }

        return null
    }

    /**
     * Only these exact items count as netherite. Other netherite-related items fall through to the
     * later checks.
     */
    private fun isNetherite(item: Item): Boolean =
        item == Items.NETHERITE_INGOT || item == Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE ||
                item == Items.NETHERITE_SWORD || item == Items.NETHERITE_PICKAXE || item == Items.NETHERITE_AXE ||
                item == Items.NETHERITE_SHOVEL || item == Items.NETHERITE_HOE ||
                item == Items.NETHERITE_HELMET || item == Items.NETHERITE_CHESTPLATE ||
                item == Items.NETHERITE_LEGGINGS || item == Items.NETHERITE_BOOTS

    /**
     * Returns false both when the enchantments component is absent and when it is present but
     * holds no entries.
     */
    private fun isEnchanted(stack: ItemStack): Boolean {
        val ench = stack.get(DataComponents.ENCHANTMENTS) ?: return false
        return !ench.isEmpty
    }
}
