/*
 * Gives HUD listeners the graphics object to draw with and the frame's delta tracker.
 */
package dev.delicate.event.events

import net.minecraft.client.DeltaTracker
import net.minecraft.client.gui.GuiGraphicsExtractor

class HudRenderEvent(
    val graphics: GuiGraphicsExtractor,
    val deltaTracker: DeltaTracker,
)
