// Stand-in for Fabric API's LevelRenderContext (what a world-render callback is handed).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

public interface LevelRenderContext {
    GameRenderer gameRenderer();

    SubmitNodeCollector submitNodeCollector();

    PoseStack poseStack();

    net.minecraft.client.renderer.chunk.ChunkSectionsToRender sectionsToRender();

    net.minecraft.client.renderer.LevelRenderer levelRenderer();

    net.minecraft.client.renderer.state.level.LevelRenderState levelState();
}
