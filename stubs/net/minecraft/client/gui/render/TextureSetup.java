// Stand-in for Minecraft's TextureSetup (textures bound for a GUI element).
package net.minecraft.client.gui.render;

public record TextureSetup(Object texture) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }
}
