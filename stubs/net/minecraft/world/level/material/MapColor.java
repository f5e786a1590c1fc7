// Stand-in for Minecraft's MapColor: map colours by id, shaded by the brightness in a packed map byte.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    /** Shade multipliers (out of 255) for the four brightness steps of a packed id. */
    private static final int[] BRIGHTNESS = {180, 220, 255, 135};

    public final int id;
    public final int col;

    /** A colour kind with its RGB; id 0 is "no colour" and maps to transparent. */
    public MapColor(int id, int col) {
        if (id < 0 || id > 63) throw new IndexOutOfBoundsException("Map colour id " + id);
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    /** ARGB of packed id (colour id * 4 + brightness); 0 (transparent) for id 0 or an unknown id. */
    public static int getColorFromPackedId(int packedId) {
        int id = packedId >> 2 & 63;
        MapColor color = MATERIAL_COLORS[id];
        if (id == 0 || color == null) return 0;
        int shade = BRIGHTNESS[packedId & 3];
        int r = (color.col >> 16 & 0xFF) * shade / 255;
        int g = (color.col >> 8 & 0xFF) * shade / 255;
        int b = (color.col & 0xFF) * shade / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
