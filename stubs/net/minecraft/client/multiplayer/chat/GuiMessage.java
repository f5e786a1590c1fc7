// Stand-in for Minecraft's GuiMessage: one line kept in the chat HUD's history.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;

public record GuiMessage(int addedTime, Component content) {
}
