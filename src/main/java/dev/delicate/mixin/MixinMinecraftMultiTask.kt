package dev.delicate.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.safeCall
import dev.delicate.module.modules.exploits.MultiTaskModule
import dev.delicate.module.modules.misc.AntiQuit
import dev.delicate.module.modules.movement.FireworksModule
import dev.delicate.module.modules.movement.ItemUseFilterModule
import dev.delicate.module.modules.player.GhostHandModule
import dev.delicate.module.modules.player.NoInteractModule
import dev.delicate.module.modules.world.NoGlitchBlocks
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockInteractor

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ServerboundPunchPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.component.SwingAnimation
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(Minecraft::class)
abstract class MixinMinecraftMultiTask {

    @WrapOperation(
        method = ["continueAttack"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;isUsingItem()Z",
        )],
    )
    private fun allowMiningWhileUsing(
        player: LocalPlayer,
        original: Operation<Boolean>,
    ): kotlin.Boolean {
        val multiTask = ModuleRegistry.findModuleByClass(MultiTaskModule::class.java)
        if (multiTask != null && multiTask.isEnabled && multiTask.mineWhileUsing.value) {
            return false
        }
        return original.call(player)
    }

    @WrapOperation(
        method = ["startUseItem"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;isDestroying()Z",
        )],
    )
    private fun allowUsingWhileMining(
        gameMode: MultiPlayerGameMode,
        original: Operation<kotlin.Boolean>,
    ): kotlin.Boolean {
        val multiTask = ModuleRegistry.findModuleByClass(MultiTaskModule::class.java)
        if (multiTask != null && multiTask.isEnabled && multiTask.useWhileMining.value) {
            return false
        }
        return original.call(gameMode)
    }

    @Inject(method = ["startUseItem"], at = [At("HEAD")])
    private fun aimGhostHand(ci: CallbackInfo) {
        val ghostHand = ModuleRegistry.findModuleByClass(GhostHandModule::class.java) ?: return
        safeCall(ghostHand) { aimBehindWall() }
    }

    @Inject(method = ["startUseItem"], at = [At("RETURN")])
    private fun restoreGhostHand(ci: CallbackInfo) {
        val ghostHand = ModuleRegistry.findModuleByClass(GhostHandModule::class.java) ?: return
        safeCall(ghostHand) { restoreHitResult() }
    }

    @WrapOperation(
        method = ["startUseItem"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;useItemOn(Lnet/minecraft/client/player/LocalPlayer;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/InteractionResult;",
        )],
    )
    private fun filterUseItemOn(
        gameMode: MultiPlayerGameMode,
        player: LocalPlayer,
        hand: InteractionHand,
        hitResult: BlockHitResult,
        original: Operation<InteractionResult>,
    ): InteractionResult {
        val noInteract = ModuleRegistry.findModuleByClass(NoInteractModule::class.java)
        if (noInteract != null && safeCall(noInteract) { shouldBlockInteract(player.level(), hitResult.blockPos) } == true) {
            return InteractionResult.FAIL
        }

        val fireworks = ModuleRegistry.findModuleByClass(FireworksModule::class.java)
        if (fireworks != null && safeCall(fireworks) { shouldSkipRocketUse(player, hand) } == true) {
            return InteractionResult.PASS
        }

        return NoGlitchBlocks.suppress { original.call(gameMode, player, hand, hitResult) }
    }

    @WrapOperation(
        method = ["startUseItem"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;useItem(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;",
        )],
        require = 0,
    )
    private fun filterUseItem(
        gameMode: MultiPlayerGameMode,
        player: Player,
        hand: InteractionHand,
        original: Operation<InteractionResult>,
    ): InteractionResult {
        if (player is LocalPlayer) {
            val fireworks = ModuleRegistry.findModuleByClass(FireworksModule::class.java)
            if (fireworks != null && safeCall(fireworks) { onRocketUse(player, hand) } == true) {
                return InteractionResult.PASS
            }
        }

        val itemUse = ModuleRegistry.findModuleByClass(ItemUseFilterModule::class.java)
        if (itemUse != null && safeCall(itemUse) { isRiptideReady(player, hand) } == true) {
            return InteractionResult.PASS
        }

        return original.call(gameMode, player, hand)
    }

    @WrapOperation(
        method = ["startAttack"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;attack(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)V",
        )],
    )
    private fun filterAttack(
        gameMode: MultiPlayerGameMode,
        player: Player,
        target: Entity,
        original: Operation<Void>,
    ) {
        val noInteract = ModuleRegistry.findModuleByClass(NoInteractModule::class.java)
        if (noInteract != null && safeCall(noInteract) { shouldBlockAttack(target) } == true) {
            return
        }
        original.call(gameMode, player, target)
    }

    @Inject(method = ["startAttack"], at = [At("HEAD")])
    private fun clearHeldAttack(ci: CallbackInfoReturnable<kotlin.Boolean>) {
        AttackHelper.cancelSwing = false
    }

    @WrapOperation(
        method = ["startAttack"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;swing(Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/component/SwingAnimation;Z)Z",
        )],
        require = 0,
    )
    private fun skipHeldSwing(
        player: LocalPlayer,
        hand: InteractionHand,
        animation: SwingAnimation,
        sync: kotlin.Boolean,
        original: Operation<kotlin.Boolean>,
    ): kotlin.Boolean {
        if (AttackHelper.cancelSwing) return false
        return original.call(player, hand, animation, sync)
    }

    @WrapOperation(
        method = ["startAttack"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;send(Lnet/minecraft/network/protocol/Packet;)V",
        )],
        require = 0,
    )
    private fun skipHeldPunch(
        connection: ClientPacketListener,
        packet: Packet<*>,
        original: Operation<Void>,
    ) {
        if (AttackHelper.cancelSwing && packet is ServerboundPunchPacket) {
            AttackHelper.cancelSwing = false
            return
        }
        original.call(connection, packet)
    }

    @WrapOperation(
        method = ["startUseItem"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;interact(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/EntityHitResult;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;",
        )],
    )
    private fun filterInteract(
        gameMode: MultiPlayerGameMode,
        player: Player,
        target: Entity,
        rayTrace: EntityHitResult,
        hand: InteractionHand,
        original: Operation<InteractionResult>,
    ): InteractionResult {
        val noInteract = ModuleRegistry.findModuleByClass(NoInteractModule::class.java)
        if (noInteract != null && safeCall(noInteract) { shouldBlockUse(target) } == true) {
            return InteractionResult.PASS
        }
        return original.call(gameMode, player, target, rayTrace, hand)
    }

    @WrapOperation(
        method = ["startAttack"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;startDestroyBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)Z",
        )],
    )
    private fun takeStartClick(
        gameMode: MultiPlayerGameMode,
        pos: BlockPos,
        direction: Direction,
        original: Operation<kotlin.Boolean>,
    ): kotlin.Boolean {
        val speedMine = ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)
        if (speedMine != null && safeCall(speedMine) { tryBreakBlock(pos, direction) } == true) {
            return true
        }
        return NoGlitchBlocks.suppress { original.call(gameMode, pos, direction) }
    }

    @WrapOperation(
        method = ["continueAttack"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;stopDestroyBlock()V",
        )],
    )
    private fun keepModuleDig(gameMode: MultiPlayerGameMode, original: Operation<Void>) {
        if (!BlockInteractor.isBreakingThisTick()) {
            original.call(gameMode)
        }
    }

    @WrapOperation(
        method = ["continueAttack"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;continueDestroyBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)Z",
        )],
    )
    private fun takeHeldClick(
        gameMode: MultiPlayerGameMode,
        pos: BlockPos,
        direction: Direction,
        original: Operation<kotlin.Boolean>,
    ): kotlin.Boolean {
        val speedMine = ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)
        if (speedMine != null && safeCall(speedMine) { tryBreakBlock(pos, direction) } == true) {
            return true
        }
        return NoGlitchBlocks.suppress { original.call(gameMode, pos, direction) }
    }

    /** Leaving the world: AntiQuit may hold the disconnect behind a confirmation. */
    @Inject(method = ["disconnectFromWorld"], at = [At("HEAD")], cancellable = true)
    private fun holdDisconnect(reason: Component, ci: CallbackInfo) {
        val antiQuit = ModuleRegistry.findModuleByClass(AntiQuit::class.java) ?: return
        if (safeCall(antiQuit) { interceptDisconnect(reason) } == true) ci.cancel()
    }
}
