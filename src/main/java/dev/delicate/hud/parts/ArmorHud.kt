/*
 * Shows the player's worn armour, and optionally the off-hand item, as a row of item icons. Each
 * icon can have a durability percentage above it and a durability bar below it. measure calls
 * refreshStacks to refill the shared stacks list, then sets slotWidth and the box size.
 * renderContent lays out the same slots from those values, so it depends on measure having run
 * first.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import kotlin.math.max
import kotlin.math.roundToInt

class ArmorHud(h: Module) : HudElement(h, "armor", "Armor", HudEditor.HorizontalAlign.CENTER, HudEditor.VerticalAlign.BOTTOM, 0, 66) {

    private val offhandSetting = booleanSetting("Offhand", "Include what is in your off hand", true)
    private val percentSetting = booleanSetting("Percent", "Show the durability left as a percentage", true)
    private val barSetting = booleanSetting("Bar", "Draw a durability bar under each piece", true)
    private val hideEmptySetting = booleanSetting("Hide Empty", "Leave out slots that have nothing in them", true)

    private val stacks = ArrayList<ItemStack>(5)
    /**
     * Holds the width of one slot column, at least SLOT_SIZE; measure sets it and drawing reads
     * it.
     */
    private var slotWidth = 16

    companion object {
        private val armorSlots = arrayOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
        private const val SLOT_SIZE = 16
        private const val SLOT_GAP = 4
        private const val SAMPLE_TEXT = "100" // widest percentage label we draw
        private const val BAR_THICKNESS = 2
        private const val BAR_BACKGROUND = 0x99000000.toInt()
    }

    override fun measure(font: Font) {
        refreshStacks()
        // With nothing to show the box keeps a 48 by 24 placeholder, drawn only through
        // renderBackgroundInEditor.
        if (stacks.isEmpty()) {
            position.baseWidth = 48
            position.baseHeight = 24
            return
        }
        // Slots widen so that a label as wide as "100" still fits centred over the icon.
        slotWidth = if (percentSetting.value) max(SLOT_SIZE, getTextWidth(font, SAMPLE_TEXT)) else SLOT_SIZE
        // Five slots 16 wide give 5 * 20 - 4 + 8 = 104 px, since the gap after the last slot is
        // removed.
        position.baseWidth = stacks.size * (slotWidth + SLOT_GAP) - SLOT_GAP + 8 // 4px inner padding each side
        // The icon row has 4 px padding above and below, plus a label line and a bar strip when
        // those are enabled. With a 9 px line height and both on, this is 24 + 10 + 3 = 37.
        position.baseHeight = 4 + SLOT_SIZE + 4 +
            (if (percentSetting.value) font.lineHeight + 1 else 0) +
            (if (barSetting.value) BAR_THICKNESS + 1 else 0)
    }

    override fun renderContent(graphics: GuiGraphicsExtractor, font: Font, hudContext: HudContext) {
        if (stacks.isEmpty()) {
            renderBackgroundInEditor(graphics, hudContext)
            return
        }
        renderBackground(graphics, hudContext)
        val labelOffset = if (percentSetting.value) font.lineHeight + 1 else 0
        // Icons drop below the label line when percentages are shown, matching the height measure
        // added.
        val slotTop = position.screenY + 4 + labelOffset
        for (i in stacks.indices) {
            val stack = stacks[i]
            val slotStart = position.screenX + 4 + i * (slotWidth + SLOT_GAP)
            val iconX = slotStart + (slotWidth - SLOT_SIZE) / 2
            val fraction = durabilityFraction(stack)
            // A negative fraction marks an item without durability, which gets no label.
            if (percentSetting.value && fraction >= 0f) {
                val text = (fraction * 100f).roundToInt().toString()
                val labelColour = gradientColor(1f - fraction)
                drawGuiText(graphics, font, text, slotStart + (slotWidth - getTextWidth(font, text)) / 2, position.screenY + 4, labelColour)
            }
            graphics.item(stack, iconX, slotTop)
            // Stack count is only drawn for real stacks.
            if (stack.count > 1) graphics.itemDecorations(font, stack, iconX, slotTop)
            if (barSetting.value) {
                val barTop = slotTop + SLOT_SIZE + 1
                ShapeRenderer.fillRect(graphics, iconX, barTop, iconX + SLOT_SIZE, barTop + BAR_THICKNESS, BAR_BACKGROUND)
                // The dark track is drawn for every slot, but the coloured fill only for items
                // that have durability.
                if (!(fraction < 0f)) {
                    // A fraction of 0.47 fills 16 * 0.47 = 7.52, so 8 px. The clamp keeps the fill
                    // inside the icon width.
                    val fill = (SLOT_SIZE * fraction).roundToInt().coerceIn(0, SLOT_SIZE)
                    if (fill > 0) ShapeRenderer.fillRect(graphics, iconX, barTop, iconX + fill, barTop + BAR_THICKNESS, gradientColor(1f - fraction))
                }
            }
        }
    }

    /**
     * Order is head, chest, legs, feet, then off hand. When Hide Empty is off, empty stacks stay
     * in the list so their slots are still laid out.
     */
    private fun refreshStacks() {
        stacks.clear()
        val p = mc.player ?: return
        for (slot in armorSlots) {
            val stack = p.getItemBySlot(slot)
            if (stack.isEmpty && hideEmptySetting.value) continue
            stacks.add(stack)
        }
        if (offhandSetting.value) {
            val off = p.getItemBySlot(EquipmentSlot.OFFHAND)
            if (off.isEmpty && hideEmptySetting.value) return
            stacks.add(off)
        }
    }

    /** Durability left as a 0..1 fraction, or -1 when the item has none. */
    private fun durabilityFraction(stack: ItemStack): Float {
        // The maxDamage check keeps the division below from dividing by zero. For example,
        // maxDamage 528 and damageValue 132 give 396 / 528 = 0.75.
        if (stack.isEmpty || !stack.isDamageableItem || stack.maxDamage <= 0) return -1f
        return (stack.maxDamage - stack.damageValue).toFloat() / stack.maxDamage
    }
}
