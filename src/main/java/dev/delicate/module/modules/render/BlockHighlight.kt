package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.mixin.accessor.MultiPlayerGameModeAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BoxStyle
import dev.delicate.render.ColorMath
import dev.delicate.render.DrawScope
import dev.delicate.render.FrameClock
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw

import net.minecraft.core.BlockPos
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

/**
 * A re-themed outline for the block you are looking at.
 *
 * The outline is derived from the crosshair hit and the block's own collision shape.
 *
 * The highlight slides between blocks rather than snapping, the fill rises with break progress, and
 * the outline's brightness may pulse.
 */
class BlockHighlight : Module(
    "BlockHighlight",
    "Replaces the vanilla block outline with a coloured, animated one",
    Category.RENDER,
) {
    private companion object {
        /** Squared distance beyond which the box jumps to the new target instead of sliding. */
        const val SLIDE_LIMIT_SQ = 6.0 * 6.0
        /**
         * Once the min corners are within this summed distance of the target, the slide ends
         * exactly on it instead of creeping closer without end.
         */
        const val SNAP = 0.01

        /**
         * Frame rate the slide speed is tuned for. The speed is put through `1-(1-r)^(dt*60)`, so the
         * slide keeps the same feel at every frame rate.
         */
        const val REFERENCE_FPS = 60.0

        /** Per second: the outline fades out at this rate once the target is lost... */
        const val FADE_OUT_RATE = 17.3f

        /** ...and fades in at this one on a new target. */
        const val FADE_IN_RATE = 25.8f
    }

    val hideVanilla = bool("Hide Vanilla", "Hide Minecraft's black outline", default = true)

    val shapeOverride = enum("Shape", BoxStyle.SHAPE_OPTIONS, 0, "Shape for this box, or the client's own")

    val expand = float("Expand", "Push the box out past the block's faces", default = 0.006f, min = 0.0f, max = 0.05f)

    val smooth = bool("Smooth", "Slide the highlight from one block to the next", default = true)
    val smoothSpeed = float("Smooth Speed", "How quickly it catches up", default = 0.45f, min = 0.1f, max = 1.0f)
        .visibleWhen { smooth.value }

    val pulse = bool("Pulse", "Breathe the outline's brightness", default = false)

    val progress = bool("Break Progress", "Raise the fill as a block breaks", default = true)

    val highlightColor = color("Color", default = ModColor(150, 110, 255, 255))
    val breakColor = color("Break Color", default = ModColor(255, 105, 105, 255))
        .visibleWhen { progress.value }

    /** The outline currently on screen, carried between frames so it can follow the target. */
    private var shown: AABB? = null

    /** Where the target was last frame. */
    private var lastPos: BlockPos? = null

    /** Outline opacity, eased towards 1 while a block is targeted and towards 0 when not. */
    private var alpha = 0f

    private val clock = FrameClock()

    override fun onEnable() {
        EventBus.on<RenderWorldEvent>(this, 0) { e -> if (e.phase == RenderPhase.AFTER_ENTITIES) render(e) }
    }

    override fun onDisable() = reset()

    override fun onReset(reason: ResetReason) = reset()

    private fun reset() {
        shown = null
        lastPos = null
        alpha = 0f
        clock.reset()
    }

    /**
     * Whether Minecraft's own block outline should be suppressed, as set by [hideVanilla].
     */
    fun hidesVanillaOutline(): Boolean = enabled && hideVanilla.value

    private fun render(e: RenderWorldEvent) {
        val level = mc.level ?: return
        val hit = mc.hitResult as? BlockHitResult
        val target = hit?.takeIf { it.type == HitResult.Type.BLOCK }?.blockPos
        // The clock is ticked before either approach, so the fade and the slide both use this
        // frame's delta.
        clock.tick()

        if (target == null) {
            alpha = clock.approach(alpha, 0f, FADE_OUT_RATE)
            // Forgetting the last target makes the next one appear in place instead of sliding in
            // from the old outline.
            lastPos = null
            // While fading out, shown stays put so the outline dims over the last block. Once it
            // is nearly invisible it is dropped and nothing is drawn.
            if (alpha <= 0.01f) {
                shown = null
                return
            }
        } else {
            alpha = clock.approach(alpha, 1f, FADE_IN_RATE)
            val shape = level.getBlockState(target).getShape(level, target)
            // The shape's bounds are block-local, so they are moved to the target. An empty shape
            // falls back to the full block cell.
            val fresh = if (shape.isEmpty) AABB(target) else shape.bounds().move(target)
            val prev = lastPos
            shown = when {
                !smooth.value || prev == null -> fresh
                // A target more than 6 blocks away (distSqr over 36) makes the box jump instead of
                // sliding across the world.
                prev.distSqr(target) > SLIDE_LIMIT_SQ -> fresh
                else -> lerp(shown ?: fresh, fresh, smoothSpeed.value)
            }
            lastPos = target
        }

        val box = shown ?: return
        val grown = box.inflate(expand.value.toDouble())
        val breaking = breakProgress()
        e.ctx.draw { paint(this, grown, breaking) }
    }

    private fun paint(d: DrawScope, box: AABB, breaking: Float) {
        val base = highlightColor.value
        val tint = breakColor.value
        val f = if (progress.value) breaking else 0f
        // Each channel is mixed from the base colour towards the break colour by progress, then
        // packed as 0xRRGGBB.
        val rgb = (ColorMath.channel(base.r, tint.r, f) shl 16) or
                (ColorMath.channel(base.g, tint.g, f) shl 8) or
                ColorMath.channel(base.b, tint.b, f)
        val a = (alpha * pulseFactor() * (base.a / 255f))

        // The break overlay rises with progress: the box's top moves up the block.
        val shape = BoxStyle.shapeFor(shapeOverride.value)
        val needClip = progress.value && breaking > 0f
        // The clip applies to the expanded box, so at progress 0.25 only its bottom quarter is
        // drawn.
        val shown = if (!needClip) box else AABB(
            box.minX, box.minY, box.minZ, box.maxX,
            box.minY + (box.maxY - box.minY) * breaking, box.maxZ,
        )
        BoxStyle.draw(d, shown, rgb, a, shape)
    }

    /** Break progress in 0..1, clamped. */
    private fun breakProgress(): Float {
        if (!progress.value) return 0f
        val gm = mc.gameMode ?: return 0f
        if (!gm.isDestroying) return 0f
        return (gm as MultiPlayerGameModeAccessor).delicateDestroyProgress().coerceIn(0f, 1f)
    }

    private fun pulseFactor(): Float {
        if (!pulse.value) return 1f
        // t wraps every 4 s and sin(t·π) repeats every 2 s, so the wrap lands on a full period and
        // the pulse never jumps. The factor swings between 0.78 and 1.0.
        val t = (System.nanoTime() % 4_000_000_000L) / 1e9
        return 0.78f + 0.22f * (0.5f + 0.5f * sin(t * PI).toFloat())
    }

    /** Framerate-independent exponential approach, so the slide is equally snappy at any fps. */
    private fun lerp(a: AABB, b: AABB, t: Float): AABB {
        // Only the min corners are measured, so a change in size alone, with the same min corner,
        // snaps at once.
        val span = abs(a.minX - b.minX) + abs(a.minY - b.minY) + abs(a.minZ - b.minZ)
        if (span < SNAP) return b
        // At speed 0.45 and 60 fps (delta 1/60), f is 0.45. At 30 fps it is 1-0.55² ≈ 0.70, the
        // same ground two 60 fps frames cover.
        val f = (1.0 - (1.0 - t.toDouble().coerceIn(0.0, 1.0)).pow(clock.delta * REFERENCE_FPS))
        fun m(x: Double, y: Double) = x + (y - x) * f
        return AABB(
            m(a.minX, b.minX), m(a.minY, b.minY), m(a.minZ, b.minZ),
            m(a.maxX, b.maxX), m(a.maxY, b.maxY), m(a.maxZ, b.maxZ),
        )
    }
}
