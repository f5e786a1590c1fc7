package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.NoFallModule
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.combat.SafeSpots
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

/**
 * Speeds up a fall once it has begun, either by adding downward speed every
 * tick or by dropping at Max Speed at once.
 */
class FastFall : Module(
    name = "FastFall",
    description = "Falls faster once you are already on the way down (not Grim)",
    category = ModuleCategory.MOVEMENT,
    0
) {
    private val modeSetting = enumSetting(
        "Mode",
        listOf(MODE_ACCELERATE, MODE_SNAP),
        default = 0,
        description = "Accelerate adds speed every tick; Snap drops at Max Speed at once"
    )

    val accelerationSetting: FloatSetting = floatSetting(
        "Acceleration", "Extra downward velocity per tick",
        default = 0.15f, min = 0.01f, max = 1f
    ).visibleIf { modeSetting.mode == MODE_ACCELERATE }

    val maxSpeedSetting = floatSetting(
        "Max Speed", "Cap on downward velocity", default = 1.5f, min = 0.2f, max = 4f
    )

    val requireNoFallSetting = boolSetting(
        "Require NoFall", "Only work while NoFall is enabled", default = true
    )

    val minFallSetting = floatSetting(
        "Min Fall", "Blocks fallen before it engages", default = 0.5f, min = 0f, max = 8f
    )

    private val maxHeightSetting = intSetting(
        "Max Height", "Only when the ground is at most this far below. 0 is any height",
        default = 0, min = 0, max = 32
    )

    private val onlyHoleSetting = boolSetting(
        "Only Hole",
        "Only when you are falling into a hole, to drop into it before anyone can stop you",
        default = false
    )

    override fun onEnable() {
        onEvent<MovementInputEvent> { onMotion(this, it) }
    }

    private fun isAboveHole(player: LocalPlayer): Boolean {
        val level = player.level()
        val maxDepth = if (maxHeightSetting.value > 0) maxHeightSetting.value else MAX_HOLE_DEPTH
        // Start from the block just below the player's feet
        val probeBelow = BlockPos.containing(player.x, player.y - 0.01, player.z)
        for (depth in 0..maxDepth) {
            val foot = probeBelow.below(depth)
            if (!SafeSpots.isSolid(level, foot)) continue
            // The ground found has to be within the depth limit
            if (player.y - (foot.y + 1) > maxDepth) return false
            if (onlyHoleSetting.value) {
                // The spot above the ground has to be enclosed
                val stand = foot.above()
                if (!SafeSpots.isFullyEnclosed(level, stand)) return false
            }
            return true
        }
        // No ground within the depth limit
        return false
    }

    private companion object {
        const val MODE_ACCELERATE = "Accelerate"
        const val MODE_SNAP = "Snap"

        // Depth searched for ground when Max Height is 0
        const val MAX_HOLE_DEPTH = 32

        private fun onMotion(mod: FastFall, event: MovementInputEvent) {
            val player = mod.mc.player ?: return

            if (mod.requireNoFallSetting.value) {
                val noFall = ModuleRegistry.findModuleByClass(NoFallModule::class.java)
                if (noFall == null || !noFall.isEnabled) return
            }

            // Only while actually falling on foot
            if (player.onGround() || player.isPassenger) return
            if (player.abilities.flying || player.isFallFlying) return
            if (player.isInWater || player.isInLava) return
            if (player.onClimbable()) return
            // Short drops are left alone
            if (player.fallDistance < mod.minFallSetting.value) return

            val motion = player.deltaMovement
            // Only while moving down
            if (motion.y >= 0) return
            if (mod.maxHeightSetting.value > 0 || mod.onlyHoleSetting.value) {
                if (!mod.isAboveHole(player)) return
            }

            val y = if (mod.modeSetting.mode == MODE_SNAP) {
                -mod.maxSpeedSetting.value.toDouble()
            } else {
                // Adding to the velocity rather than setting it keeps the
                // speed gravity already gave
                (motion.y - mod.accelerationSetting.value)
                    .coerceAtLeast(-mod.maxSpeedSetting.value.toDouble())
            }

            player.deltaMovement = Vec3(motion.x, y, motion.z)
        }
    }
}
