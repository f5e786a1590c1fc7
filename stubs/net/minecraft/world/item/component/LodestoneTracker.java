// Stand-in for Minecraft's LodestoneTracker component: the lodestone a compass points at, if any.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.GlobalPos;

public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
