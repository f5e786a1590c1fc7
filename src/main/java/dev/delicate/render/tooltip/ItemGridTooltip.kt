/*
 * Draws a fixed nine-column grid of slot sprites in a tooltip, tinted by a caller-supplied color,
 * with each non-empty stack and its decorations drawn inside its slot. The row count is computed
 * once from the list size. It drives both the reported height and the number of slots extractImage
 * paints, so the claimed size matches what is drawn.
 */
package dev.delicate.render.tooltip

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier
import net.minecraft.world.inventory.tooltip.TooltipComponent
import net.minecraft.world.item.ItemStack

class ItemGridTooltip(
    private val items: List<ItemStack>,
    private val color: Int
) : ClientTooltipComponent,
    TooltipComponent {

    /**
     * Ceiling division, so 10 items give (10 + 8) / 9 = 2 rows, and an empty list still gets one
     * row of empty slots.
     */
    private val rows = ((items.size + (columns - 1)) / columns).coerceAtLeast(1)

    override fun getHeight(font: Font): Int =
        rows * (slotSize) + padding

    override fun getWidth(font: Font): Int =
        columns * slotSize

    override fun extractImage(
        font: Font,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        extractor: GuiGraphicsExtractor
    ) {
        // ORing in the opaque alpha byte keeps the tint visible even when the supplied color
        // carries zero alpha.
        val color = (blackColor or this.color)
        val slotCount = rows * columns

        // Every slot of every full row is drawn, so slots past the end of the item list appear
        // empty.
        for (i in 0..<slotCount) {
            val slotX = x + (i % columns) * slotSize
            val slotY = y + (i / columns) * slotSize

            extractor.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                slotSprite,
                slotX, slotY,
                slotSize, slotSize,
                color
            )

            // Slots beyond the list get no item. The 1-pixel inset centres the 16-pixel item
            // inside the 18-pixel slot.
            val stack = items.getOrNull(i) ?: continue

            if (!stack.isEmpty) {
                extractor.item(stack, slotX + 1, slotY + 1)
                extractor.itemDecorations(font, stack, slotX + 1, slotY + 1)
            }
        }
    }

    private companion object {
        const val slotSize = 18
        const val columns = 9
        const val padding = 2
        const val blackColor = 0xFF000000.toInt()

        val slotSprite: Identifier = Identifier.withDefaultNamespace("container/slot")

    }

}
