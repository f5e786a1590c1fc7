/*
 * Keeps a short, size-capped history of crystal placements and draws them in three ways: world
 * boxes, a predicted target path, and HUD value labels. Placements are added oldest to newest, so
 * the last entry is the most recent position. Box and label drawing both take their visibility
 * from the same age-based fade, so settings passed to one should match the other. Pruning of
 * expired entries happens only in renderPlacements, while renderLabels just skips faded ones.
 */
package dev.delicate.util.combat.crystal

import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.gui.font.drawTextAt
import dev.delicate.gui.font.getGuiTextWidth
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ViewState
import dev.delicate.render.submit
import dev.delicate.util.entity.EntityOffset
import dev.delicate.util.entity.MotionPredictor
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB

/**
 * Визуализация кристаллов: формы в мире и GUI-подписи.
 */
class CrystalRenderer {
    /**
     * Time is in milliseconds from System.currentTimeMillis, matching the now value used by
     * fadeFactor, and value is shown as a two-decimal label.
     */
    private class PlacementEntry(val pos: BlockPos, val time: Long, val value: Float)

    private val mc: Minecraft
        get() = Minecraft.getInstance()

    private val placements = ArrayDeque<PlacementEntry>()
    private val scratchVec = EntityOffset()
    private val screenPos = FloatArray(2)   // переиспользование, без NEW на кадр
    /**
     * scaleColor returns this same instance every time, so each result must be used before the
     * next call overwrites it.
     */
    private val tmpColor = ModColor(0, 0, 0, 0) // без NEW на кадр

    val lastPos: BlockPos?
        get() = placements.lastOrNull()?.pos

    fun addPlacement(pos: BlockPos, time: Long, value: Float) {
        placements.addLast(PlacementEntry(pos, time, value))
        // Keeps at most 32 entries, so adding a 33rd drops the oldest.
        if (placements.size > MAX_ENTRIES) placements.removeFirst()
    }

    fun clearPlacements() {
        placements.clear()
    }

    fun renderPlacements(
        event: WorldRenderEvent,
        fillColor: ModColor,
        boxColor: ModColor,
        lineWidth: Float,
        fade: Boolean,
        fadeSeconds: Float,
    ) {
        val now = System.currentTimeMillis()
        // Expired entries are dropped before drawing, and an empty list skips the submit call
        // entirely.
        placements.removeAll { fadeFactor(it, now, fade, fadeSeconds) <= 0f }
        if (placements.isEmpty()) return
        submit(event.context, z = false) { b ->
            for (e in placements) {
                val factor = fadeFactor(e, now, fade, fadeSeconds)
                val box = AABB(e.pos)
                if (fillColor.alpha > 0) b.filledBox(box, scaleColor(fillColor, factor))
                if (boxColor.alpha > 0) b.outlineBox(box, scaleColor(boxColor, factor), lineWidth)
            }
        }
    }

    fun renderPrediction(
        event: WorldRenderEvent,
        target: LivingEntity?,
        ticks: Int,
        color: ModColor,
        lineWidth: Float,
    ) {
        val t = target ?: return
        // The local player is never drawn as a prediction target.
        if (t === mc.player) return
        submit(event.context, z = false) { b ->
            var px = t.x
            var py = t.y
            var pz = t.z
            // Each segment runs from the previous predicted point to the next, starting at the
            // current position, so ticks of zero or less draws nothing.
            for (i in 1..ticks) {
                MotionPredictor.predictInto(t, i, scratchVec)
                b.line(px, py, pz, scratchVec.offsetX, scratchVec.offsetY, scratchVec.offsetZ, color, lineWidth)
                px = scratchVec.offsetX; py = scratchVec.offsetY; pz = scratchVec.offsetZ
            }
        }
    }

    /**
     * Значения над местами: проекция через [ViewState] и отрисовка текста в GUI.
     */
    fun renderLabels(
        event: HudRenderEvent,
        textScale: Float,
        textColor: ModColor,
        fade: Boolean,
        fadeSeconds: Float,
    ) {
        if (placements.isEmpty() || !ViewState.isReady) return
        val now = System.currentTimeMillis()
        val cam = ViewState.cameraPos
        val font = mc.font
        val matrices = event.graphics.pose()
        for (e in placements) {
            val factor = fadeFactor(e, now, fade, fadeSeconds)
            // For example, a text alpha of 255 at factor 0.5 gives 127, and values below MIN_ALPHA
            // are skipped as invisible.
            val alpha = (textColor.alpha * factor).toInt()
            if (alpha < MIN_ALPHA) continue
            // Projects the block centre, with 0.5 added per axis, as an offset from the camera,
            // and skips labels that fail the projection.
            if (!ViewState.projectStrict(
                    (e.pos.x + 0.5 - cam.x).toFloat(),
                    (e.pos.y + 0.5 - cam.y).toFloat(),
                    (e.pos.z + 0.5 - cam.z).toFloat(),
                    mc.window.guiScaledWidth, mc.window.guiScaledHeight, screenPos,
                )
            ) continue
            val text = "%.2f".format(e.value)
            matrices.pushMatrix()
            matrices.translate(screenPos[0], screenPos[1])
            matrices.scale(textScale, textScale)
            // Negative half width and half line height centre the text on the projected point
            // after translate and scale.
            drawTextAt(
                event.graphics, font, text,
                -getGuiTextWidth(font, text) / 2f, -font.lineHeight / 2f,
                (alpha shl 24) or textColor.rgb,
            )
            matrices.popMatrix()
        }
    }

    private fun scaleColor(c: ModColor, factor: Float): ModColor {
        return tmpColor.apply {
            red = c.red
            green = c.green
            blue = c.blue
            alpha = (c.alpha * factor).toInt()
        }
    }

    private fun fadeFactor(e: PlacementEntry, now: Long, fade: Boolean, fadeSeconds: Float): Float {
        // Without fade, an entry is fully visible for LIFETIME_MS (400 ms), then drops to zero.
        if (!fade) return if (now - e.time < LIFETIME_MS) 1f else 0f
        // Clamping to at least 1 ms avoids dividing by zero when fadeSeconds is zero or negative.
        // For example, fadeSeconds 2 gives a life of 2000 ms, and an age of 500 ms gives a factor
        // of 0.75.
        val life = (fadeSeconds * 1000f).toLong().coerceAtLeast(1L)
        val used = now - e.time
        return (1f - used.toFloat() / life).coerceIn(0f, 1f)
    }

    private companion object {
        const val MAX_ENTRIES = 32
        const val LIFETIME_MS = 400L
        const val MIN_ALPHA = 5
    }
}
