package dev.delicate.util.player

import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxRenderer
import dev.delicate.render.GeometryBuilder
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.AABB

object BlockBreakProgress {
    private const val BREAK_STAGE_BASE = Int.MIN_VALUE
    private const val STAGE_COUNT = 2
    private const val PROGRESS_STEPS = 10

    private val minecraft: Minecraft get() = Minecraft.getInstance()

    fun renderBlockBox(builder: GeometryBuilder, pos: BlockPos, progress: Float, startColor: ModColor, endColor: ModColor) {
        val clampedProgress = progress.coerceIn(0.0f, 1.0f)
        val rgb = ((startColor.red + (endColor.red - startColor.red) * clampedProgress).toInt() shl 16) or
                ((startColor.green + (endColor.green - startColor.green) * clampedProgress).toInt() shl 8) or
                (startColor.blue + (endColor.blue - startColor.blue) * clampedProgress).toInt()
        val alpha = (startColor.alpha + (endColor.alpha - startColor.alpha) * clampedProgress) / 255f
        val box = AABB(pos)
        BoxRenderer.renderBox(builder, box, rgb, alpha * 0.4f)
        BoxRenderer.renderBox(builder, box.deflate(0.5 * (1.0 - clampedProgress)), rgb, alpha, BoxRenderer.RenderMode.FILL)
    }

    fun setBreakProgress(stage: Int, pos: BlockPos?, progress: Float) {
        val level = minecraft.level ?: return
        if (pos == null || progress <= 0.0f) {
            level.destroyBlockProgress(BREAK_STAGE_BASE + stage, BlockPos.ZERO, -1)
            return
        }
        val step = (progress * PROGRESS_STEPS).toInt().coerceAtMost(9)
        level.destroyBlockProgress(BREAK_STAGE_BASE + stage, pos, step)
    }

    fun clearBreakProgress() {
        for (i in 0 until STAGE_COUNT) {
            setBreakProgress(i, null, 0.0f)
        }
    }

    fun isBreakStage(stage: Int): Boolean =
        stage >= BREAK_STAGE_BASE && stage < BREAK_STAGE_BASE + STAGE_COUNT
}
