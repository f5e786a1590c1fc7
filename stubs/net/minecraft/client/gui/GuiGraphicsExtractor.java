// Stand-in for Minecraft's GuiGraphicsExtractor (collects what the GUI draws in a frame): draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorType;
import java.util.ArrayDeque;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** The scissor rectangles in force, innermost (already intersected) on top. */
    public static final class ScissorStack {
        private final ArrayDeque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(ScreenRectangle rect) {
            ScreenRectangle top = stack.peekLast();
            ScreenRectangle next = top == null ? rect : rect.intersection(top);
            if (next == null) next = new ScreenRectangle(rect.left(), rect.top(), 0, 0);
            stack.addLast(next);
            return next;
        }

        public ScreenRectangle pop() {
            // An empty stack gives null here, while Minecraft's scissor stack throws on underflow.
            return stack.pollLast();
        }

        /** Null when no scissor is in force. */
        public ScreenRectangle peek() {
            return stack.peekLast();
        }
    }

    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final ScissorStack scissorStack = new ScissorStack();

    public GuiGraphicsExtractor(GuiRenderState guiRenderState) {
        this.guiRenderState = guiRenderState;
    }

    public GuiGraphicsExtractor() {
        this(new GuiRenderState());
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** The cursor the GUI asked for this frame; null means the default arrow. */
    private CursorType requestedCursor;

    public void requestCursor(CursorType cursor) {
        requestedCursor = cursor;
    }

    public CursorType requestedCursor() {
        return requestedCursor;
    }

    /** The rectangle is mapped through the current pose, like the host's. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        int l = (int) Math.floor(Math.min(a.x, b.x));
        int t = (int) Math.floor(Math.min(a.y, b.y));
        int r = (int) Math.ceil(Math.max(a.x, b.x));
        int bt = (int) Math.ceil(Math.max(a.y, b.y));
        scissorStack.push(new ScreenRectangle(l, t, r - l, bt - t));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, String text, int x, int y, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void blit(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, net.minecraft.resources.Identifier texture,
                     int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    /** The part [u, v, uWidth, vHeight] of the texture drawn into [x, y, width, height], tinted. */
    public void blit(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, net.minecraft.resources.Identifier texture,
                     int x, int y, float u, float v, int width, int height, int uWidth, int vHeight,
                     int textureWidth, int textureHeight, int color) {
    }

    /** The GUI-scaled width of the window drawn into. */
    public int guiWidth() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc == null ? 0 : mc.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc == null ? 0 : mc.getWindow().getGuiScaledHeight();
    }

    /** What is drawn after this lies over what was drawn before. */
    public void nextStratum() {
    }

    public void map(net.minecraft.client.renderer.state.MapRenderState state) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void item(net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    public void blitSprite(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, net.minecraft.resources.Identifier sprite,
                           int x, int y, int width, int height, int color) {
    }

    /** The part [u, v, width, height] of a sprite of the given full size, drawn at [x, y]. */
    public void blitSprite(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, net.minecraft.resources.Identifier sprite,
                           int textureWidth, int textureHeight, int u, int v, int x, int y, int width, int height) {
    }
}
