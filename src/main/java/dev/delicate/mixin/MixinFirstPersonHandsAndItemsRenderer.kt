/*
 * Routes first-person hand rendering through the ViewModel module at four points. The first is
 * before the frame's hand state is extracted. The next two are on entry to submitArmWithItem,
 * where the swing and equip arguments can be rewritten. The last is just before the item is
 * submitted, where the pose stack gets the hand's transform. Each hook looks the module up again
 * and keeps the game's behaviour when it is missing or disabled.
 */
package dev.delicate.mixin

import com.mojang.blaze3d.vertex.PoseStack
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.ViewModelModule
import dev.delicate.module.safeValue
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** ViewModel's hold on the first-person hands: their sway, swing, equip dip and placement. */
@Mixin(FirstPersonHandsAndItemsRenderer::class)
abstract class MixinFirstPersonHandsAndItemsRenderer {
    /**
     * Shared lookup for every hook below. A registered module that is disabled counts as absent,
     * so the hooks fall back to the game's values.
     */
    private fun viewModel(): ViewModelModule? =
        ModuleRegistry.findModuleByClass(ViewModelModule::class.java)?.takeIf { it.isEnabled }

    /** No Sway settles the hands' lag before the frame reads it. */
    @Inject(method = ["extractRenderState"], at = [At("HEAD")])
    private fun delicateNoSway(player: LocalPlayer, partialTick: Float, state: FirstPersonHandsAndItemsRenderState, ci: CallbackInfo) {
        // Any value applyNoSway returns is ignored. Only its effect before the game's extraction
        // reads the player matters.
        viewModel()?.safeValue { applyNoSway(player, partialTick) }
    }

    /**
     * ordinal = 0 picks the first float parameter of submitArmWithItem, the attack animation. A
     * null from scaleSwing keeps the original value.
     */
    @ModifyVariable(method = ["submitArmWithItem"], at = At("HEAD"), argsOnly = true, ordinal = 0)
    private fun delicateSwing(attackAnim: Float): Float = viewModel()?.safeValue { scaleSwing(attackAnim) } ?: attackAnim

    /**
     * ordinal = 1 picks the second float parameter, the equip progress. As above, null keeps the
     * value unchanged.
     */
    @ModifyVariable(method = ["submitArmWithItem"], at = At("HEAD"), argsOnly = true, ordinal = 1)
    private fun delicateEquip(equipProgress: Float): Float = viewModel()?.safeValue { applyEquipAnimation(equipProgress) } ?: equipProgress

    /** The hand's offset, turn and scale go on last, just before its item is handed over. */
    @Inject(
        method = ["submitArmWithItem"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitItem(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;III[ILnet/minecraft/client/resources/model/geometry/ItemQuads;Lnet/minecraft/client/renderer/item/ItemStackRenderState\$FoilType;)V",
        )],
    )
    /**
     * The parameters mirror submitArmWithItem's leading arguments so Mixin can pass them in. Only
     * the hand and the pose stack are used.
     */
    private fun delicateHandTransform(
        hand: InteractionHand, attackAnim: Float, equipProgress: Float, item: ItemStack,
        poseStack: PoseStack, collector: SubmitNodeCollector, ci: CallbackInfo,
    ) {
        // Transforms pushed here go onto the same pose stack the item is then submitted with. They
        // add to the game's earlier transforms rather than replacing them.
        viewModel()?.safeValue { applyHandTransform(poseStack, hand) }
    }
}
