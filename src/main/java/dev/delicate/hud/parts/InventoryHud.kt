/*
 * Shows the player's 36 inventory slots as a HUD panel: a 3 by 9 main grid and, optionally, the
 * 9-slot hotbar below it after a small pixel gap. Each cycle, measure runs first. It copies the
 * stacks from the player inventory into the slots array and sizes the panel. renderContent then
 * only reads that array, so the items drawn are the ones captured by the last measure. The grid is
 * drawn either as vanilla slot sprites or as translucent outline strokes, and each non-empty stack
 * is drawn on top with optional count and durability decorations.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier
import net.minecraft.world.item.ItemStack

class InventoryHud(h: Module) : HudElement(h, "inventory", "Inventory", HudEditor.HorizontalAlign.RIGHT, HudEditor.VerticalAlign.BOTTOM, 2, 38, false) {
    private val outputMode = enumSetting("Mode", listOf("Outline", "Textured"), 0,
        "Draw the slots as an outline grid or with the vanilla slot texture")
    private val showHotbar = booleanSetting("Hotbar", "Show the hotbar as a fourth row", true)
    private val outlineColor = colorSetting("Outline Color", "Colour of the slot grid in outline mode",
        ModColor(255, 255, 255, 90))
    private val showDecorations = booleanSetting("Decorations", "Draw stack counts and durability bars on the items", true)

    /**
     * Snapshot indexed like the player inventory: 0 to 8 are the hotbar and 9 to 35 are the main
     * rows. refreshItems fills it and both render loops read it.
     */
    private val slots = arrayOfNulls<ItemStack>(SLOT_COUNT)

    override fun measure(font: Font) {
        refreshItems()
        // Nine 18 px slots plus 4 px padding on each side: 9*18 + 8 = 170.
        position.baseWidth = COLUMNS * SLOT_SIZE + 8
        // With the hotbar: 4 rows*18 + 4 px gap + 8 padding = 84. Without it: 3*18 + 8 = 62. This
        // must match the hotbarY offset used in renderContent.
        position.baseHeight = getRowCount() * SLOT_SIZE + (if (showHotbar.value) EXTRA_ROWS else 0) + 8
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, c1: HudContext) {
        renderBackground(extractor, c1)
        val x = position.screenX + 4
        val y = position.screenY + 4
        // The hotbar sits below the three main rows plus the EXTRA_ROWS pixel gap: y + 54 + 4.
        val hotbarY = y + ROWS * SLOT_SIZE + EXTRA_ROWS
        if (isTexturedMode()) {
            drawSlotGrid(extractor, x, y, ROWS)
            if (showHotbar.value) drawSlotGrid(extractor, x, hotbarY, 1)
        } else {
            drawOutline(extractor, x, y, ROWS, outlineColor.computeColor().argb)
            if (showHotbar.value) drawOutline(extractor, x, hotbarY, 1, outlineColor.computeColor().argb)
        }

        // Inventory indices 9 to 35 fill the main grid row by row. For example, i = 19 gives
        // slotIndex 10, which is column 1, row 1.
        for (i in 9 until SLOT_COUNT) {
            val slotIndex = i - 9
            val slotX = x + slotIndex % COLUMNS * SLOT_SIZE
            val slotY = y + slotIndex / COLUMNS * SLOT_SIZE
            drawSlot(extractor, font, slots[i], slotX, slotY)
        }
        if (showHotbar.value) {
            for (i in 0 until HOTBAR_COLUMNS) {
                drawSlot(extractor, font, slots[i], x + i * SLOT_SIZE, hotbarY)
            }
        }
    }

    /** Draws the item one pixel inside its slot, leaving the grid showing around the icon. */
    private fun drawSlot(extractor: GuiGraphicsExtractor, font: Font, stack: ItemStack?, x: Int, y: Int) {
        if (stack == null || stack.isEmpty) return
        val inset = 1
        extractor.item(stack, x + inset, y + inset)
        if (showDecorations.value) {
            extractor.itemDecorations(font, stack, x + inset, y + inset)
        }
    }

    private fun drawSlotGrid(extractor: GuiGraphicsExtractor, x: Int, y: Int, rows: Int) {
        for (row in 0 until rows) {
            for (col in 0 until COLUMNS) {
                extractor.blitSprite(
                    RenderPipelines.GUI_TEXTURED, SLOT_TEXTURE,
                    x + col * SLOT_SIZE, y + row * SLOT_SIZE,
                    SLOT_SIZE, SLOT_SIZE, NO_TINT
                )
            }
        }
    }

    /** Every slot boundary as 1-physical-pixel strokes. */
    private fun drawOutline(extractor: GuiGraphicsExtractor, x: Int, y: Int, rows: Int, color: Int) {
        val totalWidth = COLUMNS * SLOT_SIZE
        val totalHeight = rows * SLOT_SIZE
        val stroke = ShapeRenderer.getPixelSize(extractor) / 2f

        // The inclusive ranges give COLUMNS + 1 vertical and rows + 1 horizontal strokes, so both
        // outer edges are drawn. Each stroke is centred half a unit in and extends stroke to
        // either side of that centre.
        for (col in 0..COLUMNS) {
            val lineX = x + col * SLOT_SIZE + 0.5f
            ShapeRenderer.fillRectFloat(extractor, lineX - stroke, y + 0.5f - stroke, lineX + stroke, y + totalHeight + 0.5f + stroke, color)
        }
        for (row in 0..rows) {
            val lineY = y + row * SLOT_SIZE + 0.5f
            // Horizontal strokes are shortened by stroke at both ends. They stop at the inner edge
            // of the first and last vertical strokes instead of overlapping them at the corners,
            // where the translucent colour would be blended twice.
            ShapeRenderer.fillRectFloat(extractor, x + 0.5f + stroke, lineY - stroke, x + totalWidth + 0.5f - stroke, lineY + stroke, color)
        }
    }

    private fun refreshItems() {
        // With no player the inventory is null and every slot becomes null, so renderContent draws
        // only the empty grid.
        val inventory = mc.player?.inventory
        for (i in 0 until SLOT_COUNT) {
            slots[i] = inventory?.getItem(i)
        }
    }

    /**
     * Index 1 is "Textured" in the Mode list; index 0 is the outline grid.
     */
    private fun isTexturedMode(): Boolean = outputMode.value == 1
    private fun getRowCount(): Int = if (showHotbar.value) ROWS + 1 else ROWS

    private companion object {
        private val SLOT_TEXTURE = Identifier.withDefaultNamespace("container/slot")
        private const val SLOT_SIZE: Int = 18
        private const val COLUMNS: Int = 9
        private const val ROWS: Int = 3
        private const val HOTBAR_COLUMNS: Int = 9
        /**
         * 27 main slots + 9 hotbar slots = 36, matching the inventory indices read by
         * refreshItems.
         */
        private const val SLOT_COUNT: Int = COLUMNS * ROWS + HOTBAR_COLUMNS
        /**
         * Used as a pixel gap between the main grid and the hotbar, not as a row count.
         */
        private const val EXTRA_ROWS: Int = 4

        fun getSlotTexture(): Identifier = SLOT_TEXTURE
        private const val NO_TINT = -0x1
    }
}
