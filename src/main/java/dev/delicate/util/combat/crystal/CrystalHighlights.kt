/*
 * Keeps a bounded queue of recent block positions, each with a millisecond timestamp and a damage
 * value, and renders them as world boxes and HUD damage labels. add appends marks, and only
 * drawBoxes removes expired ones; drawDamage skips faded marks but leaves them in the queue. Both
 * draw methods derive each mark's opacity from fadeOf using a single now value per call. The
 * prediction object, the projection array and the scratch color are reused across calls, so faded
 * always returns the same instance.
 */
package dev.delicate.util.combat.crystal

import dev.delicate.event.events.RenderHudEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.gui.font.drawFontShadowSans
import dev.delicate.gui.font.sansWidth
import dev.delicate.module.setting.ModColor
import dev.delicate.render.CameraState
import dev.delicate.render.draw
import dev.delicate.util.entity.EntityTracker
import dev.delicate.util.entity.MotionPrediction
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB

/**
 * Client-side marks of recent crystal positions together with their damage, drawn as
 * world boxes and as projected damage labels on the HUD.
 *
 * Marks either expire after a fixed lifetime or fade out over the given fade time.
 */
class CrystalHighlights {
    /**
     * time must come from the same clock as System.currentTimeMillis, because fadeOf subtracts it
     * from that value.
     */
    private class Mark(val pos: BlockPos, val time: Long, val damage: Float)

    private val mc get() = Minecraft.getInstance()
    private val marks = ArrayDeque<Mark>()
    private val pathPrediction = MotionPrediction()
    private val projected = FloatArray(2)
    private val drawColor = ModColor(0, 0, 0, 0)

    fun getLastPos(): BlockPos? = marks.lastOrNull()?.pos

    fun add(pos: BlockPos, time: Long, damage: Float) {
        marks.addLast(Mark(pos, time, damage))
        // Each add grows the queue by one, so one removal keeps it at 32 at most; the 33rd add
        // evicts the oldest mark.
        if (marks.size > MAX_MARKS) marks.removeFirst()
    }

    fun clear() = marks.clear()

    /** Drops expired marks, then draws one filled/outlined box per live mark. */
    fun drawBoxes(
        event: RenderWorldEvent,
        fill: ModColor,
        outline: ModColor,
        lineWidth: Float,
        fade: Boolean,
        fadeTime: Float
    ) {
        val now = System.currentTimeMillis()
        // Marks with zero strength are dropped here, so every mark drawn below has a strength
        // above 0.
        marks.removeAll { fadeOf(it, now, fade, fadeTime) <= 0f }
        if (marks.isEmpty()) return

        event.ctx.draw {
            for (mark in marks) {
                val strength = fadeOf(mark, now, fade, fadeTime)
                val box = AABB(mark.pos)
                // faded overwrites and returns the shared drawColor, so each draw call must use it
                // before the next faded call.
                if (fill.a > 0) filledBox(box, faded(fill, strength))
                if (outline.a > 0) outlineBox(box, faded(outline, strength), lineWidth)
            }
        }
    }

    /** Draws the predicted `ticks`-long trajectory of the target. */
    fun drawPath(event: RenderWorldEvent, target: LivingEntity?, ticks: Int, color: ModColor, width: Float) {
        if (target == null || target == mc.player) return
        event.ctx.draw {
            var x = target.x
            var y = target.y
            var z = target.z
            // Each segment starts where the previous one ended, beginning at the target's current
            // position; ticks of 0 or less draws nothing.
            for (tick in 1..ticks) {
                EntityTracker.predictInto(target, tick, pathPrediction)
                line(x, y, z, pathPrediction.x, pathPrediction.y, pathPrediction.z, color, width)
                x = pathPrediction.x
                y = pathPrediction.y
                z = pathPrediction.z
            }
        }
    }

    /** Projects each mark's center to the screen and draws its captured damage there. */
    fun drawDamage(event: RenderHudEvent, scale: Float, color: ModColor, fade: Boolean, fadeTime: Float) {
        if (marks.isEmpty() || !CameraState.valid) return
        val now = System.currentTimeMillis()
        val cam = CameraState.cameraPos
        val font = mc.font
        val pose = event.context.pose()
        for (mark in marks) {
            // For example, color.a 200 with strength 0.5 gives an alpha of 100.
            val alpha = (color.a * fadeOf(mark, now, fade, fadeTime)).toInt()
            if (alpha < MIN_TEXT_ALPHA) continue
            // Coordinates are passed relative to the camera, and the screen position is written
            // into projected; false skips the mark.
            val ok = CameraState.project(
                (mark.pos.x + 0.5 - cam.x).toFloat(),
                (mark.pos.y + 0.5 - cam.y).toFloat(),
                (mark.pos.z + 0.5 - cam.z).toFloat(),
                mc.window.guiScaledWidth,
                mc.window.guiScaledHeight,
                projected
            )
            if (!ok) continue
            val text = String.format("%.2f", mark.damage)
            pose.pushMatrix()
            pose.translate(projected[0], projected[1])
            // The scale is applied after the translate, so the label scales around the projected
            // point and stays centered on it.
            pose.scale(scale, scale)
            drawFontShadowSans(
                event.context,
                font,
                text,
                -sansWidth(font, text) / 2f,
                -font.lineHeight / 2f,
                (alpha shl 24) or color.rgb
            )
            pose.popMatrix()
        }
    }

    private fun faded(color: ModColor, strength: Float): ModColor {
        drawColor.r = color.r
        drawColor.g = color.g
        drawColor.b = color.b
        // For example, a = 120 with strength 0.5 gives 60.
        drawColor.a = (color.a * strength).toInt()
        return drawColor
    }

    private fun fadeOf(mark: Mark, now: Long, fade: Boolean, fadeTime: Float): Float =
        if (!fade) {
            // Without fade, a mark stays at full strength for 400 ms and then drops to 0.
            if (now - mark.time < FIXED_MARK_MS) 1f else 0f
        } else {
            // fadeTime is in seconds, so 2 gives 2000 ms; after 500 ms the strength is 0.75. The
            // minimum of 1 ms prevents division by zero when fadeTime is 0.
            val fadeMs = (fadeTime * 1000f).toLong().coerceAtLeast(1L)
            (1f - (now - mark.time) / fadeMs.toFloat()).coerceIn(0f, 1f)
        }

    private companion object {
        const val MAX_MARKS = 32
        const val FIXED_MARK_MS = 400L
        const val MIN_TEXT_ALPHA = 5
    }
}
