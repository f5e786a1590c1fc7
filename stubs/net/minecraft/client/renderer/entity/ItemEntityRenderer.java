// Stand-in for Minecraft's ItemEntityRenderer: submits a dropped item's copies (drawn by nobody here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public class ItemEntityRenderer {
    public static void submitMultipleFromCount(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                                               ItemEntityRenderState state, RandomSource random, AABB modelBox) {
    }
}
