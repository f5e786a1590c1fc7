// Stand-in for Minecraft's PlayerSprite: a player's head drawn inside a line of text.
package net.minecraft.network.chat.contents.objects;

import net.minecraft.world.item.component.ResolvableProfile;

public record PlayerSprite(ResolvableProfile player, boolean hat) implements ObjectInfo {
}
