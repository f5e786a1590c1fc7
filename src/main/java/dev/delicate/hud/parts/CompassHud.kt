/*
 * Draws a horizontal heading strip centred on the player's yaw. Every 15 degrees of bearing that
 * falls within half the span of the centre becomes a tick, and the eight labelled bearings get
 * longer ticks and letters. Waypoints are turned into bearings from the player and placed with the
 * same degree-to-pixel scale, then a fixed accent tick marks the centre. measure sets the size
 * that renderContent later reads back from position, and all drawing happens inside a scissor clip
 * matching that box.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.render.ShapeRenderer
import dev.delicate.util.waypoint.WaypointManager
import kotlin.math.atan2
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.util.Mth

/**
 * The heading compass strip: cardinal and intercardinal letters, minor ticks, an optional exact
 * degree reading and optional waypoint marks. Longer ticks mark the eight labelled directions,
 * and North is tinted.
 */
class CompassHud(module: Module) : HudElement(
    module,
    "compass",
    "Compass",
    HudEditor.HorizontalAlign.CENTER,
    HudEditor.VerticalAlign.TOP,
    0,
    2,
    false,
) {
    private val widthSetting = intSetting("Width", "How wide the strip is", 180, 80, 400)
    private val spanSetting = intSetting("Span", "Degrees of heading the strip covers", 180, 60, 360)
    private val waypointsSetting = booleanSetting(
        "Waypoints",
        "Mark waypoints in this dimension, and their Nether or Overworld counterpart",
        true,
    )
    private val degreesSetting = booleanSetting("Degrees", "Show the exact heading under the centre", true)

    override fun measure(font: Font) {
        position.baseWidth = widthSetting.value.toInt()
        // Height holds one text line, or two with the degree reading, plus the top gap twice and 4
        // pixels; a 9-pixel line with degrees on gives 18 + 8 + 4 = 30.
        position.baseHeight = font.lineHeight * (if (degreesSetting.value) 2 else 1) + TOP_GAP * 2 + 4
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderBackground(extractor, context)
        // Returns before the scissor is enabled, so no clip is left open when there is no player.
        val player = mc.player ?: return
        val x = position.screenX
        val y = position.screenY
        val width = position.baseWidth
        val centerX = x + width / 2
        // Width 180 and span 180 give 1 pixel per degree, so a bearing 90 degrees off lands at the
        // strip's edge.
        val pixelsPerDegree = width / spanSetting.value.toFloat()
        val halfSpan = spanSetting.value / 2.0f
        // Minecraft's yaw 0 faces South; the ticks below are laid out in yaw degrees.
        val yaw = player.yRot

        ShapeRenderer.enableScissor(extractor, x, y, x + width, y + position.baseHeight)

        // Yields 24 bearings; only the multiples of 45 have names, so the other 16 become short
        // secondary ticks.
        for (bearing in 0 until 360 step 15) {
            // Wrapping keeps delta between -180 and 180, so facing West (yaw 90) puts North
            // (bearing 180) at +90, right of centre.
            val delta = Mth.wrapDegrees(bearing - yaw)
            if (delta !in -halfSpan..halfSpan) continue
            val tickX = centerX + (delta * pixelsPerDegree).roundToInt()
            val label = CARDINAL_NAMES[bearing]
            if (label != null) {
                val color = if (bearing == 180) CARDINAL_COLOR else context.textColor()
                drawGuiText(extractor, font, label, tickX - getTextWidth(font, label) / 2, y + TOP_GAP + 4, color)
                drawTick(extractor, tickX, y + TOP_GAP, 4, 2.0f, color)
            } else {
                drawTick(extractor, tickX, y + TOP_GAP, 2, 1.0f, context.secondaryColor())
            }
        }

        if (waypointsSetting.value) {
            val dimension = WaypointManager.dimensionId
            for (waypoint in WaypointManager.waypoints) {
                if (!waypoint.visible) continue
                val position = WaypointManager.translatePosition(waypoint, dimension, true) ?: continue
                // atan2 of -dx over dz gives the yaw that faces the waypoint: a point due south
                // (dx 0, dz above 0) gives 0 and one due west gives 90, matching player.yRot.
                val bearing = Mth.wrapDegrees(
                    Math.toDegrees(atan2(-(position.x - player.x), position.z - player.z)).toFloat() - yaw,
                )
                if (bearing !in -halfSpan..halfSpan) continue
                val tickX = centerX + (bearing * pixelsPerDegree).roundToInt()
                // OR with 0xFF000000 forces full alpha whatever the top byte of the waypoint
                // colour holds.
                ShapeRenderer.fillRect(
                    extractor,
                    tickX - 2,
                    y + TOP_GAP - 1,
                    tickX + 2,
                    y + TOP_GAP + 3,
                    0xFF000000.toInt() or waypoint.color,
                )
            }
        }

        // Drawn after the ticks and waypoint marks so the centre marker sits on top of them.
        drawTick(extractor, centerX, y, 10, 2.0f, context.accentColor())

        if (degreesSetting.value) {
            // Adding 180 turns yaw into a North-based bearing: yaw 0 (South) reads 180°, yaw 180
            // wraps to 0° through floorMod, and yaw -90 (East) reads 90°.
            val degrees = Math.floorMod((yaw + 180f).roundToInt(), 360).toString() + "\u00B0"
            drawGuiText(
                extractor,
                font,
                degrees,
                centerX - getTextWidth(font, degrees) / 2,
                y + TOP_GAP + 4 + font.lineHeight,
                context.secondaryColor(),
            )
        }

        // Pairs with the enableScissor above; without it the clip would carry over into whatever
        // is drawn next.
        ShapeRenderer.disableScissor(extractor)
    }

    private fun drawTick(
        extractor: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        height: Int,
        thickness: Float,
        color: Int,
    ) {
        // Thickness is scaled by the renderer's pixel size, and the bar is centred on x + 0.5 so a
        // tick straddles the middle of column x rather than its left edge.
        val pixel = ShapeRenderer.getPixelSize(extractor)
        val w = pixel * thickness
        val centerX = x + 0.5f
        ShapeRenderer.fillRectFloat(extractor, centerX - w / 2, y.toFloat(), centerX + w / 2, (y + height).toFloat(), color)
    }

    private companion object {
        const val TOP_GAP = 4
        val CARDINAL_COLOR = 0xFFFF5555.toInt()

        /**
         * Keys are yaw degrees, so 0 is South and 180 is North; the tick loop only finds a label
         * at these eight values.
         */
        val CARDINAL_NAMES = mapOf(
            0 to "S",
            45 to "SW",
            90 to "W",
            135 to "NW",
            180 to "N",
            225 to "NE",
            270 to "E",
            315 to "SE",
        )
    }
}
