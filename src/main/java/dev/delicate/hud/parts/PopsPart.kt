/*
 * Ranks tracked players by pop count and shows them as name and count rows. measure rebuilds
 * popTable from PlayerHitTracker by filtering on how recently each player popped, sorting by count
 * in descending order through PopCountComparator, and cutting the list to the Limit setting.
 * renderContent only draws what measure built, so the table is one measure call behind the
 * tracker.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.NameProtect
import dev.delicate.util.entity.PlayerHitTracker
import java.util.UUID
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Pops: tracked players ranked by their pop count, optionally limited to
 * those who popped within the last few minutes.
 */
class PopsPart(module: Module) : HudElement(
    module, "pops", "Pops",
    HudEditor.HorizontalAlign.LEFT, HudEditor.VerticalAlign.TOP,
    offsetX = 2, offsetY = 122, enabled = false
) {
    private val limitSetting = intSetting("Limit", "Most players to list", 6, 1, 15)
    private val recentSetting = intSetting("Recent", "Only players who popped in the last this many minutes; 0 lists everyone", 0, 0, 30)

    private val popTable = LabelTable()

    override fun measure(font: Font) {
        popTable.clear()
        val selfUuid = mc.player?.uuid
        // Converts minutes to milliseconds, so 5 gives 300,000. A value of 0 gives Long.MAX_VALUE,
        // which lets every entry through.
        val maxAgeMs = if (recentSetting.value > 0) recentSetting.value * 60_000L else Long.MAX_VALUE
        val rows = PlayerHitTracker.popCounts.entries
            .filter { (uuid, _) -> (PlayerHitTracker.getTimeSincePop(uuid) ?: Long.MAX_VALUE) <= maxAgeMs }
            .sortedWith(PopCountComparator())
            .take(limitSetting.value)
        for ((uuid, count) in rows) {
            // The count is scaled by ten before it picks a gradient colour, so 5 pops gives 0.5.
            // The local player's own row always uses SELF_COLOR instead.
            val color = if (uuid == selfUuid) SELF_COLOR else gradientColor(count / 10f)
            popTable.addRow(resolvePlayerName(uuid), count.toString(), rightColor = color)
        }
        // A placeholder row keeps the element sized and visible when no player passes the filter.
        if (popTable.size == 0) popTable.addRow("Pops", "-")
        sizeToRows(font, popTable)
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderRows(extractor, font, context, popTable)
    }

    /**
     * Names are looked up in order: the NameProtect replacement, then the profile name from the
     * connection's player list, then the first 8 characters of the UUID string.
     */
    private fun resolvePlayerName(uuid: UUID): String {
        val nameProtect = ModuleRegistry.findModuleByClass(NameProtect::class.java)
        nameProtect?.getReplacementName(uuid)?.let { return it }
        val namedProfile = mc.connection?.getPlayerInfo(uuid)?.profile?.name()
        if (namedProfile != null) return namedProfile
        return uuid.toString().take(8)
    }

    private companion object {
        val SELF_COLOR = 0xFFFF5555u.toInt() // self highlight
    }
}
