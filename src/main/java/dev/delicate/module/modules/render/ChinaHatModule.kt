/*
 * Draws a cone above each selected player during world rendering. On each main-phase render it
 * picks the players within range of the camera, skipping dead, spectating or invisible players and
 * those in a listed non-upright pose, then submits one batch of filled quads and one batch of
 * lines. Each batch walks every target. computeBrimHeight rebuilds the shared ring arrays for one
 * player, so drawCone and drawOutline must call it before reading them, and the arrays hold only
 * the player currently being drawn. Positions are interpolated by partial tick, and rainbow hues
 * move with wall-clock time.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.ColorMode
import dev.delicate.render.RenderPhase
import dev.delicate.render.RenderTypes2
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player
import java.awt.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class ChinaHatModule : Module(
    name = "ChinaHat",
    description = "A conical hat floating over players' heads",
    category = ModuleCategory.RENDER,
) {
    /**
     * The page setting splits the settings into three pages. Each visibleIfSetting call shows a
     * setting only on its named page, and a trailing lambda adds a further condition.
     */
    val targetGroup = pageSetting("Targets", "Shape", "Colors")
    val showSelf = boolSetting("Self", "Your own hat, in third person", true)
        .visibleIfSetting(targetGroup, "Targets")
    val showPlayers = boolSetting("Players", "Other players' hats", true)
        .visibleIfSetting(targetGroup, "Targets")
    val range = intSetting("Range", "Max distance", 64, 8, 256)
        .visibleIfSetting(targetGroup, "Targets")
    val throughWalls = boolSetting("Through Walls", "Draw over the world rather than behind it", false)
        .visibleIfSetting(targetGroup, "Targets")

    val radius = floatSetting("Radius", "Brim radius in blocks", 0.7f, 0.2f, 3.0f)
        .visibleIfSetting(targetGroup, "Shape")
    val height = floatSetting("Height", "Tip height above the brim", 0.25f, 0.05f, 2.0f)
        .visibleIfSetting(targetGroup, "Shape")
    val offset = floatSetting("Offset", "Height of the brim above the head", 0.05f, -0.5f, 1.0f)
        .visibleIfSetting(targetGroup, "Shape")
    val segments = intSetting("Segments", "Slices around the cone", 40, 6, 96)
        .visibleIfSetting(targetGroup, "Shape")
    val fill = boolSetting("Fill", "Fill the cone", true)
        .visibleIfSetting(targetGroup, "Shape")
    val outline = boolSetting("Outline", "Draw the brim edge", true)
        .visibleIfSetting(targetGroup, "Shape")
    val spokes = intSetting("Spokes", "Lines from tip to brim, 0 for none", 0, 0, 32)
        .visibleIfSetting(targetGroup, "Shape")
    /**
     * Shown under the same condition that onRender uses to decide whether to submit the line batch
     * at all.
     */
    val lineWidth = floatSetting("Line Width", "Thickness of the brim edge and spokes", 1.5f, 0.5f, 5.0f)
        .visibleIfSetting(targetGroup, "Shape") { outline.value || spokes.value > 0 }

    val colorMode = enumSetting("Color Mode", COLOR_MODES, RAINBOW,
        "A rainbow around the brim, or the two colours below")
        .visibleIfSetting(targetGroup, "Colors")
    val speed = floatSetting("Speed", "Rainbow turns per second", 0.25f, -2.0f, 2.0f)
        .visibleIfSetting(targetGroup, "Colors") { colorMode.value == RAINBOW }
    val spread = floatSetting("Spread", "How many rainbows fit around the brim", 1.0f, 0.0f, 4.0f)
        .visibleIfSetting(targetGroup, "Colors") { colorMode.value == RAINBOW }
    val saturation = floatSetting("Saturation", "How vivid the rainbow is", 0.85f, 0.0f, 1.0f)
        .visibleIfSetting(targetGroup, "Colors") { colorMode.value == RAINBOW }
    val tipColor = colorSetting("Tip Color", "Colour at the point", ModColor(255, 255, 255, 110))
        .visibleIfSetting(targetGroup, "Colors")
    val rimColor = colorSetting("Rim Color", "Colour at the brim", ModColor(119, 68, 255, 110))
        .visibleIfSetting(targetGroup, "Colors") { colorMode.value == STATIC }
    /**
     * In static mode this replaces rimColor for players found in FriendRegistry. In rainbow mode
     * the alpha of whichever of the two applies still sets the alpha of the filled rainbow, even
     * though both are hidden.
     */
    val friendColor = colorSetting("Friend Color", "Brim colour on friends",
        ModColor(80, 255, 120, 110), mode = ColorMode.FRIEND)
        .visibleIfSetting(targetGroup, "Colors") { colorMode.value == STATIC }
    val outlineColor = colorSetting("Outline Color", "Colour of the brim edge and spokes",
        ModColor(255, 255, 255, 200))
        .visibleIfSetting(targetGroup, "Colors") { outline.value || spokes.value > 0 }
    val outlineRainbow = boolSetting("Outline Rainbow", "Colour the outline like the brim instead of a flat colour", true)
        .visibleIfSetting(targetGroup, "Colors") { colorMode.value == RAINBOW && (outline.value || spokes.value > 0) }

    /**
     * Scratch buffers holding segments + 1 brim points and colours, reused across players and
     * frames. The last entry repeats entry 0's position (angle 2π), so loops over segments can
     * always read index i + 1.
     */
    private var ringX = FloatArray(0)
    private var ringZ = FloatArray(0)
    private var ringColors = IntArray(0)

    override fun onEnable() {
        // Registered with this module as owner. Every WorldRenderEvent is passed to onRender,
        // which filters by phase itself.
        EventBus.register<WorldRenderEvent>(owner = this) { onRender(it) }
    }

    private fun shouldRender(player: Player): Boolean {
        // The local player's own hat only shows in third person.
        if (player is AbstractClientPlayer && player == mc.player) {
            // Returns false here for the local player when Self is off or the camera is in first
            // person; otherwise it falls through to the shared checks below.
            if (!showSelf.value || mc.options.cameraType.isFirstPerson) return false
        } else if (!showPlayers.value) {
            return false
        }
        if (!player.isAlive || player.isSpectator || player.isInvisible) return false
        return when (player.pose) {
            // Gliding, swimming, sleeping, riptide-spinning and dying players get no hat.
            Pose.FALL_FLYING, Pose.SWIMMING, Pose.SLEEPING, Pose.SPIN_ATTACK, Pose.DYING -> false
            else -> true
        }
    }

    private fun onRender(event: WorldRenderEvent) {
        // All other render phases are ignored, so the geometry is submitted only from END_MAIN.
        if (event.pipeline != RenderPhase.END_MAIN) return
        val level = mc.level ?: return
        val context = event.context
        val camera = context.gameRenderer().mainCamera()
        val cam = camera.position()
        val partialTick = mc.deltaTracker.getGameTimeDeltaPartialTick(true)

        val maxRange = range.value.toDouble()
        val maxRangeSq = maxRange * maxRange
        // Distance is measured from the camera, not the local player, and compared squared to
        // avoid a square root. A range of 64 gives a limit of 4096.
        val targets = level.players().filter { shouldRender(it) && it.distanceToSqr(cam) <= maxRangeSq }
        if (targets.isEmpty()) return

        val poseStack = context.poseStack()
        poseStack.pushPose()
        // Translating by the negated camera position lets every vertex below be given in plain
        // world coordinates.
        poseStack.translate(-cam.x, -cam.y, -cam.z)

        // Seconds, wrapped to within an hour.
        val time = System.nanoTime() % 3_600_000_000_000L / 1e9
        val drawOutline = outline.value || spokes.value > 0

        val collector = context.submitNodeCollector().order(0)
        // With Through Walls on, the no-depth render types draw the hat over blocks instead of
        // being hidden by them.
        if (fill.value) {
            val type = if (throughWalls.value) RenderTypes2.getQuadsNoDepthRenderType()
            else RenderTypes2.getQuadsDepthRenderType()
            collector.submitCustomGeometry(poseStack, type) { pose, consumer ->
                for (player in targets) drawCone(pose, consumer, player, partialTick, time)
            }
        }
        // Lines need their own render type, so they go into a second submission after the fill.
        if (drawOutline) {
            val type = if (throughWalls.value) RenderTypes2.getLinesNoDepthRenderType()
            else RenderTypes2.getLinesDepthRenderType()
            collector.submitCustomGeometry(poseStack, type) { pose, consumer ->
                for (player in targets) drawOutline(pose, consumer, player, partialTick, time)
            }
        }
        poseStack.popPose()
    }

    /** Fills the ring arrays with the brim's points and colours and
     *  returns the brim's world height. */
    private fun computeBrimHeight(
        player: Player,
        partialTick: Float,
        time: Double,
        staticAlpha: Int,
        staticArgb: Int,
    ): Double {
        val count = segments.value
        // The arrays only grow. A lower segment count reuses the larger arrays and reads just the
        // first count + 1 entries.
        if (ringX.size < count + 1) {
            ringX = FloatArray(count + 1)
            ringZ = FloatArray(count + 1)
            ringColors = IntArray(count + 1)
        }
        val centre = player.getPosition(partialTick)
        val r = radius.value.toDouble()
        val rainbow = colorMode.value == RAINBOW
        val phase = time * speed.value
        val rainbowSpread = spread.value
        val sat = saturation.value
        for (i in 0..count) {
            // frac runs from 0 to 1 inclusive. With 40 segments, i = 10 gives frac 0.25 and angle
            // π/2, which puts the point at centre.z + r.
            val frac = i.toFloat() / count
            val angle = frac * PI * 2.0
            ringX[i] = (centre.x + r * cos(angle)).toFloat()
            ringZ[i] = (centre.z + r * sin(angle)).toFloat()
            // Close the rainbow's seam so the ring has no hard join.
            ringColors[i] = if (rainbow) {
                // Kotlin's % keeps the dividend's sign, so adding 1 and taking % 1 again wraps the
                // hue into [0, 1). With spread 1, phase 0.3 and frac 0.1, the hue is -0.2 % 1 =
                // -0.2, then 0.8. The last index uses 0 in place of 1, so its hue matches index 0
                // even when spread is fractional.
                val f = ((((if (i == count) 0.0f else frac) * rainbowSpread - phase) % 1.0 + 1.0) % 1.0).toFloat()
                // HSBtoRGB returns an opaque colour, so the alpha of the static colour is applied
                // on top.
                ShapeRenderer.withAlpha(Color.HSBtoRGB(f, sat, 1.0f), staticAlpha)
            } else staticArgb
        }
        // The brim sits offset blocks above the top of the interpolated bounding box, so it
        // follows bbHeight when the box changes size, as when crouching.
        return centre.y + player.bbHeight + offset.value
    }

    private fun drawCone(pose: PoseStack.Pose, consumer: VertexConsumer, player: Player, partialTick: Float, time: Double) {
        val tint = if (FriendRegistry.containsFriend(player.uuid)) friendColor.value else rimColor.value
        // This must run before the loop, because it overwrites the ring arrays with this player's
        // points.
        val y0 = computeBrimHeight(player, partialTick, time, tint.alpha, tint.argb).toFloat()
        val y1 = y0 + height.value
        val centre = player.getPosition(partialTick)
        val cx = centre.x.toFloat()
        val cz = centre.z.toFloat()
        val tipArgb = tipColor.value.argb
        val count = segments.value
        // Each slice is one quad whose first two vertices are both the tip, which collapses it to
        // the triangle tip, ring[i], ring[i + 1]. count slices read ring indices 0 through count.
        for (i in 0 until count) {
            consumer.addVertex(pose, cx, y1, cz).setColor(tipArgb)
            consumer.addVertex(pose, cx, y1, cz).setColor(tipArgb)
            consumer.addVertex(pose, ringX[i], y0, ringZ[i]).setColor(ringColors[i])
            consumer.addVertex(pose, ringX[i + 1], y0, ringZ[i + 1]).setColor(ringColors[i + 1])
        }
    }

    private fun drawOutline(pose: PoseStack.Pose, consumer: VertexConsumer, player: Player, partialTick: Float, time: Double) {
        val edge = outlineColor.value
        // The ring is rebuilt with the outline colour as the static colour. Non-rainbow lines
        // therefore get that colour, and rainbow lines take its alpha.
        val y0 = computeBrimHeight(player, partialTick, time, edge.alpha, edge.argb).toFloat()
        // Rainbow lines need both the rainbow colour mode and Outline Rainbow. Otherwise every
        // line is the flat outline colour.
        val rainbow = colorMode.value == RAINBOW && outlineRainbow.value
        val width = lineWidth.value
        val count = segments.value

        if (outline.value) {
            for (i in 0 until count) {
                drawLine(pose, consumer,
                    ringX[i], y0, ringZ[i], if (rainbow) ringColors[i] else edge.argb,
                    ringX[i + 1], y0, ringZ[i + 1], if (rainbow) ringColors[i + 1] else edge.argb,
                    width)
            }
        }
        val spokeCount = spokes.value
        if (spokeCount > 0) {
            val centre = player.getPosition(partialTick)
            val cx = centre.x.toFloat()
            val cy = y0 + height.value
            val cz = centre.z.toFloat()
            // In rainbow mode, spokes blend from the tip colour, given the outline's alpha, to the
            // rainbow colour at the brim.
            val tipBase = if (rainbow) ShapeRenderer.withAlpha(tipColor.value.argb, edge.alpha) else edge.argb
            for (s in 0 until spokeCount) {
                // Integer division spreads the spokes evenly around the ring. With 40 segments and
                // 6 spokes the indices are 0, 6, 13, 20, 26 and 33. When spokes exceed segments,
                // several spokes share an index.
                val nearest = (s * count / spokeCount).coerceIn(0, count)
                drawLine(pose, consumer,
                    cx, cy, cz, tipBase,
                    ringX[nearest], y0, ringZ[nearest], if (rainbow) ringColors[nearest] else edge.argb,
                    width)
            }
        }
    }

    private fun drawLine(
        pose: PoseStack.Pose, consumer: VertexConsumer,
        sx: Float, sy: Float, sz: Float, sc: Int,
        ex: Float, ey: Float, ez: Float, ec: Int,
        width: Float,
    ) {
        // The line render type takes a normal per vertex. Both ends get the unit direction from
        // start to end.
        val dx = ex - sx
        val dy = ey - sy
        val dz = ez - sz
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        // Near-zero-length segments are skipped before normalising, so there is no division by a
        // vanishing length.
        if (len < 1.0e-5f) return
        val nx = dx / len
        val ny = dy / len
        val nz = dz / len
        consumer.addVertex(pose, sx, sy, sz).setColor(sc).setNormal(pose, nx, ny, nz).setLineWidth(width)
        consumer.addVertex(pose, ex, ey, ez).setColor(ec).setNormal(pose, nx, ny, nz).setLineWidth(width)
    }

    companion object {
        const val TARGETS_GROUP = "Targets"
        const val SHAPE_GROUP = "Shape"
        const val COLORS_GROUP = "Colors"

        /**
         * The list order must match RAINBOW = 0 and STATIC = 1, because colorMode.value is
         * compared against these indices.
         */
        private val COLOR_MODES = listOf("Rainbow", "Static")
        private const val RAINBOW = 0
        private const val STATIC = 1
    }
}
