package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.ColorUtils
import dev.delicate.render.RenderPhase
import dev.delicate.render.RenderTypes2
import dev.delicate.render.effect.GlowRibbon
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import java.awt.Color
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Draws a line along the path you have walked.
 *
 * Positions are sampled every tick once you have moved far enough. Colours are resolved per
 * point at render time, so the trail can cycle through hues that flow along it, sit on a
 * single colour, or fade between two picked colours. The path is drawn with the shared
 * [LineBatch]; optionally a [GlowRibbon] is submitted alongside it.
 */
class BreadCrumbsModule : Module(
    name = "BreadCrumbs",
    description = "Traces the path you have walked",
    category = ModuleCategory.RENDER
) {
    // ── Setting groups ──────────────────────────────────────────────────────
    // A single tab switcher sits at the top and every setting binds to it via
    // visibleIfSetting, so un-selected groups (and the colours and values that only
    // apply in certain modes) are tucked away instead of stacked one under another.

    // The tab switcher; every setting below only shows under its tab.
    val tabSetting = pageSetting(GROUP_LOOK, GROUP_TRAIL, GROUP_PLAYERS)

    // Picks how each trail segment is coloured, which in turn reveals the options that
    // drive it.
    val colorMode = enumSetting(
        "Color Mode", colorModes, default = MODE_SOLID,
        description = "One colour, a rainbow along the trail, or a fade between two colours"
    ).visibleIfSetting(tabSetting, GROUP_LOOK)

    val primaryColor = colorSetting("Color", default = ModColor(0x77, 0x44, 0xFF, 200))
        .visibleIfSetting(tabSetting, GROUP_LOOK) { colorMode.value != MODE_RAINBOW }

    val secondaryColor = colorSetting("Second Color", "Colour the gradient fades into", ModColor(0x3C, 0xDC, 0xC8, 200))
        .visibleIfSetting(tabSetting, GROUP_LOOK) { colorMode.value == MODE_GRADIENT }

    // How fast the flowing colours (rainbow / gradient) sweep along the trail.
    val speed = floatSetting(
        "Speed", "How fast the colours flow along the trail. Negative flows the other way",
        default = 0.25f, min = -2.0f, max = 2.0f
    ).visibleIfSetting(tabSetting, GROUP_LOOK) { colorMode.value != MODE_SOLID }

    // Blocks of trail before the flowing colours wrap around again.
    val cycle = floatSetting(
        "Cycle", "Blocks of trail before the colours repeat. 0 colours the whole trail at once",
        default = 16f, min = 0f, max = 64f
    ).visibleIfSetting(tabSetting, GROUP_LOOK) { colorMode.value != MODE_SOLID }

    val saturation = floatSetting("Saturation", "How vivid the rainbow is", default = 0.85f, min = 0f, max = 1f)
        .visibleIfSetting(tabSetting, GROUP_LOOK) { colorMode.value == MODE_RAINBOW }

    val lineWidth = floatSetting("Line Width", "Thickness of the line", default = 2.0f, min = 1.0f, max = 6.0f)
        .visibleIfSetting(tabSetting, GROUP_LOOK)

    // Soft glow ribbon along the trail.
    val glow = boolSetting("Glow", "Add a soft glow around the trail", default = false)
        .visibleIfSetting(tabSetting, GROUP_LOOK)

    val fade = boolSetting("Fade", "Fade the oldest part of the trail out", default = true)
        .visibleIfSetting(tabSetting, GROUP_LOOK)

    // How long each crumb lasts. Off means crumbs never expire and only the Length limit
    // drops old ones. On gives every crumb a lifetime, so the oldest fall away behind you.
    val expire = boolSetting("Expire", "Let crumbs disappear after a while", default = false)
        .visibleIfSetting(tabSetting, GROUP_TRAIL)

    val lifetime = floatSetting("Lifetime", "Seconds each crumb lasts", default = 60f, min = 1f, max = 600f)
        .visibleIfSetting(tabSetting, GROUP_TRAIL) { expire.value }

    val length = intSetting("Length", "How many points the trail keeps", default = 512, min = 16, max = 4096)
        .visibleIfSetting(tabSetting, GROUP_TRAIL)

    val spacing = floatSetting("Spacing", "Blocks of movement between samples", default = 0.5f, min = 0.1f, max = 4f)
        .visibleIfSetting(tabSetting, GROUP_TRAIL)

    // Sample at eye height instead of foot height.
    val eyeLevel = boolSetting("Eye Level", "Draw at eye height instead of at your feet", default = false)
        .visibleIfSetting(tabSetting, GROUP_TRAIL)

    // Draw the trail over the world instead of letting blocks hide it.
    val throughWalls = boolSetting("Through Walls", "Draw over the world rather than behind it", default = true)
        .visibleIfSetting(tabSetting, GROUP_TRAIL)

    // Swallows new samples while still drawing the trail, so you can freeze a path you want
    // to keep looking at.
    val pause = boolSetting("Pause", "Keep showing the trail but stop adding to it", default = false)
        .visibleIfSetting(tabSetting, GROUP_TRAIL)

    // Off drops the current dimension's trail on respawn.
    val keepAfterDeath = boolSetting(
        "Keep After Death", "Keep the trail when you respawn, so it leads back to where you died",
        default = true
    ).visibleIfSetting(tabSetting, GROUP_TRAIL)

    val keepDimensions = boolSetting("Keep Dimensions", "Keep each dimension's trail for when you come back", default = true)
        .visibleIfSetting(tabSetting, GROUP_TRAIL)

    val tracePlayers = boolSetting("Players", "Trace other players you can see as well", default = false)
        .visibleIfSetting(tabSetting, GROUP_PLAYERS)

    val playerColor = colorSetting("Player Color", "Colour of other players' trails", ModColor(0xFF, 0xAA, 0x3C, 200))
        .visibleIfSetting(tabSetting, GROUP_PLAYERS) { tracePlayers.value && colorMode.value == MODE_SOLID }

    /** Points recorded for one dimension of your own, or for one other player. */
    private class Trail {
        val points = ArrayDeque<TrailPoint>()

        /** Set while paused, so the next point opens a fresh segment. */
        var dirty = false
    }

    private class TrailPoint(
        val x: Double,
        val y: Double,
        val z: Double,
        /** When it was recorded, for fading by age rather than by distance along the trail. */
        val time: Long,
        /** Distance along the trail, for flowing colours. */
        val distance: Double,
        /** The last point was close enough that these two are part of one unbroken line. */
        val gap: Boolean
    )

    /**
     * Line segments for one frame. Capacity grows as needed and the contents are rebuilt
     * from scratch each frame; every segment is drawn as a two-vertex line carrying the
     * colours of its two ends.
     */
    private class LineBatch {
        /**
         * Both arrays hold 256 segments (1536 / 6 and 512 / 2) and always double together, so one
         * capacity check in addSegment covers both.
         */
        private var vertices = FloatArray(1536)
        private var colors = IntArray(512)
        private var count = 0

        private var originX = 0.0
        private var originY = 0.0
        private var originZ = 0.0

        val isEmpty: Boolean get() = count == 0

        /** Positions are stored relative to this, matching the pose the lines are drawn with. */
        fun setOrigin(x: Double, y: Double, z: Double) {
            originX = x
            originY = y
            originZ = z
            // Resetting count here makes setOrigin the start of a frame's batch; segments added
            // before it are discarded.
            count = 0
        }

        fun addSegment(x1: Double, y1: Double, z1: Double, color1: Int, x2: Double, y2: Double, z2: Double, color2: Int) {
            // Only the vertex array is checked; this relies on colors always holding exactly two
            // entries per six floats.
            if (count * 6 == vertices.size) {
                vertices = vertices.copyOf(vertices.size * 2)
                colors = colors.copyOf(colors.size * 2)
            }
            val v = count * 6
            // Subtracting the origin in double before narrowing to float keeps small offsets
            // exact; raw world coordinates in the millions would lose sub-block precision as
            // floats.
            vertices[v] = (x1 - originX).toFloat()
            vertices[v + 1] = (y1 - originY).toFloat()
            vertices[v + 2] = (z1 - originZ).toFloat()
            vertices[v + 3] = (x2 - originX).toFloat()
            vertices[v + 4] = (y2 - originY).toFloat()
            vertices[v + 5] = (z2 - originZ).toFloat()
            colors[count * 2] = color1
            colors[count * 2 + 1] = color2
            count++
        }

        /**
         * Emits every segment as a line with its direction as the normal. Degenerate
         * (zero-length) segments are skipped so no NaNs reach a vertex.
         */
        fun flush(pose: PoseStack.Pose, vertexConsumer: VertexConsumer, lineWidth: Float) {
            for (i in 0 until count) {
                val v = i * 6
                val dx = vertices[v + 3] - vertices[v]
                val dy = vertices[v + 4] - vertices[v + 1]
                val dz = vertices[v + 5] - vertices[v + 2]
                val len = sqrt(dx * dx + dy * dy + dz * dz)
                // A segment whose two ends round to the same float is skipped, since normalising
                // it would divide by zero.
                if (len < 1.0e-5f) continue
                val nx = dx / len; val ny = dy / len; val nz = dz / len

                vertexConsumer.addVertex(pose, vertices[v], vertices[v + 1], vertices[v + 2]).setColor(colors[i * 2]).setNormal(pose, nx, ny, nz).setLineWidth(lineWidth)
                vertexConsumer.addVertex(pose, vertices[v + 3], vertices[v + 4], vertices[v + 5]).setColor(colors[i * 2 + 1]).setNormal(pose, nx, ny, nz).setLineWidth(lineWidth)
            }
        }
    }

    private val dimensionTrails = HashMap<ResourceKey<Level>, Trail>()
    private val playerTrails = HashMap<UUID, Trail>()

    /**
     * When the server last corrected our position, nanoTime. A teleport is a single point
     * with no way for us to have walked there, so joining the line to it would draw a
     * straight stroke across whatever happens to be between the two places; opening a new
     * segment instead leaves a true gap.
     */
    @Volatile
    private var lastTeleportTime = 0L

    private val lineBatch = LineBatch()
    private val glowEffect = GlowRibbon()

    private var pointColors = IntArray(64)
    private var colorOffset = 0.0

    override fun onEnable() {
        clearTrails()

        onEvent<PacketSendEvent> { event ->
            if (event.packet is ClientboundPlayerPositionPacket) {
                // Only the time is recorded; the next sample decides whether the correction
                // actually moved the player.
                lastTeleportTime = System.nanoTime()
            }
        }

        onEvent<MinecraftStopEvent> { event ->
            val player = event.client.player ?: return@onEvent
            val level = event.client.level ?: return@onEvent
            val now = System.nanoTime()

            if (pause.value) {
                // While paused, every trail is marked so its first point after unpausing opens a
                // new segment instead of joining across the frozen stretch.
                for (trail in dimensionTrails.values) trail.dirty = true
                for (trail in playerTrails.values) trail.dirty = true
            } else {
                // A sample counts as a teleport for 0.5 s after a position correction.
                val teleported = now - lastTeleportTime < TELEPORT_WINDOW_NANOS
                val trail = dimensionTrails.getOrPut(level.dimension()) { Trail() }
                if (addPoint(trail, player, now, forced = teleported)) {
                    // The window closes only once a line actually broke, so a correction that
                    // arrives before the player has moved Spacing blocks still applies to the next
                    // recorded sample.
                    lastTeleportTime = 0L
                }
                if (tracePlayers.value) recordPlayers(level.players(), player, now)
            }

            // Turning Players off drops the stored player trails, so they start fresh when it is
            // turned back on.
            if (!tracePlayers.value) playerTrails.clear()
            // Lifetime is in seconds and point times in nanoTime; 60 s gives a cutoff 6e10 ns in
            // the past.
            if (expire.value) pruneExpired(now - (lifetime.value.toDouble() * 1e9).toLong())
        }

        onEvent<WorldRenderEvent> { event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@onEvent
            val level = mc.level ?: return@onEvent
            val levelContext = event.context
            val camPos = levelContext.gameRenderer().mainCamera().position()
            val now = System.nanoTime()
            // Seconds times Speed: at 0.25 the colours shift by a quarter cycle each second, and a
            // negative speed reverses the flow.
            colorOffset = (now / 1e9) * speed.value

            // Glow only when the setting is on and the effect is available.
            val glowOn = glow.value && GlowRibbon.isSupported

            // Positions are stored relative to the camera, so the batch starts at its position.
            lineBatch.setOrigin(camPos.x, camPos.y, camPos.z)
            if (glowOn) glowEffect.beginStrip(camPos.x, camPos.y, camPos.z)

            // Only the current dimension's own trail is drawn; others are kept in the map but not
            // rendered.
            dimensionTrails[level.dimension()]?.let { renderTrail(it, now, isSelf = true, glowOn, camPos) }
            if (tracePlayers.value) {
                for (trail in playerTrails.values) renderTrail(trail, now, isSelf = false, glowOn, camPos)
            }

            if (!lineBatch.isEmpty) {
                val type = if (throughWalls.value) {
                    RenderTypes2.getLinesNoDepthRenderType()
                } else {
                    RenderTypes2.getLinesDepthRenderType()
                }
                // Read once so the submit lambda captures the value.
                val width = lineWidth.value
                levelContext.submitNodeCollector().order(0).submitCustomGeometry(
                    levelContext.poseStack(), type
                ) { pose, vertexConsumer -> lineBatch.flush(pose, vertexConsumer, width) }
            }

            if (glowOn && !glowEffect.isEmpty) {
                glowEffect.submit(levelContext.submitNodeCollector(), levelContext.poseStack(), additive = true)
            }
        }
    }

    override fun onDisable() {
        clearTrails()
    }

    override fun handleEvent(event: GameEventType) {
        when (event) {
            GameEventType.DISCONNECT -> clearTrails()

            GameEventType.WORLD_CHANGE -> {
                playerTrails.clear()
                if (!keepDimensions.value) dimensionTrails.clear()
            }

            GameEventType.RESPAWN -> {
                if (!keepAfterDeath.value) {
                    mc.level?.let { dimensionTrails.remove(it.dimension()) }
                }
            }
        }
        // Any of these events closes the teleport window, so a stale correction cannot break the
        // line in the new state.
        lastTeleportTime = 0L
    }

    private fun clearTrails() {
        dimensionTrails.clear()
        playerTrails.clear()
        lastTeleportTime = 0L
    }

    private fun recordPlayers(players: List<Player>, self: LocalPlayer, now: Long) {
        for (player in players) {
            // The local player is skipped because its own trail is recorded per dimension; dead
            // players and spectators are not traced.
            if (player === self || !player.isAlive || player.isSpectator) continue
            var trail = playerTrails[player.uuid]
            if (trail == null) {
                // At the cap, new players are ignored until a slot frees, which only happens
                // through expiry pruning or a clear.
                if (playerTrails.size >= MAX_PLAYER_TRAILS) continue
                trail = Trail()
                playerTrails[player.uuid] = trail
            }
            addPoint(trail, player, now, forced = false)
        }
    }

    /**
     * @return whether [forced] broke the line at this point, so the teleport window can
     *   be closed.
     */
    private fun addPoint(trail: Trail, player: Player, now: Long, forced: Boolean): Boolean {
        val x = player.x
        val y = if (eyeLevel.value) player.eyeY else player.y
        val z = player.z
        val points = trail.points
        val last = points.lastOrNull()

        if (last == null) {
            // The first point starts a segment with nothing to join; trail distance starts at 0.
            points.addLast(TrailPoint(x, y, z, now, 0.0, gap = false))
            trail.dirty = false
            return false
        }

        val dx = x - last.x
        val dy = y - last.y
        val dz = z - last.z
        val distanceSq = dx * dx + dy * dy + dz * dz
        // Squared distances avoid a sqrt for samples that haven't moved far enough; spacing 0.5
        // compares against 0.25.
        val spacingSq = spacing.value.toDouble() * spacing.value.toDouble()
        // Too-close samples are dropped without touching dirty or the teleport window, so both
        // carry to the next recorded point.
        if (distanceSq < spacingSq) return false

        val distance = sqrt(distanceSq)
        // Allow for being carried around by a vehicle or an elytra dive before treating the
        // jump as a discontinuity rather than a line to walk along.
        val speed = player.deltaMovement.length()
        // For example, at 0.5 blocks/tick the limit is max(8, 2.5) = 8 blocks; at 4 blocks/tick it
        // rises to 13.
        val jumped = distance > maxOf(MIN_SEGMENT_BREAK, speed * 3 + 1)
        // Inside the teleport window the limit is much lower: a player standing still breaks the
        // line on any jump over 2 blocks.
        val teleportJump = forced && distance > 2 + speed * 2
        val restart = jumped || teleportJump || trail.dirty
        points.addLast(
            TrailPoint(
                x, y, z,
                time = now,
                distance = if (restart) last.distance else last.distance + distance,
                gap = !restart
            )
        )
        trail.dirty = false
        // Trimming can leave a head point with gap set; renderTrail draws nothing for it because
        // it has no predecessor.
        while (points.size > length.value) points.removeFirst()
        return teleportJump
    }

    private fun pruneExpired(cutoff: Long) {
        for (trail in dimensionTrails.values) pruneStale(trail, cutoff)
        val players = playerTrails.values.iterator()
        while (players.hasNext()) {
            val trail = players.next()
            pruneStale(trail, cutoff)
            // Emptied player trails are removed, freeing slots under MAX_PLAYER_TRAILS.
            if (trail.points.isEmpty()) players.remove()
        }
    }

    private fun pruneStale(trail: Trail, cutoff: Long) {
        val points = trail.points
        // Points are appended in time order, so pruning can stop at the first point that is still
        // fresh.
        while (points.isNotEmpty() && points.first().time < cutoff) points.removeFirst()
    }

    private fun renderTrail(trail: Trail, now: Long, isSelf: Boolean, glowOn: Boolean, camPos: Vec3) {
        val points = trail.points
        val count = points.size
        // Fewer than two points cannot form a segment or a ribbon.
        if (count < 2) return

        // Growing to twice the count avoids reallocating every time the trail gains a point.
        if (pointColors.size < count) pointColors = IntArray(count * 2)
        var i = 0
        for (point in points) {
            pointColors[i] = computeColor(point, i, count, now, isSelf)
            i++
        }

        var previous: TrailPoint? = null
        i = 0
        // Join each point to the one before it unless it opens a new segment.
        for (point in points) {
            val last = previous
            // Colour index i - 1 belongs to the previous point, since both loops walk the deque in
            // the same order.
            if (last != null && point.gap) {
                lineBatch.addSegment(
                    last.x, last.y, last.z, pointColors[i - 1],
                    point.x, point.y, point.z, pointColors[i]
                )
            }
            previous = point
            i++
        }

        if (!glowOn) return

        i = 0
        // The glow ribbon, carrying the same per-point alpha fade.
        for (point in points) {
            val index = i++
            if (index == 0 || !point.gap) {
                glowEffect.startSegment(CAP_RADIUS)
            }
            // Skip points right at the camera, which would otherwise fill the view with glow.
            val dx = point.x - camPos.x
            val dy = point.y - camPos.y
            val dz = point.z - camPos.z
            // A point skipped here has already opened its segment if it was a break, so the break
            // is not lost.
            if (dx * dx + dy * dy + dz * dz < HIDE_DISTANCE_SQ) continue

            val color = pointColors[index]
            // An alpha of 200 gives a glow alpha of 120.
            val alpha = ((color ushr 24) * ALPHA_FACTOR).roundToInt()
            glowEffect.addPoint(
                point.x, point.y, point.z,
                CRUMB_RADIUS,
                (alpha shl 24) or (color and 0xFFFFFF)
            )
        }
    }

    private fun computeColor(point: TrailPoint, index: Int, count: Int, now: Long, isSelf: Boolean): Int {
        // t counts cycles along the trail: 40 blocks at a cycle of 16 gives 2.5. A cycle of 0
        // gives every point the same t, so the whole trail shares one colour that still changes
        // over time.
        val t = if (cycle.value > 0f) point.distance / cycle.value else 0.0
        val rgb: Int
        val alpha: Int
        when (colorMode.value) {
            MODE_RAINBOW -> {
                // Subtracting the offset moves each hue toward the newer end of the trail as time
                // passes when Speed is positive.
                val hue = wrapUnit(t - colorOffset).toFloat()
                rgb = Color.HSBtoRGB(hue, saturation.value, 1f) and 0xFFFFFF
                alpha = 255
            }
            MODE_GRADIENT -> {
                // A triangle wave: 0 at the wrap, 1 halfway, back to 0, so the gradient runs
                // primary, secondary, primary with no seam; a wrapped value of 0.25 gives mix 0.5.
                val mix = (1.0 - abs(2.0 * wrapUnit(t - colorOffset) - 1.0)).toFloat()
                val primary = primaryColor.computeColor()
                val secondary = secondaryColor.computeColor()
                val r = ColorUtils.lerpColor(primary.red, secondary.red, mix)
                val g = ColorUtils.lerpColor(primary.green, secondary.green, mix)
                val b = ColorUtils.lerpColor(primary.blue, secondary.blue, mix)
                alpha = ColorUtils.lerpColor(primary.alpha, secondary.alpha, mix)
                rgb = (r shl 16) or (g shl 8) or b
            }
            else -> {
                val color = if (isSelf) primaryColor.computeColor() else playerColor.computeColor()
                rgb = color.rgb
                alpha = color.alpha
            }
        }

        val fadeFactor = when {
            !fade.value -> 1f
            // Age out crumbs that have a lifetime.
            expire.value -> (1.0 - (now - point.time) / (lifetime.value.toDouble() * 1e9))
                .coerceIn(0.0, 1.0).toFloat()
            // Otherwise opacity follows the position in the buffer, oldest faintest.
            else -> (index + 1f) / count
        }
        return ((alpha * fadeFactor).roundToInt().coerceIn(0, 255) shl 24) or rgb
    }

    /**
     * Handles negative input, since % keeps the sign of the dividend: -0.25 wraps to 0.75.
     */
    private fun wrapUnit(value: Double): Double = ((value % 1.0) + 1.0) % 1.0

    private companion object {
        /** Tab names. */
        const val GROUP_LOOK = "Look"
        const val GROUP_TRAIL = "Trail"
        const val GROUP_PLAYERS = "Players"

        /**
         * Order must match the MODE_ constants, which are indexes into this list.
         */
        val colorModes = listOf("Static", "Rainbow", "Gradient")

        const val MODE_SOLID = 0
        const val MODE_RAINBOW = 1
        const val MODE_GRADIENT = 2

        /**
         * Shortest jump between two samples that always opens a new segment; faster
         * movement raises the limit, see where this is used.
         */
        const val MIN_SEGMENT_BREAK = 8.0

        /** Base distance a jump inside the teleport window must exceed to open a new segment. */
        const val EXPIRE_JUMP_BASE = 2.0

        /** How long after a position correction a jump still counts as a teleport. */
        const val TELEPORT_WINDOW_NANOS = 500_000_000L

        /** Most other players traced at once. */
        const val MAX_PLAYER_TRAILS = 32

        /** Radius of each glow "crumb" blob around its sample point. */
        const val CRUMB_RADIUS = 0.3f

        /** Radius passed when the glow ribbon starts a new segment. */
        const val CAP_RADIUS = 0.35f

        /** Glow is drawn at this fraction of the line's alpha. */
        const val ALPHA_FACTOR = 0.6f

        /** (0.6 blocks)^2: glow points this close to the camera are skipped. */
        const val HIDE_DISTANCE_SQ = 0.36

    }
}
