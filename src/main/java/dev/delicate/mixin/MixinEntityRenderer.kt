package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.faulted
import dev.delicate.module.modules.combat.KillAura
import dev.delicate.module.modules.render.AnimationsModule
import dev.delicate.module.modules.render.ChamsModule
import dev.delicate.module.modules.render.EspModule
import dev.delicate.module.modules.render.ItemGlowModule
import dev.delicate.module.modules.render.ItemPhysicsModule
import dev.delicate.module.modules.render.NameProtect
import dev.delicate.render.ElytraPoseTracker
import dev.delicate.render.effect.RenderEffects
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.entity.state.HumanoidRenderState
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(EntityRenderer::class)
abstract class MixinEntityRenderer {

    @Inject(
        method = ["createRenderState(Lnet/minecraft/world/entity/Entity;F)Lnet/minecraft/client/renderer/entity/state/EntityRenderState;"],
        at = [At("TAIL")]
    )
    private fun onGetAndUpdateRenderState(
        entity: Entity,
        partialTick: Float,
        cir: CallbackInfoReturnable<EntityRenderState>
    ) {
        val state = cir.returnValue
        if (state is HumanoidRenderState) {
            ElytraPoseTracker.applyElytraPose(entity, state, partialTick)
        }

        ModuleRegistry.findModuleByClass(EspModule::class.java)?.let { esp ->
            faulted(esp) {
                getGlowColor(entity)?.let { state.outlineColor = it }
                getSilhouetteColor(entity)?.let { state.setData(RenderEffects.fillColor, it) }
            }
        }
        ModuleRegistry.findModuleByClass(ChamsModule::class.java)
            ?.let { chams -> faulted(chams) { applyChams(entity, state) } }

        ModuleRegistry.findModuleByClass(KillAura::class.java)
            ?.let { ka -> faulted(ka) { entityTint(entity) } }
            ?.let { tint -> state.setData(RenderEffects.ENTITY_LAYER.key(), tint) }

        if (entity is ItemEntity) {
            if (ModuleRegistry.findModuleByClass(ItemPhysicsModule::class.java) != null) {
                state.setData(ItemPhysicsModule.itemOnGroundKey, entity.onGround())
                state.setData(ItemPhysicsModule.itemInWaterKey, entity.isInWater())
            }
            ModuleRegistry.findModuleByClass(ItemGlowModule::class.java)
                ?.let { glow -> faulted(glow) { getGlowColor(entity) } }
                ?.let { color -> state.setData(RenderEffects.GLOW.key(), color) }
        }

        if (entity is Player) {
            val nameProtect: NameProtect? =
                ModuleRegistry.findModuleByClass(NameProtect::class.java)
            if (nameProtect != null && nameProtect.nametagsSetting.value) {
                val nameTag = state.nameTag
                if (nameTag != null) {
                    faulted(nameProtect) { getReplacementName(entity.getUUID()) }?.let {
                        state.nameTag = Component.literal(it).setStyle(nameTag.style)
                    }
                }
            }
        }

        ModuleRegistry.findModuleByClass(AnimationsModule::class.java)
            ?.let { anims -> faulted(anims) { modifyRenderState(entity, state) } }
    }
}
