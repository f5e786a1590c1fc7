package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BoxStyle
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB

/**
 * Colours the blocks beside the player's feet by how hard they are to get through:
 * bedrock is safe, blast-proof blocks can be mined, and anything else counts as open.
 *
 * Draws the four horizontal sides, and optionally the four corners as well.
 */
class PhaseESP : Module(
    "PhaseESP",
    "Colours the blocks at your sides by how safe they are while you are phased",
    Category.RENDER,
) {

    private val onlyPhased = bool("Only Phased", "Only draw while your body is inside a block", true)
    private val diagonals = bool("Diagonals", "Also the four corner blocks", false)
    private val height = float_("Height", "How tall to draw each side. 0 is a flat plate", 0.05f, 0f, 1f)
    private val shapeOverride = enum_(
        "Shape", BoxStyle.SHAPE_OPTIONS, 0,
        "Shape for these boxes, or the client's own",
    )

    private val safeColor = color(
        "Safe", "Bedrock: cannot be broken",
        ModColor(70, 230, 110, 200),
    )
    private val hardColor = color(
        "Breakable", "Obsidian and other blast-proof blocks: can be mined",
        ModColor(255, 200, 60, 200),
    )
    private val openColor = color(
        "Open", "Anything else, or nothing: a way in",
        ModColor(255, 70, 70, 200),
    )

    private val showOpen = bool("Show Open", "Draw the open sides too", true)
    private val openOnlyEmpty = bool(
        "Only Empty", "Count only empty sides as open, not soft blocks such as dirt", false,
    ).visibleWhen { showOpen.value }

    override fun onEnable() {
        EventBus.on<RenderWorldEvent>(this, 0) { event ->
            if (event.phase != RenderPhase.AFTER_ENTITIES) return@on

            val player = mc.player ?: return@on
            val level = mc.level ?: return@on

            if (onlyPhased.value && !isPhased(player, level)) return@on

            // Block at the player's feet, sampled slightly above their y.
            val feet = BlockPos.containing(player.x, player.y + FEET_EPSILON, player.z)
            val shape = BoxStyle.shapeFor(shapeOverride.value)
            val tall = height.value.toDouble()

            event.ctx.draw {
                for ((dx, dz) in if (diagonals.value) AROUND_WITH_CORNERS else AROUND) {
                    val pod = feet.offset(dx, 0, dz)
                    // Sides with no colour to draw are skipped.
                    val which = colorFor(level, pod) ?: continue

                    // Every plate starts at the feet y and rises by the height setting. For
                    // example, with feet at y 64 and height 0.05 it spans 64 to 64.05, and a
                    // height of 0 gives a flat plate.
                    val plate = AABB(
                        pod.x.toDouble(), feet.y.toDouble(), pod.z.toDouble(),
                        pod.x + 1.0, feet.y + tall, pod.z + 1.0,
                    )
                    // Colour alpha runs 0–255 and the draw takes 0–1, so the default 200 becomes
                    // about 0.78.
                    BoxStyle.draw(this, plate, which.rgb, which.a / 255f, shape)
                }
            }
        }
    }

    /** Null for a side not worth drawing. */
    private fun colorFor(level: Level, pos: BlockPos): ModColor? {
        val state = level.getBlockState(pos)

        if (state.`is`(Blocks.BEDROCK)) return safeColor.value

        // Bedrock is tested first, so it takes the safe colour even when its resistance would also
        // pass this threshold. Air is excluded so an empty side always falls through to the open
        // rules.
        if (!state.isAir && state.block.explosionResistance >= BLAST_PROOF) return hardColor.value

        if (!showOpen.value) return null
        // With this on, soft blocks such as dirt return null and are not drawn at all, rather than
        // being drawn as open.
        if (openOnlyEmpty.value && !state.isAir) return null
        return openColor.value
    }

    /** Whether the player's slightly shrunk bounding box overlaps any block's collision shape. */
    private fun isPhased(player: LocalPlayer, level: Level): Boolean {
        val box = player.boundingBox.deflate(PHASE_MARGIN)

        return BlockPos.betweenClosedStream(box).anyMatch { pos ->
            val shape = level.getBlockState(pos).getCollisionShape(level, pos)
            // bounds() is the outer box of the whole shape, so a partial shape counts by its
            // bounding box. The body box was shrunk by PHASE_MARGIN, so merely standing against a
            // face does not count.
            !shape.isEmpty() && shape.bounds().move(pos).intersects(box)
        }
    }

    private companion object {
        /** The four horizontal neighbours as (dx, dz) offsets. */
        val AROUND = Direction.Plane.HORIZONTAL.map { it.stepX to it.stepZ }
        val AROUND_WITH_CORNERS = AROUND + listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)

        /** Lifts the feet sample slightly above the player's y. */
        const val FEET_EPSILON = 0.2

        /** Shrinks the body box to forgive touching rather than sinking into. */
        const val PHASE_MARGIN = 1.0e-3

        /** Explosion resistance from which a block counts as blast-proof. */
        const val BLAST_PROOF = 600f
    }
}
