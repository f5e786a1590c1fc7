// Stand-in for Fabric API's Screens (the widgets placed on a screen, which mods may add to).
package net.fabricmc.fabric.api.client.screen.v1;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    private static final java.util.Map<Screen, java.util.List<AbstractWidget>> WIDGETS = new java.util.WeakHashMap<>();

    /** The screen's widget list (live: adding puts a widget on the screen). */
    public static java.util.List<AbstractWidget> getWidgets(Screen screen) {
        return WIDGETS.computeIfAbsent(screen, s -> new java.util.ArrayList<>());
    }
}
