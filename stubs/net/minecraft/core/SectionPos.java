// Stand-in for Minecraft's SectionPos (16-block chunk section coordinates).
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    /** The section (chunk) coordinate that holds block coordinate [pos]. */
    public static int posToSectionCoord(double pos) { return ((int) Math.floor(pos)) >> 4; }

    /** The section coordinate that holds block coordinate [pos]. */
    public static int blockToSectionCoord(double pos) { return ((int) Math.floor(pos)) >> 4; }
}
