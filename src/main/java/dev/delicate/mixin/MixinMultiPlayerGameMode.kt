package dev.delicate.mixin

import com.llamalad7.mixinextras.injector.ModifyExpressionValue
import dev.delicate.event.EventBus
import dev.delicate.event.events.CancellableEntityEvent
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.FakePlayerModule
import dev.delicate.module.modules.player.AutoToolModule
import dev.delicate.module.modules.world.NoGlitchBlocks
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.module.modules.world.VeinMiner
import dev.delicate.module.safeCall
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * The client's own digging: starting on a block brings AutoTool's tool, SpeedMine's Damage mode scales
 * each tick's progress, and a block broken here starts VeinMiner's vein and NoGlitchBlocks' held break.
 */
@Mixin(MultiPlayerGameMode::class)
abstract class MixinMultiPlayerGameMode {
    @Inject(method = ["startDestroyBlock"], at = [At("HEAD")])
    private fun onStartDestroyBlock(pos: BlockPos, direction: Direction, cir: CallbackInfoReturnable<Boolean>) {
        AutoToolModule.onBlockAttack(pos)
    }

    @ModifyExpressionValue(
        method = ["continueDestroyBlock"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;getDestroyProgress(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)F",
        )],
    )
    private fun scaleDestroyProgress(progress: Float): Float =
        ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.let { safeCall(it) { damageProgress(progress) } } ?: progress

    @Inject(method = ["destroyBlock"], at = [At("HEAD")], cancellable = true)
    private fun onDestroyBlock(pos: BlockPos, cir: CallbackInfoReturnable<Boolean>) {
        ModuleRegistry.findModuleByClass(VeinMiner::class.java)?.let { safeCall(it) { collectVein(pos) } }
        // A held break plays its effect here and leaves the block until the server removes it.
        if (ModuleRegistry.findModuleByClass(NoGlitchBlocks::class.java)?.let { safeCall(it) { spawnBreakEffect(pos) } } == true) {
            cir.returnValue = false
        }
    }

    /** An attack goes out as [CancellableEntityEvent]: a cancelled one is not sent, and one that is sent hits FakePlayer's dummy. */
    @Inject(method = ["attack"], at = [At("HEAD")], cancellable = true)
    private fun onAttack(player: Player, target: Entity, ci: CallbackInfo) {
        if (EventBus.post(CancellableEntityEvent(player, target)).isCancelled) {
            ci.cancel()
            return
        }
        ModuleRegistry.findModuleByClass(FakePlayerModule::class.java)?.let { safeCall(it) { onPlayerAttack(player, target) } }
    }
}
