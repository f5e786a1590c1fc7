// Stand-in for Blaze3D's DefaultVertexFormat (the built-in vertex layouts, by size).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** x, y, z floats, u, v floats, colour bytes, normal bytes plus padding. */
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = new VertexFormat("POSITION_TEX_COLOR_NORMAL", 12 + 8 + 4 + 4);
    /** x, y, z floats, u, v floats and colour bytes. */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", 12 + 8 + 4);
    /** x, y, z floats and colour bytes. */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", 12 + 4);
    /** x, y, z floats, colour, normal, line width float. */
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat("POSITION_COLOR_NORMAL_LINE_WIDTH", 12 + 4 + 4 + 4);

    private DefaultVertexFormat() {
    }
}
