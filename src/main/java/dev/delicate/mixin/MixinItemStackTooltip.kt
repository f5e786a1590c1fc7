package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.TooltipModule
import dev.delicate.module.safeValue
import java.util.Optional
import net.minecraft.world.inventory.tooltip.TooltipComponent
import net.minecraft.world.item.ItemStack
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Suppress("UNCHECKED_CAST")
@Mixin(ItemStack::class)
abstract class MixinItemStackTooltip {
    @Inject(method = ["getTooltipImage"], at = [At("HEAD")], cancellable = true)
    private fun onTooltipImage(cir: CallbackInfoReturnable<Optional<TooltipComponent>>) {
        val m = ModuleRegistry.findModuleByClass(TooltipModule::class.java) ?: return
        val stack = this as ItemStack
        // When the module gives null, vanilla's tooltip image is kept. Setting returnValue cancels
        // the method, so the module's component replaces vanilla's entirely.
        val component = m.safeValue { createTooltip(stack) } ?: return
        cir.returnValue = Optional.of(component)
    }
}
