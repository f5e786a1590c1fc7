package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.util.player.MoveInput
import dev.delicate.util.rotation.RotationManager

import net.minecraft.core.BlockPos
import net.minecraft.tags.BlockTags

/**
 * Sets the horizontal velocity directly while standing on ice, so you move
 * at the chosen speed without sliding.
 *
 * With "Jumping" the same speed is kept through jumps that take off from ice.
 */
class IceSpeed : Module("IceSpeed", "Fast, grippy movement on ice (not Grim)", Category.MOVEMENT) {
    private val speed: FloatSetting = float("Speed", "Speed on ice in blocks per tick. Sprinting on ice tops out near 0.3", 0.5f, 0.1f, 2f)
    private val grip: BooleanSetting = bool("Grip", "Stop dead when you let go of the keys instead of sliding on", true)
    private val jumping: BooleanSetting = bool("Jumping", "Keep the speed through jumps that take off from ice", true)

    /** Whether the current airborne stretch began with a jump from ice. */
    private var offIce = false

    override fun onEnable() {
        offIce = false
        EventBus.subscribe(this, MovementInputEvent::class, 0) { event ->
            val player = mc.player ?: return@subscribe
            if (player.isPassenger || player.isFallFlying || player.isInWater || player.isInLava) return@subscribe

            val onIce = player.onGround() && isIce(player.onPos)

            if (player.onGround()) offIce = onIce && event.jump

            if (!onIce && !(jumping.value && offIce)) return@subscribe

            val heading = MoveInput.direction(event.forward, event.sideways, RotationManager.cameraYaw(player))
            if (heading == null) {
                if (grip.value && onIce) MoveInput.setHorizontal(player, 0.0, 0.0, 0.0)
                return@subscribe
            }
            MoveInput.setHorizontal(player, heading.first, heading.second, speed.value.toDouble())
        }
    }

    private fun isIce(pos: BlockPos): Boolean {
        val state = mc.level?.getBlockState(pos) ?: return false
        return state.`is`(BlockTags.ICE)
    }
}
