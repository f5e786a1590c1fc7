/*
 * Holds ordered placement steps with an optional anchor; stepCount counts only floating steps.
 */
package dev.delicate.util.world.wither

import net.minecraft.core.BlockPos

class WitherPlan(val steps: List<PlaceAnchor>, val anchor: BlockPos? = null) {
    val stepCount: Int = steps.count { it.isFloating }
}
