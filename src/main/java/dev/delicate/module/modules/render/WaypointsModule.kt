/*
 * Draws the saved waypoints both in the world and on the HUD, and records and clears death
 * waypoints. The world-render and HUD handlers each start by calling collectVisibleWaypoints,
 * which refills the shared visibleWaypoints list. The world pass then draws beams and markers from
 * that list, and the HUD pass sorts it and projects each entry to a label. Both passes reuse
 * scratchColor, screenPos and the list between frames. A separate tick handler runs trackDeath,
 * which keeps one flag, wasDead, across ticks so that each death is saved exactly once.
 */
package dev.delicate.module.modules.render

import dev.delicate.command.CommandManager
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.ViewState
import dev.delicate.render.submit
import dev.delicate.util.waypoint.Waypoint
import dev.delicate.util.waypoint.WaypointManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Marks the saved [WaypointManager] points in the world.
 *
 * Each waypoint gets a fading beam and an outline of its block, plus an on-screen label with its
 * name and, optionally, distance and coordinates. Labels of waypoints out of view can be held at
 * the screen edge in the direction of the waypoint.
 *
 * Every distance is taken against the player's eye position.
 *
 * Death waypoints ([Waypoint.death]) are drawn in their own colour, saved and cleared by [trackDeath].
 */
class WaypointsModule : Module(
    name = "Waypoints",
    description = "Marks saved positions with a beam, a label and a distance",
    category = ModuleCategory.RENDER,
) {
    /**
     * The page names given here must match the constants passed to each setting below, which are
     * the same four strings.
     */
    val categories = pageSetting(BEAM_CATEGORY, LABEL_CATEGORY, "Show", "Deaths")

    val beamEnabled = visibleIfSetting(
        boolSetting("Beam", "Draw a column of light at the waypoint", true),
        categories, BEAM_CATEGORY,
    )
    val beamHeight = visibleIfSetting(
        floatSetting("Beam Height", "How tall the beam is, in blocks", 24f, 2f, 128f),
        categories, BEAM_CATEGORY,
    ) { beamEnabled.value }
    val beamWidth = visibleIfSetting(
        floatSetting("Beam Width", "How wide the beam is", 0.3f, 0.05f, 1f),
        categories, BEAM_CATEGORY,
    ) { beamEnabled.value }
    val beamAlpha = visibleIfSetting(
        intSetting("Beam Alpha", "How solid the base of the beam is", 130, 10, 255),
        categories, BEAM_CATEGORY,
    ) { beamEnabled.value }
    val markerEnabled = visibleIfSetting(
        boolSetting("Marker", "Outline the waypoint's own block", true),
        categories, BEAM_CATEGORY,
    )

    val labelEnabled = visibleIfSetting(
        boolSetting("Label", "Show the name on screen", true),
        categories, LABEL_CATEGORY,
    )
    val distanceEnabled = visibleIfSetting(
        boolSetting("Distance", "Add the distance to the label", true),
        categories, LABEL_CATEGORY,
    ) { labelEnabled.value }
    val coordinatesEnabled = visibleIfSetting(
        boolSetting("Coordinates", "Add the coordinates to the label", false),
        categories, LABEL_CATEGORY,
    ) { labelEnabled.value }
    val labelScale = visibleIfSetting(
        floatSetting("Scale", "Label size", 1f, 0.5f, 2f),
        categories, LABEL_CATEGORY,
    ) { labelEnabled.value }
    val offScreen = visibleIfSetting(
        boolSetting("Off Screen", "Hold labels at the screen edge while the waypoint is out of view", true),
        categories, LABEL_CATEGORY,
    ) { labelEnabled.value }

    val backgroundEnabled = visibleIfSetting(
        boolSetting("Background", "Draw a panel behind the label", true),
        categories, LABEL_CATEGORY,
    ) { labelEnabled.value }
    val backgroundColor = visibleIfSetting(
        colorSetting("Background Color", null, ModColor(10, 10, 20, 160)),
        categories, LABEL_CATEGORY,
    ) { labelEnabled.value && backgroundEnabled.value }

    val maxDistance = visibleIfSetting(
        intSetting("Max Distance", "Hide waypoints farther away than this; 0 shows every one", 0, 0, 10_000),
        categories, SHOW_CATEGORY,
    )
    val hideNear = visibleIfSetting(
        floatSetting("Hide Near", "Hide a waypoint once you are this close", 3f, 0f, 32f),
        categories, SHOW_CATEGORY,
    )
    val otherDimension = visibleIfSetting(
        boolSetting(
            "Other Dimension",
            "Show Overworld waypoints in the Nether, and back, at converted coordinates",
            true,
        ),
        categories, SHOW_CATEGORY,
    )

    val deathWaypoints = visibleIfSetting(
        boolSetting("Death Waypoints", "Save where you died", true),
        categories, DEATHS_CATEGORY,
    )
    val deathColor = visibleIfSetting(
        colorSetting("Death Color", null, ModColor(255, 85, 85, 255)),
        categories, DEATHS_CATEGORY,
    ) { deathWaypoints.value }
    val clearDeath = visibleIfSetting(
        boolSetting("Clear Death", "Remove a death waypoint once you walk back to it", true),
        categories, DEATHS_CATEGORY,
    ) { deathWaypoints.value }

    /** Scratch state reused across frames. */
    private val scratchColor = ModColor()
    private val screenPos = FloatArray(2)
    private val visibleWaypoints = ArrayList<Pair<Waypoint, Vec3>>(16)

    /**
     * Becomes true on the first tick with zero health and stays true until a tick with health
     * above zero, so a death that lasts many ticks adds only one waypoint.
     */
    private var wasDead = false

    /**
     * Each handler fills visibleWaypoints again before it uses the list, so the world, HUD and
     * tick handlers do not depend on the order in which they run.
     */
    override fun onEnable() {
        onEvent<WorldRenderEvent> { event ->
            if (event.pipeline == RenderPhase.END_MAIN) onRender3D(event)
        }
        onEvent<HudRenderEvent> { event -> renderLabels(event.graphics) }
        onEvent<MinecraftTickEvent> { trackDeath() }
    }

    /**
     * Runs only for the END_MAIN phase. It returns before filtering any waypoints when neither the
     * beam nor the marker is enabled.
     */
    private fun onRender3D(event: WorldRenderEvent) {
        if (!beamEnabled.value && !markerEnabled.value) return
        val eye = mc.player?.eyePosition ?: return

        collectVisibleWaypoints(eye)
        if (visibleWaypoints.isEmpty()) return

        // One submit draws every visible waypoint.
        submit(event.context) { batch ->
            for ((waypoint, pos) in visibleWaypoints) {
                val base = waypointColor(waypoint)

                if (beamEnabled.value) {
                    // The beam is drawn as stacked boxes — see BEAM_STEPS — whose alpha fades from
                    // the base to the top.
                    val half = beamWidth.value / 2.0
                    val segment = beamHeight.value / BEAM_STEPS
                    repeat(BEAM_STEPS) { step ->
                        val fade = 1f - step.toFloat() / BEAM_STEPS
                        setScratchColor(base, (beamAlpha.value * fade).roundToInt())
                        // Each slice is centred horizontally on pos and covers one segment of
                        // height, starting at pos.y for step 0.
                        batch.filledBox(
                            AABB(
                                pos.x - half, pos.y + step * segment, pos.z - half,
                                pos.x + half, pos.y + (step + 1) * segment, pos.z + half,
                            ),
                            scratchColor,
                        )
                    }
                }

                if (markerEnabled.value) {
                    // The outline box is centred horizontally on pos and rises exactly one block
                    // from pos.y, at full line width 1.
                    BoxRenderer.renderBox(
                        batch,
                        AABB(pos.x - 0.5, pos.y, pos.z - 0.5, pos.x + 0.5, pos.y + 1.0, pos.z + 0.5),
                        base,
                        1f,
                    )
                }
            }
        }
    }

    private fun renderLabels(extractor: GuiGraphicsExtractor) {
        // Labels need the view state for projection, so none are drawn until ViewState reports
        // ready.
        if (!labelEnabled.value || !ViewState.isReady) return
        val eye = mc.player?.eyePosition ?: return
        collectVisibleWaypoints(eye)
        if (visibleWaypoints.isEmpty()) return

        val font = mc.font
        val screenWidth = mc.window.guiScaledWidth
        val screenHeight = mc.window.guiScaledHeight
        val renderCamPos = ViewState.cameraPos

        // Draw far labels first so that the closer ones are stacked on top of them instead of being
        // hidden behind them — a label for the waypoint you are walking into should read on top.
        if (visibleWaypoints.size > 1) {
            visibleWaypoints.sortWith(DistanceComparator(eye))
        }

        for ((waypoint, pos) in visibleWaypoints) {
            // The label is anchored one block above the waypoint, at the top of its block.
            val labelX = (pos.x - renderCamPos.x).toFloat()
            val labelY = (pos.y + 1.0 - renderCamPos.y).toFloat()
            val labelZ = (pos.z - renderCamPos.z).toFloat()

            val onScreen = ViewState.project(
                labelX, labelY, labelZ, screenWidth, screenHeight, screenPos,
            )
            val screenX = screenPos[0]
            val screenY = screenPos[1]
            // A label counts as clamped when the projection fails or the point lies within 12
            // pixels of any edge. For example, on a 480-wide screen, x = 470 exceeds 468 and is
            // clamped.
            val clamped = !onScreen || screenX < SCREEN_EDGE_MARGIN ||
                screenX > screenWidth - SCREEN_EDGE_MARGIN ||
                screenY < SCREEN_EDGE_MARGIN ||
                screenY > screenHeight - SCREEN_EDGE_MARGIN

            // With Off Screen disabled, labels near the edge are skipped too, even when the point
            // is still on screen.
            if (clamped && !offScreen.value) continue

            val distance = eye.distanceTo(pos)
            val lines = buildLabelLines(waypoint, distance)
            // The label width is taken from its widest line.
            var textWidth = getTextWidth(font, lines[0])
            for (line in lines.drop(1)) {
                val w = getTextWidth(font, line)
                if (textWidth < w) textWidth = w
            }
            // Lines are separated by a 1-pixel gap, matching the spacing drawWaypoint uses. For
            // example, with a line height of 9, two lines give 2×9+1 = 19.
            val textHeight = lines.size * font.lineHeight + (lines.size - 1)
            // This value is only used for the fits-below test. For example, 19 pixels of text at
            // scale 1 gives 27.
            val labelHalfHeight = (textHeight + 8f) * labelScale.value
            val halfWidth = textWidth * labelScale.value / 2f + 4f
            // When a label is wider than the screen, minX and maxX both collapse to the screen
            // centre, so the range stays valid for coerceIn, which would otherwise throw. For
            // example, text 60 wide at scale 1 gives a halfWidth of 34, so on a 400-wide screen x
            // is kept within 34..366.
            val minX = halfWidth.coerceAtMost(screenWidth / 2f)
            val maxX = (screenWidth - halfWidth).coerceAtLeast(screenWidth / 2f)
            // The vertical bounds use only the margin, not the label height.
            val minY = SCREEN_EDGE_MARGIN.toFloat()
            val maxY = (screenHeight - SCREEN_EDGE_MARGIN).toFloat()
            val drawX: Float
            val drawY: Float

            if (onScreen) {
                drawX = screenX.coerceIn(minX, maxX)
                drawY = screenY.coerceIn(minY, maxY)
            } else {
                // Off-screen: pin to the bounds along the direction from the screen centre to the
                // projected point. A point at the centre has no direction, so point straight down.
                val centerX = screenWidth / 2f
                val centerY = screenHeight / 2f
                var dirX = screenX - centerX
                var dirY = screenY - centerY
                if (dirX * dirX + dirY * dirY < 0.0001f) {
                    dirX = 0f
                    dirY = 1f
                }
                // Each axis gives the scale at which the ray reaches that axis's bound, and the
                // smaller scale is the bound hit first. For example, with a 400×300 screen,
                // direction (400, 50), x bounds 34..366 and y bounds 12..288: toLeft = 166/400 =
                // 0.415 and toTop = 138/50 = 2.76. The label is then placed at (366, 170.75).
                val toLeft = edgeIntersection(dirX, centerX, minX, maxX)
                val toTop = edgeIntersection(dirY, centerY, minY, maxY)
                val scale = minOf(toLeft, toTop)
                // The clamp absorbs floating-point overshoot past the bound.
                drawX = (centerX + dirX * scale).coerceIn(minX, maxX)
                drawY = (centerY + dirY * scale).coerceIn(minY, maxY)
            }

            // The label goes below the marker only when it fits above the bottom margin; otherwise
            // it is drawn above the marker.
            val willFitBelow = drawY < screenHeight - SCREEN_EDGE_MARGIN - labelHalfHeight
            drawWaypoint(extractor, font, waypoint, lines, textWidth, textHeight, drawX, drawY, clamped, willFitBelow)
        }
    }

    /**
     * Scale along `dir` from `origin` at which the ray reaches `minCoord` or `maxCoord` on this
     * axis, or `Float.MAX_VALUE` when the ray does not move along it.
     */
    private fun edgeIntersection(dir: Float, origin: Float, minCoord: Float, maxCoord: Float): Float =
        when {
            // For a negative direction, the distance to minCoord is also negative, so the returned
            // scale is still positive. A zero direction returns MAX_VALUE, which loses in minOf.
            // The fallback direction in the caller keeps both axes from being zero at once.
            dir > 0f -> (maxCoord - origin) / dir
            dir < 0f -> (minCoord - origin) / dir
            else -> Float.MAX_VALUE
        }

    /**
     * Returns the name alone, or the name plus one line joining the enabled parts with two spaces,
     * such as "120m  10, 64, -5". The dimension name is added whenever the waypoint belongs to
     * another dimension, regardless of the distance and coordinate settings.
     */
    private fun buildLabelLines(waypoint: Waypoint, distance: Double): List<String> {
        val lines = ArrayList<String>(2)
        lines.add(waypoint.name)
        val extra = StringBuilder()
        if (distanceEnabled.value) extra.append("${distance.roundToInt()}m")
        if (coordinatesEnabled.value) {
            if (extra.isNotEmpty()) extra.append("  ")
            extra.append("${waypoint.x}, ${waypoint.y}, ${waypoint.z}")
        }
        if (waypoint.dimension != WaypointManager.dimensionId) {
            if (extra.isNotEmpty()) extra.append("  ")
            extra.append(WaypointManager.getDimensionName(waypoint.dimension))
        }
        if (extra.isNotEmpty()) lines.add(extra.toString())
        return lines
    }

    /**
     * All drawing happens in local units around the dot at the origin, after translating to (x, y)
     * and scaling. The pop at the end must pair with this push.
     */
    private fun drawWaypoint(
        extractor: GuiGraphicsExtractor,
        font: Font,
        waypoint: Waypoint,
        lines: List<String>,
        textWidth: Int,
        textHeight: Int,
        x: Float,
        y: Float,
        clamped: Boolean,
        willFitBelow: Boolean,
    ) {
        val color = waypointColor(waypoint)
        // Clamped labels get the larger dot, 9 pixels instead of 6.
        val dotBoxSize = if (clamped) BEAM_WIDE_WIDTH else BEAM_THIN_WIDTH
        val matrixStack = extractor.pose()
        matrixStack.pushMatrix()
        matrixStack.translate(x, y)
        matrixStack.scale(labelScale.value, labelScale.value)

        // Layered dot: the waypoint colour with a brighter core.
        ShapeRenderer.drawDot(extractor, 0, 0, dotBoxSize, OPAQUE_BLACK or color)
        ShapeRenderer.drawDot(extractor, 0, 0, dotBoxSize - 2, OPAQUE_BLACK or brighten(color))

        // Integer division applies here. With a dot of 6, text starts 6 pixels below the origin.
        // With a dot of 9 drawn above, it starts at -(4+3+textHeight).
        val labelY = if (willFitBelow) {
            dotBoxSize / 2 + 3
        } else {
            -(dotBoxSize / 2 + 3 + textHeight)
        }

        // The panel extends 3 pixels beyond the text on each side and 2 pixels above and below it.
        if (backgroundEnabled.value) {
            ShapeRenderer.drawRoundedVerticalGradient(
                extractor,
                -textWidth / 2 - 3, labelY - 2, textWidth / 2 + 3, labelY + textHeight + 2,
                3, backgroundColor.computeColor().argb,
            )
        }
        lines.forEachIndexed { index, line ->
            val textColor = if (index == 0) OPAQUE_BLACK or color else OPAQUE_BLACK or LABEL_TEXT_GRAY
            // Each line is centred on x = 0. The first line uses the waypoint colour and the rest
            // use gray.
            drawGuiText(extractor, font, line, -getTextWidth(font, line) / 2, labelY + index * (font.lineHeight + 1), textColor)
        }

        matrixStack.popMatrix()
    }

    /**
     * Clears the list and refills it with each visible waypoint and its position in the current
     * dimension. A Max Distance of 0 disables the upper limit, and a Hide Near of 0 hides nothing
     * because a distance is never negative. For example, with a limit of 500, a waypoint at 500.4
     * blocks is dropped.
     */
    private fun collectVisibleWaypoints(eye: Vec3) {
        visibleWaypoints.clear()
        val currentDimension = WaypointManager.dimensionId
        val maxDist = maxDistance.value
        val tooClose = hideNear.value

        for (waypoint in WaypointManager.waypoints) {
            if (!waypoint.visible) continue
            // Position of the waypoint in the current dimension; null when it is not shown here.
            val pos = WaypointManager.translatePosition(waypoint, currentDimension, otherDimension.value)
                ?: continue

            val distance = eye.distanceTo(pos)
            if (maxDist > 0 && distance > maxDist) continue
            if (distance < tooClose) continue
            visibleWaypoints.add(waypoint to pos)
        }
    }

    /**
     * A stored colour is masked to its low 24 bits, so any alpha it carries is ignored.
     */
    private fun waypointColor(waypoint: Waypoint): Int =
        if (waypoint.death) deathColor.computeColor().rgb else waypoint.color and 0xFFFFFF

    /**
     * Splits packed RGB into channels and clamps the alpha, since a rounded fade could fall
     * outside 0..255.
     */
    private fun setScratchColor(base: Int, alpha: Int) {
        scratchColor.red = base shr 16 and 0xFF
        scratchColor.green = base shr 8 and 0xFF
        scratchColor.blue = base and 0xFF
        scratchColor.alpha = alpha.coerceIn(0, 255)
    }

    /**
     * Moves each channel 45% of the way towards 255 and truncates. For example, 100 becomes 100 +
     * 155×0.45 = 169.75, which truncates to 169, and 0 becomes 114.
     */
    private fun brighten(rgb: Int): Int {
        fun channel(shift: Int): Int {
            val value = (rgb shr shift) and 0xFF
            return (value + (255 - value) * 0.45f).toInt().coerceIn(0, 255) shl shift
        }
        return channel(16) or channel(8) or channel(0)
    }

    /**
     * Saves a death waypoint on the tick the player is killed and clears it again once they walk
     * back to the spot.
     */
    private fun trackDeath() {
        // Called on every client tick. It does nothing while there is no player.
        val player = mc.player ?: return

        if (player.health <= 0f) {
            if (wasDead) return
            wasDead = true
            // The flag is set before the setting is checked, so turning the setting on during a
            // death does not save that death.
            if (!deathWaypoints.value) return

            // Names are built from the local time to the minute, so two deaths within the same
            // minute get the same name.
            val name = "Death ${LocalDateTime.now().format(TIME_FORMAT)}"
            val pos = player.blockPosition()
            WaypointManager.addWaypoint(name, pos, color = deathColor.computeColor().rgb, death = true)
            CommandManager.sendChatMessage(
                "\u00a77Death waypoint \u00a7f$name \u00a77at \u00a7f${player.blockX}, ${player.blockY}, ${player.blockZ}",
            )
            return
        }

        // Any tick with positive health resets the flag, ready for the next death.
        wasDead = false
        if (!clearDeath.value) return

        val dimension = WaypointManager.dimensionId
        val playerPos = player.position()
        // Matches only death waypoints in the current dimension whose centre lies within 4 blocks
        // of the player's feet position; the eye position is not used here.
        val removed = WaypointManager.removeWhere { waypoint ->
            waypoint.death &&
                waypoint.dimension == dimension &&
                waypoint.center().distanceTo(playerPos) < DEATH_CLEAR_RADIUS
        }
        // The chat message is sent only when at least one waypoint was actually removed.
        if (removed > 0) {
            CommandManager.sendChatMessage("\u00a77Recovered \u2014 death waypoint cleared")
        }
    }

    /** Sorts farthest-first. */
    private class DistanceComparator(private val origin: Vec3) : Comparator<Pair<Waypoint, Vec3>> {
        /**
         * Passing b before a reverses the natural order, giving a descending sort. Squared
         * distances sort the same as true distances without needing a square root.
         */
        override fun compare(a: Pair<Waypoint, Vec3>, b: Pair<Waypoint, Vec3>): Int =
            compareValues(
                b.second.distanceToSqr(origin),
                a.second.distanceToSqr(origin),
            )
    }

    companion object {
        private const val BEAM_CATEGORY = "Beam"
        private const val LABEL_CATEGORY = "Label"
        private const val SHOW_CATEGORY = "Show"
        private const val DEATHS_CATEGORY = "Deaths"

        /** Slices the beam is broken into, so the column can fade out from its base. */
        private const val BEAM_STEPS = 5
        /**
         * Measured in GUI-scaled pixels, like the screen width and height it is compared against.
         */
        private const val SCREEN_EDGE_MARGIN = 12
        /**
         * Used as dot sizes in drawWaypoint: the smaller for labels in view, the larger for
         * clamped ones.
         */
        private const val BEAM_THIN_WIDTH = 6
        private const val BEAM_WIDE_WIDTH = 9
        /**
         * OR-ed onto 24-bit colours to set the alpha to 255.
         */
        private const val OPAQUE_BLACK = 0xFF_000000.toInt()
        private const val LABEL_TEXT_GRAY = 0xbfbfbf
        private const val DEATH_CLEAR_RADIUS = 4.0

        /**
         * Day/month and 24-hour time, with no year; used only in death waypoint names.
         */
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("dd/MM HH:mm")
    }
}
