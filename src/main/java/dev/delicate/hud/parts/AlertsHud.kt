/*
 * Builds warning lines for the local player and draws them as pulsing, centred rows. There are
 * three checks: worn armour at or below a durability percentage, a low totem count, and no end
 * crystals while AutoCrystal is enabled. measure rebuilds the shared warnings list and sizes the
 * box from it. renderContent only reads that list, so it shows whatever the last measure call
 * found.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.combat.AutoCrystal
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

class AlertsHud(h: Module) : HudElement(h, "alerts", "Alerts", HudEditor.HorizontalAlign.CENTER, HudEditor.VerticalAlign.TOP, 0, 50, false) {

    private val armorThreshold = intSetting("Armor", "Warn when an armour piece is at or below this much durability (%)", 15, 0, 50)
    private val totemThreshold = intSetting("Totems", "Warn when you have this many totems or fewer; 0 turns it off", 2, 0, 10)
    private val crystalWarning = booleanSetting("Crystals", "Warn when you are out of end crystals while AutoCrystal is on", true)

    private val warnings = ArrayList<String>(4)

    companion object {
        private val armorSlots = arrayOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
    }

    override fun measure(font: Font) {
        warnings.clear()
        val p = mc.player
        if (p != null) {
            // A threshold of 0 skips the armour scan, so no armour line can appear.
            if (armorThreshold.value > 0) {
                for (s in armorSlots) {
                    val st = p.getItemBySlot(s)
                    if (st.isEmpty || !st.isDamageableItem) continue
                    // Gives durability left, rounded. With maxDamage 363 and damageValue 320 this
                    // is (1 - 0.881) * 100 = 11.8, so 12%, which warns at the default 15.
                    val pct = ((1f - st.damageValue.toFloat() / st.maxDamage) * 100).roundToInt()
                    if (pct <= armorThreshold.value) warnings.add("${st.hoverName.string} $pct%")
                }
            }
            val totems = countInInventory(Items.TOTEM_OF_UNDYING)
            if (totemThreshold.value > 0 && totems <= totemThreshold.value) {
                // One totem reads "1 totem left", two read "2 totems left", and zero gets its own
                // line.
                warnings.add(if (totems == 0) "No totems" else "$totems totem${if (totems == 1) "" else "s"} left")
            }
            if (crystalWarning.value) {
                val ac = ModuleRegistry.findModuleByClass(AutoCrystal::class.java)
                if (ac != null && ac.isEnabled && countInInventory(Items.END_CRYSTAL) == 0) {
                    warnings.add("Out of crystals")
                }
            }
        }
        // With no warnings the box stays 48 wide and one row plus 8 px tall, so it keeps a size
        // even while drawing nothing.
        val widest = warnings.maxOfOrNull { getTextWidth(font, it) } ?: 0
        position.baseWidth = max(48, widest + 8)
        position.baseHeight = max(1, warnings.size) * getRowHeight(font) + 8
    }

    /**
     * Sums the given item's stack counts in the off hand and in the inventory's non-equipment
     * stacks. With no player it returns 0.
     */
    private fun countInInventory(item: Item): Int {
        val p = mc.player ?: return 0
        var count = if (p.offhandItem.`is`(item)) p.offhandItem.count else 0
        for (st in p.inventory.nonEquipmentItems) if (st.`is`(item)) count += st.count
        return count
    }

    override fun renderContent(graphics: GuiGraphicsExtractor, font: Font, hudContext: HudContext) {
        // An empty list skips even the background, so the element vanishes when nothing is wrong.
        if (warnings.isEmpty()) return
        renderBackground(graphics, hudContext)
        // blink swings between 0 and 1 about once a second (2π × 160 ms ≈ 1 s). This moves the
        // last two colour channels between 80 and 170, so the text pulses.
        val blink = (0.5 + 0.5 * sin(System.currentTimeMillis() / 160.0)).toFloat()
        val red = argb(255, 255, (80 + 90 * blink).toInt(), (80 + 90 * blink).toInt())
        val box = position
        for ((i, line) in warnings.withIndex()) {
            // Each line is centred within baseWidth, and rows start 4 px below the box top, one
            // row height apart.
            drawGuiText(graphics, font, line,
                box.screenX + (box.baseWidth - getTextWidth(font, line)) / 2,
                box.screenY + 4 + i * getRowHeight(font), red)
        }
    }
}
