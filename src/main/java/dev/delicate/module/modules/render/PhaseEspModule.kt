package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB

/**
 * Colours the blocks beside you by how safe they are while you are inside a wall:
 * bedrock as safe, blast-proof blocks as breakable and everything else as open.
 */
class PhaseEspModule : Module(
    "PhaseESP",
    "Colours the blocks at your sides by how safe they are while you are phased",
    ModuleCategory.RENDER
) {

    /**
     * Each pair below is (stepX, stepZ) for one horizontal direction, used as the block offset
     * from the centre.
     */
    private companion object {

        /** Raised above the feet when picking the row of blocks to check. */
        const val HEIGHT_OFFSET = 0.2

        /** Keeps blocks merely touching the player box from counting as being inside it. */
        const val DEFLATE_AMOUNT = 0.001

        /** Explosion resistance from which a block counts as blast-proof. */
        const val UNBREAKABLE_RESISTANCE = 600.0f

        /**
         * The four sides one block away along an axis: north, east, south and west.
         */
        val HORIZONTAL_OFFSETS = Direction.Plane.HORIZONTAL.map { it.stepX to it.stepZ }

        /**
         * Adds the four corners to the sides, giving all eight blocks around the centre.
         */
        val DIAGONAL_OFFSETS =
            HORIZONTAL_OFFSETS + listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    }

    private val onlyPhased = boolSetting("Only Phased", "Only draw while your body is inside a block", true)
    private val diagonals = boolSetting("Diagonals", "Also the four corner blocks", false)
    private val height = floatSetting("Height", "How tall to draw each side. 0 is a flat plate", 0.05f, 0f, 1f)
    private val shape = enumSetting("Shape", BoxRenderer.modeOptions, 0, "Shape for these boxes, or the client's own")

    private val safeColor = colorSetting("Safe", "Bedrock: cannot be broken", ModColor(70, 230, 110, 200))
    private val breakableColor = colorSetting("Breakable", "Obsidian and other blast-proof blocks: can be mined", ModColor(255, 200, 60, 200))
    private val openColor = colorSetting("Open", "Anything else, or nothing: a way in", ModColor(255, 70, 70, 200))
    private val showOpen = boolSetting("Show Open", "Draw the open sides too", true)
    private val onlyEmpty = boolSetting("Only Empty", "Count only empty sides as open, not soft blocks such as dirt", false).visibleIf { showOpen.value }

    override fun onEnable() {
        EventBus.register(this, WorldRenderEvent::class, 0) { onRenderLevel(it) }
    }

    /**
     * The colour for the block at [pos], or null when that side should not be drawn.
     */
    private fun colorFor(level: Level, pos: BlockPos): ModColor? {
        // The state is read for every drawn side on every frame, so the colours follow block
        // changes at once.
        val state = level.getBlockState(pos)
        return when {
            // Bedrock is checked first because its explosion resistance is also above the
            // threshold, so it would otherwise count as breakable.
            state.`is`(Blocks.BEDROCK) -> safeColor.computeColor()
            // Air is excluded so that an empty side never counts as blast-proof.
            !state.isAir && state.block.explosionResistance >= UNBREAKABLE_RESISTANCE -> breakableColor.computeColor()
            // Safe and breakable sides are always drawn; only the open case can be hidden.
            !showOpen.value -> null
            onlyEmpty.value && !state.isAir -> null
            else -> openColor.computeColor()
        }
    }

    /**
     * Whether any block's collision box overlaps the player's box, shrunk slightly so that
     * blocks only touching it do not count.
     */
    private fun isPhased(player: LocalPlayer, level: Level): Boolean {
        // The box is shrunk by 0.001 on every side, so a wall flush with the player box does not
        // count as overlapping it.
        val box = player.boundingBox.deflate(DEFLATE_AMOUNT)
        // Visits every block position the shrunk box touches and stops at the first one that
        // collides.
        return BlockPos.betweenClosedStream(box).anyMatch { pos -> collidesWith(level, box, pos) }
    }

    private fun onRenderLevel(event: WorldRenderEvent) {
        // Only this render phase draws, so the sides are submitted once per frame.
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) return

        val player = mc.player ?: return
        val level = mc.level ?: return

        if (onlyPhased.value && !isPhased(player, level)) return

        // Feet at y 63.9 become 64.1, so row 64 is checked rather than the row below.
        val centre = BlockPos.containing(player.x, player.y + HEIGHT_OFFSET, player.z)
        val renderMode = BoxRenderer.getModeByIndex(shape.value)
        val thickness = height.value.toDouble()

        event.context.submit { batch ->
            val offsets = if (diagonals.value) DIAGONAL_OFFSETS else HORIZONTAL_OFFSETS
            for ((dx, dz) in offsets) {
                val pos = centre.offset(dx, 0, dz)
                val sideColor = colorFor(level, pos) ?: continue

                // The box starts at the floor of the checked row and rises by the height setting,
                // so 0 gives a flat plate.
                val box = AABB(
                    pos.x.toDouble(), centre.y.toDouble(), pos.z.toDouble(),
                    pos.x + 1.0, centre.y + thickness, pos.z + 1.0
                )

                BoxRenderer.renderBox(batch, box, sideColor.rgb, sideColor.alpha / 255f, renderMode)
            }
        }
    }

    private fun collidesWith(level: Level, box: AABB, pos: BlockPos): Boolean {
        val shape = level.getBlockState(pos).getCollisionShape(level, pos)
        // Only the overall bounds of the shape are tested, so a stair or slab counts when its
        // enclosing box overlaps, even if no part of it does.
        return !shape.isEmpty && shape.bounds().move(pos).intersects(box)
    }
}
