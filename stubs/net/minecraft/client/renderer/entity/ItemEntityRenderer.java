// Stand-in for Minecraft's ItemEntityRenderer: a dropped item's render state, and its copies submitted (drawn by nobody here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public class ItemEntityRenderer extends EntityRenderer<net.minecraft.world.entity.item.ItemEntity, ItemEntityRenderState> {
    @Override
    public ItemEntityRenderState createRenderState() {
        return new ItemEntityRenderState();
    }

    @Override
    public void extractRenderState(net.minecraft.world.entity.item.ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.count = entity.getItem().getCount();
        // bobOffset is left at 0 and the item model is never resolved here, unlike Minecraft,
        // which takes both from the entity.
        state.seed = entity.getId();
    }

    private final RandomSource random = RandomSource.create();

    /** The item floats above its position, bobbing and turning with its age. */
    @Override
    public void submit(ItemEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        AABB box = state.item.getModelBoundingBox();
        poseStack.pushPose();
        float bob = net.minecraft.util.Mth.sin(state.ageInTicks / 10.0f + state.bobOffset) * 0.1f + 0.1f;
        poseStack.translate(0.0f, bob - (float) box.minY + 0.0625f, 0.0f);
        poseStack.mulPose(com.mojang.math.Axis.YP.rotation(state.ageInTicks / 20.0f + state.bobOffset));
        random.setSeed(state.seed);
        submitMultipleFromCount(poseStack, collector, state.lightCoords, state, random, box);
        poseStack.popPose();
    }

    /** One copy of the item for a single item, up to five for a full stack, the extra ones scattered a little. */
    public static void submitMultipleFromCount(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                                               ItemEntityRenderState state, RandomSource random, AABB modelBox) {
        int copies = state.count > 48 ? 5 : state.count > 32 ? 4 : state.count > 16 ? 3 : state.count > 1 ? 2 : 1;
        for (int i = 0; i < copies; i++) {
            poseStack.pushPose();
            if (i > 0) poseStack.translate((random.nextFloat() - 0.5f) * 0.15f, (random.nextFloat() - 0.5f) * 0.15f, (random.nextFloat() - 0.5f) * 0.15f);
            state.item.submit(poseStack, collector, lightCoords, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }
}
