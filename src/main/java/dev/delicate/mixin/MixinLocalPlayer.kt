/*
 * Hooks the local player in three places. EntitySpeed can override the mount's jump charge, and
 * ViewModel can override the swing duration. Each tick's movement input is posted as an event
 * right after ClientInput.tick and rebuilt from what the listeners leave, before the rest of
 * aiStep uses it.
 */
package dev.delicate.mixin

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.mixin.accessor.InputAccessor
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.EntitySpeed
import dev.delicate.module.modules.render.ViewModelModule
import dev.delicate.module.safeCall
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.player.Input
import net.minecraft.world.phys.Vec2
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(LocalPlayer::class)
abstract class MixinLocalPlayer {
    /** The ridden mount's jump charge: EntitySpeed's Max Jump charges every jump to the full. */
    @Inject(method = ["getJumpRidingScale"], at = [At("HEAD")], cancellable = true)
    private fun onGetJumpRidingScale(cir: CallbackInfoReturnable<Float>) {
        // No module, or a null from jumpChargeOverride, leaves the game's jump charge. Setting the
        // value at HEAD skips the game's computation. Unlike the swing hook, this one does not
        // check the enabled flag.
        ModuleRegistry.findModuleByClass(EntitySpeed::class.java)?.let { safeCall(it) { jumpChargeOverride() } }?.let { cir.returnValue = it }
    }

    /** ViewModel's Custom Speed sets how many ticks a swing takes. */
    @Inject(method = ["getCurrentSwingDuration"], at = [At("RETURN")], cancellable = true)
    private fun delicateSwingDuration(cir: CallbackInfoReturnable<Int>) {
        val viewModel = ModuleRegistry.findModuleByClass(ViewModelModule::class.java)?.takeIf { it.isEnabled } ?: return
        // At RETURN the game's duration has already been computed. Any non-null override then
        // replaces it.
        safeCall(viewModel) { getSwingSpeedOverride() }?.let { cir.returnValue = it }
    }

    /** The movement input read this tick goes out as [MovementInputEvent]; the player moves by what its listeners leave. */
    @Inject(
        method = ["aiStep"],
        at = [At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;tick()V", shift = At.Shift.AFTER)],
    )
    private fun onMovementInput(ci: CallbackInfo) {
        val input = (this as Any as LocalPlayer).input
        val keys = input.keyPresses
        val accessor = input as InputAccessor
        val vector = accessor.movementVector
        // The event starts from the game's values: the vector's y as forward, its x as strafe,
        // plus the jump, sprint and shift keys. post's result is read back as the event the
        // listeners have changed.
        val event = EventBus.post(MovementInputEvent(vector.y, vector.x, keys.jump(), keys.sprint(), keys.shift()))
        // The direction keys come from the signs of the values. Forward 0.7 sets forward true and
        // backward false, and 0 sets both false. Sneaking is passed before sprinting here, the
        // opposite of the event's order.
        input.keyPresses = Input(
            event.moveForward > 0f, event.moveForward < 0f, event.moveStrafe > 0f, event.moveStrafe < 0f,
            event.isJumping, event.isSneaking, event.isSprinting,
        )
        // The vector is written back as well, with strafe as x and forward as y, the same way it
        // was read. This keeps the key flags and the movement vector in agreement.
        accessor.movementVector = Vec2(event.moveStrafe, event.moveForward)
    }
}
