package dev.delicate.util.combat.crystal

import dev.delicate.util.rotation.RotationManager
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

/**
 * Geometry and raycast helpers for placing and breaking end crystals.
 *
 * Helpers that need a transient [BlockPos] use [scratchPos], which is shared
 * mutable state, so these helpers are only safe to call from a single thread.
 */
object CrystalPlacer {

    private const val ONE = 1.0
    private const val TWO = 2.0
    private const val MARGIN = 0.1
    private const val SAMPLE_STEPS = 4
    private const val SHRINK = 0.15
    private const val EPSILON = 1e-6
    private const val HALF = 0.5

    private val OFFSETS_XZ = doubleArrayOf(MARGIN, ONE - MARGIN)
    private val OFFSETS_Y = doubleArrayOf(MARGIN, ONE - MARGIN, 0.995)

    private val scratchPos = BlockPos.MutableBlockPos()

    fun isObsidianOrBedrock(level: Level, x: Int, y: Int, z: Int): Boolean {
        // Returns scratchPos itself, so the position must not be kept past this call.
        val block = level.getBlockState(scratchPos.set(x, y, z)).block
        return block == Blocks.OBSIDIAN || block == Blocks.BEDROCK
    }

    fun isFireAt(level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        return state.`is`(Blocks.FIRE) || state.`is`(Blocks.SOUL_FIRE)
    }

    /**
     * Block (10, 64, 10) gives x and z 9.5..11.5, y 65..67.
     */
    fun crystalBox(x: Int, y: Int, z: Int) = AABB(
        x.toDouble() - ONE + HALF, y.toDouble() + ONE, z.toDouble() - ONE + HALF,
        x.toDouble() + ONE + HALF, y.toDouble() + ONE + TWO, z.toDouble() + ONE + HALF,
    )

    fun bodyBox(x: Int, y: Int, z: Int) = AABB(
        x.toDouble(), y.toDouble() + ONE, z.toDouble(),
        x.toDouble() + ONE, y.toDouble() + TWO + ONE, z.toDouble() + ONE,
    )

    fun canReachBlock(player: LocalPlayer, x: Int, y: Int, z: Int, settings: CrystalSettings): Boolean = when {
        // A place check with the eye below the block's top rejects first, even when attack is
        // enabled.
        settings.isPlaceEnabled && player.getEyeY() < y.toDouble() + 1.0 -> false
        settings.isAttackEnabled -> player.isWithinBlockInteractionRange(scratchPos.set(x, y, z), 0.0)
        else -> {
            val dx = x + HALF - player.x
            val dy = y + ONE - player.getEyeY()
            val dz = z + HALF - player.z
            // Horizontal distance is from the feet, vertical from the eye, to the top centre;
            // squared to skip a sqrt.
            dx * dx + dy * dy + dz * dz <= settings.breakRange * settings.breakRange
        }
    }

    fun canReachCrystalBox(player: LocalPlayer, x: Int, y: Int, z: Int, settings: CrystalSettings): Boolean {
        val box = crystalBox(x, y, z)
        return if (settings.isAttackEnabled) {
            player.isWithinEntityInteractionRange(box, 0.0)
        } else {
            box.center.distanceToSqr(player.eyePosition) <= settings.placeRange * settings.placeRange
        }
    }

    fun isInViewCone(player: LocalPlayer, settings: CrystalSettings, tx: Double, ty: Double, tz: Double): Boolean {
        // Dot product vs the threshold: a threshold of -1.0 or below never
        // constrains anything, since the normalized dot is always >= -1.
        if (settings.minDamage <= -ONE) return true
        val dx = tx - player.x
        val dy = ty - player.getEyeY()
        val dz = tz - player.z
        val lenSq = dx * dx + dy * dy + dz * dz
        // A target at the eye has no direction, so it passes.
        if (lenSq < 1e-8) return true
        val view = player.getViewVector(1f)
        // The view vector is unit length, so this tests cos(angle) >= minDamage without
        // normalizing the offset; 0.5 accepts targets within 60 degrees.
        return dx * view.x + dy * view.y + dz * view.z >= settings.minDamage * kotlin.math.sqrt(lenSq)
    }

    fun nearestPointOnTop(player: LocalPlayer, x: Int, y: Int, z: Int): Vec3 {
        val eye = player.getEyePosition()
        return Vec3(
            eye.x.coerceIn(x + MARGIN, x + ONE - MARGIN),
            y + ONE,
            eye.z.coerceIn(z + MARGIN, z + ONE - MARGIN),
        )
    }

    /**
     * Finds a spot on top of the block at [x], [y], [z] from which a ray
     * towards it still hits the crystal's bounding box.
     */
    fun findVisibleSpotForCrystal(
        player: LocalPlayer,
        x: Int,
        y: Int,
        z: Int,
        crystal: EndCrystal,
    ): Vec3? = findVisibleSpot(player, x, y, z, crystal.boundingBox)

    fun findVisibleSpot(player: LocalPlayer, x: Int, y: Int, z: Int, cb: AABB): Vec3? {
        // Shrinks the box by 0.15 per side so rays grazing its edge don't count as visible.
        val ins = cb.deflate(SHRINK)
        val nearest = nearestPointOnTop(player, x, y, z)
        // Tries the clamped nearest point first to avoid the 25-ray grid.
        if (canSeePoint(player, ins, nearest.x, nearest.y, nearest.z)) return nearest
        val span = ONE - MARGIN * TWO
        var bestD = Double.MAX_VALUE
        var best: Vec3? = null
        // A 5x5 grid with both ends included: offsets 0.1, 0.3, 0.5, 0.7, 0.9. Ties keep the first
        // sample; no visible sample gives null.
        for (ix in 0 until SAMPLE_STEPS + 1) for (iz in 0 until SAMPLE_STEPS + 1) {
            val sx = x + MARGIN + span * ix / SAMPLE_STEPS
            val sz = z + MARGIN + span * iz / SAMPLE_STEPS
            if (!canSeePoint(player, ins, sx, y + ONE, sz)) continue
            val d = (sx - nearest.x) * (sx - nearest.x) + (sz - nearest.z) * (sz - nearest.z)
            if (d < bestD) { bestD = d; best = Vec3(sx, y + ONE, sz) }
        }
        return best
    }

    fun canSeeCrystalPoint(player: LocalPlayer, crystal: EndCrystal, tx: Double, ty: Double, tz: Double): Boolean =
        canSeePoint(player, crystal.boundingBox, tx, ty, tz)

    fun canSeePoint(player: LocalPlayer, box: AABB, tx: Double, ty: Double, tz: Double): Boolean {
        val eye = player.getEyePosition(1f)
        // An eye already inside the box is settled here rather than by clip.
        if (box.contains(eye)) return true
        val d = Vec3(tx - eye.x, ty - eye.y, tz - eye.z)
        if (d.lengthSqr() < 1e-8) return false
        // The ray runs the full interaction range along the direction, not just to the target
        // point.
        return box.clip(eye, eye.add(d.normalize().scale(player.entityInteractionRange()))).isPresent
    }

    fun canSeeAlongRotation(player: LocalPlayer, box: AABB, range: Double): Boolean {
        val aim = RotationManager.aimVector ?: return false
        val rot = aim
        val eye = player.getEyePosition(1f)
        if (box.contains(eye)) return true
        val dir = Entity.calculateViewVector(rot.y, rot.x)
        return box.clip(eye, eye.add(dir.scale(range))).isPresent
    }

    /**
     * Result of a placement search: the aimed position and the clicked face.
     */
    class PlaceResult(val pos: Vec3, val face: Direction)

    /**
     * Only faces whose plane the point is strictly beyond, so at most three; a point inside or on
     * the planes gives none.
     */
    fun exposedFaces(vec: Vec3, pos: BlockPos): List<Direction> {
        val faces = ArrayList<Direction>(3)
        for (face in Direction.entries) {
            val exposed = when (face) {
                Direction.UP -> vec.y > pos.y.toDouble() + ONE
                Direction.DOWN -> vec.y < pos.y.toDouble()
                Direction.NORTH -> vec.z < pos.z
                Direction.SOUTH -> vec.z > pos.z.toDouble() + ONE
                Direction.WEST -> vec.x < pos.x
                Direction.EAST -> vec.x > pos.x.toDouble() + ONE
            }
            if (exposed) faces += face
        }
        return faces
    }

    /**
     * Closest reachable hit on [pos] among sampled points of the block. When
     * [ray] is set, only faces exposed to the eye are accepted.
     */
    fun findBestPlacement(
        player: LocalPlayer,
        level: Level,
        pos: BlockPos,
        range: Float,
        ray: Boolean,
        blockedTopKeys: LongOpenHashSet,
    ): PlaceResult? {
        val vec = player.getEyePosition()
        val faces = exposedFaces(vec, pos)
        var best: PlaceResult? = null
        var bestDist = Double.MAX_VALUE
        // 2 x 3 x 2 = 12 sample points, inset 0.1 from the edges.
        for (ox in OFFSETS_XZ) for (oy in OFFSETS_Y) for (oz in OFFSETS_XZ) {
            val target = Vec3(pos.x + ox, pos.y + oy, pos.z + oz)
            val hit = level.clip(ClipContext(vec, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            // Range is measured to the sample point, not to where the ray hit.
            if (target.distanceTo(vec) > range) continue
            val p: PlaceResult = when {
                // Nothing in the way, so the top face is assumed.
                hit.type == HitResult.Type.MISS -> PlaceResult(target, Direction.UP)
                hit.blockPos == pos -> PlaceResult(hit.location, hit.direction)
                else -> topFaceHit(vec, target, pos, hit, blockedTopKeys) ?: continue
            }
            if (ray && p.face !in faces) continue
            val d = p.pos.distanceTo(vec)
            if (d < bestDist) { bestDist = d; best = p }
        }
        return best
    }

    /**
     * Center of the exposed face of [pos] nearest to [vec], or of the top
     * face when no face is exposed.
     */
    fun nearestFacePlacement(vec: Vec3, pos: BlockPos): PlaceResult {
        val base = Vec3.atCenterOf(pos)
        val best = exposedFaces(vec, pos)
            .minByOrNull { vec.distanceToSqr(base.relative(it, HALF)) }
            ?: Direction.UP
        return PlaceResult(base.relative(best, HALF), best)
    }

    private fun topFaceHit(vec: Vec3, target: Vec3, pos: BlockPos, result: BlockHitResult, blockedTopKeys: LongOpenHashSet): PlaceResult? {
        if (result.type != HitResult.Type.BLOCK) return null
        // Only a block directly above pos whose key is in blockedTopKeys may stand in for a hit on
        // pos.
        if (result.blockPos != pos.above() || result.blockPos.asLong() !in blockedTopKeys) return null
        // Clips from target back toward the eye, so the hit lands on the far side of the blocking
        // block as seen from the eye.
        val hit = AABB(result.blockPos).clip(target, vec).orElse(null) ?: return null
        val diff = hit.y - (pos.y.toDouble() + ONE)
        // Accepted only on the plane y + 1 (within 1e-6), where the block above meets the top of
        // pos.
        if (diff !in -EPSILON..EPSILON) return null
        return PlaceResult(hit, Direction.UP)
    }
}
