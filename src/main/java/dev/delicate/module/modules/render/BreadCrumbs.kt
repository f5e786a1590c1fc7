/*
 * Records where the local player, and optionally other visible players, have been as spaced-out
 * crumbs each tick, then draws them as coloured line segments with an optional glow ribbon at the
 * end of the main world render. The tick handler feeds sample, which decides whether a new crumb
 * joins the previous one or starts a fresh piece after a pause, a teleport or a large gap. The
 * render handler asks colorOf for each crumb's ARGB value and pushes joined pairs into a
 * camera-relative LineBatch. Own trails are kept per dimension and other players' per UUID; both
 * maps are shared by the two handlers and cleared by onEnable, onDisable and onReset. A position
 * packet stamps teleportNanos so a sample within the next half second can treat the jump as a
 * teleport.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.event.ResetReason
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.ColorMath
import dev.delicate.render.ESPRenderLayer
import dev.delicate.render.RenderPhase
import dev.delicate.render.effect.GlowRibbon
import java.awt.Color
import java.util.UUID
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

class BreadCrumbs : Module(
    "BreadCrumbs",
    "Traces the path you have walked",
    Category.RENDER,
    0
) {

    val page = pages(PAGE_LOOK, PAGE_TRAIL, PAGE_PLAYERS)

    val colorMode = on(enum_("Color Mode", COLOR_MODES, COLOR_STATIC,
        "One colour, a rainbow along the trail, or a fade between two colours"), page, PAGE_LOOK)

    //region Look

    val trailColor = on(color("Color", default = ModColor(0x77, 0x44, 0xFF, 200)), page, PAGE_LOOK) {
        // Used by Static mode for own trails and as the starting colour of Gradient mode.
        colorMode.value != COLOR_RAINBOW
    }

    val secondColor = on(color("Second Color", "Colour the gradient fades into", ModColor(60, 220, 200, 200)),
        page, PAGE_LOOK) { colorMode.value == COLOR_GRADIENT }

    /**
     * The render handler turns this into phase as seconds times speed; at 0.25 the pattern shifts
     * a quarter cycle per second and repeats every four seconds.
     */
    val speed = on(float_("Speed",
        "How fast the colours flow along the trail. Negative flows the other way",
        0.25f, -2f, 2f), page, PAGE_LOOK) { colorMode.value != COLOR_STATIC }

    /** Blocks of trail the colour cycle spans. */
    val cycle = on(float_("Cycle",
        "Blocks of trail before the colours repeat. 0 colours the whole trail at once",
        16f, 0f, 64f), page, PAGE_LOOK) { colorMode.value != COLOR_STATIC }

    /**
     * Passed to HSBtoRGB with brightness fixed at 1.
     */
    val saturation = on(float_("Saturation", "How vivid the rainbow is", 0.85f, 0f, 1f),
        page, PAGE_LOOK) { colorMode.value == COLOR_RAINBOW }

    val lineWidth = on(float_("Line Width", "Thickness of the line", 2f, 1f, 6f), page, PAGE_LOOK)

    val glow = on(bool("Glow", "Add a soft glow around the trail", false), page, PAGE_LOOK)

    /**
     * With Expire on, alpha scales with the lifetime left; otherwise with position in the trail,
     * so in a 512-crumb trail the oldest crumb gets 1/512 of the alpha and the newest all of it.
     */
    val fade = on(bool("Fade", "Fade the oldest part of the trail out", true), page, PAGE_LOOK)

    //endregion

    //region Trail

    val expire = on(bool("Expire", "Let crumbs disappear after a while", false), page, PAGE_TRAIL)

    /**
     * Converted to nanoseconds for both the expiry cutoff and the fade, so 60 becomes
     * 60_000_000_000.
     */
    val lifetime = on(float_("Lifetime", "Seconds each crumb lasts", 60f, 1f, 600f), page, PAGE_TRAIL) {
        expire.value
    }

    /**
     * A per-trail cap: each dimension's own trail and each tracked player's trail keeps up to this
     * many crumbs.
     */
    val maxPoints = on(int_("Length", "How many points the trail keeps", 512, 16, 4096), page, PAGE_TRAIL)

    /**
     * Compared squared against the squared offset from the last crumb, so at 0.5 a move of under
     * half a block adds nothing.
     */
    val minDistance = on(float_("Spacing", "Blocks of movement between samples", 0.5f, 0.1f, 4f), page, PAGE_TRAIL)

    val eyeHeight = on(bool("Eye Level", "Draw at eye height instead of at your feet", false), page, PAGE_TRAIL)

    val throughWalls = on(bool("Through Walls", "Draw over the world rather than behind it", true), page, PAGE_TRAIL)

    val pause = on(bool("Pause", "Keep showing the trail but stop adding to it", false), page, PAGE_TRAIL)

    /**
     * On respawn with this off, only the current dimension's trail is dropped.
     */
    val keepOnDeath = on(bool("Keep After Death",
        "Keep the trail when you respawn, so it leads back to where you died", true), page, PAGE_TRAIL)

    /**
     * On a world change with this off, every own trail is dropped; other players' trails are
     * dropped either way.
     */
    val keepDimensions = on(bool("Keep Dimensions",
        "Keep each dimension's trail for when you come back", true), page, PAGE_TRAIL)

    //endregion

    //region Players

    val players = on(bool("Players", "Trace other players you can see as well", false), page, PAGE_PLAYERS)

    /**
     * Only Static mode reads this; Rainbow and Gradient colour other players' trails the same way
     * as your own.
     */
    val playerColor = on(color("Player Color", "Colour of other players' trails", ModColor(255, 170, 60, 200)),
        page, PAGE_PLAYERS) { players.value && colorMode.value == COLOR_STATIC }

    //endregion

    private class Crumb(val x: Double, val y: Double, val z: Double, val nanos: Long,
                        /** Distance along the trail, so `cycle` measures blocks rather than samples. */
                        val along: Double,
                        val joined: Boolean)

    /**
     * One crumb sequence that can hold several visible pieces, split wherever a crumb is not
     * joined.
     */
    private class Trail {
        /**
         * A deque because sample appends at the end while the cap and expiry remove from the
         * front.
         */
        val crumbs = ArrayDeque<Crumb>()

        /** Set when sampling stopped - next crumb starts fresh. */
        var broken = false
    }

    /**
     * Own trails are keyed by dimension, so a trail does not connect two dimensions
     * and survives going back through the portal.
     */
    private val own = HashMap<ResourceKey<Level>, Trail>()
    /**
     * Entries are created by sampleOthers and kept after a player leaves view, until expiry
     * empties them, Players is turned off or a reset clears them.
     */
    private val others = HashMap<UUID, Trail>()

    /** When the server last moved us with a position packet; 0 when none is pending. */
    @Volatile
    private var teleportNanos = 0L

    private val lines = LineBatch()
    private val ribbon = GlowRibbon()
    /**
     * Shared by every trail drawn in a frame, since draw overwrites it before reading; when a
     * trail outgrows it, it is reallocated at twice that trail's size.
     */
    private var crumbColors = IntArray(64)
    /**
     * Set once per frame before any colorOf call, so every crumb in a frame uses the same offset.
     */
    private var phase = 0.0

    override fun onEnable() {
        // Clearing first means re-enabling starts with no trails.
        clearAll()

        onEvent<PacketReceiveEvent> {
            // Only the arrival time is kept; the tick handler decides whether the next move was
            // the teleport.
            if (it.packet is ClientboundPlayerPositionPacket) teleportNanos = System.nanoTime()
        }

        onEvent<TickEvent> {
            val player = it.mc.player ?: return@onEvent
            val level = it.mc.level ?: return@onEvent
            val now = System.nanoTime()

            // Paused: the trail stays on screen but nothing joins it. Whatever follows
            // becomes a fresh piece rather than a straight line through the gap.
            if (pause.value) {
                own.values.forEach { it.broken = true }
                others.values.forEach { it.broken = true }
            } else {
                // True within 500 ms of the last stamped position packet.
                val teleported = now - teleportNanos < TELEPORT_WINDOW_NANOS
                if (sample(own.getOrPut(level.dimension()) { Trail() }, player, now, teleported))
                    // The stamp is cleared only once sample reports a teleport, so a packet that
                    // moved us only a short way leaves the window open for the rest of its time.
                    teleportNanos = 0L

                if (players.value) sampleOthers(level.players(), player, now)
            }

            // Turning Players off discards the trails already collected.
            if (!players.value) others.clear()

            // With Lifetime 60, every crumb stamped more than 60 seconds before this tick is
            // removed.
            if (expire.value) expireOlderThan(now - (lifetime.value * 1_000_000_000.0).toLong())
        }

        onEvent<RenderWorldEvent> {
            if (it.phase != RenderPhase.END_MAIN) return@onEvent
            val dimension = mc.level?.dimension() ?: return@onEvent
            val ctx = it.ctx
            val camera = ctx.gameRenderer().mainCamera().position()
            val now = System.nanoTime()
            phase = now / 1_000_000_000.0 * speed.value

            // Without an available GlowRibbon the glow setting has no effect and only lines are
            // drawn.
            val withGlow = glow.value && GlowRibbon.available

            // Both batches hold camera-relative positions, so they are reset with this frame's
            // camera every time.
            lines.reset(camera.x, camera.y, camera.z)
            if (withGlow) ribbon.reset(camera.x, camera.y, camera.z)

            // Only the trail for the dimension being shown is drawn; the others stay stored.
            own[dimension]?.let { trail -> draw(trail, now, mine = true, withGlow, camera) }
            if (players.value) others.values.forEach { trail -> draw(trail, now, mine = false, withGlow, camera) }

            if (!lines.isEmpty) {
                val width = lineWidth.value
                ctx.submitNodeCollector().order(0).submitCustomGeometry(
                    ctx.poseStack(),
                    if (throughWalls.value) ESPRenderLayer.LINES_NO_DEPTH else ESPRenderLayer.LINES_DEPTH
                ) { pose, vertexConsumer ->
                    lines.emit(pose, vertexConsumer, width)
                }
            }

            if (withGlow && !ribbon.isEmpty) ribbon.submit(ctx.submitNodeCollector(), ctx.poseStack(), true)
        }
    }

    override fun onDisable() = clearAll()

    override fun onReset(reason: ResetReason) {
        when (reason) {
            ResetReason.DISCONNECT -> clearAll()
            ResetReason.WORLD_CHANGE -> {
                others.clear()
                if (!keepDimensions.value) own.clear()
            }
            ResetReason.RESPAWN -> if (!keepOnDeath.value)
                mc.level?.let { own.remove(it.dimension()) }
        }
        // Every reason drops the pending stamp, so a packet from before the reset cannot mark the
        // first move after it as a teleport.
        teleportNanos = 0L
    }

    private fun clearAll() {
        own.clear()
        others.clear()
        teleportNanos = 0L
    }

    /**
     * Skips yourself, dead players and spectators; once MAX_OTHERS trails exist, new players get
     * none until expiry frees a slot. Other players are never sampled as teleported, so only
     * distance and breaks decide joining.
     */
    private fun sampleOthers(players: List<Player>, self: LocalPlayer, now: Long) {
        for (player in players) {
            if (player === self || !player.isAlive || player.isSpectator) continue
            var trail = others[player.uuid]
            if (trail == null) {
                // Bound memory in crowds.
                if (others.size >= MAX_OTHERS) continue
                trail = Trail().also { others[player.uuid] = it }
            }
            sample(trail, player, now, teleported = false)
        }
    }

    /**
     * Returns true only when this move counted as a teleport. With velocity 0.3 the join limit is
     * max(8, 1.9) = 8 blocks, so a 5-block move joins and a 10-block move starts a new piece;
     * inside the teleport window any move over 2.6 blocks also starts one.
     */
    private fun sample(trail: Trail, who: Player, now: Long, teleported: Boolean): Boolean {
        val x = who.x
        val y = if (eyeHeight.value) who.eyeY else who.y
        val z = who.z

        val last = trail.crumbs.lastOrNull()
        if (last == null) {
            trail.crumbs += Crumb(x, y, z, now, 0.0, joined = false)
            trail.broken = false
            // The first crumb of a trail never reports a teleport, so the stamp stays for the next
            // sample.
            return false
        }

        val dx = x - last.x; val dy = y - last.y; val dz = z - last.z
        val offset = dx * dx + dy * dy + dz * dz
        // A too-short move leaves broken as it is, so a break from pausing carries over to the
        // next real crumb.
        if (offset < minDistance.value.toDouble() * minDistance.value.toDouble()) return false

        val distance = sqrt(offset)
        // Allow for the player's own speed.
        val velocity = who.deltaMovement.length()
        val teleport = teleported && distance > TELEPORT_GAP + velocity * 2
        val joined = distance <= maxOf(JUMP_GAP, velocity * 3 + 1) && !teleport && !trail.broken

        // An unjoined crumb keeps its predecessor's distance, so the colour cycle does not jump
        // across the gap.
        trail.crumbs += Crumb(x, y, z, now, if (joined) last.along + distance else last.along, joined)
        trail.broken = false

        val cap = maxPoints.value
        // Enforced only when a crumb is added, so lowering Length trims a trail on its next sample
        // and own trails in other dimensions only when revisited.
        while (trail.crumbs.size > cap) trail.crumbs.removeFirst()
        return teleport
    }

    /**
     * Own trails stay in their map even when emptied; empty entries for other players are removed
     * through the iterator while walking the map.
     */
    private fun expireOlderThan(cutoff: Long) {
        own.values.forEach { it.trimBefore(cutoff) }
        val empties = others.values.iterator()
        while (empties.hasNext()) {
            val trail = empties.next()
            trail.trimBefore(cutoff)
            if (trail.crumbs.isEmpty()) empties.remove()
        }
    }

    private fun Trail.trimBefore(cutoff: Long) {
        // Crumbs are appended in tick order, so trimming stops at the first crumb young enough to
        // keep.
        while (crumbs.isNotEmpty() && crumbs.first().let { it.nanos < cutoff }) crumbs.removeFirst()
    }

    /**
     * Colours are worked out for every crumb first because each segment needs the colours of both
     * its ends.
     */
    private fun draw(trail: Trail, now: Long, mine: Boolean, withGlow: Boolean, camera: Vec3) {
        val crumbs = trail.crumbs
        val count = crumbs.size
        if (count < 2) return

        if (crumbColors.size < count) crumbColors = IntArray(count * 2)
        crumbs.forEachIndexed { index, crumb -> crumbColors[index] = colorOf(crumb, index, count, now, mine) }

        // Segment index i takes colours i and i + 1, and is drawn only when its later crumb is
        // joined.
        crumbs.zipWithNext().forEachIndexed { index, (from, to) ->
            if (to.joined) lines.add(from.x, from.y, from.z, crumbColors[index], to.x, to.y, to.z, crumbColors[index + 1])
        }

        if (!withGlow) return

        crumbs.forEachIndexed { index, crumb ->
            // A crumb that is not joined opens a new ribbon.
            if (index == 0 || !crumb.joined) ribbon.begin(GLOW_CORE)
            val dx = crumb.x - camera.x; val dy = crumb.y - camera.y; val dz = crumb.z - camera.z
            // A skipped crumb does not begin a new ribbon, so the ribbon runs straight past points
            // within 0.6 blocks of the camera.
            if (dx * dx + dy * dy + dz * dz < NEAR_CLIP_SQ) return@forEachIndexed
            val color = crumbColors[index]
            // Only alpha is scaled: an alpha of 200 becomes 120 while the RGB bits are kept.
            val alpha = (((color ushr 24) * GLOW_ALPHA).roundToInt() shl 24) or (color and 0xFFFFFF)
            ribbon.point(crumb.x, crumb.y, crumb.z, GLOW_WIDTH, alpha)
        }
    }

    /**
     * Builds ARGB from the mode's colour and the fade factor. With Cycle 16, a crumb 24 blocks
     * along the trail sits at 1.5 turns; Cycle 0 puts every crumb at 0 turns, so the whole trail
     * shows one colour at a time.
     */
    private fun colorOf(crumb: Crumb, index: Int, count: Int, now: Long, mine: Boolean): Int {
        val turns = if (cycle.value <= 0f) 0.0 else crumb.along / cycle.value

        val (rgb, alpha) = when (colorMode.value) {
            COLOR_RAINBOW -> {
                val hue = wrap(turns - phase)
                Color.HSBtoRGB(hue.toFloat(), saturation.value, 1f) and 0xFFFFFF to 255
            }
            COLOR_GRADIENT -> {
                // A triangle wave over one turn: wrap values 0, 0.25 and 0.5 give t of 0, 0.5 and
                // 1, and t falls back to 0 at the end of the turn, so the colours return to the
                // first without a seam.
                val t = (1.0 - abs(2.0 * wrap(turns - phase) - 1.0)).toFloat()
                val a = trailColor.value
                val b = secondColor.value
                ((ColorMath.channel(a.r, b.r, t) shl 16) or
                    (ColorMath.channel(a.g, b.g, t) shl 8) or
                    ColorMath.channel(a.b, b.b, t)) to
                    ColorMath.channel(a.a, b.a, t)
            }
            else -> {
                val c = if (mine) trailColor.value else playerColor.value
                c.rgb to c.a
            }
        }

        val shown = when {
            !fade.value -> 1f
            expire.value -> (1.0 - (now - crumb.nanos) / (lifetime.value * 1_000_000_000.0)).coerceIn(0.0, 1.0).toFloat()
            else -> (index + 1).toFloat() / count
        }

        // Alpha 200 with a fade factor of 0.5 gives 100, shifted into the top byte above the RGB.
        return (alpha * shown).roundToInt().coerceIn(0, 255) shl 24 or rgb
    }

    /**
     * Maps any value into [0, 1), negatives included: -0.25 becomes -0.25 + 1 = 0.75.
     */
    private fun wrap(turns: Double): Double = ((turns % 1.0) + 1.0) % 1.0

    /**
     * Subtracting the camera in double before narrowing to float keeps small offsets precise at
     * large world coordinates.
     */
    private class LineBatch {
        // Three floats per vertex, two vertices per line: start xyz, end xyz.
        private var positions = FloatArray(1536)
        /**
         * Two colours per segment, so 512 entries match the 1536 floats of 256 segments.
         */
        private var colors = IntArray(512)
        private var size = 0
        private var cameraX = 0.0
        private var cameraY = 0.0
        private var cameraZ = 0.0

        val isEmpty: Boolean get() = size == 0

        fun reset(x: Double, y: Double, z: Double) {
            cameraX = x; cameraY = y; cameraZ = z
            size = 0
        }

        fun add(x1: Double, y1: Double, z1: Double, c1: Int, x2: Double, y2: Double, z2: Double, c2: Int) {
            // Both arrays double together so that index size * 6 and size * 2 stay in range.
            if (size * 6 == positions.size) {
                positions = positions.copyOf(positions.size * 2)
                colors = colors.copyOf(colors.size * 2)
            }
            val p = size * 6
            positions[p + 0] = (x1 - cameraX).toFloat()
            positions[p + 1] = (y1 - cameraY).toFloat()
            positions[p + 2] = (z1 - cameraZ).toFloat()
            positions[p + 3] = (x2 - cameraX).toFloat()
            positions[p + 4] = (y2 - cameraY).toFloat()
            positions[p + 5] = (z2 - cameraZ).toFloat()
            colors[size * 2] = c1
            colors[size * 2 + 1] = c2
            size++
        }

        fun emit(pose: PoseStack.Pose, vertexConsumer: VertexConsumer, width: Float) {
            repeat(size) { index ->
                val p = index * 6
                val dx = positions[p + 3] - positions[p + 0]
                val dy = positions[p + 4] - positions[p + 1]
                val dz = positions[p + 5] - positions[p + 2]
                val length = sqrt(dx * dx + dy * dy + dz * dz)
                // A zero-length segment has no direction to normalise, so it is left out.
                if (length < 1e-5f) return@repeat

                // The normal tells the renderer which way to widen the line.
                val nx = dx / length; val ny = dy / length; val nz = dz / length
                vertexConsumer.addVertex(pose, positions[p + 0], positions[p + 1], positions[p + 2])
                    .setColor(colors[index * 2]).setNormal(pose, nx, ny, nz).setLineWidth(width)
                vertexConsumer.addVertex(pose, positions[p + 3], positions[p + 4], positions[p + 5])
                    .setColor(colors[index * 2 + 1]).setNormal(pose, nx, ny, nz).setLineWidth(width)
            }
        }
    }

    private companion object {
        const val PAGE_LOOK = "Look"
        const val PAGE_TRAIL = "Trail"
        const val PAGE_PLAYERS = "Players"

        /**
         * List order matches COLOR_STATIC, COLOR_RAINBOW and COLOR_GRADIENT as indices 0, 1 and 2.
         */
        val COLOR_MODES = listOf("Static", "Rainbow", "Gradient")

        const val COLOR_STATIC = 0
        const val COLOR_RAINBOW = 1
        const val COLOR_GRADIENT = 2

        /** Distance that is a real jump rather than a fast step. */
        const val JUMP_GAP = 8.0

        /** Added to the velocity-based move allowance once a teleport is suspected. */
        const val TELEPORT_GAP = 2.0

        /** How long after a teleport packet a position change is treated as the move. */
        const val TELEPORT_WINDOW_NANOS = 500_000_000L

        /** Tracked players cap; crowds would otherwise grow the buffers without bound. */
        const val MAX_OTHERS = 32

        /**
         * GLOW_WIDTH goes to every ribbon point, GLOW_CORE to each ribbon begin, and GLOW_ALPHA
         * scales each crumb's alpha for the glow.
         */
        const val GLOW_WIDTH = 0.3f
        const val GLOW_CORE = 0.35f
        const val GLOW_ALPHA = 0.6f

        /** Crumbs this close to the camera are left out of the glow. */
        const val NEAR_CLIP_SQ = 0.36
    }
}
