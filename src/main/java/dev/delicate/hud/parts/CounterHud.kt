/*
 * Shows how many of up to eight chosen kinds of item the local player carries, as a row of item
 * icons with a count centered under each. Each measure pass calls refreshCounters, which rebuilds
 * the parallel stacks and counts lists and then sizes the element from how many entries are left.
 * renderContent only reads those lists, so it draws whatever the last measure produced. colorFor
 * tints each number by comparing it with the Low At setting.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import kotlin.math.min

// Counts a fixed set of items across the inventory.
class CounterHud(module: Module) : HudElement(
    module = module,
    key = "counters",
    displayName = "Counters",
    align = HorizontalAlign.LEFT,
    anchor = VerticalAlign.BOTTOM,
    offsetX = 4,
    offsetY = 75,
    false,
) {
    private val totemSetting = booleanSetting("Totems", "Count totems of undying", true)
    private val crystalSetting = booleanSetting("Crystals", "Count end crystals", true)
    private val gappleSetting = booleanSetting("Gapples", "Count enchanted golden apples", true)
    private val obsidianSetting = booleanSetting("Obsidian", "Count obsidian", true)
    private val pearlSetting = booleanSetting("Pearls", "Count ender pearls", false)
    private val xpSetting = booleanSetting("XP", "Count bottles of enchanting", false)
    private val anchorSetting = booleanSetting("Anchors", "Count respawn anchors and glowstone", false)
    private val webSetting = booleanSetting("Webs", "Count cobwebs", false)
    private val lowAtSetting = intSetting("Low At", "Below this many, the count turns amber", 4, min = 1, max = 32)
    /**
     * Only entries whose count is exactly zero are dropped here; disabled entries are left out
     * whatever their count.
     */
    private val hideZeroSetting = booleanSetting("Hide Zero", "Leave out anything you are not carrying", false)

    /**
     * Kept parallel to counts: index i in both lists describes the same entry, in the fixed order
     * that refreshCounters adds them.
     */
    private val stacks = ArrayList<ItemStack>(10)
    private val counts = ArrayList<Int>(10)
    /**
     * Holds one display ItemStack per item, so each refresh reuses the same stack instead of
     * allocating a new one.
     */
    private val displayStacks = HashMap<Item, ItemStack>(10)

    override fun measure(font: Font) {
        refreshCounters()
        if (stacks.isEmpty()) {
            // With no entries the box keeps a fixed 48 by 24 size, so the background still has
            // room to draw.
            position.baseWidth = ICON_SIZE * 3
            position.baseHeight = ICON_SIZE + 4 * 2
            return
        }
        // Icons are 16 wide with a 2-pixel gap between them but none after the last, plus 4 pixels
        // of padding per side: three entries give 3 * 18 - 2 + 8 = 60.
        position.baseWidth = stacks.size * (ICON_SIZE + ICON_GAP) - ICON_GAP + 4 * 2
        // Adds up the icon, one text line, a 1-pixel gap and the top and bottom padding; with a
        // 9-pixel line height that is 16 + 9 + 1 + 8 = 34.
        position.baseHeight = ICON_SIZE + font.lineHeight + 1 + 4 * 2
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderBackground(extractor, context)
        // The lists are empty when there is no player or when every entry is disabled or hidden,
        // which leaves only the background.
        if (stacks.isEmpty()) return
        val itemY = position.screenY + 4
        val textY = itemY + ICON_SIZE + 1
        for (index in stacks.indices) {
            val itemX = position.screenX + 4 + index * (ICON_SIZE + ICON_GAP)
            extractor.item(stacks[index], itemX, itemY)
            val count = counts[index]
            val text = count.toString()
            // Centers the number under its icon with integer division, so text 11 wide starts 2
            // pixels in; text wider than the icon gets a negative offset and spills past both
            // sides.
            drawGuiText(extractor, font, text, itemX + (ICON_SIZE - getTextWidth(font, text)) / 2, textY, colorFor(count))
        }
    }

    /**
     * Zero or less is checked first, then anything below Low At: with Low At at 4, a count of 3
     * gets COLOR_LOW and 4 gets COLOR_NORMAL.
     */
    private fun colorFor(count: Int): Int = when {
        count <= 0 -> COLOR_EMPTY
        count < lowAtSetting.value -> COLOR_LOW
        else -> COLOR_NORMAL
    }

    private fun refreshCounters() {
        // Both lists are cleared before the null check, so a missing player leaves the row empty
        // rather than showing stale counts.
        stacks.clear()
        counts.clear()
        if (mc.player == null) return

        addCounter(totemSetting.value, Items.TOTEM_OF_UNDYING, countInInventory(Items.TOTEM_OF_UNDYING))
        addCounter(crystalSetting.value, Items.END_CRYSTAL, countInInventory(Items.END_CRYSTAL))
        addCounter(gappleSetting.value, Items.ENCHANTED_GOLDEN_APPLE, countInInventory(Items.ENCHANTED_GOLDEN_APPLE))
        addCounter(obsidianSetting.value, Items.OBSIDIAN, countInInventory(Items.OBSIDIAN))
        addCounter(pearlSetting.value, Items.ENDER_PEARL, countInInventory(Items.ENDER_PEARL))
        addCounter(xpSetting.value, Items.EXPERIENCE_BOTTLE, countInInventory(Items.EXPERIENCE_BOTTLE))
        // Shows the smaller of the anchor and glowstone totals: 3 anchors with 10 glowstone shows
        // 3, and anchors with no glowstone show 0.
        addCounter(
            anchorSetting.value,
            Items.RESPAWN_ANCHOR,
            min(countInInventory(Items.RESPAWN_ANCHOR), countInInventory(Items.GLOWSTONE)),
        )
        addCounter(webSetting.value, Items.COBWEB, countInInventory(Items.COBWEB))
    }

    private fun addCounter(enabled: Boolean, item: Item, count: Int) {
        if (!enabled) return
        if (count == 0 && hideZeroSetting.value) return
        val stack = displayStacks.getOrPut(item) { ItemStack(item) }
        stacks.add(stack)
        counts.add(count)
    }

    private fun countInInventory(item: Item): Int {
        val player = mc.player ?: return 0
        var total = 0
        // Sums every matching stack in the non-equipment slots, then adds the off hand, which is
        // read on its own; armor slots are not counted.
        for (stack in player.inventory.nonEquipmentItems) {
            if (stack.`is`(item)) total += stack.count
        }
        val offhand = player.offhandItem
        if (offhand.`is`(item)) total += offhand.count
        return total
    }

    private companion object {
        const val ICON_SIZE = 16
        const val ICON_GAP = 2
        const val COLOR_EMPTY = -0xAAAB
        const val COLOR_LOW = -0x3EB3
        const val COLOR_NORMAL = -0x1
    }
}
