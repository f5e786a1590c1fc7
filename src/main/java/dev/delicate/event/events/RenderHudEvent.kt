package dev.delicate.event.events

import net.minecraft.client.DeltaTracker
import net.minecraft.client.gui.GuiGraphicsExtractor

/** HUD 渲染事件，携带绘图上下文和当前 DeltaTracker。 */
class RenderHudEvent(
    val context: GuiGraphicsExtractor,
    val tickCounter: DeltaTracker,
)
