package dev.delicate.util.combat.crystal

import dev.delicate.util.rotation.RotationManager

import it.unimi.dsi.fastutil.longs.LongOpenHashSet

import kotlin.math.sqrt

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

object CrystalGeometry {
    private const val CRYSTAL_HALF_WIDTH = 1.0
    private const val CRYSTAL_HEIGHT = 2.0

    /** Aim offset off an exposed face's edge, so a click never sits on the rim. */
    private const val FACE_INSET = 0.1

    /** Grid steps per axis when searching the base top for a shared look. */
    private const val FACE_STEPS = 4

    private const val AIM_MARGIN = 0.15
    private const val FACE_EPSILON = 1e-6

    class Click(val hit: Vec3, val face: Direction)

    private val SAMPLE_SIDE = doubleArrayOf(FACE_INSET, 1.0 - FACE_INSET)
    /**
     * 2 × 3 × 2 gives 12 sample points per block; 0.995 samples just under the top face.
     */
    private val SAMPLE_HEIGHT = doubleArrayOf(FACE_INSET, 1.0 - FACE_INSET, 0.995)

    /** Scratch position reused for block lookups. */
    private val cursor = BlockPos.MutableBlockPos()

    /** Whether the block is a crystal base: obsidian or bedrock. */
    fun isBaseBlock(world: net.minecraft.world.level.Level, x: Int, y: Int, z: Int): Boolean {
        /**
         * cursor is shared by every call on this object, so results that depend on it must not be
         * kept across calls.
         */
        val block = world.getBlockState(cursor.set(x, y, z)).block
        return block == Blocks.OBSIDIAN || block == Blocks.BEDROCK
    }

    /** Whether the block at [pos] is fire or soul fire. */
    fun isFire(world: Level, pos: BlockPos): Boolean {
        val state = world.getBlockState(pos)
        return state.`is`(Blocks.FIRE) || state.`is`(Blocks.SOUL_FIRE)
    }

    /** The hitbox of a crystal sitting on this base. */
    fun crystalEntityBox(baseX: Int, baseY: Int, baseZ: Int) = AABB(
        baseX - CRYSTAL_HALF_WIDTH + 0.5, baseY + 1.0, baseZ - CRYSTAL_HALF_WIDTH + 0.5,
        baseX + CRYSTAL_HALF_WIDTH + 0.5, baseY + 1.0 + CRYSTAL_HEIGHT, baseZ + CRYSTAL_HALF_WIDTH + 0.5
    )

    /** The 1×2×1 column above the base that a placed crystal occupies. */
    fun placementBox(baseX: Int, baseY: Int, baseZ: Int) = AABB(
        baseX.toDouble(), (baseY + 1).toDouble(), baseZ.toDouble(),
        baseX + 1.0, baseY + 1.0 + CRYSTAL_HEIGHT, baseZ + 1.0
    )

    /**
     * Whether the base block can be clicked: with Strict Direction the eye
     * must be above the base top, then either the vanilla block interaction
     * range or the configured place range decides.
     */
    fun canReachBase(player: LocalPlayer, baseX: Int, baseY: Int, baseZ: Int, config: CrystalConfig): Boolean {
        // Strict Direction needs the eye above the top face.
        if (config.strictDirection && player.eyeY < baseY + 1.0) return false
        if (config.vanillaReach) return player.isWithinBlockInteractionRange(cursor.set(baseX, baseY, baseZ), 0.0)
        val dx = baseX + 0.5 - player.x
        val dy = (baseY + 1.0) - player.eyeY
        val dz = baseZ + 0.5 - player.z
        // The distance is measured from the eye to the top face center and compared squared.
        return dx * dx + dy * dy + dz * dz <= config.placeRange * config.placeRange
    }

    /**
     * Whether a crystal placed on this base could be attacked: the vanilla
     * entity interaction range against its future hitbox, or the configured
     * break range from the eye to the hitbox center.
     */
    fun canReachFutureCrystal(
        player: LocalPlayer,
        baseX: Int,
        baseY: Int,
        baseZ: Int,
        config: CrystalConfig
    ): Boolean {
        val box = crystalEntityBox(baseX, baseY, baseZ)
        if (config.vanillaReach) return player.isWithinEntityInteractionRange(box, 0.0)
        return box.center.distanceToSqr(player.eyePosition) <= config.breakRange * config.breakRange
    }

    /**
     * View test: the angle between the view vector and the given point
     * against [CrystalConfig.viewCos]. At -1 or below it never cuts.
     */
    fun inView(player: LocalPlayer, config: CrystalConfig, x: Double, y: Double, z: Double): Boolean {
        if (config.viewCos <= -1.0) return true
        val dx = x - player.x
        val dy = y - player.eyeY
        val dz = z - player.z
        val lengthSq = dx * dx + dy * dy + dz * dz
        // A point at the eye has no direction and passes.
        if (lengthSq < 1e-8) return true
        val look = player.getViewVector(1f)
        // This compares dot and viewCos × length instead of dividing by the length; the look
        // vector is unit length. A viewCos of 0.5 accepts points within 60° of the view.
        return dx * look.x + dy * look.y + dz * look.z >= config.viewCos * sqrt(lengthSq)
    }

    /** The point on the base top nearest the eye, kept inset from the edges. */
    fun topFacePoint(player: LocalPlayer, baseX: Int, baseY: Int, baseZ: Int): Vec3 {
        val eye = player.eyePosition
        return Vec3(
            eye.x.coerceIn(baseX + FACE_INSET, baseX + 1.0 - FACE_INSET),
            baseY + 1.0,
            eye.z.coerceIn(baseZ + FACE_INSET, baseZ + 1.0 - FACE_INSET)
        )
    }

    /** [sharedFaceAim] against the bounds of an existing crystal. */
    fun sharedFaceAim(player: LocalPlayer, baseX: Int, baseY: Int, baseZ: Int, crystal: EndCrystal): Vec3? =
        sharedFaceAim(player, baseX, baseY, baseZ, crystal.boundingBox)

    /**
     * A base-top aim whose ray also passes through [box]: the nearest top
     * point if it does, otherwise the grid point closest to it that does.
     */
    fun sharedFaceAim(player: LocalPlayer, baseX: Int, baseY: Int, baseZ: Int, box: AABB): Vec3? {
        // Deflating by 0.15 keeps the accepted rays well inside the box, not grazing its edge.
        val inner = box.deflate(AIM_MARGIN)
        val near = topFacePoint(player, baseX, baseY, baseZ)
        // The nearest top point is preferred; the grid is searched only when its ray misses.
        if (sharesLook(player, inner, near.x, near.y, near.z)) return near
        var best: Vec3? = null
        var bestDistance = Double.MAX_VALUE
        val span = 1.0 - 2 * FACE_INSET
        for (kx in 0..FACE_STEPS) for (kz in 0..FACE_STEPS) {
            // The span is 0.8 over 4 steps, so offsets run 0.1, 0.3, 0.5, 0.7, 0.9: 25 grid
            // points.
            val x = baseX + FACE_INSET + span * kx / FACE_STEPS
            val z = baseZ + FACE_INSET + span * kz / FACE_STEPS
            if (!sharesLook(player, inner, x, baseY + 1.0, z)) continue
            val distance = (x - near.x) * (x - near.x) + (z - near.z) * (z - near.z)
            if (distance < bestDistance) {
                bestDistance = distance
                best = Vec3(x, baseY + 1.0, z)
            }
        }
        return best
    }

    /**
     * Whether the ray from the eye toward the aim passes through the crystal
     * bounds within the player's entity interaction range.
     */
    fun sharesLook(player: LocalPlayer, crystal: EndCrystal, aimX: Double, aimY: Double, aimZ: Double): Boolean =
        sharesLook(player, crystal.boundingBox, aimX, aimY, aimZ)

    /** [crystal]-free form of the ray test, over an arbitrary box. */
    fun sharesLook(player: LocalPlayer, box: AABB, aimX: Double, aimY: Double, aimZ: Double): Boolean {
        val eye = player.getEyePosition(1f)
        // An eye inside the box counts as a hit, since a clip that starts inside the box does not
        // report it.
        if (box.contains(eye)) return true
        val direction = Vec3(aimX - eye.x, aimY - eye.y, aimZ - eye.z)
        // A zero-length direction cannot be normalized.
        if (direction.lengthSqr() < 1e-8) return false
        // The ray always runs the full entity interaction range, however close the aim point is.
        return box.clip(eye, eye.add(direction.normalize().scale(player.entityInteractionRange()))).isPresent
    }

    /** Whether the currently held look ray hits [box] within [range]. */
    fun heldLookMeets(player: LocalPlayer, box: AABB, range: Double): Boolean {
        val look = RotationManager.heldLook() ?: return false
        val eye = player.getEyePosition(1f)
        if (box.contains(eye)) return true
        // The held look keeps yaw in x and pitch in y, and calculateViewVector takes pitch first.
        return box.clip(eye, eye.add(Entity.calculateViewVector(look.y, look.x).scale(range))).isPresent
    }

    /** Faces of the block whose outer side the eye is on. */
    fun visibleFaces(eye: Vec3, pos: BlockPos): List<Direction> {
        val faces = ArrayList<Direction>(3)
        for (direction in Direction.entries) {
            // An eye exactly on a face plane does not count as outside it.
            val outside = when (direction) {
                Direction.UP -> eye.y > pos.y + 1.0
                Direction.DOWN -> eye.y < pos.y
                Direction.NORTH -> eye.z < pos.z
                Direction.SOUTH -> eye.z > pos.z + 1.0
                Direction.WEST -> eye.x < pos.x
                Direction.EAST -> eye.x > pos.x + 1.0
            }
            if (outside) faces += direction
        }
        return faces
    }

    /**
     * The nearest click on [pos] among sampled points within [range]: a ray
     * reaching open air clicks the top, a ray hitting the block uses the hit
     * face, and a ray blocked by a [stopped] block above may pass through it.
     * With [strict], only faces the eye can see are kept.
     */
    fun aimPoint(
        player: LocalPlayer,
        world: Level,
        pos: BlockPos,
        range: Float,
        strict: Boolean,
        stopped: LongOpenHashSet
    ): Click? {
        val eye = player.eyePosition
        val faces = visibleFaces(eye, pos)
        var best: Click? = null
        var bestDistance = Double.MAX_VALUE
        for (sx in SAMPLE_SIDE) for (sy in SAMPLE_HEIGHT) for (sz in SAMPLE_SIDE) {
            val point = Vec3(pos.x + sx, pos.y + sy, pos.z + sz)
            val hit = world.clip(ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            // The reach test uses the sample point, not the hit location.
            if (point.distanceTo(eye) > range) continue
            val click = when {
                // A miss means nothing collides between the eye and the sample point, so it clicks
                // the top face whatever its height.
                hit.type == HitResult.Type.MISS -> Click(point, Direction.UP)
                hit.blockPos == pos -> Click(hit.location, hit.direction)
                else -> throughStopped(eye, point, pos, hit, stopped) ?: continue
            }
            if (strict && click.face !in faces) continue
            val distance = click.hit.distanceTo(eye)
            if (distance < bestDistance) {
                bestDistance = distance
                best = click
            }
        }
        return best
    }

    /**
     * A click through a [stopped] block directly above [pos]: kept only when
     * the ray leaves that block exactly at the base top.
     */
    private fun throughStopped(
        eye: Vec3,
        point: Vec3,
        pos: BlockPos,
        hit: BlockHitResult,
        stopped: LongOpenHashSet
    ): Click? {
        if (hit.type != HitResult.Type.BLOCK) return null
        // Entries in stopped are BlockPos.asLong keys, and only the block directly above pos may
        // be passed through.
        if (hit.blockPos != pos.above() || hit.blockPos.asLong() !in stopped) return null
        // Clipping from the sample point back toward the eye finds where the eye-to-point ray
        // leaves the stopped block.
        val exit = AABB(hit.blockPos).clip(point, eye).orElse(null) ?: return null
        // The exit must lie within 1e-6 of the base top plane (pos.y + 1); an exit through a side
        // of the stopped block is rejected.
        return if (exit.y - (pos.y + 1.0) in -FACE_EPSILON..FACE_EPSILON) Click(exit, Direction.UP) else null
    }
}
