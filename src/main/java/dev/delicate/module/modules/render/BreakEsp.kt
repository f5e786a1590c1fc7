/*
 * Tracks blocks other entities are breaking and draws a tinted box, a shrinking inner outline and
 * an optional HUD label for each one. BlockBreakEvent creates or updates one BreakState per
 * breaking entity id in breaks. Each MinecraftStopEvent advances tickCount and drops entries that
 * have gone quiet. The world pass computes each entry's progress, eased when Smooth is on, and
 * stores it. The HUD pass reads that stored progress for the labels. Both passes share the
 * currentColor and screenPos scratch fields.
 */
package dev.delicate.module.modules.render

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.AABB
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockBreakEvent
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorUtils
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.ViewState
import dev.delicate.render.submit
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Shows blocks being broken: the box tints from start to end color as the break progress
 * increases, an inner outline shrinks in from the full box, and an optional label names the
 * breaker and percentage.
 *
 * Progress comes from the server's break stage (0-9). With Smooth on, the drawn progress eases
 * toward each new stage instead of jumping. Entries that get no update for TIMEOUT_TICKS ticks
 * are dropped.
 */
class BreakEsp : Module("BreakESP", "Shows blocks being broken, with the break progress drawn into the box", ModuleCategory.RENDER) {

    private companion object {
        /**
         * Valid stages are 0 to 9, and stageProgress divides by this count so that stage 9 maps to
         * 1.0.
         */
        const val MAX_STAGES = 10
        /**
         * Counted in tickCount steps, so an entry with startTick 100 is dropped once tickCount
         * reaches 161.
         */
        const val TIMEOUT_TICKS = 60L
    }

    val showOwn = boolSetting("Show Own", "Also show blocks you are breaking yourself", false)
    val range = intSetting("Range", "Max distance to draw", 128, 8, 512)
    private val smooth = boolSetting("Smooth", "Ease the progress between the server's ten steps instead of jumping", true)
    private val labels = boolSetting("Labels", "Who is breaking the block, and how far along", true)
    private val labelScale = floatSetting("Label Scale", "Label size", 0.8f, 0.4f, 1.6f).visibleIf { labels.value }
    val startColor = colorSetting("Start Color", color = ModColor(255, 0, 0, 180))
    val endColor = colorSetting("End Color", color = ModColor(0, 255, 0, 180))

    /**
     * Keyed by the breaking entity's id, so each entity has at most one entry; lastNanos stays 0
     * until the first smoothed frame.
     */
    private class BreakState(var pos: BlockPos, var stage: Int, var startTick: Long) {
        var progress = 0f
        var lastNanos = 0L
    }

    private val breaks = Int2ObjectOpenHashMap<BreakState>()
    /**
     * Reused output buffer that projectStrict fills with the label's screen x and y.
     */
    private val screenPos = FloatArray(2)
    /**
     * updateColor overwrites this scratch color, so read it only right after calling updateColor
     * for the same entry.
     */
    private val currentColor = ModColor()
    private var tickCount = 0L

    override fun onEnable() {
        breaks.clear()
        tickCount = 0L
        onEvent<BlockBreakEvent> {
            // A stage outside 0 to 9, such as -1, ends that entity's break and removes its entry.
            if (it.stage !in 0 until MAX_STAGES) {
                breaks.remove(it.entityId)
                return@onEvent
            }
            if (!showOwn.value && it.entityId == mc.player?.id) return@onEvent

            val state = breaks.get(it.entityId)
            if (state == null) {
                // immutable() gives the entry its own position even if the event's position object
                // is mutable.
                breaks.put(it.entityId, BreakState(it.pos.immutable(), it.stage, tickCount))
            } else {
                // the entity moved on to another block: restart the eased progress
                if (state.pos != it.pos) state.progress = 0f
                state.pos = it.pos.immutable()
                state.stage = it.stage
                // Each update refreshes startTick, so the timeout counts from the last stage
                // update, not from the start of the break.
                state.startTick = tickCount
            }
        }
        onEvent<MinecraftStopEvent> {
            tickCount++
            if (breaks.isEmpty()) return@onEvent
            // The explicit iterator allows removing entries while looping.
            val iterator = breaks.values.iterator()
            while (iterator.hasNext()) {
                if (tickCount - iterator.next().startTick > TIMEOUT_TICKS) iterator.remove()
            }
        }
        onEvent<HudRenderEvent> {
            renderLabels(it.graphics)
        }
        onEvent<WorldRenderEvent> { event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@onEvent
            if (breaks.isEmpty()) return@onEvent
            val player = mc.player ?: return@onEvent
            // The squared range is compared against distanceToSqr without a square root; range 128
            // gives 16384.
            val maxDistSq = range.value.toDouble() * range.value
            event.context.submit { batch ->

            for (state in breaks.values) {
                val pos = state.pos
                if (player.distanceToSqr(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5) > maxDistSq) continue
                val box = AABB(pos)
                // Boxes outside the view frustum are skipped before any colour or progress work.
                if (!FrustumHolder.isBoxVisible(box)) continue

                val progress = computeProgress(state)
                updateColor(progress)
                val color = currentColor.rgb
                val alpha = currentColor.alpha / 255f

                BoxRenderer.renderBox(batch, box, color, alpha)

                // shrink the outline box inward as the break progresses
                val r = 0.02 + progress * 0.35
                BoxRenderer.renderBox(batch, AABB(box.minX + r, box.minY + r, box.minZ + r, box.maxX - r, box.maxY - r, box.maxZ - r), color, alpha, BoxRenderer.RenderMode.OUTLINE)
            }

            }
        }
    }

    private fun computeProgress(state: BreakState): Float {
        val target = stageProgress(state.stage)
        if (!smooth.value) {
            state.progress = target
            return target
        }
        val now = System.nanoTime()
        // The first smoothed frame uses dt 1.0, so a new entry jumps to its stage. Gaps longer
        // than 0.25 s and negative clock steps are clamped.
        val dt = if (state.lastNanos == 0L) 1.0 else ((now - state.lastNanos) / 1e9).coerceIn(0.0, 0.25)
        state.lastNanos = now
        // This is a frame-rate independent ease that closes 99.9% of the gap every third of a
        // second. At 60 fps, dt is about 0.0167 and the factor is about 0.29.
        val factor = (1.0 - 0.001.pow(dt * 3.0)).toFloat()
        state.progress += (target - state.progress) * factor
        // Only the returned value is clamped; state.progress keeps the raw eased value.
        return state.progress.coerceIn(0f, 1f)
    }

    // shows the progress last computed by the world pass
    private fun renderLabels(graphics: GuiGraphicsExtractor) {
        if (!labels.value) return
        // Projection needs ViewState's camera data, so labels wait until it is ready.
        if (breaks.isEmpty() || !ViewState.isReady) return
        val level = mc.level ?: return
        val camera = ViewState.cameraPos
        val font = mc.font
        val screenW = mc.window.guiScaledWidth
        val screenH = mc.window.guiScaledHeight
        val maxDistSq = range.value.toDouble() * range.value

        for (entry in breaks.int2ObjectEntrySet()) {
            val state = entry.value
            val pos = state.pos
            // Labels measure distance from the camera, while world boxes measure from the player.
            val distSq = camera.distanceToSqr(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5)
            if (distSq > maxDistSq) continue
            if (!FrustumHolder.isBoxVisible(AABB(pos))) continue
            // project a point just above the block onto the screen
            val ok = ViewState.projectStrict(
                (pos.x + 0.5 - camera.x).toFloat(),
                (pos.y + 1.2 - camera.y).toFloat(),
                (pos.z + 0.5 - camera.z).toFloat(),
                screenW, screenH, screenPos
            )
            if (!ok) continue

            // If the breaking entity is not loaded in the level, the label shows "?".
            val name = (level.getEntity(entry.intKey))?.name?.string ?: "?"
            val text = "$name ${(state.progress * 100).roundToInt()}%"
            val textWidth = getTextWidth(font, text)
            // The label fades with distance; alpha below 8 is treated as invisible and skipped.
            val alpha = (255 * BoxRenderer.getDistanceFade(distSq, maxDistSq)).roundToInt().coerceIn(0, 255)
            if (alpha < 8) continue
            // This sets currentColor to this entry's progress colour, which the text then uses.
            updateColor(state.progress)

            val stack = graphics.pose()
            stack.pushMatrix()
            stack.translate(screenPos[0], screenPos[1])
            stack.scale(labelScale.value, labelScale.value)
            // The background is centred on the anchor, one line tall, and black at 55% of the
            // label alpha, so alpha 255 gives 140.
            ShapeRenderer.drawRoundedRect(
                graphics,
                -textWidth / 2 - 3, -font.lineHeight - 2, textWidth / 2 + 3, 1,
                3, ((alpha * 0.55f).roundToInt() shl 24)
            )
            drawGuiText(graphics, font, text, -textWidth / 2, -font.lineHeight, (alpha shl 24) or currentColor.rgb)
            stack.popMatrix()
        }
    }

    /**
     * Stage 0 gives 0.1, stage 4 gives 0.5 and stage 9 gives 1.0.
     */
    private fun stageProgress(stage: Int): Float = ((stage + 1).toFloat() / MAX_STAGES).coerceIn(0f, 1f)

    /**
     * Each channel, alpha included, is interpolated on its own: t 0 gives the start colour and t 1
     * the end colour.
     */
    private fun updateColor(t: Float) {
        val start = startColor.computeColor()
        val end = endColor.computeColor()
        currentColor.red = ColorUtils.lerpColor(start.red, end.red, t)
        currentColor.green = ColorUtils.lerpColor(start.green, end.green, t)
        currentColor.blue = ColorUtils.lerpColor(start.blue, end.blue, t)
        currentColor.alpha = ColorUtils.lerpColor(start.alpha, end.alpha, t)
    }

    override fun onDisable() {
        // Only the entries are cleared here; tickCount is reset on the next enable.
        breaks.clear()
    }

    /**
     * Every event type routed here clears all tracked breaks and restarts the tick clock.
     */
    override fun handleEvent(event: GameEventType) {
        breaks.clear()
        tickCount = 0L
    }
}
