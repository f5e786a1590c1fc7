/*
 * Draws a custom outline around the block under the crosshair during the after-entities world
 * pass, and tells callers whether to hide the vanilla one. Each frame, renderOutline reads the hit
 * result and advances the shared frame timer. It then fades progress toward 1 while a block is hit
 * and toward 0 otherwise, and slides lastBox toward the block's shape. drawBox tints the box
 * toward the break colour and cuts its height by the destroy progress. lastBox, lastPos and
 * progress persist across frames; reset clears them when the module is disabled and on each game
 * event it receives.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.mixin.accessor.MultiPlayerGameModeAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorUtils
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.SmoothValue
import dev.delicate.render.submit
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

class BlockHighlightModule : Module("BlockHighlight", "Replaces the vanilla block outline with a coloured, animated one", ModuleCategory.RENDER) {
    val hideVanilla = boolSetting("Hide Vanilla", "Hide Minecraft's black outline", true)
    val shape = enumSetting("Shape", BoxRenderer.modeOptions, 0, "Shape for this box, or the client's own")
    val expand = floatSetting("Expand", "Push the box out past the block's faces", 0.006f, 0f, 0.05f)
    val smooth = boolSetting("Smooth", "Slide the highlight from one block to the next", true)
    val smoothSpeed = floatSetting("Smooth Speed", "How quickly it catches up", 0.45f, 0.1f, 1.0f).visibleIf { smooth.value }
    val pulse = boolSetting("Pulse", "Breathe the outline's brightness", false)
    val breakProgress = boolSetting("Break Progress", "Raise the fill as a block breaks", true)
    val color = colorSetting("Color", default = ModColor(150, 110, 255, 255))
    val breakColor = colorSetting("Break Color", default = ModColor(255, 105, 105, 255)).visibleIf { breakProgress.value }

    /** The smoothed box; while it fades away it keeps the last target. */
    private var lastBox: AABB? = null
    /**
     * Null when no block was hit last frame, which also stops the next hit from sliding in.
     */
    private var lastPos: BlockPos? = null
    /**
     * Fade factor from 0 to 1 that multiplies the outline's alpha.
     */
    private var progress = 0f

    /** Frame timing shared by the position and fade animations. */
    private val smoother = SmoothValue()

    override fun onEnable() {
        EventBus.register(this, WorldRenderEvent::class, 0) { event ->
            if (event.pipeline != RenderPhase.AFTER_ENTITIES) return@register
            renderOutline(event)
        }
    }

    override fun onDisable() = reset()

    /**
     * Every event type handed here clears the animation, so the next frame starts fresh.
     */
    override fun handleEvent(eventType: GameEventType) = reset()

    private fun reset() {
        lastBox = null
        lastPos = null
        progress = 0f
        smoother.reset()
    }

    /** Whether the vanilla outline should be hidden. */
    fun shouldHideVanilla() = isEnabled && hideVanilla.value

    private fun renderOutline(event: WorldRenderEvent) {
        val level = mc.level ?: return
        val result = mc.hitResult as? BlockHitResult
        val pos = if (result != null && result.type == HitResult.Type.BLOCK) result.blockPos else null

        // Must run before smoothTowards and lerpBox, since both use the frame timing it updates.
        smoother.update()
        if (pos == null) {
            // Fade out on the block we last saw.
            progress = smoother.smoothTowards(progress, 0f, FADE_OUT_SPEED)
            lastPos = null
            // Under 0.01 the box is dropped and nothing draws; above it the old box keeps drawing
            // as it fades.
            if (progress <= 0.01f) {
                lastBox = null
                return
            }
        } else {
            progress = smoother.smoothTowards(progress, 1f, FADE_IN_SPEED)
            val shape = level.getBlockState(pos).getShape(level, pos)
            // An empty shape falls back to a full-block box; otherwise the shape's local bounds
            // are moved to the block's world position.
            val target = if (shape.isEmpty) AABB(pos) else shape.bounds().move(pos)
            // The box slides only when a block was also hit last frame; after a gap it appears
            // straight at the target.
            lastBox = if (smooth.value && (lastPos != null)) {
                val from = lastPos!!
                // Aim that jumps more than six blocks snaps instead of sliding.
                if (from.distSqr(pos) > MAX_SMOOTH_DIST_SQ) target else lerpBox(lastBox ?: target, target, smoothSpeed.value)
            } else {
                target
            }
            lastPos = pos
        }
        val box = lastBox ?: return

        val outline = box.inflate(expand.value.toDouble())
        // Read once here and captured by the submitted draw.
        val destroy = destroyProgress

        event.context.submit { drawBox(it, outline, destroy) }
    }

    private fun drawBox(builder: ShapeBatch, box: AABB, destroy: Float) {
        val edge = color.computeColor()
        val broken = breakColor.computeColor()

        val mix = if (breakProgress.value) destroy else 0f
        // Each channel is mixed from edge to break colour on its own, then packed as 0xRRGGBB;
        // alpha is handled separately below.
        val packed = (ColorUtils.lerpColor(edge.red, broken.red, mix) shl 16) or (ColorUtils.lerpColor(edge.green, broken.green, mix) shl 8) or ColorUtils.lerpColor(edge.blue, broken.blue, mix)
        // With progress 1, pulse off and a colour alpha of 255, alpha is 1.
        val alpha = progress * pulseAlpha() * (edge.alpha / 255f)

        // While breaking, the box only rises as high as the break progress.
        BoxRenderer.renderBox(builder, if (breakProgress.value && destroy > 0f) AABB(box.minX, box.minY, box.minZ, box.maxX, box.minY + (box.maxY - box.minY) * destroy, box.maxZ) else box, packed, alpha, BoxRenderer.getModeByIndex(shape.value.toInt()))
    }

    /** Brightness factor between 0.78 and 1, cycling every two seconds. */
    private fun pulseAlpha(): Float {
        if (!pulse.value) return 1f
        // The time wraps every 4 s, which is two full periods of sin(seconds·π). At 0.5 s the
        // factor is 1, and at 1.5 s it is 0.78.
        val seconds = System.nanoTime() % 4_000_000_000L / 1_000_000_000.0
        return 0.78f + 0.22f * (0.5f + 0.5f * sin(seconds * Math.PI).toFloat())
    }

    private val destroyProgress: Float
        get() {
            if (!breakProgress.value) return 0f
            val gameMode = mc.gameMode ?: return 0f
            if (!gameMode.isDestroying()) return 0f
            // Clamped because the box height uses it as a fraction of the block.
            return (gameMode as MultiPlayerGameModeAccessor).delicateDestroyProgress().coerceIn(0f, 1f)
        }

    private fun lerpBox(from: AABB, to: AABB, seconds: Float): AABB {
        // Only the min corner is compared. A summed offset under 0.01 snaps to the target, so the
        // slide finishes rather than creeping.
        val moved = abs(from.minX - to.minX) + abs(from.minY - to.minY) + abs(from.minZ - to.minZ)
        if (moved < MIN_MOVE_DISTANCE) return to
        val alpha = 1.0 - (1.0 - seconds.toDouble().coerceIn(0.0, 1.0)).pow(smoother.value * SMOOTH_RATE)

        // Alpha is 1 − (1 − speed)^(smoother.value·60). When that exponent is 1, speed 0.45 covers
        // 45% of the gap; an exponent of 2 covers 1 − 0.55², about 70%.
        return AABB(
            from.minX + (to.minX - from.minX) * alpha,
            from.minY + (to.minY - from.minY) * alpha,
            from.minZ + (to.minZ - from.minZ) * alpha,
            from.maxX + (to.maxX - from.maxX) * alpha,
            from.maxY + (to.maxY - from.maxY) * alpha,
            from.maxZ + (to.maxZ - from.maxZ) * alpha
        )
    }

    private companion object {
        const val FADE_OUT_SPEED = 17.3f

        const val FADE_IN_SPEED = 25.8f
        /**
         * Six blocks squared.
         */
        const val MAX_SMOOTH_DIST_SQ = 36.0
        const val MIN_MOVE_DISTANCE = 0.01

        /** Scales the frame time in the catch-up exponent. */
        const val SMOOTH_RATE = 60.0
    }
}
