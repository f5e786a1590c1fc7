/*
 * Draws a settings row with the setting's name on the left and a sliding switch on the right, and
 * toggles the boolean setting when the row is clicked. Each render eases a stored switch position
 * toward the setting's current value, so a toggle shows as a slide over several frames rather than
 * a jump.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.setting.BooleanSetting
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.roundToInt

/** Toggle row: flat label on the left, sliding switch on the right. */
class BooleanSettingElement(setting: BooleanSetting) : SettingWidget<BooleanSetting>(setting) {
    /**
     * Switch position between 0 and 1, carried across frames; it starts as NaN and reset sets it
     * back to NaN, so the next ease call after either one gets NaN as its current value.
     */
    private var animatedValue = Float.NaN

    override fun renderContent(
        host: ComponentHost,
        extractor: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        mouseX: Double,
        mouseY: Double,
    ) {
        val font = host.font
        // Switch height follows the row, clamped to 8..12; its width keeps a 1.75 ratio.
        val switchHeight = (height - 7).coerceIn(8, 12)
        // Example: a row height of 20 gives 13, which is clamped to 12 and gives a width of 21; a
        // row height of 12 gives 5, which is raised to 8 and gives a width of 14.
        val switchWidth = (switchHeight * 1.75f).roundToInt()
        // The switch's right edge sits 8 px inside the row, and the label is bounded 6 px to the
        // left of the switch.
        val switchX = x + width - switchWidth - 8
        val switchY = y + (height - switchHeight) / 2

        WidgetRenderer.drawLabel(
            extractor,
            font,
            setting.name,
            x,
            y + (height - font.lineHeight) / 2,
            switchX - 6,
            animatedProgress,
            host.isHighlighted(setting),
        )

        // This runs on every render with a target of 1 for on and 0 for off.
        animatedValue = ease(host, animatedValue, if (setting.value) 1f else 0f)
        WidgetDrawer.drawSwitch(extractor, switchX, switchY, switchWidth, switchHeight, animatedValue, animatedProgress)
    }

    override fun onClick(
        host: ComponentHost,
        x: Int,
        y: Int,
        width: Int,
        mouseX: Double,
        mouseY: Double,
        button: Int,
    ) {
        setting.toggle()
    }

    override fun reset() {
        super.reset()
        animatedValue = Float.NaN
    }

    companion object {
        // Bounds of the switch height.
        private const val MIN_SIZE = 8
        private const val MAX_SIZE = 12
    }
}
