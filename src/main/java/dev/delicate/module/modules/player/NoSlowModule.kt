package dev.delicate.module.modules.player

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting

/** Keeps slime blocks from slowing you down or bouncing you back up. */
class NoSlowModule : Module(
    name = "NoSlow",
    description = "Walk over slime blocks at full speed and land on them without bouncing",
    category = ModuleCategory.PLAYER
) {
    val slime: BooleanSetting = boolSetting("Slime", "Walk over slime blocks without slowing down", true)
    private val noBounce: BooleanSetting = boolSetting("No Bounce", "Land on slime blocks and beds without bouncing", false)

    /** Whether a landing should not bounce the player back up. */
    fun shouldNoBounce(): Boolean = isEnabled && noBounce.value
}
