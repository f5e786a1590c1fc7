// Stand-in for Minecraft's Screen (a menu or overlay that takes the input while open).
package net.minecraft.client.gui.screens;

public class Screen {
    protected final net.minecraft.network.chat.Component title;
    protected net.minecraft.client.Minecraft minecraft;
    protected net.minecraft.client.gui.Font font;
    public int width;
    public int height;

    public Screen() {
        this(net.minecraft.network.chat.Component.literal(""));
    }

    public Screen(net.minecraft.network.chat.Component title) {
        this.title = title;
    }

    public net.minecraft.network.chat.Component getTitle() { return title; }

    /** Shown by the client: takes its font and the GUI-scaled window size, then lays itself out. */
    public final void init(net.minecraft.client.Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() { return true; }

    /** Escape and the like: back to no screen. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    private static final net.minecraft.resources.Identifier MENU_BACKGROUND = net.minecraft.resources.Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    private static final net.minecraft.resources.Identifier INWORLD_MENU_BACKGROUND = net.minecraft.resources.Identifier.withDefaultNamespace("textures/gui/inworld_menu_background.png");

    /** The menu background: its 32-pixel texture tiled over the screen, a lighter one over a world. */
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, minecraft.level == null ? MENU_BACKGROUND : INWORLD_MENU_BACKGROUND,
            0, 0, 0f, 0f, width, height, 32, 32);
    }

    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void extractPanorama(net.minecraft.client.gui.GuiGraphicsExtractor graphics, float partialTick) {
    }

    /**
     * The real Screen passes mouse events to its child widgets; here every one returns false.
     */
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) { return false; }

    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) { return false; }

    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dragX, double dragY) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /** Escape (SDL scancode 41) closes the screen; other keys are not taken. */
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // Escape always closes here. The real Screen first asks shouldCloseOnEsc and also moves
        // focus with Tab.
        if (event.key() == 41) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean keyReleased(net.minecraft.client.input.KeyEvent event) { return false; }

    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) { return false; }

    /** Blurs what lies behind the screen: nothing is drawn here. */
    protected void extractBlurredBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
    }
}
