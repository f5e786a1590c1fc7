package dev.delicate.util.player

import dev.delicate.DelicateMod
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

/** Stable entity-aim helper for actions that need to settle on one target before firing. */
class EntityAim(private val owner: Any, private val holdTicks: Int = 20) {

    var target: Entity? = null
        private set
    private var ticks = 0

    fun setTarget(entity: Entity) {
        target = entity
        ticks = 0
        aimAt(entity)
    }

    fun trackTarget(
        player: LocalPlayer,
        range: Double,
        predicate: (Entity) -> Boolean,
        onHit: (Entity) -> Unit,
    ): Boolean {
        val tgt = target ?: return false
        // range is compared against a squared distance, so 3 blocks means passing 9.0.
        if (!tgt.isAlive || player.distanceToSqr(tgt) > range || !predicate(tgt)) {
            reset()
            return false
        }

        // The first call makes ticks 1, so the target is dropped on call holdTicks + 1 if rotation
        // never settles.
        ticks++
        if (ticks > holdTicks) {
            reset()
            return false
        }

        aimAt(tgt)
        // Returns true while still turning. onHit runs only once the rotation is stable.
        if (!RotationManager.isStableFor(owner)) return true

        onHit(tgt)
        // Resetting after the hit fires onHit once per target and releases the rotation.
        reset()
        return true
    }

    fun reset() {
        target = null
        ticks = 0
        RotationManager.removeTarget(owner)
    }

    private fun aimAt(entity: Entity) {
        val player = DelicateMod.mc.player ?: return
        // Aims at the entity's vertical midpoint: feet y plus half its height.
        val point = entity.run { Vec3(x, y + bbHeight * 0.5, z) }
        val (yaw, pitch) = RotationMath.getAngleTo(player.eyePosition, point)
        RotationManager.updateTarget(owner, yaw, pitch)
    }
}
