// Stand-in for Minecraft's SlotDisplayContext (the context recipe displays are resolved in).
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;

public final class SlotDisplayContext {
    private SlotDisplayContext() {}

    /**
     * The level is ignored here and the context is always empty. Minecraft puts the level's fuel
     * values and registries in it.
     */
    public static ContextMap fromLevel(net.minecraft.world.level.Level level) { return ContextMap.EMPTY; }
}
