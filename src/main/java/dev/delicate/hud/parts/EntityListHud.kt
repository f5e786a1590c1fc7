/*
 * Counts the entities the client currently renders, grouped by entity type, and lists the largest
 * groups as label/value rows. measure refreshes the counts on every tenth call and then sizes the
 * element. renderContent draws the same entityBuffer that measure filled, so a render shows
 * whatever the last refresh produced. The settings decide whether players and dropped items are
 * counted and how many rows are kept after sorting.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.hud.HudElement.LabelTable
import dev.delicate.module.Module
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player

/**
 * Lists the most common entity types in the world — players, mobs, and
 * dropped items counted by stack size, sorted by frequency.
 */
class EntityListHud(module: Module) : HudElement(
    module,
    "entitylist",
    "Entity List",
    HudEditor.HorizontalAlign.RIGHT,
    HudEditor.VerticalAlign.TOP,
    2,
    120,
    false,
) {
    private val countPlayers = booleanSetting("Players", "Count other players", true)
    private val countItems = booleanSetting("Items", "Count dropped items by stack size", true)
    /**
     * Range 1 to 20. The cap is applied after sorting, so only the highest counts survive.
     */
    private val maxRows = intSetting("Max Rows", "How many entity types to list", 8, 1, 20)

    /**
     * Only refreshEntities rebuilds this table. Between refreshes, measure and renderContent keep
     * reusing the old rows.
     */
    private val entityBuffer = LabelTable()

    // The counts are refreshed only every 10 measure passes.
    private var tickCounter = 0

    override fun measure(font: Font) {
        // The post-increment makes the very first call (counter 0) refresh at once. After that,
        // refreshes happen on calls 10, 20 and so on.
        if (tickCounter++ % 10 == 0) refreshEntities()
        sizeToRows(font, entityBuffer)
    }

    private fun refreshEntities() {
        // The table is cleared first, so each early return leaves exactly one placeholder row.
        entityBuffer.clear()
        val world = mc.level
        val player = mc.player
        if (world == null || player == null) {
            entityBuffer.addRow("Entities", "-")
            return
        }
        val counts = HashMap<EntityType<*>, Int>()
        for (entity in world.entitiesForRendering()) {
            if (entity == player) continue
            if (entity is Player && !countPlayers.value) continue
            if (entity is ItemEntity && !countItems.value) continue
            // Dropped items add their stack size. For example, stacks of 64 and 3 add 67 to the
            // item type's count.
            val amount = if (entity is ItemEntity) entity.item.count else 1
            // merge inserts the amount for a type not seen yet and otherwise adds it to the stored
            // count.
            counts.merge(entity.type, amount, Int::plus)
        }
        if (counts.isEmpty()) {
            entityBuffer.addRow("Entities", "0")
            return
        }
        // sortedWith is stable, but HashMap iteration order is unspecified, so the order of equal
        // counts is not fixed.
        for ((type, count) in counts.entries.sortedWith(EntityCountComparator()).take(maxRows.value)) {
            entityBuffer.addRow(type.description.string, count.toString())
        }
    }

    override fun renderContent(ctx: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderRows(ctx, font, context, entityBuffer)
    }

    /** Sorts entries by count, highest first. */
    private class EntityCountComparator : Comparator<MutableMap.MutableEntry<EntityType<*>, Int>> {
        /**
         * The arguments are swapped to sort in descending order. For counts 3 and 7,
         * compareValues(7, 3) is positive, so 7 comes first.
         */
        override fun compare(
            a: MutableMap.MutableEntry<EntityType<*>, Int>,
            b: MutableMap.MutableEntry<EntityType<*>, Int>,
        ): Int = compareValues(b.value, a.value)
    }
}
