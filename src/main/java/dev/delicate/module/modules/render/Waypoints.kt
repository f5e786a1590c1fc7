package dev.delicate.module.modules.render

import dev.delicate.command.CommandManager
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.event.events.RenderHudEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.BoxStyle
import dev.delicate.render.CameraState
import dev.delicate.render.Render2D
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.waypoint.Waypoint
import dev.delicate.util.waypoint.WaypointManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Draws every waypoint: a beam, a small marker on the exact block, and a screen-space label with
 * its name, distance and coordinates. Also saves a waypoint where you die.
 *
 * The beam is drawn as a handful of stacked boxes that fade upward.
 */
class Waypoints : Module(
    name = "Waypoints",
    description = "Marks saved positions with a beam, a label and a distance",
    category = Category.RENDER,
) {
    val page = pages(PAGE_BEAM, PAGE_LABEL, PAGE_SHOW, PAGE_DEATHS)

    val beam = bool("Beam", "Draw a column of light at the waypoint", true).on(page, PAGE_BEAM)
    val beamHeight = float("Beam Height", "How tall the beam is, in blocks", 24f, 2f, 128f).on(page, PAGE_BEAM) { beam.value }
    val beamWidth = float("Beam Width", "How wide the beam is", 0.3f, 0.05f, 1f).on(page, PAGE_BEAM) { beam.value }
    val beamAlpha = int("Beam Alpha", "How solid the base of the beam is", 130, 10, 255).on(page, PAGE_BEAM) { beam.value }
    val marker = bool("Marker", "Outline the waypoint's own block", true).on(page, PAGE_BEAM)

    val label = bool("Label", "Show the name on screen", true).on(page, PAGE_LABEL)
    val distance = bool("Distance", "Add the distance to the label", true).on(page, PAGE_LABEL) { label.value }
    val coords = bool("Coordinates", "Add the coordinates to the label", false).on(page, PAGE_LABEL) { label.value }
    val scale = float("Scale", "Label size", 1f, 0.5f, 2f).on(page, PAGE_LABEL) { label.value }
    val offScreen = bool(
        "Off Screen",
        "Hold labels at the screen edge while the waypoint is out of view",
        true,
    ).on(page, PAGE_LABEL) { label.value }
    val background = bool("Background", "Draw a panel behind the label", true).on(page, PAGE_LABEL) { label.value }
    val backgroundColor = color("Background Color", default = ModColor(10, 10, 20, 160))
        .on(page, PAGE_LABEL) { label.value && background.value }

    val maxDistance = int(
        "Max Distance",
        "Hide waypoints farther away than this; 0 shows every one",
        0,
        0,
        10000,
    ).on(page, PAGE_SHOW)
    val hideNear = float("Hide Near", "Hide a waypoint once you are this close", 3f, 0f, 32f).on(page, PAGE_SHOW)
    val otherDimension = bool(
        "Other Dimension",
        "Show Overworld waypoints in the Nether, and back, at converted coordinates",
        true,
    ).on(page, PAGE_SHOW)

    val deaths = bool("Death Waypoints", "Save where you died", true).on(page, PAGE_DEATHS)
    val deathColor = color("Death Color", default = ModColor(255, 85, 85, 255))
        .on(page, PAGE_DEATHS) { deaths.value }
    val clearDeath = bool(
        "Clear Death",
        "Remove a death waypoint once you walk back to it",
        true,
    ).on(page, PAGE_DEATHS) { deaths.value }

    /** One colour, re-stamped for every beam segment. */
    private val scratchColor = ModColor()

    /**
     * Output buffer written by projectDirectional: screen x at 0, y at 1.
     */
    private val projected = FloatArray(2)
    /**
     * Reused by both the world and HUD passes; each pass calls collect() first, which clears and
     * refills it.
     */
    private val visible = ArrayList<Pair<Waypoint, Vec3>>(16)

    /** Edge-detected, so the "you died here" waypoint is written once, not every tick of the death screen. */
    private var wasDead = false

    override fun onEnable() {
        // Only END_MAIN draws, so the geometry goes out once per frame and not once per phase.
        onEvent<RenderWorldEvent> { event ->
            if (event.phase == RenderPhase.END_MAIN) drawWorld(event)
        }
        onEvent<RenderHudEvent> { event -> drawLabels(event.context) }
        onEvent<ClientTickEvent> { trackDeath() }
    }

    // ===== world geometry =====

    private fun drawWorld(event: RenderWorldEvent) {
        if (!beam.value && !marker.value) return
        val player = mc.player ?: return
        val eye = player.eyePosition
        collect(eye)
        if (visible.isEmpty()) return

        event.ctx.draw {
            for ((waypoint, pos) in visible) {
                val rgb = colorOf(waypoint)

                if (beam.value) {
                    val half = beamWidth.value / 2.0
                    // With the defaults, 24 / 5 gives segments 4.8 blocks tall.
                    val step = beamHeight.value / BEAM_SEGMENTS
                    // Fading upward, one alpha per stacked segment.
                    for (i in 0 until BEAM_SEGMENTS) {
                        // Never reaches zero. At alpha 130 the segments get 130, 104, 78, 52 and
                        // 26.
                        val fade = 1f - i / BEAM_SEGMENTS.toFloat()
                        tint(rgb, (beamAlpha.value * fade).roundToInt())
                        filledBox(
                            AABB(pos.x - half, pos.y + i * step, pos.z - half,
                                pos.x + half, pos.y + (i + 1) * step, pos.z + half),
                            scratchColor,
                        )
                    }
                }

                if (marker.value) {
                    BoxStyle.draw(
                        this,
                        AABB(pos.x - 0.5, pos.y, pos.z - 0.5, pos.x + 0.5, pos.y + 1.0, pos.z + 0.5),
                        rgb,
                        1f,
                    )
                }
            }
        }
    }

    // ===== screen labels =====

    private fun drawLabels(context: GuiGraphicsExtractor) {
        if (!label.value || !CameraState.valid) return
        val player = mc.player ?: return
        val eye = player.eyePosition
        collect(eye)
        if (visible.isEmpty()) return

        val font = mc.font
        val screenW = mc.window.guiScaledWidth
        val screenH = mc.window.guiScaledHeight
        val camPos = CameraState.cameraPos

        // Nearest last, so the closest label is the one drawn on top where two land on the
        // same spot.
        visible.sortByDescending { (_, pos) -> pos.distanceToSqr(eye) }

        for ((waypoint, pos) in visible) {
            val onScreen = CameraState.projectDirectional(
                (pos.x - camPos.x).toFloat(),
                (pos.y + 1.0 - camPos.y).toFloat(),
                (pos.z - camPos.z).toFloat(),
                screenW, screenH, projected, true,
            )
            val srcX = projected[0]
            val srcY = projected[1]
            // Counts as at the edge when behind the camera or within MARGIN of any side. Such
            // labels get the larger dot.
            val atEdge = !onScreen || srcX < MARGIN || srcX > screenW - MARGIN ||
                srcY < MARGIN || srcY > screenH - MARGIN
            // With Off Screen disabled, labels inside the margin band are dropped as well, not
            // only ones behind you.
            if (atEdge && !offScreen.value) continue

            val lines = labelLines(waypoint, eye.distanceTo(pos))
            val textWidth = lines.maxOf { fontWidth(font, it) }
            // One pixel of spacing between lines, matching the lineHeight + 1 step used when
            // drawing them.
            val textHeight = lines.size * font.lineHeight + (lines.size - 1)
            // Capped at what actually fits: a maximum scale must not clamp the label off the
            // screen edge it is trying to stay inside.
            val padX = (textWidth * scale.value / 2f) + 4f
            // The vertical room a label needs below its dot: the dot, a 2px gap and the text, all
            // scaled.
            val padY = (DOT + 2 + textHeight) * scale.value
            // coerceIn throws when min exceeds max. Capping both bounds at the screen centre keeps
            // minX <= maxX. A label wider than the screen then sits centred instead of failing.
            val minX = padX.coerceAtMost(screenW / 2f)
            val maxX = (screenW - padX).coerceAtLeast(screenW / 2f)
            val minY = MARGIN.toFloat()
            val maxY = (screenH - MARGIN).toFloat()

            val x: Float
            val y: Float
            if (onScreen) {
                x = srcX.coerceIn(minX, maxX)
                y = srcY.coerceIn(minY, maxY)
            } else {
                // Behind you the projection is meaningless and folds back on itself, so take
                // the direction from screen centre instead and pin the label to the edge it
                // leaves through.
                val centreX = screenW / 2f
                val centreY = screenH / 2f
                var dx = srcX - centreX
                var dy = srcY - centreY
                // A projection that lands almost exactly on the centre gives no direction to push
                // along, so it points straight down (screen y grows downward) and the label pins
                // to the bottom edge.
                if (dx * dx + dy * dy < 1e-4f) {
                    dx = 0f
                    dy = 1f
                }
                val scaleX = reachAlong(dx, centreX, minX, maxX)
                val scaleY = reachAlong(dy, centreY, minY, maxY)
                // The nearer edge wins. With the centre at 400,300, dx 100, dy 50, maxX 760 and
                // maxY 588: scaleX is 3.6 and scaleY is 5.76, so t is 3.6 and the label lands at
                // 760,480.
                val t = min(scaleX, scaleY)
                x = (centreX + dx * t).coerceIn(minX, maxX)
                y = (centreY + dy * t).coerceIn(minY, maxY)
            }

            // Anchor the panel on whichever side of the dot has the room; without this a
            // bottom-edge label hangs straight off the bottom of the screen.
            val below = y < screenH - MARGIN - padY

            drawLabel(context, font, waypoint, lines, textWidth, textHeight, x, y, atEdge, below)
        }
    }

    /** How far along a ray from the centre the screen edge sits, along one axis. */
    private fun reachAlong(delta: Float, centre: Float, min: Float, max: Float): Float = when {
        // A negative delta over a negative (min - centre) still gives a positive reach. A zero
        // delta returns MAX_VALUE so that axis never limits the min() taken by the caller.
        delta > 0f -> (max - centre) / delta
        delta < 0f -> (min - centre) / delta
        else -> Float.MAX_VALUE
    }

    // ===== one label =====

    private fun labelLines(waypoint: Waypoint, distanceTo: Double): List<String> = buildList {
        add(waypoint.name)
        val detail = buildString {
            if (distance.value) append("${distanceTo.roundToInt()}m")
            if (coords.value) {
                if (isNotEmpty()) append("  ")
                append("${waypoint.x}, ${waypoint.y}, ${waypoint.z}")
            }
            // Tags waypoints from another dimension, which only appear here when Other Dimension
            // converts them.
            if (waypoint.dimension != WaypointManager.dimension()) {
                if (isNotEmpty()) append("  ")
                append(WaypointManager.dimensionName(waypoint.dimension))
            }
        }
        if (detail.isNotEmpty()) add(detail)
    }

    private fun drawLabel(
        context: GuiGraphicsExtractor,
        font: Font,
        waypoint: Waypoint,
        lines: List<String>,
        textWidth: Int,
        textHeight: Int,
        x: Float,
        y: Float,
        atEdge: Boolean,
        below: Boolean,
    ) {
        val rgb = colorOf(waypoint)
        val dot = if (atEdge) DOT_EDGE else DOT

        context.pose().pushMatrix()
        context.pose().translate(x, y)
        context.pose().scale(scale.value, scale.value)

        // The dot anchors the label to the exact screen position; the panel and text follow it.
        Render2D.circle(context, 0, 0, dot, OPAQUE or rgb)
        Render2D.circle(context, 0, 0, dot - 2, OPAQUE or lighten(rgb))

        // Integer halving: with DOT 6 the text starts 6px below the dot's centre, or ends 6px
        // above it.
        val textTop = if (below) dot / 2 + 3 else -(dot / 2 + 3 + textHeight)
        if (background.value) {
            Render2D.roundedRect(
                context,
                -textWidth / 2 - 3, textTop - 2,
                textWidth / 2 + 3, textTop + textHeight + 2,
                3, backgroundColor.value.argb,
            )
        }
        for ((i, line) in lines.withIndex()) {
            val color = if (i == 0) OPAQUE or rgb else OPAQUE or DETAIL_GREY
            drawFontShadow(context, font, line, -fontWidth(font, line) / 2, textTop + i * (font.lineHeight + 1), color)
        }

        context.pose().popMatrix()
    }

    // ===== shared =====

    /** Re-collected rather than cached, since waypoints are added and removed live. */
    private fun collect(eye: net.minecraft.world.phys.Vec3) {
        visible.clear()
        val dim = WaypointManager.dimension()
        val maxD = maxDistance.value
        val minD = hideNear.value
        for (waypoint in WaypointManager.all()) {
            if (!waypoint.visible) continue
            // A null position means this waypoint is not shown from the current dimension.
            val pos = WaypointManager.renderPos(waypoint, dim, otherDimension.value) ?: continue
            val d = eye.distanceTo(pos)
            // A Max Distance of 0 means no limit.
            if (maxD > 0 && d > maxD) continue
            // A Hide Near of 0 hides nothing, since a distance is never negative.
            if (d < minD) continue
            visible += waypoint to pos
        }
    }

    /**
     * Strips any alpha from the stored colour so OPAQUE can be or-ed on. Death waypoints always
     * follow the current Death Color setting rather than their stored colour.
     */
    private fun colorOf(waypoint: Waypoint): Int =
        if (waypoint.death) deathColor.value.rgb else waypoint.color and 0xFFFFFF

    private fun tint(rgb: Int, alpha: Int) {
        scratchColor.r = rgb shr 16 and 0xFF
        scratchColor.g = rgb shr 8 and 0xFF
        scratchColor.b = rgb and 0xFF
        scratchColor.a = alpha.coerceIn(0, 255)
    }

    /** Mixes towards white for the dot's inner ring. */
    private fun lighten(rgb: Int): Int {
        // 45% of the way to white: 0 becomes 114 and 200 becomes 224.
        fun lift(c: Int): Int = (c + (255 - c) * 0.45f).toInt().coerceIn(0, 255)
        return (lift(rgb shr 16 and 0xFF) shl 16) or
            (lift(rgb shr 8 and 0xFF) shl 8) or lift(rgb and 0xFF)
    }

    /**
     * Saves a death waypoint on the rising edge and removes it again once you are back on top of
     * it. Edge-detected because the player is "dead" for several ticks while the respawn screen
     * is open, and would otherwise write a waypoint every one of them.
     */
    private fun trackDeath() {
        val player = mc.player ?: return
        if (player.health <= 0f) {
            if (wasDead) return
            // Set before checking Death Waypoints, so enabling it while the death screen is still
            // open does not write one for this death.
            wasDead = true
            if (!deaths.value) return

            // Stamped with local time to the minute, as day/month hour:minute.
            val name = "Death ${LocalDateTime.now().format(STAMP)}"
            val at = player.blockPosition()
            WaypointManager.add(name, at, color = deathColor.value.rgb, death = true)
            // § codes are chat formatting: grey text with the name and coordinates in white.
            CommandManager.chat("§7Death waypoint §f$name §7at §f${player.blockX}, ${player.blockY}, ${player.blockZ}")
            return
        }

        // Proximity clearing runs every tick while alive, and only against death waypoints in the
        // current dimension.
        wasDead = false
        if (!clearDeath.value) return

        // Removed by proximity: once you are back at the spot, the death waypoint is done.
        val dim = WaypointManager.dimension()
        val here = player.position()
        val cleared = WaypointManager.removeAll { wp ->
            wp.death && wp.dimension == dim && wp.center().distanceTo(here) < RECOVER_RADIUS
        }
        if (cleared > 0) CommandManager.chat("§7Recovered — death waypoint cleared")
    }

    private companion object {
        const val PAGE_BEAM = "Beam"
        const val PAGE_LABEL = "Label"
        const val PAGE_SHOW = "Show"
        const val PAGE_DEATHS = "Deaths"

        /** Segments in the beam column. */
        const val BEAM_SEGMENTS = 5

        /** Keeps a label fully on screen. */
        const val MARGIN = 12

        /** Dot diameter, and the larger one used for a label clamped to the edge. */
        const val DOT = 6
        const val DOT_EDGE = 9

        /** Opaque alpha, or-ed onto a plain 0xRRGGBB colour. */
        const val OPAQUE = 0xFF000000.toInt()

        /** A quiet grey for the detail line, so it does not compete with the name. */
        const val DETAIL_GREY = 0xBFBFBF

        /** A death waypoint is removed once you are within this of it. */
        const val RECOVER_RADIUS = 4.0

        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm")
    }
}
