package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.util.TpsTracker
import dev.delicate.util.anticheat.AntiCheatConfig
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Warns when the server stops responding. Two independent signals, either alone raises it:
 * the server clock (no server tick for longer than the threshold) or the area around you
 * (activity around you stopped while the clock keeps ticking).
 *
 * The area signal is what shows a frozen region on a region-threaded server (Folia).
 * In Auto mode it is on when the server brand contains "folia" or AntiCheatConfig.forced
 * is set; the Region setting can force it on or off.
 */
class LagHud(h: Module) : HudElement(h, "lag", "Lag Warning", HudEditor.HorizontalAlign.CENTER, HudEditor.VerticalAlign.TOP, 0, 30) {
    private val threshold = floatSetting("Threshold", "Seconds without a server tick before warning", 2.0f, 1.0f, 10.0f)
    private val regionMode = enumSetting("Region", MODE_NAMES, MODE_AUTO,
        "Also warn when everything moving around you stops in the same instant while the server clock keeps ticking: how a frozen area looks on a region-threaded server (Folia). A quiet area never sets it off. Auto watches for it on Folia servers and on 2b2t")

    private var warningText = ""

    override fun measure(font: Font) {
        warningText = buildWarning()
        // Keeps a 48-pixel-wide box while no warning shows; renderContent then draws nothing.
        position.baseWidth = if (warningText.isEmpty()) 48 else getTextWidth(font, warningText) + 8
        position.baseHeight = font.lineHeight + 8
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, c1: HudContext) {
        if (warningText.isEmpty()) return
        renderBackground(extractor, c1)
        drawGuiText(extractor, font, warningText, position.screenX + 4, position.screenY + 4, WARNING_COLOR)
    }

    private fun buildWarning(): String {
        // No warning without a player.
        if (mc.player == null) return ""
        // With no tick samples yet, the server-clock signal stays at zero and never warns.
        val serverIdle = if (TpsTracker.hasTpsSamples()) TpsTracker.getTimeSinceLastTick() else 0.0f
        // Checked before the area signal, so the server message wins when both pass the threshold.
        if (serverIdle >= threshold.value) return String.format("Server not responding: %.1fs", serverIdle)

        // The area signal counts only when the region check is on; otherwise it stays zero.
        val areaIdle = if (isRegionFrozenCheckEnabled()) TpsTracker.getSecondsSinceActivity() else 0.0f
        if (areaIdle >= threshold.value) return String.format("Area not responding: %.1fs", areaIdle)
        return ""
    }

    /**
     * The values must match the MODE_NAMES order: Auto 0, On 1, Off 2.
     */
    private fun isRegionFrozenCheckEnabled(): Boolean = when (regionMode.value) {
        MODE_ON -> true
        MODE_OFF -> false
        else -> AntiCheatConfig.forced || mc.connection?.serverBrand()?.contains(FOLIA_BRAND, ignoreCase = true) == true
    }

    private companion object {
        private const val WARNING_COLOR = -0xAAAB
        /**
         * Order must match MODE_AUTO, MODE_ON and MODE_OFF.
         */
        val MODE_NAMES = listOf("Auto", "On", "Off")
        private const val MODE_AUTO = 0
        private const val MODE_ON = 1
        private const val MODE_OFF = 2
        /**
         * Matched as a case-insensitive substring of the server brand.
         */
        private const val FOLIA_BRAND = "folia"
    }
}
