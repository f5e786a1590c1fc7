// Stand-in for Minecraft's ItemFeatureRenderer: an item submit as kept for drawing (drawn by nobody here).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemFeatureRenderer {
    public static final net.minecraft.resources.Identifier ENCHANTED_GLINT_ARMOR = net.minecraft.resources.Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png");
    public static final net.minecraft.resources.Identifier ENCHANTED_GLINT_ITEM = net.minecraft.resources.Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");

    public record Submit(PoseStack.Pose pose, ItemDisplayContext displayContext, int lightCoords, int overlayCoords,
                         int outlineColor, int[] tintLayers, List<?> quads, ItemStackRenderState.FoilType foilType) implements SubmitNode {
    }
}
