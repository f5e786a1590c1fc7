package dev.delicate.util.combat.crystal

import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.entity.EntityOffset
import dev.delicate.util.entity.MotionPredictor
import dev.delicate.util.player.AttackHelper
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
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

/**
 * 水晶放置位置的搜索与评估
 */
class CrystalPlacer2(
    private val settings: CrystalModule,
    private val calculator: CrystalTargeting,
    private val occupiedPositions: LongOpenHashSet,
    private val ignoredPositions: LongOpenHashSet,
    private val hitTicks: Map<Int, Long>,
) {
    private val scratchPos = BlockPos.MutableBlockPos()
    private val blockers = ArrayList<AABB>()
    private val boxHelper = EntityOffset()
    fun collectBlockers(
        player: LocalPlayer,
        level: Level,
    ) {
        blockers.clear()
        val searchDist = settings.placeRange.value + 3.0
        val entities = level.getEntities(null, player.boundingBox.inflate(searchDist))
        for (entity in entities) {
            if (entity.isSpectator || !entity.isAlive || entity.isRemoved) continue
            when (entity) {
                is EndCrystal -> {
                    if (!isCrystalInRange(player, level, entity)) {
                        blockers.add(entity.boundingBox)
                    }
                }

                is Player -> {
                    if (entity === player) {
                        blockers.add(entity.boundingBox)
                    } else {
                        addPlayerBoxes(level, entity)
                    }
                }

                is LivingEntity, is ItemEntity -> {
                    blockers.add(entity.boundingBox)
                }
            }
        }
    }

    private fun addPlayerBoxes(
        level: Level,
        player: Player,
    ) {
        val body = player.boundingBox

        val adjustedBody =
            if (settings.hitboxFix.value && !player.collidesWithBlocks(level)) {
                body.inflate(EPSILON_XZ, 0.0, EPSILON_XZ)
            } else {
                body
            }
        blockers.add(adjustedBody)
        if (!settings.extrapolation.value) return
        for (tick in 1..settings.extraTicks.value) {
            MotionPredictor.predictInto(player, tick, boxHelper)
            val shifted = boxHelper.offsetBox(player)
            val freeXzBox =
                AABB(
                    shifted.minX,
                    adjustedBody.minY,
                    shifted.minZ,
                    shifted.maxX,
                    adjustedBody.maxY,
                    shifted.maxZ,
                )
            blockers.add(freeXzBox)
        }
    }

    private fun Entity.collidesWithBlocks(level: Level): Boolean {
        val box = boundingBox.inflate(INFLATE_XZ, 0.0, INFLATE_XZ)
        return !level.noBlockCollision(this, box)
    }

    private fun crystalBox(
        x: Int,
        y: Int,
        z: Int,
        heightOffset: Double,
    ): AABB =
        AABB(
            x.toDouble(),
            y + 1.0,
            z.toDouble(),
            x + 1.0,
            y + 1.0 + heightOffset,
            z + 1.0,
        )

    private fun isBlockedByObstacle(
        x: Int,
        y: Int,
        z: Int,
    ): Boolean {
        val height = if (settings.lowerHitBox.value) 1.0 else 2.0
        val box = crystalBox(x, y, z, height)
        return blockers.any { it.intersects(box) }
    }

    /**
     * [EN] Check that no live entity occupies the crystal's space above pos. / [CN] 检查 pos 上方的水晶空间内是否没有存活实体。
     */
    fun isPlacementAreaClear(
        level: Level,
        player: LocalPlayer,
        pos: BlockPos,
    ): Boolean {
        val height = if (settings.lowerHitBox.value) SHRUNK_BOX_SIZE else TWO_D
        val box = crystalBox(pos.x, pos.y, pos.z, height)
        for (entity in level.getEntities(null, box.inflate(INFLATE_HIT))) {
            if (entity.isRemoved || !entity.isAlive) continue
            var entityBox = entity.boundingBox
            if (settings.hitboxFix.value && entity is Player && entity !== player) {
                entityBox = entityBox.inflate(INFLATE_HIT)
            }
            if (entityBox.intersects(box)) return false
        }
        return true
    }

    /**
     * [EN] Check if a live crystal that has not been attacked yet already occupies the space above pos. / [CN] 检查 pos 上方是否已存在存活且尚未被攻击的水晶。
     */
    fun hasCrystalNear(
        level: Level,
        pos: BlockPos,
    ): Boolean {
        val box = crystalBox(pos.x, pos.y, pos.z, TWO_D)
        return level.getEntitiesOfClass(EndCrystal::class.java, box) { it.isAlive && !hitTicks.containsKey(it.id) }.isNotEmpty()
    }

    private fun isFreeSpot(
        level: Level,
        x: Int,
        y: Int,
        z: Int,
    ): Boolean {
        val state =
            level.getBlockState(
                scratchPos.set(
                    x,
                    y + 1,
                    z,
                ),
            )
        if (!state.isAir && !CrystalPlacer.isFireAt(level, scratchPos) && scratchPos.asLong() !in ignoredPositions) {
            return false
        }

        if (!settings.needTwoAir.value) return true

        return level.getBlockState(scratchPos.set(x, y + 2, z)).isAir || scratchPos.asLong() in ignoredPositions
    }

    fun hasItemNearBase(
        level: Level,
        entity: LivingEntity,
    ): Boolean {
        val base = entity.blockPosition()
        return Direction.Plane.HORIZONTAL.any { direction ->
            val side = base.relative(direction)
            val below = side.below()
            if (level.getBlockState(side).isAir && CrystalPlacer.isObsidianOrBedrock(
                    level,
                    below.x,
                    below.y,
                    below.z,
                )
            ) {
                val box = CrystalPlacer.bodyBox(below.x, below.y, below.z)
                level
                    .getEntitiesOfClass(
                        ItemEntity::class.java,
                        box,
                    ) {
                        it.isAlive
                    }.isNotEmpty()
            } else {
                false
            }
        }
    }

    fun canPlace(
        level: Level,
        pos: BlockPos,
        zoneHasBase: Boolean,
    ): Boolean {
        if (pos.asLong() in occupiedPositions) return false

        val hasBase = CrystalPlacer.isObsidianOrBedrock(level, pos.x, pos.y, pos.z)
        if (zoneHasBase) {
            if (hasBase) return false
            if (!settings.basePlace.value) return false
            if (!hasSupportingBlock(level, pos.x, pos.y, pos.z)) return false
        } else {
            if (!hasBase) return false
        }

        return isFreeSpot(level, pos.x, pos.y, pos.z) && !isBlockedByObstacle(pos.x, pos.y, pos.z)
    }

    private fun hasSupportingBlock(
        level: Level,
        x: Int,
        y: Int,
        z: Int,
    ): Boolean {
        val baseState = level.getBlockState(scratchPos.set(x, y, z))
        if (!baseState.canBeReplaced() || !baseState.fluidState.isEmpty) return false

        if (settings.air.value) return true
        for (dir in Direction.entries) {
            val neighborState =
                level.getBlockState(
                    scratchPos.set(x + dir.stepX, y + dir.stepY, z + dir.stepZ),
                )
            if (!neighborState.isAir && !neighborState.canBeReplaced() && neighborState.fluidState.isEmpty) {
                return true
            }
        }
        return false
    }

    fun findPlacement(
        player: LocalPlayer,
        level: Level,
        center: BlockPos,
    ): CrystalPlacer.PlaceResult? =
        CrystalPlacer.findBestPlacement(
            player,
            level,
            center,
            settings.placeRange.value.toFloat(),
            settings.strictDirection.value,
            ignoredPositions,
        )

    fun evaluate(
        player: LocalPlayer,
        level: Level,
        pos: BlockPos,
        zoneHasBase: Boolean,
        allowInPause: Boolean = false,
    ): PlacementCandidate? =
        if (zoneHasBase) {
            ExplosionCalculator.runIgnoringBox(pos) { evaluateAt(player, level, pos, true, allowInPause) }
        } else {
            evaluateAt(player, level, pos, false, allowInPause)
        }

    /**
     * [EN] Restrict search to player's interaction range and include current target's candidate. / [CN] 将搜索限制在玩家的交互距离内，并包含当前目标候选。
     */
    fun findBestCandidate(
        player: LocalPlayer,
        level: Level,
        currentCandidate: PlacementCandidate?,
    ): PlacementCandidate? {
        val range = settings.placeRange.value.toFloat()
        val rx = ceil(range).toInt()
        val eye = player.eyePosition
        val rangeSq = range * range

        var bestCandidate: PlacementCandidate? = null
        var bestScore = 0f

        if (currentCandidate != null) {
            val hasBase = currentCandidate.kind == PlacementKind.OBSIDIAN
            val recheck =
                if (canPlace(level, currentCandidate.pos, hasBase)) {
                    evaluate(player, level, currentCandidate.pos, hasBase)
                } else {
                    null
                }
            if (recheck != null) {
                bestCandidate = recheck
                bestScore = scoreOf(recheck) + 0.5f
            }
        }

        val px = floor(player.x).toInt()
        val py = floor(eye.y).toInt()
        val pz = floor(player.z).toInt()

        for (x in -rx..rx) {
            for (yOff in -rx..rx) {
                for (z in -rx..rx) {
                    val tx = px + x
                    val ty = py + yOff
                    val tz = pz + z

                    val dx = tx + 0.5 - eye.x
                    val dy = ty + 0.5 - eye.y
                    val dz = tz + 0.5 - eye.z
                    if (dx * dx + dy * dy + dz * dz > rangeSq) continue
                    if (occupiedPositions.contains(BlockPos.asLong(tx, ty, tz))) continue

                    val hasBase = CrystalPlacer.isObsidianOrBedrock(level, tx, ty, tz)

                    if (!hasBase && !(settings.basePlace.value && hasSupportingBlock(level, tx, ty, tz))) {
                        continue
                    }

                    if (!isFreeSpot(level, tx, ty, tz)) continue
                    if (isBlockedByObstacle(tx, ty, tz)) continue

                    if (bestCandidate != null && bestCandidate.kind != PlacementKind.OBSIDIAN && !hasBase) continue

                    val pos = BlockPos(tx, ty, tz)
                    if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue
                    if (!player.isWithinEntityInteractionRange(CrystalPlacer.crystalBox(tx, ty, tz), 0.0)) continue

                    val candidate = evaluate(player, level, pos, !hasBase) ?: continue
                    val score = scoreOf(candidate)
                    val better =
                        bestCandidate == null ||
                            (bestCandidate.kind == PlacementKind.OBSIDIAN && hasBase) ||
                            score > bestScore ||
                            (score == bestScore && isBetter(player, candidate, bestCandidate))
                    if (better) {
                        bestScore = score
                        bestCandidate = candidate
                    }
                }
            }
        }

        return bestCandidate
    }

    private fun scoreOf(candidate: PlacementCandidate): Float {
        val health = calculator.getTotalHealth(candidate.target)
        return min(candidate.damage, health * TWO_F + FOUR_F)
    }

    private fun isBetter(
        player: LocalPlayer,
        a: PlacementCandidate,
        b: PlacementCandidate,
    ): Boolean {
        val reach = player.blockInteractionRange()
        val aReachable = AttackHelper.isAabbInRotatedReach(player, AABB(a.pos), reach)
        val bReachable = AttackHelper.isAabbInRotatedReach(player, AABB(b.pos), reach)
        if (aReachable != bReachable) return aReachable

        return if (a.target === b.target && hasRecentlyHit(player, a.target)) {
            horizontalDistSq(a) > horizontalDistSq(b)
        } else {
            a.damage > b.damage
        }
    }

    private fun hasRecentlyHit(
        player: LocalPlayer,
        entity: LivingEntity,
    ): Boolean {
        val lastTick = calculator.movedTicks[entity.id] ?: return false
        return player.tickCount - lastTick <= 10
    }

    private fun horizontalDistSq(candidate: PlacementCandidate): Double {
        val box = candidate.target.boundingBox
        val pos = candidate.pos
        val dx = max(0.0, max(pos.x - box.maxX, box.minX - (pos.x + 1.0)))
        val dz = max(0.0, max(pos.z - box.maxZ, box.minZ - (pos.z + 1.0)))
        return dx * dx + dz * dz
    }

    private fun isReachable(
        player: LocalPlayer,
        level: Level,
        crystalBase: BlockPos,
    ): Boolean = findPlacement(player, level, crystalBase) != null

    private fun evaluateAt(
        player: LocalPlayer,
        level: Level,
        pos: BlockPos,
        zoneHasBase: Boolean,
        allowInPause: Boolean,
    ): PlacementCandidate? {
        val center = Vec3(pos.x + HALF_D, pos.y + 1.0, pos.z + HALF_D)
        if (calculator.canKillNearby(center)) return null
        val hasBase = zoneHasBase && CrystalPlacer.isObsidianOrBedrock(level, pos.x, pos.y - 1, pos.z)

        var bestTarget: LivingEntity? = null
        var bestDamage = 0f
        for (candidate in calculator.candidates) {
            if (zoneHasBase) {
                if (pos.y > candidate.y + ENTITY_HEIGHT_OFFSET) continue
            }
            if (hasBase) {
                if (pos.y + 1.0 > candidate.y + HALF_OFFSET) continue
            }
            val hitbox = calculator.getHitbox(candidate)
            var damage = calculator.estimateDamage(center, candidate, hitbox)
            val threshold = calculator.getDamageThreshold(candidate, breaking = false)
            if (allowInPause && settings.extrapolation.value && damage > TWO_F && damage < threshold) {
                damage = max(damage, calculator.estimateDamage(center, candidate, candidate.boundingBox))
            }
            val killed = damage >= calculator.getTotalHealth(candidate)

            val distance =
                Vec3(hitbox.center.x, hitbox.minY, hitbox.center.z).distanceTo(
                    Vec3(pos.x + HALF_D, pos.y.toDouble(), pos.z + HALF_D),
                )
            if (!killed && !calculator.paused && distance > settings.crystalRange.value.toFloat()) continue
            if (zoneHasBase) {
                if (hitbox.intersects(
                        AABB(
                            pos,
                        ),
                    ) ||
                    candidate.boundingBox.intersects(AABB(pos))
                ) {
                    continue
                }
            }
            if (!killed && damage < threshold) continue
            if (!killed && damage < HALF_STEP_F) continue

            if (damage <= bestDamage) continue

            bestTarget = candidate
            bestDamage = damage
        }

        if (bestTarget == null) return null

        val selfDamage =
            calculator.getSelfDamage(
                player,
                center,
                calculator.getPlayerHitbox(player),
            )
        val killed = bestTarget
        if (calculator.shouldAttack(player, selfDamage, bestDamage, killed, placement = true)) return null

        val eye = player.eyePosition
        var kind = if (zoneHasBase) PlacementKind.OBSIDIAN else PlacementKind.NONE

        val wallRange =
            if (AntiCheatConfig.isLegacyOrExempt()) {
                0f
            } else {
                settings.placeWallRange
                    .value
                    .toFloat()
            }
        val canTrace = eye.distanceTo(Vec3.atCenterOf(pos)) <= wallRange || isReachable(player, level, pos)

        if (!canTrace) {
            if (settings.smartTrace.value && !AntiCheatConfig.isLegacyOrExempt()) {
                if (kind == PlacementKind.NONE) kind = PlacementKind.RAYTRACE
            } else {
                return null
            }
        }

        if (settings.strictDirection.value && CrystalPlacer.exposedFaces(eye, pos).isEmpty()) return null

        return PlacementCandidate(pos, killed, bestDamage, kind)
    }

    fun isCrystalInRange(
        player: LocalPlayer,
        level: Level,
        crystal: EndCrystal,
    ): Boolean {
        val eye = player.eyePosition
        val dist = eye.distanceTo(crystal.position())

        val wallMax =
            if (AntiCheatConfig.isLegacyOrExempt()) {
                0f
            } else {
                settings.breakWallRange
                    .value
                    .toFloat()
            }
        val maxRange = max(settings.breakRange.value.toFloat(), wallMax)
        if (dist > maxRange) return false

        val rangeCap = min(settings.breakRange.value.toFloat(), wallMax)
        if (dist <= rangeCap) return true

        val end = crystal.position().add(0.0, HALF_STEP_F.toDouble(), 0.0)
        val clip =
            level.clip(
                ClipContext(
                    eye,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player,
                ),
            )
        val lineOfSight = clip.type == HitResult.Type.MISS

        return dist <= if (lineOfSight) settings.breakRange.value.toFloat() else wallMax
    }

    /**
     * [EN] Describes a valid crystal placement candidate. / [CN] 描述有效的水晶放置候选。
     */
    class PlacementCandidate(
        val pos: BlockPos,
        val target: LivingEntity,
        val damage: Float,
        val kind: PlacementKind,
    )

    /**
     * [EN] Kind of placement: plain, needing a raytrace, or on a base that has to be placed first. / [CN] 放置类型：普通、需要射线检测、或需要先放置底座。
     */
    enum class PlacementKind {
        NONE,
        RAYTRACE,
        OBSIDIAN,
    }

    companion object {
        private const val HALF_F = 0.5f
        private const val TWO_F = 2f
        private const val HALF_STEP_F = 0.5f
        private const val TWO_STEP_F = 2f
        private const val FOUR_F = 4f
        private const val ENTITY_HEIGHT_OFFSET = 1.5
        private const val HALF_OFFSET = 0.5
        private const val TWO_D = 2.0
        private const val SHRUNK_BOX_SIZE = 0.9
        private const val EPSILON_XZ = 1.0E-4
        private const val INFLATE_XZ = 0.01
        private const val INFLATE_HIT = 0.01
        private const val HALF_D = 0.5
    }
}
