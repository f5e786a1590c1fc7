// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: submits the first-person hands and held items (drawn by nobody here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderer {
    private final ItemQuads quads = new ItemQuads();
    /** How far each hand's item has risen into view, 0 to 1, this tick and last, and the item it rose with. */
    private float mainHandHeight = 1.0f;
    private float oMainHandHeight = 1.0f;
    private float offHandHeight = 1.0f;
    private float oOffHandHeight = 1.0f;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;

    /** A newly held item starts out of view and rises back in, 0.4 of the way a tick. */
    public void tick(LocalPlayer player) {
        oMainHandHeight = mainHandHeight;
        oOffHandHeight = offHandHeight;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        mainHandHeight = ItemStack.isSameItem(main, mainHandItem) ? Math.min(1.0f, mainHandHeight + 0.4f) : 0.0f;
        offHandHeight = ItemStack.isSameItem(off, offHandItem) ? Math.min(1.0f, offHandHeight + 0.4f) : 0.0f;
        mainHandItem = main;
        offHandItem = off;
    }

    /** The hands of one frame: how far they trail the view, the swing, and each item and its equip dip. */
    public void extractRenderState(LocalPlayer player, float partialTick, FirstPersonHandsAndItemsRenderState state) {
        state.xSway = (player.getViewXRot(partialTick) - Mth.lerp(partialTick, player.xBobO, player.xBob)) * 0.1f;
        state.ySway = (player.getViewYRot(partialTick) - Mth.lerp(partialTick, player.yBobO, player.yBob)) * 0.1f;
        state.swingingHand = player.swingingArm == null ? InteractionHand.MAIN_HAND : player.swingingArm;
        state.attackAnim = player.getAttackAnim(partialTick);
        state.mainHandEquip = 1.0f - Mth.lerp(partialTick, oMainHandHeight, mainHandHeight);
        state.offHandEquip = 1.0f - Mth.lerp(partialTick, oOffHandHeight, offHandHeight);
        state.mainHandItem = player.getMainHandItem();
        state.offHandItem = player.getOffhandItem();
    }

    public void submitHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
                                     PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState handsState) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotationDegrees(handsState.xSway));
        poseStack.mulPose(Axis.YP.rotationDegrees(handsState.ySway));
        for (InteractionHand hand : InteractionHand.values()) {
            boolean main = hand == InteractionHand.MAIN_HAND;
            submitArmWithItem(hand, hand == handsState.swingingHand ? handsState.attackAnim : 0.0f,
                main ? handsState.mainHandEquip : handsState.offHandEquip, main ? handsState.mainHandItem : handsState.offHandItem, poseStack, collector);
        }
        poseStack.popPose();
    }

    /** One hand's item, to its side of the view: lowered by the equip dip, and moved along the swing's arc. */
    private void submitArmWithItem(InteractionHand hand, float attackAnim, float equipProgress, ItemStack item, PoseStack poseStack, SubmitNodeCollector collector) {
        // An empty hand submits nothing in this stub, where Minecraft draws the bare arm for an
        // empty main hand.
        if (item.isEmpty()) return;
        float side = hand == InteractionHand.MAIN_HAND ? 1.0f : -1.0f;
        float swing = Mth.sin((float) Math.sqrt(attackAnim) * (float) Math.PI);
        poseStack.pushPose();
        poseStack.translate(side * (0.5f - 0.4f * swing), -0.5f - equipProgress * 0.6f + 0.2f * swing, -0.7f - 0.2f * swing);
        // Light is fixed at full bright here, unlike Minecraft, which passes the light at the
        // player's position.
        collector.submitItem(poseStack, side > 0 ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0, ItemStackRenderState.LayerRenderState.EMPTY_TINTS, quads, ItemStackRenderState.FoilType.NONE);
        poseStack.popPose();
    }
}
