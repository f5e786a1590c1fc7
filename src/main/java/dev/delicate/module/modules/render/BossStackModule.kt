/*
 * Draws boss bars in a way that can merge repeats, cap how many are shown, scale them, and leave
 * out either the bars or the names. renderBossBars first rebuilds the shared `bars` map from the
 * given events. When stacking is on the key is the name text, otherwise it is the event id, so
 * repeats under one key raise a count and keep the first event seen. The entries are then drawn in
 * map order under a pushed, centred and scaled pose, stopping at Max Bars. drawBossBar and
 * drawBarLayer draw the sprites, adding a notch sprite when the overlay isn't plain progress.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.LerpingBossEvent
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.world.BossEvent

/**
 * Draws boss bars with the same name once, with an "x2" style count, and lets them be scaled, spaced,
 * limited in number, or trimmed down to only bars or only names.
 */
class BossStackModule : Module(
    name = "BossStack",
    description = "Stacks repeated boss bars into one with a count, and shrinks or trims them",
    category = ModuleCategory.RENDER,
) {
    private val stack = boolSetting("Stack", "Draw bars with the same name once, with a count", true)
    private val count = boolSetting("Count", "Show how many bars a stacked one stands for", true)
        .visibleIf { stack.value }

    private val hideBars = boolSetting("Hide Bars", "Only show the names", false)
    private val hideNames = boolSetting("Hide Names", "Only show the bars", false)

    private val scale = floatSetting("Scale", "Size of the bars", 1f, min = 0.5f, max = 1.5f)

    private val spacing = intSetting("Spacing", "Pixels between bars. Vanilla is 19", 19, min = 8, max = 30)

    private val maxBars = intSetting(
        "Max Bars",
        "Most bars to draw. Vanilla stops a third of the way down",
        6,
        min = 1,
        max = 20,
    )

    /**
     * The map is rebuilt on each call. Its insertion order, the order events first appear, decides
     * the draw order and which entries fall past Max Bars.
     */
    private val bars = LinkedHashMap<String, StackedBossBar>()

    fun renderBossBars(
        graphics: GuiGraphicsExtractor,
        events: Collection<LerpingBossEvent>,
    ) {
        // With no events the map keeps its old contents and the pose is never pushed.
        if (events.isEmpty()) return

        bars.clear()

        for (event in events) {
            // Without stacking the key is the event id, so bars merge only when they share an id.
            val key = if (stack.value) event.name.string else event.id.toString()
            val existing = bars[key]

            if (existing != null) {
                existing.count += 1
            } else {
                bars[key] = StackedBossBar(event, 1)
            }
        }

        graphics.nextStratum()

        val font = mc.font
        val scale = scale.value
        val centre = graphics.guiWidth() / 2f

        val pose = graphics.pose()
        pose.pushMatrix()
        // x positions below are relative to the screen centre, so translating before scaling keeps
        // bars centred at any scale. y is scaled too, so rows and spacing shrink with the bars.
        pose.translate(centre, 0f)
        pose.scale(scale, scale)

        var y = BAR_Y_OFFSET

        for ((index, bar) in bars.values.withIndex()) {
            if (index >= maxBars.value) break

            val event = bar.boss

            if (!hideBars.value) {
                drawBossBar(graphics, -BAR_WIDTH / 2, y, event)
            }

            if (!hideNames.value) {
                val name =
                    if (stack.value && count.value && bar.count > 1) {
                        event.name.copy().append(Component.literal(" x${bar.count}").withStyle(ChatFormatting.GRAY))
                    } else {
                        event.name
                    }

                // The name is centred by subtracting half its width, and it sits TEXT_Y_OFFSET
                // units above the bar row.
                graphics.text(font, name, -font.width(name) / 2, y - TEXT_Y_OFFSET, -1)
            }

            // Rows without bars only need room for the name
            y += if (hideBars.value) {
                11
            } else {
                spacing.value
            }
        }

        pose.popMatrix()
    }

    /**
     * Draws a bar with the vanilla boss bar sprites: the background, then the progress on top.
     */
    private fun drawBossBar(
        graphics: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        event: BossEvent,
    ) {
        drawBarLayer(graphics, x, y, event, BAR_WIDTH, BACKGROUNDS, NOTCHED_BACKGROUNDS)

        // lerpDiscrete maps progress in 0..1 onto 0..182 pixels, so 0.5 gives 91. A progress of 0
        // gives 0, which skips the progress layer.
        val progress = Mth.lerpDiscrete(event.progress, 0, BAR_WIDTH)

        if (progress > 0) {
            drawBarLayer(graphics, x, y, event, progress, PROGRESSES, NOTCHED_PROGRESSES)
        }
    }

    private fun drawBarLayer(
        graphics: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        event: BossEvent,
        progressWidth: Int,
        sprites: List<Identifier>,
        notchedSprites: List<Identifier>,
    ) {
        // The sprite is addressed at its full 182 by 5 size, but only progressWidth columns from
        // the left are drawn, which crops the progress layer. Sprites are picked by color ordinal,
        // so COLOR_NAMES must follow BossEvent.BossBarColor's order.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprites[event.color.ordinal], BAR_WIDTH, BAR_HEIGHT, 0, 0, x, y, progressWidth, BAR_HEIGHT)

        if (event.overlay != BossEvent.BossBarOverlay.PROGRESS) {
            // The - 1 is there because PROGRESS, the first overlay, has no notch sprite.
            // NOTCH_NAMES must follow the remaining overlays in their declared order.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, notchedSprites[event.overlay.ordinal - 1], BAR_WIDTH, BAR_HEIGHT, 0, 0, x, y, progressWidth, BAR_HEIGHT)
        }
    }

    /**
     * Each entry holds the first event seen for a key and how many events share that key.
     */
    private class StackedBossBar(
        val boss: LerpingBossEvent,
        var count: Int,
    )

    private companion object {
        const val BAR_WIDTH: Int = 182
        const val BAR_HEIGHT: Int = 5
        /**
         * The first row's y, counted in the pose's scaled units, so it moves with Scale.
         */
        const val BAR_Y_OFFSET: Int = 12
        const val TEXT_Y_OFFSET: Int = 9

        val COLOR_NAMES = listOf("pink", "blue", "red", "green", "yellow", "purple", "white")
        val NOTCH_NAMES = listOf("notched_6", "notched_10", "notched_12", "notched_20")

        val BACKGROUNDS = COLOR_NAMES.map { Identifier.withDefaultNamespace("boss_bar/${it}_background") }

        val PROGRESSES = COLOR_NAMES.map { Identifier.withDefaultNamespace("boss_bar/${it}_progress") }

        val NOTCHED_BACKGROUNDS = NOTCH_NAMES.map { Identifier.withDefaultNamespace("boss_bar/${it}_background") }

        val NOTCHED_PROGRESSES = NOTCH_NAMES.map { Identifier.withDefaultNamespace("boss_bar/${it}_progress") }
    }
}
