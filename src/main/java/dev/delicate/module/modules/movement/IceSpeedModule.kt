package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.player.MotionUtil
import dev.delicate.util.rotation.RotationManager
import net.minecraft.core.BlockPos
import net.minecraft.tags.BlockTags

class IceSpeedModule : Module(
    name = "IceSpeed",
    description = "Fast, grippy movement on ice (not Grim)",
    category = ModuleCategory.MOVEMENT,
) {

    private val speed = floatSetting(
        "Speed",
        "Speed on ice in blocks per tick. Sprinting on ice tops out near 0.3",
        0.5f,
        0.1f,
        2.0f
    )
    private val grip = boolSetting(
        "Grip",
        "Stop dead when you let go of the keys instead of sliding on",
        true
    )
    private val jumping = boolSetting("Jumping", "Keep the speed through jumps that take off from ice", true)

    /** Whether the player last left the ground by jumping from ice */
    private var wasOnIce = false

    override fun onEnable() {
        wasOnIce = false
        EventBus.register(this, MovementInputEvent::class) { handleMove(it) }
    }

    private fun isIce(pos: BlockPos): Boolean {
        val world = mc.level ?: return false
        return world.getBlockState(pos).`is`(BlockTags.ICE)
    }

    private fun handleMove(event: MovementInputEvent) {
        val player = mc.player ?: return
        if (player.isPassenger || player.isFallFlying || player.isInWater || player.isInLava) return

        val onIce = player.onGround() && isIce(player.onPos)
        if (player.onGround()) {
            wasOnIce = onIce && event.isJumping
        }
        if (!onIce && !(jumping.value && wasOnIce)) return

        val input = MotionUtil.getRotatedUnitVector(
            event.moveForward,
            event.moveStrafe,
            RotationManager.getRenderYaw(player)
        )
        if (input == null) {
            /* No input: stop instead of sliding */
            if (grip.value && onIce) MotionUtil.setHorizontalSpeed(player, 0.0, 0.0, 0.0)
            return
        }
        MotionUtil.setHorizontalSpeed(player, input.first, input.second, speed.value.toDouble())
    }
}
