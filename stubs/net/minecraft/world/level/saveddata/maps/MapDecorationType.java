// Stand-in for Minecraft's MapDecorationType: a kind of map marker, named by its registry key.
package net.minecraft.world.level.saveddata.maps;

public final class MapDecorationType {
}
