package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.entity.ProjectileSync
import dev.delicate.util.player.StrafeDirectionFinder
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.arrow.AbstractArrow
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

/**
 * Sidesteps arrows (and other projectiles) that are predicted to hit the
 * player, by steering movement input.
 *
 * Each incoming projectile is simulated forward along its predicted flight
 * path ([ProjectileSync]) against the player's bounding box. When a hit is
 * predicted, the player steps perpendicular to the projectile's travel
 * direction, preferring the side of its path the player already stands on.
 *
 * By default only arrows trigger a dodge; [allProjectiles] extends that to
 * tridents, snowballs, eggs, ender pearls and thrown potions.
 */
class ArrowDodge : Module(
    name = "ArrowDodge",
    description = "Sidesteps arrows and other projectiles about to hit you, using only your movement keys",
    category = ModuleCategory.COMBAT
) {
    private val allProjectiles = boolSetting(
        "All Projectiles",
        "Also dodge tridents, snowballs, eggs, pearls and thrown potions, not just arrows",
        false
    )
    private val ignoreOwn = boolSetting("Ignore Own", "Leave projectiles you shot yourself alone", true)
    private val ignoreFriends = boolSetting("Ignore Friends", "Leave projectiles your friends shot alone", true)
    private val lookAhead = intSetting(
        "Look Ahead", "Ticks of flight checked for a hit", 12, 3, 40
    )
    private val groundOnly = boolSetting(
        "Ground Only", "Only dodge with your feet on the ground", false
    )

    private var targetYaw = 0f
    private var targetPitch = 0f
    private var rotationTicks = 0

    override fun onEnable() {
        // The count is reset so that a steer left over from an earlier session is not replayed.
        rotationTicks = 0
        EventBus.register(this@ArrowDodge, MinecraftUpdateEvent::class, 0) { onPlayerUpdate(it) }
        EventBus.register(this@ArrowDodge, MovementInputEvent::class, 0) { onRotation(it) }
    }

    override fun onDisable() {
        rotationTicks = 0
    }

    private fun dodgeProjectiles(player: LocalPlayer, level: Level) {
        // Riding or gliding players are never steered, whatever the settings say.
        if (groundOnly.value && !player.onGround()) return
        if (player.isPassenger || player.isFallFlying) return

        // The box grows 0.3 on every side, so a 0.6-wide box becomes 1.2 wide.
        val box = player.boundingBox.inflate(HITBOX_INFLATE)

        for (projectile in level.getEntitiesOfClass(
            Projectile::class.java,
            player.boundingBox.inflate(PROJECTILE_SEARCH_RANGE)
        )) {
            if (!isThreat(player, projectile)) continue
            val velocity = projectile.deltaMovement
            // A squared speed of 0.01 means projectiles slower than 0.1 blocks per tick are
            // skipped.
            if (velocity.lengthSqr() < MIN_SPEED_SQR) continue
            if (!willHit(level, projectile, box)) continue

            sideStep(player, level, projectile.position(), velocity)
            // Only the first threatening projectile found this tick steers. Later ones wait until
            // the next update.
            return
        }
    }

    private fun isThreat(player: LocalPlayer, projectile: Projectile): Boolean {
        if (projectile !is AbstractArrow && !allProjectiles.value) return false
        val owner = projectile.owner
        if (ignoreOwn.value && owner === player) return false
        if (ignoreFriends.value && owner is Player && FriendRegistry.containsFriend(owner.uuid)) return false
        return true
    }

    /** Simulates up to [lookAhead] ticks of [projectile]'s flight against [box], stopping at the first block. */
    private fun willHit(level: Level, projectile: Projectile, box: AABB): Boolean {
        // The simulation starts from the tracker's predicted position, not the current one, and
        // steps with the current velocity.
        var position = ProjectileSync.position(projectile)
        var velocity = projectile.deltaMovement
        val gravity = projectile.gravity

        repeat(lookAhead.value) {
            val next = position.add(velocity)
            // A segment that reaches the player box counts as a hit even if a block also lies on
            // that same segment, because the block clip is only checked afterwards.
            if (box.contains(position) || box.clip(position, next).isPresent) return true
            val block = level.clip(
                ClipContext(
                    position, next,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    projectile
                )
            )
            // Once the path meets a block collider, the projectile counts as a miss, even if later
            // ticks would have reached the player.
            if (block.type == HitResult.Type.BLOCK) return false
            position = next
            // Drag is applied before gravity. A vertical speed of 0 with gravity 0.05 becomes
            // -0.05 after one tick.
            velocity = velocity.scale(AIR_DRAG).add(0.0, -gravity, 0.0)
        }
        return false
    }

    /** Steers the player perpendicular to the threat, preferring the side of its path the player stands on. */
    private fun sideStep(player: LocalPlayer, level: Level, threatPos: Vec3, threatVel: Vec3) {
        // Perpendicular to the threat's travel: (dx, dz) -> (-dz, dx).
        val perpendicular = Vec3(-threatVel.z, 0.0, threatVel.x).normalize()

        // The player's offset from the projectile is projected onto the perpendicular. A result of
        // exactly zero picks the positive side.
        val sign = if (player.position().subtract(threatPos).dot(perpendicular) >= 0) 1.0 else -1.0
        // The preferred side is tried first, then the opposite side.
        val candidates = arrayOf(perpendicular.scale(sign), perpendicular.scale(-sign))

        // If neither side passes the safety check, the player is not steered this tick.
        val direction = candidates.firstOrNull { isSafeStep(player, level, it) } ?: return

        // Translate the chosen world-space step into the values fed to the movement input.
        val profile = RotationManager.getRenderYaw(player)
        val (yaw, pitch) = StrafeDirectionFinder.findBestStrafeDirection(profile, direction)
        targetYaw = yaw
        targetPitch = pitch
        // A new threat overwrites the targets and restarts the count, so the steer lasts 3 input
        // events after the latest dodge.
        rotationTicks = MAX_ROTATION_TICKS
    }

    /** True if stepping [direction] keeps the player inside passable space standing on a floor. */
    private fun isSafeStep(player: LocalPlayer, level: Level, direction: Vec3): Boolean {
        val stepped = player.boundingBox.move(direction.scale(SIDE_STEP_DISTANCE))
        if (!level.noCollision(player, stepped)) return false

        val below = BlockPos.containing(
            stepped.center.x,
            stepped.minY - GROUND_CHECK_OFFSET,
            stepped.center.z
        )
        // Any non-empty collision shape under the stepped box's centre counts as floor. The edges
        // of the box are not probed.
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty
    }

    private fun onPlayerUpdate(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        dodgeProjectiles(player, level)
    }

    private fun onRotation(event: MovementInputEvent) {
        // The count drops once per input event and stops overriding at zero.
        if (rotationTicks <= 0) return
        rotationTicks--
        // Overrides the movement input while the steer lasts.
        event.moveForward = targetYaw
        event.moveStrafe = targetPitch
    }

    private companion object {
        /** Radius around the player searched for projectiles. */
        const val PROJECTILE_SEARCH_RANGE = 48.0

        /** Inflation applied to the player's hitbox so near-misses still trigger a step. */
        const val HITBOX_INFLATE = 0.3

        /** Squared speed below which a projectile is ignored. */
        const val MIN_SPEED_SQR = 0.01

        /** Per-tick velocity multiplier used in the flight simulation. */
        const val AIR_DRAG = 0.99

        /** Ticks the steer is held. */
        const val MAX_ROTATION_TICKS = 3

        /** Distance of a sidestep, in blocks. */
        const val SIDE_STEP_DISTANCE = 0.6

        /** How far below the stepped hitbox to look when confirming there is floor to stand on. */
        const val GROUND_CHECK_OFFSET = 0.5
    }
}
