package dev.delicate.util.combat.crystal

import dev.delicate.util.combat.ExplosionCalculator
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3

class CrystalPlacementFinder(
    private val settings: CrystalModule,
    private val targets: CrystalTargeting,
) {
    class PlacementResult(val pos: BlockPos, val target: LivingEntity, val damage: Float)

    /**
     * Keeps the target with the highest target damage; on a tie, the earlier target wins.
     */
    fun findBestPlacement(player: LocalPlayer, level: Level): PlacementResult? {
        var best: PlacementResult? = null

        for (target in targets.candidates) {
            val foundPos = findPlacementPos(level, target) ?: continue

            // Zero extra reach beyond the player's normal block interaction range.
            if (!player.isWithinBlockInteractionRange(foundPos, 0.0)) continue

            val crystalPos = Vec3(foundPos.x + 0.5, foundPos.y + 1.0, foundPos.z + 0.5)
            if (player.eyePosition.distanceTo(crystalPos) > settings.breakRange.value.toFloat()) continue
            if (targets.canKillNearby(crystalPos)) continue

            val targetDamage = ExplosionCalculator.getExposureAtPos(crystalPos, target, targets.getHitbox(target), foundPos)

            // With forceSuicide, self damage is treated as 0, so only target damage feeds
            // shouldAttack.
            val selfDamage = if (settings.forceSuicide.value) 0f
                else ExplosionCalculator.getExposureAtPos(crystalPos, player, targets.getPlayerHitbox(player), foundPos)

            // A true result here rejects the position. Health is deliberately left out of this
            // check.
            val risksSelf = targets.shouldAttack(player, selfDamage, targetDamage, target, placement = false)
            if (risksSelf) continue

            if (best == null || targetDamage > best.damage) {
                best = PlacementResult(foundPos, target, targetDamage)
            }
        }

        return best
    }

    fun isPlaceable(level: Level, target: LivingEntity): Boolean {
        return findPlacementPos(level, target) != null
    }

    /**
     * Only one candidate is tried: two blocks above the target's feet. The feet and head cells
     * must have no collision, and all four horizontal sides must be obstructing.
     */
    private fun findPlacementPos(level: Level, target: LivingEntity): BlockPos? {
        val targetPos = target.blockPosition()

        if (!level.getBlockState(targetPos).getCollisionShape(level, targetPos).isEmpty) return null
        if (!level.getBlockState(targetPos.above()).getCollisionShape(level, targetPos.above()).isEmpty) return null

        for (dir in Direction.Plane.HORIZONTAL) {
            val sidePos = targetPos.relative(dir)
            if (!isObstructing(level, sidePos)) return null
        }

        val foundPos = targetPos.above(2)
        val foundBlock = level.getBlockState(foundPos)
        // The position is accepted if it is replaceable or already obsidian.
        if (!foundBlock.canBeReplaced() && foundBlock.`is`(Blocks.OBSIDIAN).not()) return null

        if (!level.getBlockState(foundPos.above()).isAir) return null
        // needTwoAir extends the air check to two blocks above the base.
        if (settings.needTwoAir.value && !level.getBlockState(foundPos.above(2)).isAir) return null

        return foundPos
    }

    /**
     * Fluid is checked before collision, so water obstructs even without a collision shape. Dry
     * non-colliding blocks never obstruct. Unbreakable blocks (negative destroy speed), blocks not
     * resting on obsidian or bedrock, and blocks with adjacent fluid all count as obstructing.
     */
    private fun isObstructing(level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (!state.fluidState.isEmpty) return true
        if (state.getCollisionShape(level, pos).isEmpty) return false
        if (state.getDestroySpeed(level, pos) < 0) return true
        if (!CrystalPlacer.isObsidianOrBedrock(level, pos.x, pos.y - 1, pos.z)) return true
        return hasFluidAround(level, pos)
    }

    private fun hasFluidAround(level: Level, pos: BlockPos): Boolean {
        if (!level.getFluidState(pos.above()).isEmpty) return true
        for (dir in Direction.Plane.HORIZONTAL) {
            if (!level.getFluidState(pos.relative(dir)).isEmpty) return true
        }
        return false
    }
}
