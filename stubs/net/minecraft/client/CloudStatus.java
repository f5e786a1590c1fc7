// Stand-in for Minecraft's CloudStatus (the clouds option: off, flat or 3D).
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
