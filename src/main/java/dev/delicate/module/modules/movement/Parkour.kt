package dev.delicate.module.modules.movement

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.util.player.Edges

/** Jumps the player automatically when they reach the edge of a block, like pressing jump yourself. */
class Parkour : Module(
    name = "Parkour",
    description = "Jumps automatically at the very edge of a block",
    category = ModuleCategory.MOVEMENT,
) {
    private val onlySprinting = boolSetting(
        "Only Sprinting",
        description = "Only jump while sprinting",
        default = true,
    )

    private val lead = floatSetting(
        "Lead",
        description = "Ticks of motion ahead to judge the edge by; more jumps earlier",
        default = 1f,
        min = 0.5f,
        max = 2f,
    )

    private val minDrop = floatSetting(
        "Min Drop",
        description = "Only jump at drops deeper than this; 0.5 also jumps off slabs and stairs",
        default = 0.6f,
        min = 0.5f,
        max = 2f,
    )

    override fun onEnable() {
        onEvent<MovementInputEvent> {
            // holding jump or sneak already acts, and riding / swimming / climbing keep their own rules
            if (!it.hasMovement() || it.isSneaking || it.isJumping) return@onEvent
            val player = mc.player ?: return@onEvent
            if (!player.onGround() || player.isPassenger || player.isInWater || player.onClimbable()) return@onEvent
            if (onlySprinting.value && !player.isSprinting && !it.isSprinting) return@onEvent

            val (dx, dz) = Edges.nextStep(player, it.moveForward, it.moveStrafe, lead.value)
            if (Edges.wouldFall(player, dx, dz, minDrop.value)) it.isJumping = true
        }
    }
}
