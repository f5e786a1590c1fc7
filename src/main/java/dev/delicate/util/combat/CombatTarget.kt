/*
 * Holds mutable state for one living-entity combat target, with a null-safe liveness check and a
 * reset that keeps category and offsets.
 */
package dev.delicate.util.combat

import net.minecraft.world.entity.LivingEntity

class CombatTarget {

    var target: LivingEntity? = null
    var targetType: EntityCategory = EntityCategory.PLAYER
    var reach: Double = 0.0
    var width: Float = 0.0f
    var height: Float = 0.0f
    var attackCount: Int = 0
    var active: Boolean = false
    var offsetX: Double = 0.0
    var offsetY: Double = 0.0
    var offsetZ: Double = 0.0

    /**
     * Adds width and height, so 0.6 and 1.8 give 2.4.
     */
    fun getTotalExtent(): Float = width + height

    /**
     * False when target is null.
     */
    val isTargetAlive: Boolean
        get() = target?.isAlive == true

    // Clears the target state; targetType and the offsets are kept.
    fun reset() {
        target = null
        reach = 0.0
        width = 0.0f
        height = 0.0f
        attackCount = 0
        active = false
    }

}
