/*
 * Lists how much durability is left on the main-hand item, and on the off-hand item when that
 * setting is on, as label rows. measure rebuilds the overlay table each pass, and renderContent
 * draws whatever that table holds.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.item.ItemStack
import kotlin.math.roundToInt

// Shows how much durability the held items have left.
class DurabilityHud(module: Module) : HudElement(
    module = module,
    key = "durability",
    displayName = "Durability",
    align = HorizontalAlign.LEFT,
    anchor = VerticalAlign.BOTTOM,
    offsetX = 2,
    offsetY = 94,
    false,
) {
    private val offhandSetting = booleanSetting("Offhand", "Include the item in your off hand", false)
    private val numbersSetting = booleanSetting("Numbers", "Show the uses left as well as the percentage", true)

    private val overlay = LabelTable()

    override fun measure(font: Font) {
        overlay.clear()
        val player = mc.player
        if (player != null) {
            addBar("Main", player.mainHandItem)
            if (offhandSetting.value) addBar("Off", player.offhandItem)
        }
        // When nothing held can be damaged, a placeholder row is added so the box still has a
        // size.
        if (overlay.size == 0) overlay.addRow("Durability", "-")
        sizeToRows(font, overlay)
    }

    private fun addBar(label: String, stack: ItemStack) {
        // Skips stacks that are empty, cannot be damaged or have no maximum; the last check keeps
        // the division below from dividing by zero.
        if (stack.isEmpty || !stack.isDamageableItem || stack.maxDamage <= 0) return
        val left = stack.maxDamage - stack.damageValue
        // With maxDamage 250 and damageValue 50, left is 200 and fraction is 0.8, which gives
        // "80%", or "200 · 80%" when Numbers is on.
        val fraction = left.toFloat() / stack.maxDamage.toFloat()
        val percent = "${(fraction * 100f).roundToInt()}%"
        val text = if (numbersSetting.value) "$left · $percent" else percent
        // gradientColor gets the share already used up, 0.2 in that example, so a less worn item
        // passes a smaller value.
        overlay.addRow(label, text, rightColor = gradientColor(1f - fraction))
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) =
        renderRows(extractor, font, context, overlay)
}
