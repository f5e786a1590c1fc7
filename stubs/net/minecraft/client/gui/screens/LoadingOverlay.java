// Stand-in for Minecraft's LoadingOverlay (the resource-loading screen with its progress bar).
package net.minecraft.client.gui.screens;

public class LoadingOverlay {
    private float currentProgress;
}
