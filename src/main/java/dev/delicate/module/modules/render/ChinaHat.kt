/*
 * Draws a cone over each chosen player's head during world rendering. On the END_MAIN phase it
 * gathers the players that pass the filters and the range check. It then submits up to two
 * geometry batches, one for the filled cone and one for lines, and each batch's callback draws
 * every chosen player in turn. For each player, buildRing writes brim points and colours into
 * shared arrays, which drawFill or drawLines reads at once, so nothing else may rebuild the ring
 * between those two steps. Points are built in world coordinates and made camera-relative by
 * translating the pose stack.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.event.EventBus
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.ColorSource
import dev.delicate.render.ESPRenderLayer
import dev.delicate.render.Render2D
import dev.delicate.render.RenderPhase
import java.awt.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player

/**
 * Draws a cone above players' heads. The brim is coloured either by a rainbow
 * that turns over time or by flat colours, and the cone shades from the tip
 * colour down to the brim.
 */
class ChinaHat : Module(
    name = "ChinaHat",
    description = "A conical hat floating over players' heads",
    category = Category.RENDER,
) {

    /**
     * Each setting below is placed on one of these pages with on; where a lambda follows, it is a
     * condition on other settings' values, mostly the colour mode and the line options.
     */
    val page = pages(PAGE_TARGETS, PAGE_SHAPE, PAGE_COLORS)

    val self = bool("Self", "Your own hat, in third person", true).on(page, PAGE_TARGETS)
    val players = bool("Players", "Other players' hats", true).on(page, PAGE_TARGETS)
    val range = int("Range", "Max distance", 64, 8, 256).on(page, PAGE_TARGETS)
    val throughWalls = bool("Through Walls", "Draw over the world rather than behind it", false).on(page, PAGE_TARGETS)

    val radius = float("Radius", "Brim radius in blocks", 0.7f, 0.2f, 3f).on(page, PAGE_SHAPE)
    val height = float("Height", "Tip height above the brim", 0.25f, 0.05f, 2f).on(page, PAGE_SHAPE)
    val offset = float("Offset", "Height of the brim above the head", 0.05f, -0.5f, 1f).on(page, PAGE_SHAPE)
    val segments = int("Segments", "Slices around the cone", 40, 6, 96).on(page, PAGE_SHAPE)
    val fill = bool("Fill", "Fill the cone", true).on(page, PAGE_SHAPE)
    val outline = bool("Outline", "Draw the brim edge", true).on(page, PAGE_SHAPE)
    val spokes = int("Spokes", "Lines from tip to brim, 0 for none", 0, 0, 32).on(page, PAGE_SHAPE)
    val lineWidth = float("Line Width", "Thickness of the brim edge and spokes", 1.5f, 0.5f, 5f)
        .on(page, PAGE_SHAPE) { outline.value || spokes.value > 0 }

    /**
     * The value is an index into COLOR_MODES, so COLOR_RAINBOW (0) and COLOR_STATIC (1) must keep
     * the list's order.
     */
    val colorMode = enum("Color Mode", COLOR_MODES, COLOR_RAINBOW,
        "A rainbow around the brim, or the two colours below").on(page, PAGE_COLORS)
    /**
     * A negative speed makes the rainbow turn the other way, since turn is subtracted from the hue
     * in buildRing.
     */
    val speed = float("Speed", "Rainbow turns per second", 0.25f, -2f, 2f)
        .on(page, PAGE_COLORS) { colorMode.value == COLOR_RAINBOW }
    val spread = float("Spread", "How many rainbows fit around the brim", 1f, 0f, 4f)
        .on(page, PAGE_COLORS) { colorMode.value == COLOR_RAINBOW }
    val saturation = float("Saturation", "How vivid the rainbow is", 0.85f, 0f, 1f)
        .on(page, PAGE_COLORS) { colorMode.value == COLOR_RAINBOW }
    val tipColor = color("Tip Color", "Colour at the point", ModColor(255, 255, 255, 110)).on(page, PAGE_COLORS)
    val rimColor = color("Rim Color", "Colour at the brim", ModColor(119, 68, 255, 110))
        .on(page, PAGE_COLORS) { colorMode.value == COLOR_STATIC }
    /**
     * Only drawFill reads this and rimColor, and in rainbow mode it still uses their alpha as the
     * rainbow's alpha, even though their lambdas name only the static mode.
     */
    val friendColor = color("Friend Color", "Brim colour on friends", ModColor(80, 255, 120, 110), ColorSource.FRIEND)
        .on(page, PAGE_COLORS) { colorMode.value == COLOR_STATIC }
    val outlineColor = color("Outline Color", "Colour of the brim edge and spokes", ModColor(255, 255, 255, 200))
        .on(page, PAGE_COLORS) { outline.value || spokes.value > 0 }
    val outlineRainbow = bool("Outline Rainbow", "Colour the outline like the brim instead of a flat colour", true)
        .on(page, PAGE_COLORS) { colorMode.value == COLOR_RAINBOW && (outline.value || spokes.value > 0) }

    companion object {
        const val PAGE_TARGETS = "Targets"
        const val PAGE_SHAPE = "Shape"
        const val PAGE_COLORS = "Colors"
        private val COLOR_MODES = listOf("Rainbow", "Static")
        private const val COLOR_RAINBOW = 0
        private const val COLOR_STATIC = 1
    }

    override fun onEnable() {
        EventBus.subscribe(this, RenderWorldEvent::class, 0) { event ->
            if (event.phase !== RenderPhase.END_MAIN) return@subscribe
            val level = mc.level ?: return@subscribe
            val ctx = event.ctx
            val camera = ctx.gameRenderer().mainCamera()
            val camPos = camera.position()
            // The partial tick lets player positions be interpolated between game ticks, so hats
            // do not stutter at high frame rates.
            val partialTick = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
            // Comparing squared distances avoids a square root per player, so a range of 64
            // becomes 4096.
            val rangeSq = range.value.toDouble() * range.value

            val wearers = ArrayList<AbstractClientPlayer>()
            for (player in level.players()) {
                if (shouldWear(player) && player.distanceToSqr(camPos) <= rangeSq) wearers += player
            }
            // Returning here skips the pose push and both submissions when no one qualifies.
            if (wearers.isEmpty()) return@subscribe

            val pose = ctx.poseStack()
            pose.pushPose()
            // Ring points are world positions, so shifting by the camera position makes them
            // relative to the camera.
            pose.translate(-camPos.x, -camPos.y, -camPos.z)

            // The clock wraps every 3600 seconds so the double keeps its precision; with speed
            // 0.25 the rainbow has made exactly 900 turns at the wrap, so no jump shows.
            val seconds = (System.nanoTime() % 3_600_000_000_000L) / 1e9
            val wantLines = outline.value || spokes.value > 0
            val queue = ctx.submitNodeCollector().order(0)

            if (fill.value) {
                // Through Walls picks a layer without a depth test, so the hat draws over blocks
                // in front of it.
                val fillLayer = if (throughWalls.value) ESPRenderLayer.QUADS_NO_DEPTH else ESPRenderLayer.QUADS_DEPTH
                queue.submitCustomGeometry(pose, fillLayer) { p, vc ->
                    for (player in wearers) drawFill(p, vc, player, partialTick, seconds)
                }
            }
            if (wantLines) {
                val lineLayer = if (throughWalls.value) ESPRenderLayer.LINES_NO_DEPTH else ESPRenderLayer.LINES_DEPTH
                queue.submitCustomGeometry(pose, lineLayer) { p, vc ->
                    for (player in wearers) drawLines(p, vc, player, partialTick, seconds)
                }
            }

            // Balances the pushPose above so later rendering sees an unchanged stack.
            pose.popPose()
        }
    }

    private fun shouldWear(player: Player): Boolean {
        // The local player gets a hat only with Self on and outside first person, where the hat
        // would sit over the camera.
        if (player is AbstractClientPlayer && player == mc.player) {
            if (!self.value || mc.options.cameraType.isFirstPerson) return false
        } else if (!players.value) return false
        if (!player.isAlive || player.isSpectator || player.isInvisible) return false
        return when (player.pose) {
            // These poses lay the body out flat or end it, so a hat set at bbHeight above the feet
            // would not sit over the head.
            Pose.FALL_FLYING, Pose.SWIMMING, Pose.SLEEPING, Pose.SPIN_ATTACK, Pose.DYING -> false
            else -> true
        }
    }

    /**
     * These buffers are shared by drawFill and drawLines and reused across players and frames, so
     * no arrays are allocated per frame.
     */
    private var ringX = FloatArray(0)
    private var ringZ = FloatArray(0)
    private var ringColor = IntArray(0)

    /** Fills the ring buffers for `segments + 1` brim points and returns the brim's y. */
    private fun buildRing(player: Player, partialTick: Float, seconds: Double, rimAlpha: Int, flatRim: Int): Double {
        val count = segments.value
        // The arrays only grow: after Segments drops, the extra slots past count stay unused.
        if (ringX.size < count + 1) {
            ringX = FloatArray(count + 1)
            ringZ = FloatArray(count + 1)
            ringColor = IntArray(count + 1)
        }
        val pos = player.getPosition(partialTick)
        val r = radius.value.toDouble()
        val rainbow = colorMode.value == COLOR_RAINBOW
        val turn = seconds * speed.value
        val per = spread.value
        val sat = saturation.value
        // The range is inclusive, so point count falls at 2π on point 0 and closes the ring
        // without wrapping an index.
        for (i in 0..count) {
            val t = i.toFloat() / count
            val ang = t * 2.0 * PI
            ringX[i] = (pos.x + r * cos(ang)).toFloat()
            ringZ[i] = (pos.z + r * sin(ang)).toFloat()
            ringColor[i] = if (rainbow) {
                // Kotlin's % keeps the sign, so adding 1 and taking % again maps the hue into [0,
                // 1): t 0.5, spread 1 and turn 0.75 give -0.25, then 0.75. The last point uses t
                // 0, so its colour matches point 0.
                val hue = ((((if (i == count) 0f else t) * per - turn) % 1.0) + 1.0) % 1.0
                Render2D.withAlpha(Color.HSBtoRGB(hue.toFloat(), sat, 1f), rimAlpha)
            } else {
                flatRim
            }
        }
        // The brim sits at the feet, plus the bounding-box height, plus Offset, so it follows
        // crouching.
        return pos.y + player.bbHeight + offset.value
    }

    private fun drawFill(pose: PoseStack.Pose, vc: VertexConsumer, player: Player, partialTick: Float, seconds: Double) {
        val rim = if (FriendManager.isFriend(player.uuid)) friendColor.value else rimColor.value
        // In rainbow mode buildRing uses only this alpha; in static mode the whole rim colour
        // fills every ring slot.
        val brimY = buildRing(player, partialTick, seconds, rim.a, rim.argb).toFloat()
        val tipY = brimY + height.value
        val origin = player.getPosition(partialTick)
        val cx = origin.x.toFloat()
        val cz = origin.z.toFloat()
        val tip = tipColor.value.argb
        val count = segments.value

        // Each slice is a quad whose first two corners both sit at the tip, so it
        // draws as one triangle from the tip down to two brim points.
        for (i in 0 until count) {
            vc.addVertex(pose, cx, tipY, cz).setColor(tip)
            vc.addVertex(pose, cx, tipY, cz).setColor(tip)
            // Index i + 1 reaches count at most, which the count + 1 buffers hold.
            vc.addVertex(pose, ringX[i], brimY, ringZ[i]).setColor(ringColor[i])
            vc.addVertex(pose, ringX[i + 1], brimY, ringZ[i + 1]).setColor(ringColor[i + 1])
        }
    }

    private fun drawLines(pose: PoseStack.Pose, vc: VertexConsumer, player: Player, partialTick: Float, seconds: Double) {
        val flat = outlineColor.value
        // The outline colour's alpha sets the rainbow alpha. In static mode its argb fills the
        // ring, but the lines below take flat.argb straight unless rainbowLines is set.
        val brimY = buildRing(player, partialTick, seconds, flat.a, flat.argb).toFloat()
        val rainbowLines = colorMode.value == COLOR_RAINBOW && outlineRainbow.value
        val width = lineWidth.value
        val count = segments.value

        if (outline.value) {
            for (i in 0 until count) {
                val c0 = if (rainbowLines) ringColor[i] else flat.argb
                val c1 = if (rainbowLines) ringColor[i + 1] else flat.argb
                line(pose, vc, ringX[i], brimY, ringZ[i], c0, ringX[i + 1], brimY, ringZ[i + 1], c1, width)
            }
        }

        val spokeCount = spokes.value
        if (spokeCount > 0) {
            val origin = player.getPosition(partialTick)
            val tipY = brimY + height.value
            val cx = origin.x.toFloat()
            val cz = origin.z.toFloat()
            // In rainbow mode the spokes start from the tip colour.
            val tipC = if (rainbowLines) Render2D.withAlpha(tipColor.value.argb, flat.a) else flat.argb
            for (s in 0 until spokeCount) {
                // Integer division spreads the spokes evenly: 40 segments and 6 spokes pick brim
                // points 0, 6, 13, 20, 26 and 33. With more spokes than segments, some indices
                // repeat and those spokes overlap.
                val i = (s * count / spokeCount).coerceIn(0, count)
                val c1 = if (rainbowLines) ringColor[i] else flat.argb
                line(pose, vc, cx, tipY, cz, tipC, ringX[i], brimY, ringZ[i], c1, width)
            }
        }
    }

    private fun line(
        pose: PoseStack.Pose,
        vc: VertexConsumer,
        x1: Float,
        y1: Float,
        z1: Float,
        c1: Int,
        x2: Float,
        y2: Float,
        z2: Float,
        c2: Int,
        width: Float,
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        val dz = z2 - z1
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        // A near-zero length would divide by zero below, so such a line is dropped.
        if (len < 1e-5f) return
        val nx = dx / len
        val ny = dy / len
        val nz = dz / len
        // Each vertex carries the unit direction of the line as its normal, together with the
        // chosen width.
        vc.addVertex(pose, x1, y1, z1).setColor(c1).setNormal(pose, nx, ny, nz).setLineWidth(width)
        vc.addVertex(pose, x2, y2, z2).setColor(c2).setNormal(pose, nx, ny, nz).setLineWidth(width)
    }
}
