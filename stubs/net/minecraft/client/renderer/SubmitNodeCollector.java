// Stand-in for Minecraft's SubmitNodeCollector: takes geometry submitted for the frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    /** Writes vertices for one custom-geometry submit. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    OrderedSubmitNodeCollector order(int order);
}
