/*
 * Shows the queue position and an estimated wait, taken from the queue tracker. measure clears
 * queueTable and refills it only while the tracker reports being in the queue at a position above
 * zero. Otherwise the table stays empty, sizeToRows is skipped and renderContent returns before
 * drawing.
 */
package dev.delicate.hud.parts

import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.gui.HudEditor
import dev.delicate.module.Module
import dev.delicate.util.TwoB2tQueueTracker
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Queue: the current queue position plus an estimated wait while queued.
 * Draws nothing when not queued.
 */
class QueuePart(module: Module) : HudElement(
    module, "queue", "Queue", HudEditor.HorizontalAlign.LEFT, HudEditor.VerticalAlign.TOP,
    offsetX = 2, offsetY = 60
) {
    private val queueTable = LabelTable()

    override fun measure(font: Font) {
        queueTable.clear()
        val tracker = TwoB2tQueueTracker
        if (tracker.inQueue && tracker.queuePosition > 0) {
            queueTable.addRow("Queue", tracker.queuePosition.toString(), rightColor = QUEUE_COLOR)
            queueTable.addRow("ETA", formatEta(tracker.estimateWaitTime()))
            // Sizing happens only when there are rows, so while not queued the element keeps
            // whatever size it last had.
            sizeToRows(font, queueTable)
        }
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        if (queueTable.size == 0) return
        renderRows(extractor, font, context, queueTable)
    }

    /**
     * Seconds are floored to whole hours and minutes: 3900 gives "1h 5m", 600 gives "10m",
     * anything under 60 gives "0m", and zero or negative values give "-".
     */
    private fun formatEta(seconds: Long): String {
        if (seconds <= 0L) return "-"
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        return if (hours > 0L) "${hours}h ${minutes}m" else "${minutes}m"
    }

    private companion object {
        val QUEUE_COLOR = 0xFFFFD166u.toInt() // attention color
    }
}
