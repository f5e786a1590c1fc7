// Stand-in for Minecraft's ScreenEffectRenderer (fire, water, in-block and totem overlays on screen): draws nothing.
package net.minecraft.client.renderer;

public class ScreenEffectRenderer {

    /** The totem's pop animation. */
    public void renderItemActivationAnimation(net.minecraft.client.renderer.state.level.PlayerRenderState state, com.mojang.blaze3d.vertex.PoseStack pose, float partialTick, SubmitNodeCollector collector) {
    }

    /** The burning overlay. */
    public static void submitFire(com.mojang.blaze3d.vertex.PoseStack pose, SubmitNodeCollector collector, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
    }

    /** The underwater overlay. */
    public static void submitWater(net.minecraft.client.renderer.state.level.PlayerRenderState.WaterOverlay overlay, com.mojang.blaze3d.vertex.PoseStack pose, SubmitNodeCollector collector) {
    }

    /** The overlay of the block the camera is inside. */
    public static void submitBlockSprite(net.minecraft.resources.Identifier sprite, float x, float y, float z, float opacity, com.mojang.blaze3d.vertex.PoseStack pose, SubmitNodeCollector collector, int color) {
    }
}
