package dev.delicate.util.combat.crystal

import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.entity.EntityTracker
import dev.delicate.util.entity.MotionPrediction
import dev.delicate.util.player.Interactions

import it.unimi.dsi.fastutil.longs.LongOpenHashSet

import java.util.ArrayList

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

class CrystalSpots(
    private val cfg: CrystalSettings,
    private val scoring: CrystalScoring,
    private val minedKeys: LongOpenHashSet,
    private val stoppedKeys: LongOpenHashSet,
    private val hitTimes: Map<Int, Long>
) {

    enum class SpotKind { NONE, RAYTRACE, OBSIDIAN }

    class Spot(val pos: BlockPos, val target: LivingEntity, val damage: Float, val kind: SpotKind)

    private val cursor = BlockPos.MutableBlockPos()
    private val blockers = ArrayList<AABB>()
    private val pathPrediction = MotionPrediction()

    fun gatherBlockers(player: LocalPlayer, world: Level) {
        blockers.clear()
        val radius = cfg.placeRange.value.toDouble() + 3.0
        for (e in world.getEntities(null, player.boundingBox.inflate(radius))) {
            if (e.isSpectator || !e.isAlive || e.isRemoved) continue
            when (e) {
                is EndCrystal -> if (!inBreakRange(player, world, e)) blockers.add(e.boundingBox)
                is Player -> when (e) {
                    player -> blockers.add(e.boundingBox)
                    else -> addPlayerBlocker(world, e)
                }
                is LivingEntity -> blockers.add(e.boundingBox)
                is ItemEntity -> blockers.add(e.boundingBox)
                else -> {}
            }
        }
    }

    private fun addPlayerBlocker(world: Level, other: Player) {
        var box = other.boundingBox
        if (cfg.hitboxFix.value && !againstWall(world, other)) {
            box = box.inflate(SEARCH_HITBOX_FIX, 0.0, SEARCH_HITBOX_FIX)
        }
        blockers.add(box)
        if (!cfg.extrapolation.value) return
        for (k in 1..cfg.extraTicks.value.toInt()) {
            EntityTracker.predictInto(other, k, pathPrediction)
            val ahead = pathPrediction.box(other)
            blockers.add(AABB(ahead.minX, box.minY, ahead.minZ, ahead.maxX, box.maxY, ahead.maxZ))
        }
    }

    private fun againstWall(world: Level, entity: Entity): Boolean =
        !world.noBlockCollision(entity, entity.boundingBox.inflate(0.01, 0.0, 0.01))

    private fun crystalSpace(x: Int, y: Int, z: Int, height: Double) = AABB(
        x.toDouble(), y + 1.0, z.toDouble(),
        x + 1.0, y + 1.0 + height, z + 1.0
    )

    private fun blocked(x: Int, y: Int, z: Int): Boolean {
        val box = crystalSpace(x, y, z, if (cfg.lowerHitBox.value) 1.0 else CRYSTAL_SPACE_HEIGHT)
        return blockers.any { it.intersects(box) }
    }

    fun spotClear(world: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        val space = crystalSpace(pos.x, pos.y, pos.z, if (cfg.lowerHitBox.value) LIMIT_LOWER_HEIGHT else CRYSTAL_SPACE_HEIGHT)
        for (entity in world.getEntities(null, space.inflate(LIMIT_HITBOX_FIX))) {
            if (entity.isRemoved || !entity.isAlive) continue
            var box = entity.boundingBox
            if (cfg.hitboxFix.value && entity is Player && entity !== player) box = box.inflate(LIMIT_HITBOX_FIX)
            if (box.intersects(space)) return false
        }
        return true
    }

    fun dropInGap(world: Level, target: LivingEntity): Boolean {
        val feet = target.blockPosition()
        for (side in Direction.Plane.HORIZONTAL) {
            val gap = feet.relative(side)
            val below = gap.below()
            if (!world.getBlockState(gap).isAir || !CrystalGeometry.isBaseBlock(world, below.x, below.y, below.z)) continue
            val space = CrystalGeometry.placementBox(below.x, below.y, below.z)
            if (world.getEntitiesOfClass(ItemEntity::class.java, space) { it.isAlive }.isNotEmpty()) return true
        }
        return false
    }

    fun standingCrystal(world: Level, pos: BlockPos): Boolean {
        val space = crystalSpace(pos.x, pos.y, pos.z, CRYSTAL_SPACE_HEIGHT)
        return world.getEntitiesOfClass(EndCrystal::class.java, space) {
            it.isAlive && !hitTimes.containsKey(it.id)
        }.isNotEmpty()
    }

    private fun spaceAbove(world: Level, x: Int, y: Int, z: Int): Boolean {
        val above = world.getBlockState(cursor.set(x, y + 1, z))
        if (!above.isAir && !CrystalGeometry.isFire(world, cursor) && !stoppedKeys.contains(cursor.asLong())) return false
        if (!cfg.legacyPlace.value) return true
        return world.getBlockState(cursor.set(x, y + 2, z)).isAir || stoppedKeys.contains(cursor.asLong())
    }

    fun search(player: LocalPlayer, world: Level, previous: Spot?): Spot? {
        val range = cfg.placeRange.value.toFloat()
        val reach = ceil(range.toDouble()).toInt()
        val eye = player.eyePosition
        val rangeSq = (range * range).toDouble()
        var found = previous?.let {
            val kept = it.kind == SpotKind.OBSIDIAN
            if (stillPlaceable(world, it.pos, kept)) evaluate(player, world, it.pos, kept) else null
        }
        var bestDamage = found?.let { worth(it) + HOLD_BONUS } ?: 0f

        val originX = floor(player.x).toInt()
        val originY = floor(eye.y).toInt()
        val originZ = floor(player.z).toInt()
        for (dx in -reach..reach) for (dy in -reach..reach) for (dz in -reach..reach) {
            val x = originX + dx
            val y = originY + dy
            val z = originZ + dz
            val sx = x + 0.5 - eye.x
            val sy = y + 0.5 - eye.y
            val sz = z + 0.5 - eye.z
            if (sx * sx + sy * sy + sz * sz > rangeSq) continue
            if (minedKeys.contains(BlockPos.asLong(x, y, z))) continue

            val base = CrystalGeometry.isBaseBlock(world, x, y, z)
            val candidate = base || cfg.basePlace.value && baseCandidate(world, x, y, z)
            if (!candidate || !spaceAbove(world, x, y, z) || blocked(x, y, z)) continue

            if (found != null && found.kind != SpotKind.OBSIDIAN && !base) continue
            val pos = BlockPos(x, y, z)
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue
            val spot = evaluate(player, world, pos, !base) ?: continue
            val damage = worth(spot)
            val take = found == null
                || found.kind == SpotKind.OBSIDIAN && base
                || damage > bestDamage
                || damage == bestDamage && steadier(player, spot, found)
            if (take) {
                found = spot
                bestDamage = damage
            }
        }
        return found
    }

    private fun worth(spot: Spot): Float {
        val hp = scoring.healthOf(spot.target)
        return Math.min(spot.damage, hp * LETHAL_SCALE + LETHAL_MARGIN)
    }

    private fun steadier(player: LocalPlayer, spot: Spot, than: Spot): Boolean {
        val reach = player.blockInteractionRange()
        val aimedAt = Interactions.heldLookMeets(player, AABB(spot.pos), reach)
        val aimedTo = Interactions.heldLookMeets(player, AABB(than.pos), reach)
        if (aimedAt != aimedTo) return aimedAt
        if (spot.target === than.target && moving(player, spot.target)) {
            return clearance(spot) > clearance(than)
        }
        return spot.damage > than.damage
    }

    private fun moving(player: LocalPlayer, target: LivingEntity): Boolean {
        val seen = scoring.movedAt[target.id] ?: return false
        return player.tickCount - seen <= 10
    }

    private fun clearance(spot: Spot): Double {
        val box = spot.target.boundingBox
        val px = spot.pos.x.toDouble()
        val pz = spot.pos.z.toDouble()
        val dx = max(0.0, max(px - box.maxX, box.minX - (px + 1.0)))
        val dz = max(0.0, max(pz - box.maxZ, box.minZ - (pz + 1.0)))
        return dx * dx + dz * dz
    }

    fun stillPlaceable(world: Level, pos: BlockPos, obsidian: Boolean): Boolean {
        if (minedKeys.contains(pos.asLong())) return false
        val base = CrystalGeometry.isBaseBlock(world, pos.x, pos.y, pos.z)
        if (obsidian) {
            if (base || !cfg.basePlace.value || !baseCandidate(world, pos.x, pos.y, pos.z)) return false
        } else if (!base) {
            return false
        }
        return spaceAbove(world, pos.x, pos.y, pos.z) && !blocked(pos.x, pos.y, pos.z)
    }

    private fun baseCandidate(world: Level, x: Int, y: Int, z: Int): Boolean {
        val here = world.getBlockState(cursor.set(x, y, z))
        if (!here.canBeReplaced() || !here.fluidState.isEmpty) return false
        if (cfg.air.value) return true
        for (side in Direction.entries) {
            val open = world.getBlockState(cursor.set(x + side.stepX, y + side.stepY, z + side.stepZ))
            if (!open.isAir && !open.canBeReplaced() && open.fluidState.isEmpty) return true
        }
        return false
    }

    fun evaluate(
        player: LocalPlayer,
        world: Level,
        pos: BlockPos,
        obsidian: Boolean,
        recheck: Boolean = false
    ): Spot? {
        val crystal = Vec3(pos.x + 0.5, pos.y + 1.0, pos.z + 0.5)
        if (scoring.killsFriend(crystal)) return null

        var best: LivingEntity? = null
        var bestDamage = 0f
        for (target in scoring.targets) {
            if (obsidian && pos.y > target.y + HIGH_BASE_LIMIT) continue
            val box = scoring.boxOf(target)
            var damage = scoring.damageTo(crystal, target, box)
            val minimum = scoring.minimum(target, false)
            // a hit just below the minimum is checked again against the live bounding box
            if (recheck && cfg.extrapolation.value && damage > RECHECK_FLOOR && damage < minimum) {
                damage = max(damage, scoring.damageTo(crystal, target, target.boundingBox))
            }
            val lethal = damage >= scoring.healthOf(target)
            val reachable = lethal || scoring.itemBlocked
                || Vec3(box.center.x, box.minY, box.center.z)
                    .distanceTo(Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)) <= cfg.crystalRange.value.toFloat()
            if (!reachable) continue
            if (obsidian && (box.intersects(AABB(pos)) || target.boundingBox.intersects(AABB(pos)))) continue
            if (!lethal && (damage < minimum || damage < MIN_TARGET_DAMAGE)) continue
            if (damage > bestDamage) {
                best = target
                bestDamage = damage
            }
        }
        val target = best ?: return null

        val selfDamage = scoring.selfDamage(player, crystal, scoring.selfBox(player))
        if (scoring.rejects(player, selfDamage, bestDamage, target, true)) return null

        val eye = player.eyePosition
        var kind = if (obsidian) SpotKind.OBSIDIAN else SpotKind.NONE
        val wall = if (AntiCheatConfig.noWallActions) 0.0f else cfg.placeWallRange.value.toFloat()
        if (eye.distanceTo(Vec3.atCenterOf(pos)) > wall && !visible(player, world, pos)) {
            if (!cfg.smartTrace.value || AntiCheatConfig.noWallActions) return null
            if (kind == SpotKind.NONE) kind = SpotKind.RAYTRACE
        }
        if (cfg.strictDirection.value && CrystalGeometry.visibleFaces(eye, pos).isEmpty()) return null
        return Spot(pos, target, bestDamage, kind)
    }

    private fun visible(player: LocalPlayer, world: Level, pos: BlockPos): Boolean =
        aimPoint(player, world, pos) != null

    fun aimPoint(player: LocalPlayer, world: Level, pos: BlockPos): CrystalGeometry.Click? =
        CrystalGeometry.aimPoint(player, world, pos, cfg.placeRange.value.toFloat(), cfg.strictDirection.value, stoppedKeys)

    fun inBreakRange(player: LocalPlayer, world: Level, crystal: EndCrystal): Boolean {
        val eye = player.eyePosition
        val distance = eye.distanceTo(crystal.position())
        val wall = if (AntiCheatConfig.noWallActions) 0.0f else cfg.breakWallRange.value.toFloat()
        if (distance > max(cfg.breakRange.value.toFloat(), wall)) return false
        if (distance <= min(cfg.breakRange.value.toFloat(), wall)) return true
        val seen = world.clip(ClipContext(
            eye, crystal.position().add(0.0, CRYSTAL_SIGHT_HEIGHT, 0.0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        )).type == HitResult.Type.MISS
        return distance <= if (seen) cfg.breakRange.value.toFloat() else wall
    }

    companion object {
        private const val MIN_TARGET_DAMAGE = 0.5f
        private const val RECHECK_FLOOR = 2.0f
        private const val HOLD_BONUS = 0.5f
        private const val LETHAL_SCALE = 2f
        private const val LETHAL_MARGIN = 4f
        private const val HIGH_BASE_LIMIT = 1.5
        private const val CRYSTAL_SPACE_HEIGHT = 2.0
        private const val LIMIT_LOWER_HEIGHT = 0.9
        private const val SEARCH_HITBOX_FIX = 0.0001
        private const val LIMIT_HITBOX_FIX = 0.01
        private const val WALL_PROBE = 0.01
        private const val CRYSTAL_SIGHT_HEIGHT = 0.5
    }
}
