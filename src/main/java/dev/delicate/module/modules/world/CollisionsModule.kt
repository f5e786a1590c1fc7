/*
 * Makes chosen blocks, and optionally the air above magma, solid for the local player only. It
 * also halts movement input before the player walks into a chunk the client has not loaded. The
 * static getCollisionShape reads the instance set in onEnable and cleared in onDisable, keeps only
 * the local player's collision context and defers to getBlockShape. The movement handler projects
 * the horizontal velocity ahead and zeroes input when the chunk at that spot is missing.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile
import net.minecraft.core.BlockPos
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.EntityCollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

class CollisionsModule : Module(
    name = "Collisions",
    description = "Walk over cobwebs, fire, berry bushes and magma; stop at unloaded chunks",
    category = ModuleCategory.WORLD,
) {
    private val blockSet =
        blocksSetting(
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

    private val magma =
        boolSetting(
            "Magma",
            "Air above magma is solid unless you sneak (not Grim)",
            false,
        )

    private val unloadedChunks =
        boolSetting(
            "Unloaded Chunks",
            "Stop at the edge of chunks that have not loaded yet",
            true,
        )

    companion object {
        // Look-ahead distance: a fixed base plus a share of the current horizontal speed
        private const val baseReach = 1.0
        // At a speed of 0.2 blocks per tick, look-ahead is 1 + 0.2 * 12 = 3.4 blocks along the
        // direction of motion.
        private const val distanceScale = 12.0

        // Non-null only between onEnable and onDisable; @Volatile makes each write visible to
        // reads on other threads.
        @Volatile
        private var instance: CollisionsModule? = null

        @JvmStatic
        fun getCollisionShape(
            state: BlockState,
            getter: BlockGetter,
            pos: BlockPos,
            context: CollisionContext,
        ): VoxelShape? {
            // Null is returned when disabled, for contexts without an entity and for any entity
            // other than the local player.
            val module = instance ?: return null
            val entity = (context as? EntityCollisionContext)?.entity ?: return null
            if (entity != module.mc.player) return null
            return module.getBlockShape(state, getter, pos)
        }
    }

    override fun onEnable() {
        instance = this
        EventBus.register<MovementInputEvent>(this) {
            if (!unloadedChunks.value) return@register
            val player = mc.player ?: return@register
            val level = mc.level ?: return@register
            val velocity = player.deltaMovement
            val reach = baseReach + velocity.horizontalDistance() * distanceScale
            // The 1e-4 floor avoids dividing by zero when standing still; the components are then
            // tiny, so the checked spot is about the player's own block.
            val length = velocity.horizontalDistance().coerceAtLeast(1e-4)
            val ahead =
                BlockPos.containing(
                    player.position().add(velocity.x / length * reach, 0.0, velocity.z / length * reach),
                )

            // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives,
            // so x -1 maps to chunk -1.
            if (level.chunkSource.hasChunk(ahead.x shr 4, ahead.z shr 4)) return@register

            // The inputs are cleared for this event only; the check repeats on every
            // MovementInputEvent.
            it.moveForward = 0.0f
            it.moveStrafe = 0.0f
            it.isSneaking = false
        }
    }

    override fun onDisable() {
        instance = null
    }

    private fun getBlockShape(
        state: BlockState,
        getter: BlockGetter,
        pos: BlockPos,
    ): VoxelShape? {
        // Blocks holding any fluid, such as waterlogged ones, keep their normal shape here.
        if (!state.fluidState.isEmpty) return null
        if (blockSet.isBlockAllowed(state.block)) return Shapes.block()
        val player = mc.player ?: return null
        // The magma rule only turns air solid, and holding sneak keeps that air passable.
        if (!magma.value || !state.isAir || player.isShiftKeyDown) return null
        // Only the block directly below counts, so just one layer of air above magma turns solid.
        if (!getter.getBlockState(pos.below()).`is`(Blocks.MAGMA_BLOCK)) return null
        return Shapes.block()
    }
}
