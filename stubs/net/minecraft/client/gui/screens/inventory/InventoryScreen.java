// Stand-in for Minecraft's InventoryScreen (the player's own inventory screen).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;

/**
 * Extends Screen here, not AbstractContainerScreen, so it has no slots.
 */
public class InventoryScreen extends Screen {
    public InventoryScreen() {
    }

    /** The inventory of [player]. */
    public InventoryScreen(net.minecraft.world.entity.player.Player player) {
    }

    /** Draws the entity in the box, turned toward the mouse; the stand-in draws nothing. */
    public static void extractEntityInInventoryFollowsMouse(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2,
                                                            int scale, float yOffset, float mouseX, float mouseY,
                                                            net.minecraft.world.entity.LivingEntity entity) {
    }
}
