package dev.delicate.module.modules.world

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Category
import dev.delicate.module.Module

import net.minecraft.core.BlockPos
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.EntityCollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

/**
 * Makes the configured blocks solid for the local player, optionally also the
 * air above magma, and stops movement before walking into chunks that have not
 * loaded yet.
 */
class Collisions : Module(
    name = "Collisions",
    description = "Walk over cobwebs, fire, berry bushes and magma; stop at unloaded chunks",
    category = Category.WORLD,
) {
    private val blocks = blocks(
        "Blocks",
        "Blocks that become solid for you (not Grim)",
        setOf(
            "minecraft:cobweb",
            "minecraft:sweet_berry_bush",
            "minecraft:powder_snow",
            "minecraft:fire",
            "minecraft:soul_fire",
        ),
    )

    private val magma = bool("Magma", "Air above magma is solid unless you sneak (not Grim)", false)
    private val unloaded = bool("Unloaded Chunks", "Stop at the edge of chunks that have not loaded yet", true)

    override fun onEnable() {
        // The static shape() hook reads this. @Volatile makes the write visible to any thread that
        // calls it.
        instance = this

        onEvent<MovementInputEvent> { event ->
            if (!unloaded.value) return@onEvent
            val player = mc.player ?: return@onEvent
            val level = mc.level ?: return@onEvent
            val velocity = player.deltaMovement

            // Look further ahead the faster we move.
            val reach = LOOKAHEAD + velocity.horizontalDistance() * BRAKE_TICKS
            // The floor prevents division by zero when standing still. With zero velocity, ahead
            // stays at the player's own position.
            val speed = velocity.horizontalDistance().coerceAtLeast(0.0001)
            val ahead = player.position().add(velocity.x / speed * reach, 0.0, velocity.z / speed * reach)
            val pos = BlockPos.containing(ahead)
            // Shifting right by 4 turns a block coordinate into a chunk coordinate (16 blocks per
            // chunk). It floors for negative values, so -1 maps to chunk -1. Only this one point
            // ahead is checked.
            if (level.chunkSource.hasChunk(pos.x shr 4, pos.z shr 4)) return@onEvent

            // Release movement input before reaching the unloaded chunk.
            event.forward = 0f
            event.sideways = 0f
            event.sprint = false
        }
    }

    override fun onDisable() {
        // With no instance, shape() returns null and every block keeps its own collision.
        instance = null
    }

    /** The faked collision shape for the local player, or `null` to leave the block as it was. */
    private fun shapeFor(state: BlockState, level: BlockGetter, pos: BlockPos): VoxelShape? {
        // A block holding any fluid keeps its own shape, even if it is listed.
        if (!state.fluidState.isEmpty) return null

        if (this.blocks.has(state.block)) return Shapes.block()

        val player = mc.player ?: return null
        // Sneaking turns this off, so you can still step down onto magma.
        if (magma.value && state.isAir && !player.isShiftKeyDown && level.getBlockState(pos.below()).`is`(Blocks.MAGMA_BLOCK)) {
            return Shapes.block()
        }

        return null
    }

    companion object {
        /** Base look-ahead distance in blocks. */
        private const val LOOKAHEAD = 1.0

        /** Ticks of current horizontal speed added to the look-ahead. */
        private const val BRAKE_TICKS = 12.0

        /** Null while disabled. */
        @Volatile
        private var instance: Collisions? = null

        /**
         * The faked collision shape for [state], or `null` to leave the block
         * as it was.
         */
        @JvmStatic
        fun shape(state: BlockState, level: BlockGetter, pos: BlockPos, context: CollisionContext): VoxelShape? {
            val module = instance ?: return null
            // Only the local player's collisions are changed.
            val entity = (context as? EntityCollisionContext)?.entity ?: return null
            // This is an identity check, so other entities never get the faked shapes.
            if (entity !== module.mc.player) return null
            return module.shapeFor(state, level, pos)
        }
    }
}
