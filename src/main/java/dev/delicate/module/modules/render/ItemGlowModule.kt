package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.effect.EffectSettings2
import dev.delicate.render.effect.RenderEffects
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteSettings
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.ShulkerBoxBlock

class ItemGlowModule : Module(
    name = "ItemGlow",
    description = "Soft neon glow, outline and tint around dropped items",
    category = ModuleCategory.RENDER,
    keyCode = 0
) {

    /**
     * Page selector. Each setting below is shown only while its page is selected.
     */
    val group = pageSetting(GROUP_GENERAL, GROUP_LOOK, GROUP_ITEMS)

    val allItems = visibleIfSetting(boolSetting("All Items", "Glow on every dropped item", true), group, GROUP_GENERAL)
    val defaultColor = visibleIfSetting(colorSetting("Default Color", "Glow color for standard items", ModColor(255, 90, 150, 255)), group, GROUP_GENERAL)
    val useRarity = visibleIfSetting(boolSetting("Use Rarity", "Color non-special items by their vanilla rarity", false), group, GROUP_GENERAL)
    val glowEffect = EffectSettings2(this, group, GROUP_LOOK, style = EffectSettings2.Style2(fillOpacity = 45, glowRadius = 14f, glowStrength = 1.1f, innerRadius = 4f, innerStrength = 0.6f, secondaryColor = ModColor(255, 170, 220, 255)))

    /**
     * One target is reused across calls and refilled from glowEffect each time before rendering.
     */
    private val effectTarget = SilhouetteSettings()

    val totems = visibleIfSetting(boolSetting("Totems", "Highlight Totems of Undying", true), group, GROUP_ITEMS)
    val totemColor = visibleIfSetting(colorSetting("Totem Color", "Glow color for totems", ModColor(255, 215, 0, 255)), group, GROUP_ITEMS)
    val shulkers = visibleIfSetting(boolSetting("Shulkers", "Highlight all Shulker Boxes", true), group, GROUP_ITEMS)
    val shulkerColor = visibleIfSetting(colorSetting("Shulker Color", "Glow color for shulkers", ModColor(255, 0, 255, 255)), group, GROUP_ITEMS)
    val enchantedBooks = visibleIfSetting(boolSetting("Enchanted Books", "Highlight Enchanted Books", true), group, GROUP_ITEMS)
    val bookColor = visibleIfSetting(colorSetting("Book Color", "Glow color for enchanted books", ModColor(0, 255, 255, 255)), group, GROUP_ITEMS)
    val goldenApples = visibleIfSetting(boolSetting("Golden Apples", "Highlight Golden and Enchanted Golden Apples", true), group, GROUP_ITEMS)
    val gappleColor = visibleIfSetting(colorSetting("GApple Color", "Glow color for golden apples", ModColor(255, 170, 0, 255)), group, GROUP_ITEMS)
    val netherite = visibleIfSetting(boolSetting("Netherite", "Highlight Netherite equipment and items", true), group, GROUP_ITEMS)
    val netheriteColor = visibleIfSetting(colorSetting("Netherite Color", "Glow color for netherite", ModColor(160, 60, 255, 255)), group, GROUP_ITEMS)
    val crystals = visibleIfSetting(boolSetting("Crystals", "Highlight End Crystals and Respawn Anchors", true), group, GROUP_ITEMS)
    val crystalColor = visibleIfSetting(colorSetting("Crystal Color", "Glow color for crystals", ModColor(255, 100, 200, 255)), group, GROUP_ITEMS)
    val allEnchanted = visibleIfSetting(boolSetting("All Enchanted", "Highlight any enchanted armor or tool", false), group, GROUP_ITEMS)
    val enchantedColor = visibleIfSetting(colorSetting("Enchanted Color", "Glow color for enchanted items", ModColor(120, 150, 255, 255)), group, GROUP_ITEMS)
    val range = visibleIfSetting(intSetting("Range", "Max distance to highlight dropped items", 64, min = 8, max = 256), group, GROUP_ITEMS)

    fun renderGlow() {
        if (!isEnabled) return
        glowEffect.applyTo(effectTarget)
        // Set after applyTo, so animation stays off whatever the style says.
        effectTarget.animated = false
        SilhouetteRenderer.renderFromContext(effectTarget, RenderEffects.GLOW)
    }

    /**
     * Returns an opaque ARGB color, or null for no glow. Null comes from being disabled, an
     * unsupported renderer, a non-item entity, no player, being out of range, or no matching
     * category.
     */
    fun getGlowColor(entity: Entity): Int? {
        if (!isEnabled || !SilhouetteRenderer.isSupported()) return null
        if (entity !is ItemEntity) return null

        mc.player ?: return null
        // Only items within range of the camera glow
        val cameraPos = mc.gameRenderer.mainCamera().position()
        // Squared distances are compared to avoid a square root. The default of 64 gives a limit
        // of 4096.
        val maxDistance = range.value.toDouble()
        if (entity.distanceToSqr(cameraPos) > maxDistance * maxDistance) return null

        val stack = entity.item
        // getStackColor yields RGB with no alpha. The OR forces alpha to 0xFF, so 0xFFFF55 becomes
        // 0xFFFFFF55.
        return getStackColor(stack)?.let { it or 0xFF000000.toInt() } // Ensure opaque
    }

    /**
     * The first enabled category that matches wins, so the order of the checks below sets
     * priority.
     */
    private fun getStackColor(stack: ItemStack): Int? {
        if (stack.isEmpty) return null
        val item = stack.item

        // Check specific categories overriding all
        if (totems.value && item == Items.TOTEM_OF_UNDYING) return totemColor.computeColor().rgb
        if (shulkers.value && item is BlockItem && item.block is ShulkerBoxBlock) return shulkerColor.computeColor().rgb
        if (enchantedBooks.value && item == Items.ENCHANTED_BOOK) return bookColor.computeColor().rgb
        if (goldenApples.value && (item == Items.GOLDEN_APPLE || item == Items.ENCHANTED_GOLDEN_APPLE)) return gappleColor.computeColor().rgb
        if (netherite.value && isNetherite(item)) return netheriteColor.computeColor().rgb
        if (crystals.value && (item == Items.END_CRYSTAL || item == Items.RESPAWN_ANCHOR)) return crystalColor.computeColor().rgb
        // Checked last of the categories. An enchanted netherite sword gets the netherite color
        // when both toggles are on.
        if (allEnchanted.value && hasEnchantments(stack)) return enchantedColor.computeColor().rgb

        // Fallback to All Items / Rarity if enabled
        if (allItems.value) {
            // Rarity colors are fixed constants and ignore Default Color.
            if (useRarity.value) {
                return when (stack.rarity) {
                    net.minecraft.world.item.Rarity.COMMON -> 0xFFFFFF
                    net.minecraft.world.item.Rarity.UNCOMMON -> 0xFFFF55
                    net.minecraft.world.item.Rarity.RARE -> 0x55FFFF
                    net.minecraft.world.item.Rarity.EPIC -> 0xFF55FF
                }
            }
            return defaultColor.computeColor().rgb
        }

        // With All Items off, only the enabled categories above ever glow.
        return null
    }

    private fun isNetherite(item: Item): Boolean {
        // Only the ingot, the upgrade template, tools and armor match. Netherite blocks or scrap
        // return false.
        return item == Items.NETHERITE_INGOT || item == Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE ||
               item == Items.NETHERITE_SWORD || item == Items.NETHERITE_PICKAXE || item == Items.NETHERITE_AXE || 
               item == Items.NETHERITE_SHOVEL || item == Items.NETHERITE_HOE ||
               item == Items.NETHERITE_HELMET || item == Items.NETHERITE_CHESTPLATE || 
               item == Items.NETHERITE_LEGGINGS || item == Items.NETHERITE_BOOTS
    }

    private fun hasEnchantments(stack: ItemStack): Boolean {
        val enchantments = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS)
        // A missing component and an empty one both count as not enchanted.
        return enchantments != null && !enchantments.isEmpty
    }

    /**
     * These strings are the page names shown in the selector. Each setting's page must equal one
     * of them exactly.
     */
    private companion object {
        const val GROUP_GENERAL = "General"
        const val GROUP_ITEMS = "Items"
        const val GROUP_LOOK = "Look"
    }

}
