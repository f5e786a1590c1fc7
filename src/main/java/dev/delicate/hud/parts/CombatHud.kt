/*
 * Fills a label table with AutoCrystal's current target, health, expected damage and place rate,
 * or a single greyed "off" row, and draws it. measure rebuilds the table on each call, and
 * renderContent only renders what it holds.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.combat.AutoCrystal
import dev.delicate.module.modules.render.NameProtect
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.roundToInt

class CombatHud(h: Module) : HudElement(h, "combat", "Combat", HudEditor.HorizontalAlign.LEFT, HudEditor.VerticalAlign.TOP, 2, 60, false) {

    private val statsLines = LabelTable()

    companion object {
        private const val GREY = 0xFF888888.toInt() // greyed value for a quiet module
    }

    override fun measure(font: Font) {
        statsLines.clear()
        val autoCrystal = ModuleRegistry.findModuleByClass(AutoCrystal::class.java)
        if (autoCrystal != null && autoCrystal.isEnabled) {
            val t = autoCrystal.target
            if (t == null) statsLines.addRow("Target", "-")
            else {
                // Health counts absorption. The colour input is 1 - hp / 36, so 18 hp gives 0.5.
                val hp = t.health + t.absorptionAmount
                val protect = ModuleRegistry.findModuleByClass(NameProtect::class.java)
                // Falls back to the entity's own name when NameProtect is not found or gives no
                // replacement.
                val name = protect?.getEntityReplacementName(t) ?: t.name.string
                statsLines.addRow("Target", "$name ${hp.roundToInt()}",
                    rightColor = gradientColor(1f - hp / 36f))
                // Formats with the default locale, so the decimal separator can vary.
                val dmg = String.format("%.1f", autoCrystal.targetDamage)
                statsLines.addRow("Damage", dmg)
            }
            // The rate row is added whether or not there is a target.
            statsLines.addRow("Rate", "${autoCrystal.placeCount} place /s")
        } else {
            statsLines.addRow("AutoCrystal", "off", rightColor = GREY)
        }
        sizeToRows(font, statsLines)
    }

    override fun renderContent(graphics: GuiGraphicsExtractor, font: Font, hudContext: HudContext) {
        renderRows(graphics, font, hudContext, statsLines)
    }
}
