/*
 * Builds a table of the items currently on cooldown each time measure runs, and renderContent only
 * draws that table. The items checked are a fixed watch list plus whatever is in either hand, with
 * duplicates dropped. For each cooldown it records the local tick at which it was first seen, then
 * compares elapsed ticks with the fraction already spent to estimate the seconds left.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Lists the cooldowns worth knowing: ender pearls, chorus fruit, wind charges, shields, goat
 * horns and whatever you hold.
 */
class CooldownHud(module: Module) : HudElement(
    module,
    "cooldowns",
    "Cooldowns",
    HudEditor.HorizontalAlign.CENTER,
    HudEditor.VerticalAlign.BOTTOM,
    0,
    90,
    false,
) {
    private val display = LabelTable()
    // Tick counter value at which each item's cooldown was first seen (for rate calculation)
    private class CooldownStart(var startTick: Int)
    private val cooldownStarts = HashMap<Item, CooldownStart>()
    private var tickCounter = 0
    private var lastGameTime = Long.MIN_VALUE

    override fun measure(font: Font) {
        display.clear()
        val player = mc.player
        val level = mc.level
        if (player != null && level != null) {
            // Only a change in level.gameTime advances the counter, so several measure calls in
            // one tick, or a paused game, add nothing.
            if (level.gameTime != lastGameTime) {
                lastGameTime = level.gameTime
                tickCounter++
            }
            val items = HashSet<Item>()
            for (item in WATCHED_ITEMS + player.mainHandItem.item + player.offhandItem.item) {
                // add returns false for an item already checked, so a held ender pearl is listed
                // once; empty hands (AIR) are skipped.
                if (!items.add(item) || item == Items.AIR) continue
                val stack = ItemStack(item)
                if (!player.cooldowns.isOnCooldown(stack)) {
                    // Dropping the start once the cooldown ends means the next use begins a fresh
                    // estimate.
                    cooldownStarts.remove(item)
                    continue
                }
                // getCooldownPercent is the fraction still remaining, running from 1 down to 0.
                val progress = player.cooldowns.getCooldownPercent(stack, 0f)
                val start = cooldownStarts.getOrPut(item) { CooldownStart(tickCounter) }
                val ticksPassed = tickCounter - start.startTick
                val cdProgress = 1.0f - progress
                // With 10 ticks since first seen and 0.75 remaining, 0.25 took 10 ticks, so 40
                // ticks in all and 30 left, shown as 1.5s. Until a tick has passed and over 5% has
                // elapsed, a percentage is shown instead.
                val timeLabel = if (ticksPassed > 0 && cdProgress > 0.05f) {
                    val estTotal = (ticksPassed / cdProgress) * progress
                    String.format("%.1fs", estTotal / 20.0f)
                } else {
                    "${(progress * 100).roundToInt()}%"
                }
                display.addRow(stack.hoverName.string, timeLabel, rightColor = gradientColor(progress))
            }
        }
        // A placeholder row keeps the element sized and visible when nothing is cooling down.
        if (display.size == 0) display.addRow("Cooldowns", "-")
        sizeToRows(font, display)
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) =
        renderRows(extractor, font, context, display)

    private companion object {
        val WATCHED_ITEMS = listOf(
            Items.ENDER_PEARL,
            Items.CHORUS_FRUIT,
            Items.WIND_CHARGE,
            Items.SHIELD,
            Items.GOAT_HORN,
        )
    }
}
