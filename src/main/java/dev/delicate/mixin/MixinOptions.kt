package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.module.safeValue
import net.minecraft.client.CloudStatus
import net.minecraft.client.Options
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(Options::class)
abstract class MixinOptions {
    /** Skybox's Hide Clouds turns the clouds off, whatever the option says. */
    @Inject(method = ["getCloudsType"], at = [At("RETURN")], cancellable = true)
    private fun delicateHideClouds(cir: CallbackInfoReturnable<CloudStatus>) {
        val skybox = ModuleRegistry.findModuleByClass(SkyboxModule::class.java) ?: return
        if (skybox.safeValue { isHideCloudsActive() } == true) cir.returnValue = CloudStatus.OFF
    }
}
