/*
 * Each frame at the end of the main render pass, the module samples the interpolated position of
 * every eligible entity within range and appends timestamped points to a deque for that entity.
 * Points older than the duration are dropped from the front of every deque, and empty trails are
 * discarded. The survivors are then fed point by point into one GlowRibbon strip relative to the
 * camera and submitted. The trails map is shared between the render handler and the enable,
 * disable and event hooks, which each empty it.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.ColorMode
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.effect.GlowRibbon
import java.awt.Color
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.arrow.AbstractArrow
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl

/**
 * Draws a glowing ribbon behind players and projectiles.
 *
 * Each trail point is stamped with its own time, so the ribbon ages from head
 * to tail and each point fades out over [duration] seconds. [taper] narrows it
 * as it ages, and [core] lets the centre run white.
 *
 * Colour modes:
 * - Static paints the ribbon in one colour.
 * - Rainbow runs hues from head to tail and keeps scrolling them over time.
 * - Gradient eases from the base colour into [tailColor] as points age.
 */
class Trails : Module("Trails", "Glowing ribbons behind players and projectiles", ModuleCategory.RENDER, 0) {

    companion object {
        const val PAGE_TARGETS = "Targets"
        const val PAGE_LOOK = "Look"
        const val PAGE_COLORS = "Colors"

        private val ANCHORS = listOf("Feet", "Waist", "Head")
        /**
         * These indices match the positions of the names in ANCHORS, so the enum setting's value
         * can be compared to them directly.
         */
        private const val ANCHOR_FEET = 0
        private const val ANCHOR_WAIST = 1
        private const val ANCHOR_HEAD = 2

        private val COLOR_MODES = listOf("Static", "Rainbow", "Gradient")
        /**
         * Static is index 0 and has no constant because addRibbon treats it as the else branch.
         */
        private const val COLOR_RAINBOW = 1
        private const val COLOR_GRADIENT = 2

        /**
         * All distance limits are kept squared and compared against squared distances, so no
         * square root is needed; this one is a 0.1-block minimum step.
         */
        private const val MIN_STEP_SQ = 0.1 * 0.1
        /**
         * A jump of more than 10 blocks between samples restarts the trail, so a teleport does not
         * draw a long streak across the world.
         */
        private const val TELEPORT_SQ = 10.0 * 10.0
        private const val MAX_POINTS = 512
        /**
         * Points within 0.6 blocks of the camera are skipped when drawing, so a nearby trail does
         * not fill the view.
         */
        private const val NEAR_CLIP_SQ = 0.6 * 0.6
    }

    val page = pageSetting(PAGE_TARGETS, PAGE_LOOK, PAGE_COLORS)

    // Targets

    val self = boolSetting("Self", "Your own trail, in third person", true).visibleIfSetting(page, PAGE_TARGETS)
    val players = boolSetting("Players", "Other players' trails", true).visibleIfSetting(page, PAGE_TARGETS)
    val pearls = boolSetting("Pearls", "Ender pearl trails", true).visibleIfSetting(page, PAGE_TARGETS)
    val arrows = boolSetting("Arrows", "Arrow and trident trails", false).visibleIfSetting(page, PAGE_TARGETS)

    val range = intSetting("Range", "Max distance", 96, 8, 256).visibleIfSetting(page, PAGE_TARGETS)

    // Look

    val duration = floatSetting("Duration", "Seconds a point of the trail lasts", 1.2f, 0.2f, 5f).visibleIfSetting(page, PAGE_LOOK)
    val width = floatSetting("Width", "Ribbon width in blocks", 0.35f, 0.05f, 1.5f).visibleIfSetting(page, PAGE_LOOK)
    val taper = boolSetting("Taper", "Narrow the ribbon toward its tail", true).visibleIfSetting(page, PAGE_LOOK)
    val anchor = enumSetting("Anchor", ANCHORS, ANCHOR_WAIST, "Height on the body the trail follows").visibleIfSetting(page, PAGE_LOOK)
    val glow = boolSetting("Glow", "Add light rather than paint over, so crossing trails brighten", true).visibleIfSetting(page, PAGE_LOOK)
    val core = floatSetting(
        "Core",
        "How white-hot the centre line is",
        0.45f,
        0f,
        1f
    ).visibleIfSetting(page, PAGE_LOOK)

    // Colours

    val colorMode = enumSetting(
        "Color Mode",
        COLOR_MODES,
        0,
        "One colour, a rainbow along the ribbon, or a fade into the tail colour"
    ).visibleIfSetting(page, PAGE_COLORS)
    val selfColor = colorSetting("Self Color", default = ModColor(120, 90, 255, 220)).visibleIfSetting(page, PAGE_COLORS)
    val playerColor = colorSetting("Player Color", default = ModColor(255, 80, 80, 220)).visibleIfSetting(page, PAGE_COLORS)
    val friendColor = colorSetting("Friend Color", default = ModColor(80, 255, 120, 220), mode = ColorMode.FRIEND)
        .visibleIfSetting(page, PAGE_COLORS)
    val pearlColor = colorSetting("Pearl Color", default = ModColor(60, 220, 200, 220))
        .visibleIfSetting(page, PAGE_COLORS) { pearls.value }
    val arrowColor = colorSetting("Arrow Color", default = ModColor(255, 200, 80, 220))
        .visibleIfSetting(page, PAGE_COLORS) { arrows.value }
    val tailColor = colorSetting(
        "Tail Color",
        "Colour the gradient mode fades into",
        ModColor(255, 255, 255, 0)
    ).visibleIfSetting(page, PAGE_COLORS) { colorMode.value == COLOR_GRADIENT }

    /**
     * Keyed by entity id; an entry lives on after its entity leaves the render list until all of
     * its points expire.
     */
    private val trails = HashMap<Int, Trail>()
    private val ribbon = GlowRibbon()

    override fun onEnable() {
        trails.clear()

        // A point is only added once the entity has moved at least the minimum
        // step, and each trail keeps at most MAX_POINTS points.
        EventBus.register<WorldRenderEvent>(this, 0) on@{ event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@on
            if (!GlowRibbon.isSupported) return@on
            val level = mc.level ?: return@on

            val nanos = System.nanoTime()
            // Duration in seconds becomes nanoseconds to match System.nanoTime stamps, for example
            // 1.2 s gives 1_200_000_000.
            val lifeNanos = (duration.value.toDouble() * 1_000_000_000.0).toLong()
            val camera = event.context.gameRenderer().mainCamera()
            val cam = camera.position()
            val partialTicks = mc.deltaTracker.getGameTimeDeltaPartialTick(false)
            // Squared to compare with distanceToSqr, for example a range of 96 gives 9216.
            val rangeSq = range.value.toDouble() * range.value

            for (entity in level.entitiesForRendering()) {
                val set = settingFor(entity) ?: continue
                if (entity.distanceToSqr(cam) > rangeSq) continue

                val trail = trails.getOrPut(entity.id) { Trail() }
                // The colour setting is reassigned every frame, so a change such as friend status
                // recolours the whole existing trail.
                trail.setting = set
                val pos = entity.getPosition(partialTicks)
                val y = pos.y + anchorHeight(entity)
                val last = trail.points.lastOrNull()
                if (last != null && distanceSq(last, pos.x, y, pos.z) > TELEPORT_SQ) {
                    trail.points.clear()
                }
                // With no previous point the move counts as infinite, so the first sample is
                // always added.
                val moveSq = last?.let { distanceSq(it, pos.x, y, pos.z) } ?: Double.POSITIVE_INFINITY
                if (moveSq >= MIN_STEP_SQ) {
                    trail.points.addLast(Point(pos.x, y, pos.z, nanos))
                    // The deque holds points oldest first, so removeFirst drops the oldest point
                    // once the cap is passed.
                    if (trail.points.size > MAX_POINTS) trail.points.removeFirst()
                }
            }

            val it = trails.values.iterator()
            while (it.hasNext()) {
                val t = it.next()
                // Points are appended in time order, so expired ones are always at the front and
                // trimming can stop at the first live point.
                while (t.points.isNotEmpty() && nanos - t.points.first().nanos > lifeNanos) t.points.removeFirst()
                if (t.points.isEmpty()) it.remove()
            }

            ribbon.beginStrip(cam.x, cam.y, cam.z)
            // The clock wrapped at one hour and converted to seconds; the rainbow mode scrolls
            // hues with this value.
            val hue = (nanos % 3_600_000_000_000L) / 1_000_000_000.0

            for (trail in trails.values) addRibbon(trail, nanos, lifeNanos, hue, cam.x, cam.y, cam.z)

            ribbon.submit(event.context.submitNodeCollector(), event.context.poseStack(), glow.value)
        }
    }

    private fun addRibbon(
        trail: Trail,
        now: Long,
        lifeNanos: Long,
        hue: Double,
        camX: Double,
        camY: Double,
        camZ: Double
    ) {
        val points = trail.points
        // A strip needs at least two points.
        if (points.size < 2) return
        val set = trail.setting ?: return

        ribbon.startSegment(core.value)
        val gradientTo = tailColor.value
        val count = points.size
        for (i in 0 until count) {
            val point = points[i]
            val dx = point.x - camX
            val dy = point.y - camY
            val dz = point.z - camZ
            if (dx * dx + dy * dy + dz * dz < NEAR_CLIP_SQ) continue

            // Fraction of its life a point has used, for example 0.6 s old with a 1.2 s life gives
            // age 0.5 and life 0.5.
            val age = ((now - point.nanos).toDouble() / lifeNanos).coerceIn(0.0, 1.0)
            val life = (1f - age).toFloat()
            // Runs from 0 at the oldest point to 1 at the newest.
            val progress = i.toFloat() / (count - 1)
            // With taper the width shrinks to 20% at the end of life, for example life 0.5 and
            // width 0.35 gives 0.35 × 0.6 = 0.21.
            val w = if (taper.value) width.value * (0.2f + 0.8f * life) else width.value
            // Age alone decides opacity.
            val fade = Math.pow(life.toDouble(), 1.5).toFloat()
            val base = set.colorAt(point.x + point.z)

            val argb = when (colorMode.value) {
                COLOR_RAINBOW -> {
                    // Kotlin's % keeps the sign, so adding 1 and taking % 1 again maps the value
                    // into 0 to 1; progress 0 and hue 10 gives -2.5 % 1 = -0.5, then 0.5.
                    val h = ((progress * 0.6 - hue * 0.25) % 1.0 + 1.0) % 1.0
                    ShapeRenderer.withAlpha(Color.HSBtoRGB(h.toFloat(), 0.75f, 1f), (base.a * fade).toInt())
                }

                COLOR_GRADIENT -> {
                    // Eases toward the tail colour by age, alpha included, so a
                    // translucent tail colour fades the trail out instead of
                    // just shifting its hue.
                    val t = 1f - life
                    // Channels are blended as floats and truncated when packed, with t running
                    // from 0 for a new point to 1 for an expired one.
                    val r = base.r + (gradientTo.r - base.r) * t
                    val g = base.g + (gradientTo.g - base.g) * t
                    val b = base.b + (gradientTo.b - base.b) * t
                    // The blended alpha is further multiplied by the age fade before being clamped
                    // to a byte.
                    val a = (base.a + (gradientTo.a - base.a) * t) * fade
                    (a.toInt().coerceIn(0, 255) shl 24) or
                            (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt()
                }

                else -> {
                    ShapeRenderer.withAlpha(base.argb, (base.a * fade).toInt())
                }
            }
            ribbon.addPoint(point.x, point.y, point.z, w, argb)
        }
    }

    private fun settingFor(entity: Entity): ColorSetting? {
        return when {
            // Your own player only gets a trail outside first person, and this case comes first so
            // the Players toggle does not affect it.
            entity is Player && entity == mc.player ->
                if (self.value && !mc.options.cameraType.isFirstPerson) selfColor else null

            entity is Player && !players.value -> null
            // Friends are checked by UUID and take the friend colour over the player colour.
            entity is Player -> if (FriendRegistry.containsFriend(entity.uuid)) friendColor else playerColor
            entity is ThrownEnderpearl -> if (pearls.value) pearlColor else null
            entity is AbstractArrow -> if (arrows.value) arrowColor else null
            else -> null
        }
    }

    private fun anchorHeight(entity: Entity): Double {
        // Projectiles follow their raw position with no height offset.
        if (entity !is Player) return 0.0
        return when (anchor.value) {
            ANCHOR_FEET -> 0.05
            // Head sits at 90% of the bounding-box height and the default waist at half of it.
            ANCHOR_HEAD -> entity.bbHeight * 0.9
            else -> entity.bbHeight * 0.5
        }
    }

    private fun distanceSq(point: Point, x: Double, y: Double, z: Double): Double {
        val dx = point.x - x
        val dy = point.y - y
        val dz = point.z - z
        return dx * dx + dy * dy + dz * dz
    }

    /**
     * Any game event passed here empties every trail.
     */
    override fun handleEvent(event: GameEventType) {
        trails.clear()
    }

    override fun onDisable() {
        trails.clear()
    }

    /**
     * Points are appended at the back and removed from the front, keeping the oldest first.
     */
    private class Trail {
        val points = ArrayDeque<Point>()
        var setting: ColorSetting? = null
    }

    private class Point(val x: Double, val y: Double, val z: Double, val nanos: Long)
}
