// Stand-in for Minecraft's Gui: the open screen, the HUD with its chat, and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** The in-game HUD layer; it holds the chat. */
    public static class Hud {
        public final ChatComponent chat = new ChatComponent();

        public ChatComponent getChat() { return chat; }
    }

    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /**
     * Shows a screen as the game does: the old one is told it is removed; no screen while no world
     * is open means the title screen; the new one is laid out at the GUI-scaled window size, then
     * Fabric's AFTER_INIT listeners run.
     */
    public void setScreen(Screen screen) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (this.screen != null && this.screen != screen) this.screen.removed();
        if (screen == null && mc.level == null) screen = new net.minecraft.client.gui.screens.TitleScreen();
        this.screen = screen;
        if (screen == null) return;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        screen.init(mc, w, h);
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(mc, screen, w, h);
    }

    private net.minecraft.client.gui.screens.Overlay overlay;

    /** The overlay over everything (the loading screen while resources load), else null. */
    public net.minecraft.client.gui.screens.Overlay overlay() { return overlay; }

    public void setOverlay(net.minecraft.client.gui.screens.Overlay overlay) { this.overlay = overlay; }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void tick() {
        hud.chat.tick();
    }

    private static final net.minecraft.resources.Identifier CROSSHAIR_SPRITE = net.minecraft.resources.Identifier.withDefaultNamespace("hud/crosshair");

    /** The HUD of one frame: the crosshair, then the HUD elements mods added (Fabric API's pass). */
    public void extractRenderState(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        // Only the crosshair is drawn here; Minecraft's HUD also draws the hotbar, status bars and
        // chat.
        extractCrosshair(graphics, deltaTracker);
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.renderAll(graphics, deltaTracker);
    }

    /** The game's crosshair: its 15-pixel sprite at the centre of the screen, in first person only. */
    private void extractCrosshair(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        if (!net.minecraft.client.Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
        graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, CROSSHAIR_SPRITE,
            (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15, -1);
    }
}
