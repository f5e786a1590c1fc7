/*
 * Lists the local player's active status effects as rows of name and time left. Each measure pass
 * runs collectEffects, which filters, sorts and formats the effects into the display table.
 * renderContent only draws that table, so it reflects the last measure. activeEffects is a scratch
 * list that is reused each pass and holds the effects only while they are being sorted.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffectUtil
import kotlin.comparisons.compareValues

// Status effects the local player is carrying, each with how long it has left.
class EffectsHud(module: Module) : HudElement(
    module = module,
    key = "effects",
    displayName = "Effects",
    align = HorizontalAlign.RIGHT,
    anchor = VerticalAlign.BOTTOM,
    offsetX = 4,
    offsetY = 50,
) {
    private val amplifierSetting = booleanSetting("Amplifier", "Show the level beside the name", true)
    private val coloredSetting = booleanSetting("Colored", "Tint each row with that potion own color", true)
    private val hideAmbientSetting = booleanSetting("Hide Ambient", "Leave out beacon and conduit effects", false)
    private val sortSetting = enumSetting(
        "Sort", listOf("Duration", "Name"), 0,
        "Which order the rows are listed in"
    )

    private val display = LabelTable()
    private val activeEffects = ArrayList<MobEffectInstance>(8)

    override fun measure(font: Font) {
        collectEffects()
        sizeToRows(font, display)
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) =
        renderRows(extractor, font, context, display)

    private fun collectEffects() {
        display.clear()
        activeEffects.clear()
        val player = mc.player ?: return
        // Without a level, fall back to the default 20 ticks per second.
        val manager = mc.level?.tickRateManager()
        // The rate is passed to formatDuration, so the time shown follows the level's current tick
        // rate instead of a fixed one.
        val rate = manager?.tickrate() ?: 20f

        for (instance: MobEffectInstance in player.activeEffects) {
            // Ambient effects are dropped before sorting, and only when Hide Ambient is on.
            if (hideAmbientSetting.value && instance.isAmbient) continue
            activeEffects.add(instance)
        }

        // Option 0 sorts the shortest effect first and puts infinite ones last; any other option
        // sorts by display name, compared case-sensitively.
        if (sortSetting.value == 0) {
            activeEffects.sortWith(DurationComparator())
        } else {
            activeEffects.sortWith(Comparator<MobEffectInstance> { a, b ->
                compareValues(effectName(a), effectName(b))
            })
        }

        for (instance in activeEffects) {
            val name = if (amplifierSetting.value && instance.amplifier > 0) {
                effectName(instance) + " " + romanOrNumber(instance.amplifier + 1)
            } else effectName(instance)

            val duration = if (instance.isInfiniteDuration) INFINITE_TEXT
            else MobEffectUtil.formatDuration(instance, 1f, rate).string

            // ORing in 0xFF000000 makes the effect's RGB color fully opaque; 0 is passed instead
            // when tinting is off.
            val color = if (coloredSetting.value) (0xFF000000.toInt() or instance.effect.value().color) else 0
            // Finite effects with less than 200 ticks left, ten seconds at 20 ticks per second,
            // get COLOR_SHORT; infinite effects never do.
            val valueColor = if (!instance.isInfiniteDuration && instance.duration < SHORT_DURATION) COLOR_SHORT else 0

            display.addRow(name, duration, color, valueColor)
        }
    }

    private fun effectName(instance: MobEffectInstance): String = instance.effect.value().displayName.string

    /**
     * Takes the level, not the raw amplifier: levels 1 to 10 become numerals, and anything else,
     * such as 12, stays a plain number.
     */
    private fun romanOrNumber(amplifier: Int): String =
        if (amplifier in 1..ROMAN_NUMERALS.size) ROMAN_NUMERALS[amplifier - 1] else amplifier.toString()

    class DurationComparator : Comparator<MobEffectInstance> {
        override fun compare(a: MobEffectInstance, b: MobEffectInstance): Int {
            // Infinite effects map to Int.MAX_VALUE, so they sort after every finite duration.
            val da = if (a.isInfiniteDuration) Int.MAX_VALUE else a.duration
            val db = if (b.isInfiniteDuration) Int.MAX_VALUE else b.duration
            return compareValues(da, db)
        }
    }

    private companion object {
        const val INFINITE_TEXT = "**"
        const val SHORT_DURATION = 200
        const val COLOR_SHORT = -0x99AB
        val ROMAN_NUMERALS = arrayOf("I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X")
    }
}
