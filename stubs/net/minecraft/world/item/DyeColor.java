// Stand-in for Minecraft's DyeColor (the sixteen dye colours, each with the colour it tints textures).
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xFFFFFF), ORANGE(0xFF8000), MAGENTA(0xFF00FF), LIGHT_BLUE(0x80C0FF), YELLOW(0xFFFF00), LIME(0x80FF00),
    PINK(0xFF80C0), GRAY(0x606060), LIGHT_GRAY(0xA0A0A0), CYAN(0x00A0A0), PURPLE(0x8000C0), BLUE(0x0000FF),
    BROWN(0x804000), GREEN(0x008000), RED(0xFF0000), BLACK(0x101010);

    private final int textureDiffuseColor;

    DyeColor(int rgb) { this.textureDiffuseColor = 0xFF000000 | rgb; }

    /** The dye's colour as ARGB, fully opaque. */
    public int getTextureDiffuseColor() { return textureDiffuseColor; }
}
