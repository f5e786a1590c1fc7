package dev.delicate.util.combat.crystal

import dev.delicate.util.combat.DamageManager
import dev.delicate.util.entity.MotionPrediction

import kotlin.math.sqrt

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Estimates crystal damage against a target at its predicted position.
 */
object DamageEstimator {

    /** Below this prediction radius the extra samples are skipped. */
    private const val SETTLED_RADIUS = 0.12

    /** Damage bound under which incidental damage counts as zero. */
    private const val INCIDENTAL_FLOOR = 1.0f

    /**
     * Fills [out] with the damage of a crystal at [crystal] against the target predicted [horizon]
     * ticks out. When [detailed] and the prediction is not settled, the current box and a box moved
     * away from the crystal are sampled as well and blended by the prediction's confidence.
     */
    fun estimate(
        target: TargetView,
        crystal: Vec3,
        horizon: Int,
        detailed: Boolean,
        out: DamageEstimate,
        removed: BlockPos? = null,
    ) {
        val entity = target.entity
        val prediction: MotionPrediction = target.at(horizon)
        val predicted = prediction.box(entity)
        // Raw damage is kept for out.raw; only the defended value feeds the bounds.
        val raw = DamageManager.crystalRawAt(crystal, entity, predicted, removed = removed)
        val pessimistic = DamageManager.afterDefenses(entity, raw)
        out.raw = raw
        out.expected = pessimistic
        out.min = pessimistic
        out.max = pessimistic
        out.samples = 1
        // With one sample expected, min and max are all the predicted-box damage.
        if (!detailed || prediction.radius < SETTLED_RADIUS) return
        val now = DamageManager.crystalDamageAt(crystal, entity, entity.boundingBox, removed = removed)
        val away = DamageManager.crystalDamageAt(
            crystal, entity, awayBox(predicted, crystal, prediction.radius), removed = removed,
        )
        // Trust the predicted box by the prediction's confidence; the rest goes to the other two samples.
        val conf = prediction.confidence
        // Confidence 0.8, predicted 10, now 8, away 6 gives 8 + 7 × 0.2 = 9.4.
        out.expected = pessimistic * conf + (now + away) * 0.5f * (1f - conf)
        out.min = minOf(pessimistic, now, away)
        out.max = maxOf(pessimistic, now, away)
        out.samples = 3
    }

    /** The box moved [distance] horizontally away from the crystal. */
    private fun awayBox(box: AABB, crystal: Vec3, distance: Double): AABB {
        val dx = box.center.x - crystal.x
        val dz = box.center.z - crystal.z
        val length = sqrt(dx * dx + dz * dz)
        // A crystal straight above or below gives no horizontal direction, so the box stays put.
        if (length < 1e-4) return box
        return box.move(dx / length * distance, 0.0, dz / length * distance)
    }

    /**
     * Damage a crystal at [crystal] would deal to [entity] at its current box; 0 when the damage bound
     * is below [INCIDENTAL_FLOOR].
     */
    fun incidental(entity: LivingEntity, crystal: Vec3): Float {
        // The bound is checked first so the full damage is computed only when it could reach 1.
        if (DamageManager.crystalDamageBound(crystal, entity, entity.boundingBox) < INCIDENTAL_FLOOR) return 0f
        return DamageManager.crystalDamageAt(crystal, entity, entity.boundingBox)
    }
}
