/*
 * Builds the parameter set for a wither placement search around the local player. The companion's
 * create reads the player's interaction range and eye position, and collects the bounding boxes of
 * nearby entities that block building. It shrinks the horizontal extents by a margin and picks a
 * block-state source that either reads the level directly or remembers each read in a map captured
 * by the returned lambda. The AntiCheatConfig flags and the WitherLayout height are copied in as
 * they are.
 */
package dev.delicate.util.world.wither

import dev.delicate.util.anticheat.AntiCheatConfig
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.min

/**
 * Parameters for the wither placement search around the player.
 */
class WitherBlastArea(
    val extentX: Double,
    val extentY: Double,
    val extentZ: Double,
    val checkEntitiesEnabled: Boolean,
    val checkBlocksEnabled: Boolean,
    val cacheBlocksEnabled: Boolean,
    val blocksBuildingEnabled: Boolean,
    val blockFilter: (BlockPos) -> Boolean,
    val boxes: List<AABB>,
    val boxFilter: ((AABB) -> Boolean)?,
    val threshold: Double,
    val blockStateProvider: (BlockPos) -> BlockState
) {
    companion object {
        /**
         * Extra distance added to the interaction range when collecting nearby entities.
         */
        private const val PADDING = 3.5

        fun create(
            level: Level,
            player: LocalPlayer,
            reach: Double,
            height: Double,
            margin: Double,
            checkEntities: Boolean,
            checkBlocks: Boolean,
            blockFilter: (BlockPos) -> Boolean,
            boxRange: Double?,
            partIndex: Int,
            cacheBlocks: Boolean
        ): WitherBlastArea {
            val interactionRange = WitherPlacer2.getInteractionRange(player)

            val playerPos: Vec3 = player.eyePosition

            val filter = { entity: Entity ->
                run {
                    !entity.isRemoved && entity.blocksBuilding
                }
            }

            // The query box is a zero-size box at the eyes grown on every side, so with a range of
            // 4.5 it reaches 8 blocks each way, a cube 16 blocks wide.
            val entities =
                level.getEntities(
                    null,
                    AABB(playerPos, playerPos).inflate(interactionRange + PADDING)
                ) {
                    filter.invoke(it)
                }

            // Bounding boxes of the entities that block building
            val boxes = entities.map {
                it.getBoundingBox()
            }

            // If a box range is given, the margin is subtracted from it.
            val maxBoxDistance = boxRange?.let { it - margin }

            val blockCache = hashMapOf<Long, BlockState>()

            // X uses the smaller of reach and interaction range, and Z uses only the range; reach
            // 5, range 4.5 and margin 0.5 give 4.0 for both, while height goes to Y with no
            // margin.
            val extentX = min(reach, interactionRange) - margin
            val extentZ = interactionRange - margin

            val modeActive = AntiCheatConfig.isModeActive()
            val blocksBuildingEnabled = AntiCheatConfig.legacyMode

            // Squared distances are compared, so with boxRange 6 and margin 1 a box passes only
            // when its squared distance is under 25; null disables box filtering.
            val boxFilter = if (maxBoxDistance != null) {
                { box: AABB -> box.distanceToSqr(playerPos) < maxBoxDistance * maxBoxDistance }
            } else {
                null
            }

            val threshold =
                WitherLayout.getHeightAt(
                    partIndex
                )

            // The cache map belongs to this one create call, so a position read once keeps
            // returning that state for as long as the provider is used.
            val blockStateProvider: (BlockPos) -> BlockState = if (cacheBlocks) {
                {
                    cachedBlockState(
                        level,
                        it,
                        blockCache
                    )
                }
            } else {
                level::getBlockState
            }

            // Arguments are positional, so modeActive becomes cacheBlocksEnabled and legacyMode
            // becomes blocksBuildingEnabled, while cacheBlocks only chooses the provider above.
            return WitherBlastArea(
                extentX,
                height,
                extentZ,
                checkEntities,
                checkBlocks,
                modeActive,
                blocksBuildingEnabled,
                blockFilter,
                boxes,
                boxFilter,
                threshold,
                blockStateProvider
            )
        }

        /**
         * Returns the block state at the position, reading it from the level only once per position.
         */
        private fun cachedBlockState(
            level: Level, pos: BlockPos,
            cache: HashMap<Long, BlockState>
        ): BlockState {
            val posLong = pos.asLong()
            // On a miss the level is read and the result is stored under the packed long key
            // before it is returned.
            return cache[posLong] ?: run {
                val state = level.getBlockState(pos)
                cache[posLong] = state
                state
            }
        }
    }

}
