/*
 * Collapses the boss bars it is handed into entries and draws them at the top centre of the
 * screen, each as a bar sprite with its name above. Each draw call rebuilds the shared entries
 * map, keyed by name when stacking is on, then walks it in first-seen order until Max Bars is
 * reached. drawBar paints a full-width background and a progress layer cropped to the filled
 * width. layer picks the sprites from the companion lists by the bar's colour and overlay
 * ordinals.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.LerpingBossEvent
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.world.BossEvent

/**
 * Groups boss bars that say the same thing into one, with a count, and
 * can shrink the bars, hide their bars or names, and limit how many are
 * drawn.
 */
class BossStack :
    Module(
        key = "BossStack",
        description = "Stacks repeated boss bars into one with a count, and shrinks or trims them",
        category = Category.RENDER,
    ) {
    private val stack = bool("Stack", "Draw bars with the same name once, with a count", true)

    private val showCount = visibleWhen(
        bool("Count", "Show how many bars a stacked one stands for", true),
    ) { stack.value }

    private val hideBars = bool("Hide Bars", "Only show the names", false)

    private val hideNames = bool("Hide Names", "Only show the bars", false)

    private val scale = float("Scale", "Size of the bars", 1f, 0.5f, 1.5f)

    private val spacing = int("Spacing", "Pixels between bars. Vanilla is 19", 19, 8, 30)

    private val maxBars = int(
        "Max Bars",
        "Most bars to draw. Vanilla stops a third of the way down",
        6,
        1,
        20,
    )

    /**
     * One drawn bar: the first event seen for its key, which supplies the name, colour and
     * progress, and how many events shared that key.
     */
    private class Entry(
        val event: LerpingBossEvent,
        var count: Int,
    )

    /**
     * Rebuilt on every draw call. The linked map keeps keys in the order their first event
     * arrived, so bars follow the event order rather than hash order.
     */
    private val entries = LinkedHashMap<String, Entry>()

    /**
     * Draws `events`, stacked by name when that is on.
     */
    fun draw(
        graphics: GuiGraphicsExtractor,
        events: Collection<LerpingBossEvent>,
    ) {
        if (events.isEmpty()) return

        entries.clear()
        for (event in events) {
            // Stacking keys bars by name; otherwise each bar keeps its own entry.
            val key = if (stack.value) event.name.string else event.id.toString()
            // A repeated key only bumps the count, so three bars with the same name give one entry
            // that holds the first event with a count of 3.
            val entry = entries[key]
            if (entry == null) entries[key] = Entry(event, 1) else entry.count++
        }

        graphics.nextStratum()
        val font = mc.font
        val s = scale.value.toFloat()
        val centre = graphics.guiWidth() / 2f

        // Scale around the top centre of the screen.
        graphics.pose().pushMatrix()
        // From here on, x = 0 is the screen centre, so bars and names are centred by starting at
        // minus half their width. The first bar's y of 12 lands at 6 pixels when the scale is 0.5.
        graphics.pose().translate(centre, 0f)
        graphics.pose().scale(s, s)

        var y = 12
        var drawn = 0
        for (entry in entries.values) {
            // Entries past the limit are dropped, not merged into other bars.
            if (drawn >= maxBars.value) break
            val bar = entry.event

            if (!hideBars.value) drawBar(graphics, -BAR_WIDTH / 2, y, bar)
            if (!hideNames.value) {
                val line =
                    if (stack.value && showCount.value && entry.count > 1) {
                        bar.name.copy().append(
                            Component.literal(" x${entry.count}").withStyle(ChatFormatting.GRAY),
                        )
                    } else {
                        bar.name
                    }
                val w = font.width(line)
                graphics.text(font, line, -w / 2, y - NAME_OFFSET, -1)
            }
            // With bars hidden, names are packed 11 units apart (NAME_OFFSET + 2) instead of using
            // the Spacing setting.
            y += if (hideBars.value) NAME_OFFSET + 2 else spacing.value
            ++drawn
        }

        graphics.pose().popMatrix()
    }

    private fun drawBar(
        graphics: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        event: BossEvent,
    ) {
        // The background at full width, then the progress as far as the bar is filled.
        layer(graphics, x, y, event, BAR_WIDTH, BACKGROUND, NOTCHED_BACKGROUND)
        // Maps progress from 0..1 onto 0..182 pixels, so 0.5 gives 91. At 0 the progress layer is
        // skipped.
        val filled = Mth.lerpDiscrete(event.progress, 0, BAR_WIDTH)
        if (filled > 0) layer(graphics, x, y, event, filled, PROGRESS, NOTCHED_PROGRESS)
    }

    private fun layer(
        graphics: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        event: BossEvent,
        filled: Int,
        sprites: List<Identifier>,
        notched: List<Identifier>,
    ) {
        // The sprite is declared as 182 by 5 but only `filled` pixels are drawn from its left
        // edge, so a partly filled bar shows a cut-off texture rather than a squashed one.
        graphics.blitSprite(
            RenderPipelines.GUI_TEXTURED,
            sprites[event.color.ordinal],
            BAR_WIDTH,
            BAR_HEIGHT,
            0,
            0,
            x,
            y,
            filled,
            BAR_HEIGHT,
        )
        // The PROGRESS overlay has no notch sprite. Every other overlay ordinal is shifted down by
        // one to index NOTCHES.
        if (event.overlay != BossEvent.BossBarOverlay.PROGRESS) {
            graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                notched[event.overlay.ordinal - 1],
                BAR_WIDTH,
                BAR_HEIGHT,
                0,
                0,
                x,
                y,
                filled,
                BAR_HEIGHT,
            )
        }
    }

    private companion object {
        const val BAR_WIDTH = 182
        const val BAR_HEIGHT = 5

        /** Where the first bar is drawn. */
        const val FIRST_BAR_Y = 12

        /** How far above its bar a name sits. */
        const val NAME_OFFSET = 9

        /**
         * Indexed by the BossColor ordinal in layer, so this order must match that enum. NOTCHES
         * likewise follows the overlay order after PROGRESS.
         */
        val COLORS = listOf("pink", "blue", "red", "green", "yellow", "purple", "white")
        val NOTCHES = listOf("notched_6", "notched_10", "notched_12", "notched_20")

        val BACKGROUND = COLORS.map { Identifier.withDefaultNamespace("boss_bar/${it}_background") }
        val PROGRESS = COLORS.map { Identifier.withDefaultNamespace("boss_bar/${it}_progress") }
        val NOTCHED_BACKGROUND = NOTCHES.map { Identifier.withDefaultNamespace("boss_bar/${it}_background") }
        val NOTCHED_PROGRESS = NOTCHES.map { Identifier.withDefaultNamespace("boss_bar/${it}_progress") }
    }
}
