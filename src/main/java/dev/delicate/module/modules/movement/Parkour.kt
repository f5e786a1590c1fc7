package dev.delicate.module.modules.movement

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.player.Edges

/** Jumps the player automatically when they reach the edge of a block, like pressing jump yourself. */
class Parkour : Module(
    name = "Parkour",
    description = "Jumps automatically at the very edge of a block",
    category = Category.MOVEMENT,
) {
    private val onlySprinting = bool(
        "Only Sprinting",
        description = "Only jump while sprinting",
        default = true,
    )

    private val lead = float(
        "Lead",
        description = "Ticks of motion ahead to judge the edge by; more jumps earlier",
        default = 1f,
        min = 0.5f,
        max = 2f,
    )

    private val minDrop = float(
        "Min Drop",
        description = "Only jump at drops deeper than this; 0.5 also jumps off slabs and stairs",
        default = 0.6f,
        min = 0.5f,
        max = 2f,
    )

    override fun onEnable() {
        onEvent<MovementInputEvent> {
            // holding jump or sneak already acts, and riding / swimming / climbing keep their own rules
            if (!it.hasInput || it.sneak || it.jump) return@onEvent
            val player = mc.player ?: return@onEvent
            if (!player.onGround() || player.isPassenger || player.isInWater || player.onClimbable()) return@onEvent
            if (onlySprinting.value && !player.isSprinting && !it.sprint) return@onEvent

            val (dx, dz) = Edges.nextStep(player, it.forward, it.sideways, lead.value)
            if (Edges.wouldFall(player, dx, dz, minDrop.value)) it.jump = true
        }
    }
}
