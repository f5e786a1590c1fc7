// Stand-in for Minecraft's ObjectInfo: a non-text object (sprite) shown in a text component.
package net.minecraft.network.chat.contents.objects;

public interface ObjectInfo {
}
