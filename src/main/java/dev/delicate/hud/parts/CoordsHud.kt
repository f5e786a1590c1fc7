/*
 * Builds a label table of the player's position each time measure runs, and renderContent then
 * draws it. The position comes from HudPositionOffset, which is handed this element's hide, range,
 * offset and freecam settings at construction and may return no position, in which case only a
 * Hidden row is shown. An optional facing row comes first, then the block coordinates, followed,
 * when paired, by the matching coordinates in the other of Overworld and Nether.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.hud.HudPositionOffset
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleIf
import kotlin.math.floor
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.level.Level

/**
 * Your coordinates, optionally with the matching coordinates in the other dimension, and the
 * facing direction with the axes it climbs. Each part can be toggled on its own, and the numbers
 * can be tinted by dimension: green in the Overworld, red in the Nether, purple in the End.
 */
class CoordsHud(module: Module) : HudElement(
    module,
    "coords",
    "Coords",
    HudEditor.HorizontalAlign.LEFT,
    HudEditor.VerticalAlign.BOTTOM,
    4,
    4,
) {
    private val pairedSetting = booleanSetting(
        "Paired", "Show the matching coordinates in the other dimension", true,
    )
    private val coloredSetting = booleanSetting(
        "Colored", "Tint the coordinates by the dimension you are in", true,
    )
    private val directionSetting = booleanSetting(
        "Direction", "Show which way you face, and which coordinates climb as you walk", false,
    )
    private val hideSetting = booleanSetting(
        "Hide", "Read Hidden for a few seconds after you join, respawn, change dimension or are teleported 100 blocks or more: the moments a screenshot or a stream catches where your base is. Also covers {x} {y} {z} {nx} {nz} in Text", false,
    )
    private val hideForSetting = intSetting("Hide For", "Seconds to keep them hidden", 5, 1, 30)
        .visibleIf { isEnabled && hideSetting.value }
    private val safeRangeSetting = intSetting(
        "Safe Range", "Never hide within this many thousand blocks of 0, 0, in Overworld blocks: spawn gives nothing away. 0 hides anywhere", 0, 0, 100,
    ).visibleIf { isEnabled && hideSetting.value }
    private val fakeOffsetSetting = booleanSetting(
        "Fake Offset", "Shift X and Z by a random 100,000 to 1,000,000 blocks, drawn again each time you turn it on, so a screenshot shows no real position. Also covers the Text placeholders", false,
    )
    private val followFreecamSetting = booleanSetting(
        "Follow Freecam", "While Freecam is out, show where the camera is, not your body", true,
    )

    /**
     * Runs during construction after the settings above are created, so the position source holds
     * the same setting objects the user edits.
     */
    init {
        // Hand the privacy settings to the shared position source.
        HudPositionOffset.setup(
            hideSetting, hideForSetting, safeRangeSetting, fakeOffsetSetting, followFreecamSetting,
        )
    }

    private val display = LabelTable()

    override fun measure(font: Font) {
        updateText()
        sizeToRows(font, display)
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) =
        renderRows(extractor, font, context, display)

    private fun updateText() {
        display.clear()
        val player = mc.player
        val level = mc.level
        if (player != null && level != null) {
            val currentDim = level.dimension()

            if (directionSetting.value) {
                // Minecraft yaw 0 faces South and rotates clockwise; round to the nearest of the
                // eight compass points.
                val yaw = ((player.yRot % 360f) + 360f) % 360f
                // Adding 22.5 centres each 45-degree sector on a compass point: yaw 100 gives
                // 122.5 / 45, floored to 2 (West), and yaw 350 wraps to 12.5 and gives 0 (South).
                // coerceIn keeps the index inside the eight-entry arrays.
                val direction = floor(((yaw + 22.5f) % 360f) / 45f).toInt().coerceIn(0, 7)
                display.addRow(DIRECTION_NAMES[direction], AXIS_LABELS[direction], rightColor = NEUTRAL_COLOR)
            }

            val color = if (coloredSetting.value) colorFor(currentDim) else 0
            val pos = HudPositionOffset.getSpoofedPosition()
            if (pos == null) {
                // No position may be shown right now.
                display.addRow(HIDDEN_LABEL, "", leftColor = color)
                return
            }
            // floor rounds toward negative infinity, so -0.5 becomes block -1, matching the block
            // grid.
            val x = floor(pos.x).toInt()
            val y = floor(pos.y).toInt()
            val z = floor(pos.z).toInt()
            val mainText = "$x, $y, $z"

            if (!pairedSetting.value) {
                display.addRow(mainText, "", leftColor = color)
                return
            }

            // One Nether block spans eight Overworld blocks; floorDiv keeps negatives on the right
            // block, so Overworld x -9 gives Nether -2 where plain division would give -1. The End
            // and any other dimension have no pair and get an empty subtext.
            val otherText = when (currentDim) {
                Level.NETHER -> "${x * 8}, $y, ${z * 8}"
                Level.OVERWORLD -> "${Math.floorDiv(x, 8)}, $y, ${Math.floorDiv(z, 8)}"
                else -> ""
            }
            val subtext = if (otherText.isEmpty()) "" else "($otherText)"
            display.addRow(mainText, subtext, leftColor = color, rightColor = NEUTRAL_COLOR)
        } else {
            // Used while there is no player or level, so the element still has a row to size
            // itself to.
            display.addRow("", "-")
        }
    }

    /**
     * Any dimension other than the Nether and the End, the Overworld included, gets the green
     * tint.
     */
    private fun colorFor(dimension: Any): Int = when (dimension) {
        Level.NETHER -> NETHER_COLOR
        Level.END -> END_COLOR
        else -> OVERWORLD_COLOR
    }

    private companion object {
        /**
         * Index order follows yaw in 45-degree steps starting from South, matching the index
         * computed in updateText and the order of AXIS_LABELS.
         */
        val DIRECTION_NAMES = arrayOf(
            "South", "South West", "West", "North West",
            "North", "North East", "East", "South East",
        )

        // Which axis each facing increases.
        val AXIS_LABELS = arrayOf(
            "+Z", "+Z -X", "-X", "-X -Z",
            "-Z", "+X -Z", "+X", "+X +Z",
        )

        const val OVERWORLD_COLOR = 0xFF77DD77.toInt()
        const val NETHER_COLOR = 0xFFFF7766.toInt()
        const val END_COLOR = 0xFFC08CFF.toInt()
        const val NEUTRAL_COLOR = 0xFF9A9AA8.toInt()

        const val HIDDEN_LABEL = "Hidden"
    }
}
