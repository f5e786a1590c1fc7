// Stand-in for Fabric API's ScreenEvents: listeners told when a screen has been laid out on opening.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {}

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    /** Told each frame after a screen has been drawn. */
    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, net.minecraft.client.gui.GuiGraphicsExtractor extractor, int mouseX, int mouseY, float tickDelta);
    }

    private static final java.util.Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new java.util.WeakHashMap<>();

    /** The after-draw event of one screen. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>(listeners -> (sc, g, x, y, d) -> {
            for (AfterExtract l : listeners) l.afterExtract(sc, g, x, y, d);
        }));
    }
}
