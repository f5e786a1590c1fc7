// Stand-in for Minecraft's WorldVersion: a game version and its name.
package net.minecraft;

public interface WorldVersion {
    String name();
}
