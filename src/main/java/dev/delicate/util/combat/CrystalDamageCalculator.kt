/*
 * Estimates how much damage end crystals could deal to the local player and whether that could be
 * lethal, computing each result at most once per player tick. updateCrystals copies each live
 * crystal from CrystalTracker2 into parallel distance and damage arrays, which getMaxDamage then
 * filters by range. getBestPlacementDamage scans nearby obsidian or bedrock spots where a crystal
 * could sit, but only while a non-friend player is within 10 blocks. The lethal checks compare the
 * larger damage, plus a margin, against health plus absorption.
 */
package dev.delicate.util.combat

import dev.delicate.friend.FriendRegistry
import dev.delicate.util.combat.crystal.CrystalPlacer
import dev.delicate.util.combat.crystal.CrystalTracker2
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

object CrystalDamageCalculator {

    private val minecraft: Minecraft get() = Minecraft.getInstance()

    /**
     * Tick of the last crystal refresh; starting at Int.MIN_VALUE means the first call cannot
     * match the player's tickCount and so refreshes.
     */
    private var lastCrystalTick = Int.MIN_VALUE
    private var crystalCount = 0
    /**
     * Parallel arrays where only the first crystalCount entries are valid; they grow by doubling
     * and never shrink.
     */
    private var crystalDistancesSq = DoubleArray(16)
    private var crystalDamages = FloatArray(16)

    private var lastPlacementTick = Int.MIN_VALUE
    private var bestPlacementDamage = 0f

    /**
     * Reused for every emptiness check during the placement scan to avoid allocating a BlockPos
     * per candidate.
     */
    private val mutablePos = BlockPos.MutableBlockPos()
    private const val searchRadius = 4
    private const val minYOffset = -3
    private const val maxYOffset = 1

    private fun updateCrystals() {
        val player = minecraft.player ?: return
        // Later calls in the same tick reuse the arrays; with no player the arrays keep their old
        // contents.
        if (lastCrystalTick == player.tickCount) return
        lastCrystalTick = player.tickCount
        crystalCount = 0

        val tracked = CrystalTracker2.getCrystals()
        for (crystal in tracked) {
            if (!crystal.isAlive) continue
            // Arrays are full, so double them, e.g. 16 to 32, before writing the next crystal.
            if (crystalCount == crystalDamages.size) {
                crystalDistancesSq = crystalDistancesSq.copyOf(crystalCount * 2)
                crystalDamages = crystalDamages.copyOf(crystalCount * 2)
            }
            crystalDistancesSq[crystalCount] = player.distanceToSqr(crystal)
            val crystalPos = crystal.position()
            // The value from ExplosionCalculator.getExposureInBox is stored as this crystal's
            // damage to the player.
            crystalDamages[crystalCount] = ExplosionCalculator.getExposureInBox(
                crystalPos, player, player.boundingBox
            )
            crystalCount++
        }
    }

    fun getMaxDamage(maxRange: Double): Float {
        updateCrystals()
        // Compared as squares to skip a square root, e.g. maxRange 6 gives 36.
        val rangeSq = maxRange * maxRange
        var maxDamage = 0f
        // With no crystal in range the result stays 0.
        for (i in 0..<crystalCount) {
            if (crystalDistancesSq[i] <= rangeSq && crystalDamages[i] > maxDamage) {
                maxDamage = crystalDamages[i]
            }
        }
        return maxDamage
    }

    fun isLethalFromCrystals(maxRange: Double, margin: Float): Boolean {
        val player = minecraft.player ?: return false
        // Example: max damage 18 with margin 2 reaches health 14 plus absorption 6, so this
        // returns true.
        return getMaxDamage(maxRange) + margin >= player.health + player.absorptionAmount
    }

    fun getBestPlacementDamage(): Float {
        val player = minecraft.player ?: return 0f
        val level = minecraft.level ?: return 0f

        // Cached per tick; when no enemy is near, the reset 0 is what later calls this tick
        // return.
        if (lastPlacementTick == player.tickCount) return bestPlacementDamage
        lastPlacementTick = player.tickCount
        bestPlacementDamage = 0f

        if (!hasNearbyEnemy(level, player)) return 0f

        val origin = player.blockPosition()
        val playerBox = player.boundingBox

        for (dx in -searchRadius..searchRadius) {
            for (dz in -searchRadius..searchRadius) {
                // Keeps a disc of radius 4: dx 3, dz 3 gives 18, which exceeds 16 and is skipped,
                // while dx 4, dz 0 is kept.
                if (dx * dx + dz * dz > searchRadius * searchRadius) continue
                // Five layers, from three blocks below the player's block to one above.
                for (dy in minYOffset..maxYOffset) {
                    val bx = origin.x + dx
                    val by = origin.y + dy
                    val bz = origin.z + dz
                    if (!CrystalPlacer.isObsidianOrBedrock(level, bx, by, bz)) continue
                    // The block above the base must be empty for a crystal to stand there.
                    if (!level.isEmptyBlock(mutablePos.set(bx, by + 1, bz))) continue
                    val body = CrystalPlacer.bodyBox(bx, by, bz)
                    // Spots whose crystal body would overlap the player are skipped.
                    if (body.intersects(playerBox)) continue
                    // The crystal sits centred on top of the base block.
                    val crystalPos = Vec3(bx + 0.5, by + 1.0, bz + 0.5)
                    val damage = ExplosionCalculator.getExposureInBox(crystalPos, player, playerBox)
                    if (damage > bestPlacementDamage) {
                        bestPlacementDamage = damage
                    }
                }
            }
        }
        return bestPlacementDamage
    }

    fun isLethalWithPlacement(maxRange: Double, margin: Float): Boolean {
        val player = minecraft.player ?: return false
        val best = maxOf(getMaxDamage(maxRange), getBestPlacementDamage())
        return best + margin >= player.health + player.absorptionAmount
    }

    private fun hasNearbyEnemy(level: Level, player: Player): Boolean {
        for (candidate in level.players()) {
            if (candidate === player) continue
            if (!candidate.isAlive || candidate.isSpectator) continue
            if (FriendRegistry.containsFriend(candidate.uuid)) continue
            // Enemy radius is 10 blocks, compared as the squared value 100.
            if (player.distanceToSqr(candidate) <= 10.0 * 10.0) return true
        }
        return false
    }

    fun hasTotemInHand(): Boolean {
        val player = minecraft.player ?: return false
        return player.offhandItem.`is`(Items.TOTEM_OF_UNDYING) ||
                player.mainHandItem.`is`(Items.TOTEM_OF_UNDYING)
    }
}
