// Stand-in for Minecraft's MapId: the number a filled map is stored under.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
