/*
 * Lets the TimeChanger module change the overworld clock time that the client's level reports,
 * after the game has computed it.
 */
package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.TimeChanger
import dev.delicate.module.safeValue
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.level.Level
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(Level::class)
abstract class MixinLevel {
    /** The client's level shows the day time TimeChanger picks; the server's clock is left as it is. */
    @Inject(method = ["getOverworldClockTime"], at = [At("RETURN")], cancellable = true)
    private fun delicateDayTime(cir: CallbackInfoReturnable<Long>) {
        // Level is the base of both client and server levels. The cast through Any allows the type
        // test on the mixin class, and any level that is not a ClientLevel returns early.
        if ((this as Any) !is ClientLevel) return
        val timeChanger = ModuleRegistry.findModuleByClass(TimeChanger::class.java) ?: return
        // adjustTime receives the game's value. A null leaves that value, and any Long replaces
        // it.
        timeChanger.safeValue { adjustTime(cir.returnValue) }?.let { cir.returnValue = it }
    }
}
