/*
 * Hooks the client's level in three places. After an entity is added, and before a block update is
 * sent out, it passes the entity, or the changed position and new state, to the event bus. After
 * the cloud colour is computed, an enabled Skybox module may put its own value in place of the
 * game's.
 */
package dev.delicate.mixin

import dev.delicate.event.EventBus
import dev.delicate.event.events.BlockStateChangeEvent
import dev.delicate.event.events.EntityEvent
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.module.safeValue
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.state.BlockState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** Posts an entity added to the client's level as [EntityEvent] and a block changed in it as [BlockStateChangeEvent]. */
@Mixin(ClientLevel::class)
abstract class MixinClientLevel {
    /**
     * At TAIL, so listeners receive the entity only after the level's own addEntity body has run.
     */
    @Inject(method = ["addEntity"], at = [At("TAIL")])
    private fun onAddEntity(entity: Entity, ci: CallbackInfo) {
        EventBus.post(EntityEvent(entity))
    }

    /** Skybox's cloud colour replaces the game's. */
    @Inject(method = ["getCloudColor"], at = [At("RETURN")], cancellable = true)
    private fun delicateCloudColor(partialTick: Float, cir: CallbackInfoReturnable<Int>) {
        // If there is no Skybox module, or it is disabled, the game's cloud colour stays.
        val skybox = ModuleRegistry.findModuleByClass(SkyboxModule::class.java)?.takeIf { it.isEnabled } ?: return
        // If the module yields null, the colour the game computed is returned. Any Int it yields
        // becomes the return value.
        skybox.safeValue { getCloudColorArgb() }?.let { cir.returnValue = it }
    }

    /**
     * At HEAD the event carries only the position and the new state. The old state and the flags
     * are not passed on.
     */
    @Inject(method = ["sendBlockUpdated"], at = [At("HEAD")])
    private fun onBlockUpdated(pos: BlockPos, oldState: BlockState, newState: BlockState, flags: Int, ci: CallbackInfo) {
        EventBus.post(BlockStateChangeEvent(pos, newState))
    }
}
