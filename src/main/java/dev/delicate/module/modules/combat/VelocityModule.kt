package dev.delicate.module.modules.combat

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory

/**
 * Keeps other entities and fishing rods from moving you.
 */
class VelocityModule : Module(
    "Velocity",
    "Stops other entities from pushing you and fishing rods from pulling you",
    ModuleCategory.COMBAT,
) {
    val noEntityPush = boolSetting("No Entity Push", "Other entities do not push you", true)

    private val noFishingPull = boolSetting("No Fishing Pull", "Fishing rods do not pull you", true)

    /** Whether a fishing rod's pull on you is to be cancelled. */
    fun isFishingPullBlocked(): Boolean = isEnabled && noFishingPull.value
}
