/*
 * Picks a block position around the nearest enemy player by trying a fixed chain of strategies and
 * returning the first hit wrapped in a BlockTarget. findPlacement sets the order: feet, edge,
 * diagonal, side, above, base placing under the surroundings, then a zero-damage side fallback.
 * Candidates are filtered by range, overlap with the local player's body and block type. They are
 * then scored by explosion exposure on the enemy, and a spot scores zero when the local player's
 * own exposure exceeds the CrystalSettings target range. Score arrays and a mutable position are
 * fields that every call overwrites, so each search must finish before the next begins.
 */
package dev.delicate.module.modules.combat

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.crystal.CrystalPlacer
import dev.delicate.util.combat.crystal.CrystalSettings
import dev.delicate.util.player.BlockInteractor
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3

/**
 * Each setting is read on every call, so toggling one changes the very next search without
 * rebuilding the finder.
 */
internal class CrystalPlacementFinder(
    private val range: FloatSetting,
    private val feetPlacement: BooleanSetting,
    private val aboveCheck: BooleanSetting,
    private val avoidCollision: BooleanSetting,
    private val edgePlacement: BooleanSetting,
    private val allowDiagonal: BooleanSetting,
    private val allowUnderPlace: BooleanSetting,
    private val avoidSelfDamage: BooleanSetting
) {
    companion object {
        /**
         * Index i here lines up with index i of flatScores and aboveScores, and the position
         * providers rebuild spots from that same index.
         */
        private val horizontalDirections = arrayOf(
            Direction.NORTH,
            Direction.SOUTH,
            Direction.EAST,
            Direction.WEST
        )

        /**
         * Paired by index, these give the four diagonal offsets (1,1), (1,-1), (-1,1) and (-1,-1),
         * matching the slots of offsetScores.
         */
        private val dirX = intArrayOf(1, 1, -1, -1)
        private val dirZ = intArrayOf(1, -1, 1, -1)

        /**
         * Used to shrink boxes horizontally and nudge feet upward, so a box ending exactly on a
         * block border is not counted in the next column; a maxX of 11.0 floors to 11, but 10.95
         * floors to 10.
         */
        private const val COLLISION_EPSILON = 0.05
        private const val VERTICAL_EPSILON = 0.05
        private const val CENTER_OFFSET = 0.5f
        private const val MIN_SCORE = 0.01f

        /**
         * A radius of 2 makes findSurroundPlacement scan a 5 by 5 layer, 25 positions.
         */
        private const val SEARCH_RADIUS = 2
        private const val MIN_BLAST_RESISTANCE = 600f

        val DIRECTIONS: Array<Direction> get() = horizontalDirections

        /**
         * Air, cobweb and anvils are always rejected; other blocks need explosion resistance of at
         * least 600 and a non-negative destroy time, which rules out vanilla's unbreakable blocks
         * such as bedrock.
         */
        fun isBlastResistant(state: BlockState): Boolean {
            if (state.isAir || state.`is`(Blocks.COBWEB) || state.`is`(BlockTags.ANVIL)) return false
            return state.block.explosionResistance >= MIN_BLAST_RESISTANCE && state.block.defaultDestroyTime() >= 0f
        }
    }

    /**
     * Passed to every CrystalPlacer reach check, and its targetRange caps the local player's own
     * exposure in both damage methods.
     */
    private val damageCache = CrystalSettings()
    /**
     * A slot holds -1 for an unusable spot, otherwise the computed damage, which may be 0.
     */
    private val flatScores = FloatArray(4)
    private val aboveScores = FloatArray(4)
    private val offsetScores = FloatArray(4)
    /**
     * Reused by findSurroundPlacement for each scanned position; any kept result is copied with
     * immutable() first.
     */
    private val mutablePos = BlockPos.MutableBlockPos()

    fun findPlacement(player: LocalPlayer, level: Level, closestPlayer: Player): BlockTarget? {
        // Block containing the enemy's feet; most strategies below offset from it.
        val playerFloor = BlockPos.containing(closestPlayer.x, closestPlayer.y, closestPlayer.z)

        if (feetPlacement.value) {
            val feetResult = findFeetPlacement(player, level, closestPlayer)
            if (feetResult != null) return BlockTarget(feetResult, false)
        }

        if (edgePlacement.value) {
            val edgeResult = findEdgePlacement(player, level, closestPlayer)
            if (edgeResult != null) return BlockTarget(edgeResult, true)
        }

        // An adjacent spot is already a valid crystal base: only diagonal spots are considered.
        if (horizontalDirections.any { isValidCrystalBaseStrict(level, playerFloor.relative(it)) }) {
            if (allowDiagonal.value) {
                val diagonalResult = findOffsetPlacement(player, level, closestPlayer, playerFloor)
                if (diagonalResult != null) return BlockTarget(diagonalResult, false)
            }
            return null
        }

        // Normal adjacent placement
        val surroundResult = findAdjacentPlacement(player, level, closestPlayer, playerFloor)
        // selectBestPosition accepts score 0 for side spots, so this rejects a pick that deals no
        // damage; such a pick is still kept as the fallback returned at the end. With all four
        // scores at 0, flow moves on to the above and under searches.
        if (surroundResult != null && flatScores.max() > 0f) {
            return BlockTarget(surroundResult, false)
        }

        // Above placement
        if (aboveCheck.value) {
            // A usable base one block up on any side ends the search with null; this check ignores
            // the two-air setting, unlike the strict variant.
            if (horizontalDirections.any { isValidCrystalBase(level, playerFloor.relative(it).above()) }) {
                return null
            }
            val aboveResult = findAbovePlacement(player, level, closestPlayer, playerFloor)
            if (aboveResult != null) return BlockTarget(aboveResult, false)
        }

        if (allowUnderPlace.value) {
            val underResult = findSurroundPlacement(player, level, closestPlayer, playerFloor)
            // The only result built with a third argument.
            if (underResult != null) return BlockTarget(underResult, true, true)
        }

        return surroundResult?.let { BlockTarget(it, false) }
    }

    /**
     * Rechecks a stored target: with the flag off the block must still be placeable, with it on
     * the block must instead be breakable, in range and clear of the local player.
     */
    fun isValidPlacement(player: LocalPlayer, level: Level, target: BlockTarget): Boolean {
        if (!target.isEnabled) {
            return isPlaceable(player, level, target.pos)
        }
        val state = level.getBlockState(target.pos)
        return BlockInteractor.isBreakableState(state, level, target.pos) &&
                isInRange(player, target.pos) &&
                !collidesWithPlayer(player, target.pos)
    }

    private fun isSafePlacement(player: LocalPlayer, level: Level, pos: BlockPos): Boolean {
        if (!isPlaceable(player, level, pos)) return false
        // Positions for which CombatTracker reports a fading progress above zero are skipped while
        // avoidSelfDamage is on.
        if (avoidSelfDamage.value && CombatTracker.getFadingProgress(pos) > 0f) return false
        return true
    }

    fun isPlaceable(player: LocalPlayer, level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        return isBlastResistant(state) &&
                isInRange(player, pos) &&
                !collidesWithPlayer(player, pos)
    }

    /**
     * True for the enemy's feet block, the four side blocks at feet and head height, and, with
     * diagonals allowed, the four corners at feet height.
     */
    fun isAdjacentToPlayer(player: Player, pos: BlockPos): Boolean {
        val playerPos = BlockPos.containing(player.x, player.y, player.z)
        if (pos == playerPos) return true
        if (horizontalDirections.any { dir ->
            pos == playerPos.relative(dir) || pos == playerPos.relative(dir).above()
        }) return true
        if (allowDiagonal.value && pos.y == playerPos.y &&
            abs(pos.x - playerPos.x) == 1 && abs(pos.z - playerPos.z) == 1) {
            return true
        }
        return false
    }

    private fun isInRange(player: LocalPlayer, pos: BlockPos): Boolean {
        // Both limits must hold: the vanilla interaction reach and the custom range, compared
        // squared from the eyes to the block centre, so a range of 5 allows a squared distance up
        // to 25.
        return player.isWithinBlockInteractionRange(pos, 0.0) &&
                pos.distToCenterSqr(player.x, player.eyeY, player.z) <= range.value * range.value
    }

    private fun collidesWithPlayer(player: LocalPlayer, pos: BlockPos): Boolean {
        if (!avoidCollision.value) return false

        val playerPos = BlockPos.containing(player.x, player.y + COLLISION_EPSILON, player.z)
        val minY = playerPos.y
        // For a height of 1.8, ceil(1.75) is 2, so maxY is the block just above the head and the
        // checked band runs from the block under the feet to that one.
        val maxY = minY + ceil(player.bbHeight - VERTICAL_EPSILON).toInt()

        if (pos.y < minY - 1 || pos.y > maxY) return false

        val playerBox = player.boundingBox.deflate(COLLISION_EPSILON, 0.0, COLLISION_EPSILON)
        val minX = Mth.floor(playerBox.minX)
        val maxX = Mth.floor(playerBox.maxX)
        val minZ = Mth.floor(playerBox.minZ)
        val maxZ = Mth.floor(playerBox.maxZ)

        val inXRange = pos.x in minX..maxX
        val inZRange = pos.z in minZ..maxZ

        // Blocks in the player's own columns collide at any height in the band, including under
        // the feet and above the head.
        if (inXRange && inZRange) return true
        // At the top and bottom rows only the footprint counts; rows in between also count the
        // ring of blocks directly beside the footprint, corners excluded. For a one-column player
        // at x 10, the block at x 11 collides at feet height but not one row lower.
        if (pos.y == minY - 1 || pos.y == maxY) return false
        return (inXRange && (pos.z == minZ - 1 || pos.z == maxZ + 1)) ||
                (inZRange && (pos.x == minX - 1 || pos.x == maxX + 1))
    }

    /**
     * Walks the one to four blocks the enemy's feet occupy and keeps the safe one closest to the
     * local player's eyes.
     */
    private fun findFeetPlacement(player: LocalPlayer, level: Level, closestPlayer: Player): BlockPos? {
        val box = closestPlayer.boundingBox.deflate(COLLISION_EPSILON, 0.0, COLLISION_EPSILON)
        val feetY = BlockPos.containing(closestPlayer.x, closestPlayer.y + COLLISION_EPSILON, closestPlayer.z).y
        var bestPos: BlockPos? = null
        var bestDistanceSq = Double.MAX_VALUE

        for (pos in BlockPos.betweenClosed(
            BlockPos.containing(box.minX, feetY.toDouble(), box.minZ),
            BlockPos.containing(box.maxX, feetY.toDouble(), box.maxZ)
        )) {
            if (!isSafePlacement(player, level, pos)) continue
            val distanceSq = pos.distToCenterSqr(player.x, player.eyeY, player.z)
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq
                // betweenClosed hands out one reused mutable position, so it is copied before
                // being stored.
                bestPos = pos.immutable()
            }
        }

        return bestPos
    }

    private fun findEdgePlacement(player: LocalPlayer, level: Level, closestPlayer: Player): BlockPos? {
        val box = closestPlayer.boundingBox.deflate(COLLISION_EPSILON, 0.0, COLLISION_EPSILON)
        val playerX = Mth.floor(box.minX)
        val playerZ = Mth.floor(box.minZ)
        val maxX = Mth.floor(box.maxX)
        val maxZ = Mth.floor(box.maxZ)
        // Only when the target occupies a single block column
        if (playerX != maxX || playerZ != maxZ) return null

        val headPos = BlockPos.containing(closestPlayer.x, closestPlayer.y + COLLISION_EPSILON, closestPlayer.z)
        val headState = level.getBlockState(headPos)
        // The target stands inside a solid block that cannot be broken
        val hasCollision = !headState.isAir && !headState.getCollisionShape(level, headPos).isEmpty &&
                !(headState.getDestroySpeed(level, headPos) >= 0f)
        if (!hasCollision) return null

        // Aim for the block beneath it
        val gapPos = headPos.below()
        val gapState = level.getBlockState(gapPos)
        // This spot must be breakable rather than blast resistant, the opposite test to the side
        // searches.
        if (!BlockInteractor.isBreakableState(gapState, level, gapPos)) return null
        if (!isInRange(player, gapPos)) return null
        if (collidesWithPlayer(player, gapPos)) return null

        return gapPos
    }

    private fun findAdjacentPlacement(
        player: LocalPlayer,
        level: Level,
        closestPlayer: Player,
        playerFloor: BlockPos
    ): BlockPos? {
        // Scores the four side blocks at the enemy's feet height; spots failing the safety check
        // get -1 so selection skips them.
        for (i in horizontalDirections.indices) {
            val pos = playerFloor.relative(horizontalDirections[i])

            val score = if (isSafePlacement(player, level, pos)) {
                calculateExplosionDamage(player, level, closestPlayer, pos)
            } else -1f

            flatScores[i] = score
        }

        // A minimum of 0 lets zero-damage spots be chosen, which findPlacement then screens with
        // its own max check.
        return selectBestPosition(player, flatScores, 0f) { i ->
            playerFloor.relative(horizontalDirections[i])
        }
    }

    private fun findAbovePlacement(
        player: LocalPlayer,
        level: Level,
        closestPlayer: Player,
        playerFloor: BlockPos
    ): BlockPos? {
        // Same scan one block higher, but selection needs at least MIN_SCORE.
        for (i in horizontalDirections.indices) {
            val pos = playerFloor.relative(horizontalDirections[i]).above()

            val score = if (isSafePlacement(player, level, pos)) {
                calculateExplosionDamage(player, level, closestPlayer, pos)
            } else -1f

            aboveScores[i] = score
        }

        return selectBestPosition(player, aboveScores, MIN_SCORE) { i ->
            playerFloor.relative(horizontalDirections[i]).above()
        }
    }

    // Diagonal corners, only usable when a neighbouring straight spot is a valid crystal base
    private fun findOffsetPlacement(
        player: LocalPlayer,
        level: Level,
        closestPlayer: Player,
        playerFloor: BlockPos
    ): BlockPos? {
        for (i in dirX.indices) {
            val pos = playerFloor.offset(dirX[i], 0, dirZ[i])

            // One ready diagonal base ends the whole search with null, discarding corners already
            // scored in this loop.
            if (isValidCrystalBaseStrict(level, pos)) return null

            val overlapA = playerFloor.offset(dirX[i], 0, 0)
            val overlapB = playerFloor.offset(0, 0, dirZ[i])
            // A corner scores only when a straight neighbour sharing its x or its z is already a
            // valid base.
            val hasOverlap = isValidCrystalBaseStrict(level, overlapA) || isValidCrystalBaseStrict(level, overlapB)

            val score = if (hasOverlap && isSafePlacement(player, level, pos)) {
                calculateExplosionDamage(player, level, closestPlayer, pos)
            } else -1f

            offsetScores[i] = score
        }

        return selectBestPosition(player, offsetScores, MIN_SCORE) { i ->
            playerFloor.offset(dirX[i], 0, dirZ[i])
        }
    }

    /**
     * Scans the 5 by 5 layer one block below the enemy's feet, and only while the AutoCrystal
     * module exists, is enabled and has base placing on.
     */
    private fun findSurroundPlacement(
        player: LocalPlayer,
        level: Level,
        closestPlayer: Player,
        enemyPos: BlockPos
    ): BlockPos? {
        val ac = ModuleRegistry.findModuleByClass(AutoCrystal::class.java)
            ?: return null
        if (!ac.isEnabled || !ac.crystalSettings.basePlace.value) return null

        val minDamage = ac.crystalSettings.minPlaceDamage.value
        val simulateAir = ac.crystalSettings.needTwoAir.value
        // A candidate must exceed max(minDamage, 0.01) strictly; with minDamage 6, a spot dealing
        // exactly 6 is not kept.
        val threshold = max(minDamage, MIN_SCORE)
        var bestPos: BlockPos? = null
        var bestDamage = threshold

        for (dx in -SEARCH_RADIUS..SEARCH_RADIUS) {
            for (dz in -SEARCH_RADIUS..SEARCH_RADIUS) {
                val pos = mutablePos.set(enemyPos.x + dx, enemyPos.y - 1, enemyPos.z + dz)

                if (!isFreeForCrystal(level, pos, simulateAir)) continue

                val state = level.getBlockState(pos)
                val isSolidBase = state.canBeReplaced() ||
                        CrystalPlacer.isObsidianOrBedrock(level, pos.x, pos.y, pos.z)
                if (isSolidBase) {
                    // An existing spot already reaching the minimum damage makes base placing unnecessary
                    val solidDmg = calculateCrystalDamage(player, closestPlayer, pos)
                    // Returns null for the whole search, not just this position.
                    if (solidDmg >= minDamage) return null
                    continue
                }

                // Remaining spots must be breakable, in reach and clear of the local player before
                // being scored.
                if (!BlockInteractor.isBreakableState(state, level, pos)) continue
                if (!isInRange(player, pos) || collidesWithPlayer(player, pos)) continue

                val dmg = calculateCrystalDamage(player, closestPlayer, pos)
                // Strictly greater means ties keep the earlier spot, scanning dx then dz from -2
                // upward.
                if (dmg > bestDamage) {
                    bestDamage = dmg
                    bestPos = pos.immutable()
                }
            }
        }

        return bestPos
    }

    /**
     * Needs one empty block above the base, or two when needTwoAir is on, and no living entity
     * other than an end crystal inside the crystal body box.
     */
    private fun isFreeForCrystal(level: Level, pos: BlockPos, simulateAir: Boolean): Boolean {
        if (!level.isEmptyBlock(pos.above())) return false
        if (simulateAir && !level.isEmptyBlock(pos.above(2))) return false

        val crystalBox = CrystalPlacer.bodyBox(pos.x, pos.y, pos.z)
        // Existing crystals do not block the spot
        return level.getEntitiesOfClass(Entity::class.java, crystalBox) { entity ->
            entity.isAlive && entity !is EndCrystal
        }.isEmpty()
    }

    /**
     * Treats pos as the base and puts the crystal at its top centre; if either reach check fails
     * or the local player's exposure exceeds targetRange the result is 0, otherwise it is the
     * enemy's exposure.
     */
    private fun calculateCrystalDamage(
        player: LocalPlayer,
        closestPlayer: LivingEntity,
        pos: BlockPos
    ): Float {
        if (!CrystalPlacer.canReachBlock(player, pos.x, pos.y, pos.z, damageCache)) return 0f
        if (!CrystalPlacer.canReachCrystalBox(player, pos.x, pos.y, pos.z, damageCache)) return 0f

        val crystalPos = Vec3(pos.x + CENTER_OFFSET.toDouble(), pos.y + 1.0, pos.z + CENTER_OFFSET.toDouble())

        val playerBB = player.boundingBox
        var playerDmg = ExplosionCalculator.getExposureInBox(crystalPos, player, playerBB)
        if (playerDmg > damageCache.targetRange) return 0f

        val entityBB = closestPlayer.boundingBox
        playerDmg = ExplosionCalculator.getExposureInBox(crystalPos, closestPlayer, entityBB)
        return playerDmg
    }

    private fun calculateExplosionDamage(
        player: LocalPlayer,
        level: Level,
        closestPlayer: LivingEntity,
        pos: BlockPos
    ): Float {
        // Here pos is the crystal spot itself, so the base is the block below and must be obsidian
        // or bedrock.
        val basePos = pos.below()
        if (!CrystalPlacer.isObsidianOrBedrock(level, basePos.x, basePos.y, basePos.z)) return 0f

        val baseBody = CrystalPlacer.bodyBox(basePos.x, basePos.y, basePos.z)
        // A local player standing inside the crystal body above that base makes the spot worth
        // nothing.
        if (player.boundingBox.intersects(baseBody)) return 0f

        if (!CrystalPlacer.canReachBlock(player, basePos.x, basePos.y, basePos.z, damageCache)) return 0f
        if (!CrystalPlacer.canReachCrystalBox(player, basePos.x, basePos.y, basePos.z, damageCache)) return 0f

        // The crystal sits on the base's top face, at pos.y rather than pos.y + 1 as in
        // calculateCrystalDamage.
        val crystalPos = Vec3(pos.x + CENTER_OFFSET.toDouble(), pos.y.toDouble(), pos.z + CENTER_OFFSET.toDouble())

        val playerBB = player.boundingBox
        var playerDmg = ExplosionCalculator.getExposureAtPos(crystalPos, player, playerBB, pos)
        if (playerDmg > damageCache.targetRange) return 0f

        val entityBB = closestPlayer.boundingBox
        playerDmg = ExplosionCalculator.getExposureAtPos(crystalPos, closestPlayer, entityBB, pos)
        return playerDmg
    }

    // Among scores within 0.5 of the best, picks the position closest to the player's eyes
    private inline fun selectBestPosition(
        player: LocalPlayer,
        scores: FloatArray,
        minScore: Float,
        posProvider: (Int) -> BlockPos
    ): BlockPos? {
        // For scores 4.0, 3.6, 2.9 and -1 with minimum 0, the best is 4.0 and the cutoff 3.5, so
        // the first two compete on eye distance; with every score below the minimum the result is
        // null.
        val maxDamage = scores.max()
        if (maxDamage < minScore) return null

        var bestPos: BlockPos? = null
        var bestDistanceSq = Double.MAX_VALUE

        for (i in scores.indices) {
            if (scores[i] < minScore) continue
            if (scores[i] < maxDamage - 0.5f) continue
            val pos = posProvider(i)
            val distanceSq = pos.distToCenterSqr(player.x, player.eyeY, player.z)
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq
                bestPos = pos
            }
        }

        return bestPos
    }

    /**
     * Needs an empty block with obsidian or bedrock directly beneath, and nothing more.
     */
    private fun isValidCrystalBase(level: Level, pos: BlockPos): Boolean {
        if (!level.isEmptyBlock(pos)) return false
        val state = level.getBlockState(pos.below())
        return state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.BEDROCK)
    }

    private fun isValidCrystalBaseStrict(level: Level, pos: BlockPos): Boolean {
        if (!level.isEmptyBlock(pos)) return false

        val ac = ModuleRegistry.findModuleByClass(AutoCrystal::class.java)
        // A missing AutoCrystal module counts as needTwoAir being off.
        val simulateAir = ac?.crystalSettings?.needTwoAir?.value == true
        if (simulateAir && !level.isEmptyBlock(pos.above())) return false

        val state = level.getBlockState(pos.below())
        return state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.BEDROCK)
    }
}
