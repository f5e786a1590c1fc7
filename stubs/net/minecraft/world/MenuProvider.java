// Stand-in for Minecraft's MenuProvider (what opens a menu when a block is used: crafting table, anvil ...).
package net.minecraft.world;

public interface MenuProvider {
    net.minecraft.network.chat.Component getDisplayName();
}
