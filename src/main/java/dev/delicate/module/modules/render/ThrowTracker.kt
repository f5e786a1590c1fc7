/*
 * Every tick, finds living projectiles of the enabled kinds within range and records each one's
 * thrower name and friend status, keyed by entity id. Entries for ids not seen that tick are
 * dropped. For ender pearls, it simulates the flight to predict a landing point and can announce
 * the throw in chat once. The world-render handler draws a box at each predicted landing spot, and
 * the HUD handler projects name labels to the screen. The shared `tracked` map is filled only by
 * the tick step, read by both render handlers, and cleared on enable, disable and reset.
 */
package dev.delicate.module.modules.render

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.RenderHudEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.friend.FriendManager
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.BoxStyle
import dev.delicate.render.CameraState
import dev.delicate.render.ColorSource
import dev.delicate.render.FrustumState
import dev.delicate.render.Render2D
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.entity.ProjectileSync

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap

import kotlin.math.roundToInt

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.core.BlockPos
import net.minecraft.tags.FluidTags
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.arrow.AbstractArrow
import net.minecraft.world.entity.projectile.arrow.ThrownTrident
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

class ThrowTracker : Module(
    "ThrowTracker",
    "Shows who threw each pearl, trident or other projectile, and where pearls will land",
    Category.RENDER
) {
    /**
     * Settings attached with `.on(page, ...)` appear only under the matching page name from the
     * companion constants.
     */
    val page = pages(PAGE_TRACK, PAGE_DISPLAY, PAGE_COLORS)

    private val range = float("Range", "How far away to track projectiles", 64f, 8f, 256f)
        .on(page, PAGE_TRACK)
    private val pearls = bool("Pearls", "Track ender pearls", true).on(page, PAGE_TRACK)
    private val tridents = bool("Tridents", "Track thrown tridents", true).on(page, PAGE_TRACK)
    private val potions = bool("Potions", "Track thrown potions and experience bottles", false).on(page, PAGE_TRACK)
    private val others = bool("Others", "Track snowballs, eggs and other thrown items", false).on(page, PAGE_TRACK)
    private val arrows = bool("Arrows", "Track arrows", false).on(page, PAGE_TRACK)
    private val self = bool("Self", "Also track what you throw", false).on(page, PAGE_TRACK)

    private val distance = bool("Distance", "Show how far away the projectile is", true).on(page, PAGE_DISPLAY)
    private val landing = bool("Landing", "Mark where an ender pearl will land, with the thrower's name", true)
        .on(page, PAGE_DISPLAY)
    private val notify = bool("Notify", "Say in chat when a player throws an ender pearl", false).on(page, PAGE_DISPLAY)
    private val scale = float("Scale", "Label size", 1f, 0.5f, 2f).on(page, PAGE_DISPLAY)

    private val color = color("Color", default = ModColor(180, 140, 255, 255)).on(page, PAGE_COLORS)
    private val friendColor = color("Friend Color", source = ColorSource.FRIEND, default = ModColor(95, 235, 140, 255))
        .on(page, PAGE_COLORS)
    private val landingColor = color("Landing Color", default = ModColor(180, 140, 255, 160))
        .on(page, PAGE_COLORS) { landing.value }

    /**
     * The name and friend flag are fixed when the projectile is first seen; for pearls, only
     * `landing` changes afterwards.
     */
    private class Tracked(val name: String, val friend: Boolean) {
        var landing: Vec3? = null
    }

    /**
     * Keys are entity ids, so an id seen again on a later tick keeps its first entry.
     */
    private val tracked = Int2ObjectOpenHashMap<Tracked>()
    /**
     * Reused output buffer for the screen x and y that `CameraState.project` writes; each label
     * call overwrites it.
     */
    private val projected = FloatArray(2)

    /**
     * The map is cleared before subscribing, so ids left over from the last session never get
     * drawn.
     */
    override fun onEnable() {
        tracked.clear()

        EventBus.subscribe(this, TickEvent::class, 0) { update() }

        // Boxes are drawn only in the END_MAIN phase. Each box is 0.4 blocks wide, centred on the
        // point. A friend's pearl takes the friend colour, and the colour's alpha sets the
        // opacity.
        EventBus.subscribe(this, RenderWorldEvent::class, 0) { event ->
            if (event.phase != RenderPhase.END_MAIN || !landing.value) return@subscribe
            event.ctx.draw {
                for (entry in tracked.values) {
                    val spot = entry.landing ?: continue
                    val box = AABB(spot, spot).inflate(0.2)
                    if (!FrustumState.isVisible(box)) continue
                    val hue = if (entry.friend) friendColor.value else landingColor.value
                    BoxStyle.draw(this, box, hue.rgb, hue.a / 255f)
                }
            }
        }

        EventBus.subscribe(this, RenderHudEvent::class, 0) { event -> drawLabels(event.context) }
    }

    override fun onDisable() {
        tracked.clear()
    }

    override fun onReset(reason: ResetReason) {
        tracked.clear()
    }

    private fun update() {
        val world = mc.level ?: return
        val me = mc.player ?: return
        // The range is compared squared to avoid a square root, e.g. 64 becomes 4096.
        val max = range.value.toDouble() * range.value
        // Collects the ids seen this tick; any entry not in it is pruned below.
        val live = HashSet<Int>()

        for (entity in world.entitiesForRendering()) {
            if (entity !is Projectile || !entity.isAlive) continue
            if (!wanted(entity)) continue
            if (me.distanceToSqr(entity) > max) continue

            val thrower = entity.owner
            if (thrower === me && !self.value) continue

            live.add(entity.id)
            val known = tracked.get(entity.id)
            // A projectile with no owner is labelled "?" and never counts as a friend.
            val entry = known ?: Tracked(
                thrower?.name?.string ?: UNKNOWN,
                thrower is Player && FriendManager.isFriend(thrower.uuid)
            )
            if (known == null) tracked.put(entity.id, entry)

            if (entity is ThrownEnderpearl) {
                // The landing point is recomputed every tick from the pearl's current motion. It
                // is also computed when only Notify is on, so the chat message can include
                // coordinates.
                if (landing.value || notify.value) entry.landing = predictLanding(world, entity)
                // Only announce the first time a pearl is seen
                if (known == null && thrower is Player && thrower !== me) announce(entry)
            }
        }

        tracked.int2ObjectEntrySet().removeIf { it.intKey !in live }
    }

    /**
     * Branches are tried top to bottom and only the first match applies, so the specific kinds win
     * over the general thrown-item branch. Any other projectile is ignored.
     */
    private fun wanted(projectile: Projectile): Boolean = when {
        projectile is ThrownEnderpearl -> pearls.value
        projectile is ThrownTrident -> tridents.value
        projectile is AbstractThrownPotion -> potions.value
        projectile is ThrownExperienceBottle -> potions.value
        projectile is ThrowableItemProjectile -> others.value
        projectile is AbstractArrow -> arrows.value
        else -> false
    }

    /**
     * Friends are shown with colour code §a, others with §d. A landing at (10.4, 63.6, -5.4) is
     * printed as "10, 64, -5".
     */
    private fun announce(entry: Tracked) {
        if (!notify.value) return
        val spot = entry.landing
        val at = if (spot != null)
            " §7→ ${spot.x.roundToInt()}, ${spot.y.roundToInt()}, ${spot.z.roundToInt()}"
        else
            ""
        CommandManager.chat("${if (entry.friend) "§a" else "§d"}${entry.name}§r threw an ender pearl$at")
    }

    /**
     * Steps the pearl's motion forward tick by tick (gravity, then drag) until it hits a block.
     * Returns null if it falls below the world or runs out of steps.
     */
    private fun predictLanding(world: Level, pearl: ThrownEnderpearl): Vec3? {
        // The simulation starts from `ProjectileSync.position`, not from the raw entity position.
        var pos = ProjectileSync.position(pearl)
        var vel = pearl.deltaMovement
        repeat(MAX_STEPS) {
            // Water is checked in the block holding the current point, and only water switches the
            // drag.
            val submerged = world.getFluidState(BlockPos.containing(pos)).`is`(FluidTags.WATER)
            // Worked example in air: a vertical speed of 0.5 becomes (0.5 - 0.03) * 0.99 = 0.4653.
            vel = vel.add(0.0, -GRAVITY, 0.0).scale(if (submerged) WATER_DRAG else AIR_DRAG)
            val next = pos.add(vel)
            // The segment is traced against block collision shapes, with fluids ignored. A block
            // hit returns the exact contact point rather than the step's end.
            val hit = world.clip(ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pearl))
            if (hit.type == HitResult.Type.BLOCK) return hit.location
            pos = next
            // If the point falls below the world's minimum height, the prediction gives null and
            // no landing mark is drawn.
            if (pos.y < world.minY) return null
        }
        return null
    }

    /**
     * Nothing is drawn while the camera state is invalid, because projection would have no basis.
     */
    private fun drawLabels(graphics: GuiGraphicsExtractor) {
        if (tracked.isEmpty() || !CameraState.valid) return
        val world = mc.level ?: return
        val camera = CameraState.cameraPos
        val max = range.value.toDouble() * range.value

        val iterator = tracked.int2ObjectEntrySet().iterator()
        while (iterator.hasNext()) {
            val (id, entry) = iterator.next()
            // An entity may vanish between tick and frame. Its entry is skipped here and pruned on
            // the next tick.
            val entity = world.getEntity(id) ?: continue

            // The position is interpolated with the frame's tick delta so labels move smoothly
            // between ticks.
            val at = entity.getPosition(CameraState.tickDelta)
            val eyeDist = camera.distanceToSqr(at)
            // The squared distance is square-rooted for display, e.g. 400 shows as "20m".
            val text = if (distance.value)
                "${entry.name} §7${Math.sqrt(eyeDist).roundToInt()}m"
            else
                entry.name
            // The label is placed LABEL_LIFT blocks above the top of the entity's bounding box.
            label(graphics, at.add(0.0, entity.bbHeight + LABEL_LIFT, 0.0), text, entry, eyeDist, max)

            // The landing label fades by the camera's distance to the landing spot, not to the
            // pearl.
            entry.landing?.let { spot ->
                if (landing.value) {
                    label(
                        graphics,
                        spot.add(0.0, LANDING_LIFT, 0.0),
                        entry.name,
                        entry,
                        camera.distanceToSqr(spot),
                        max
                    )
                }
            }
        }
    }

    /**
     * The label point is made relative to the camera before projection. If the projection fails,
     * nothing is drawn.
     */
    private fun label(graphics: GuiGraphicsExtractor, at: Vec3, text: String, entry: Tracked, eyeDist: Double, max: Double) {
        val camera = CameraState.cameraPos
        val font = mc.font
        if (!CameraState.project(
                (at.x - camera.x).toFloat(),
                (at.y - camera.y).toFloat(),
                (at.z - camera.z).toFloat(),
                mc.window.guiScaledWidth,
                mc.window.guiScaledHeight,
                projected
            )
        ) return

        // `BoxStyle.fade` maps the squared distance against the squared range to a factor. That
        // factor is scaled to 0–255 and clamped. Labels fainter than MIN_ALPHA are skipped.
        val alpha = (255 * BoxStyle.fade(eyeDist, max)).roundToInt().coerceIn(0, 255)
        if (alpha < MIN_ALPHA) return

        val width = fontWidth(font, text)
        // The colour's own alpha is dropped so the distance-based alpha can be put in its place.
        val rgb = (if (entry.friend) friendColor.value else color.value).argb and 0x00FFFFFF

        // Translating before scaling keeps the label centred on the projected point at any Scale
        // value.
        graphics.pose().pushMatrix()
        graphics.pose().translate(projected[0], projected[1])
        graphics.pose().scale(scale.value, scale.value)
        // The background is a dark pill 3 pixels wider than the text on each side, at 55% of the
        // text alpha, e.g. alpha 200 gives 110.
        Render2D.roundedRect(graphics, -width / 2 - 3, -font.lineHeight - 2, width / 2 + 3, 1, 3, ((alpha * 0.55f).roundToInt() shl 24))
        drawFontShadow(graphics, font, text, -width / 2, -font.lineHeight, (alpha shl 24) or rgb)
        graphics.pose().popMatrix()
    }

    private companion object {
        const val PAGE_TRACK = "Track"
        const val PAGE_DISPLAY = "Display"
        const val PAGE_COLORS = "Colors"

        /**
         * Shown as the name for projectiles whose owner is null.
         */
        const val UNKNOWN = "?"

        /** Per-tick pearl physics used by the landing prediction. Drag is applied before motion. */
        const val GRAVITY = 0.03
        /**
         * These factors multiply the velocity each simulated tick, after gravity has been
         * subtracted.
         */
        const val AIR_DRAG = 0.99
        const val WATER_DRAG = 0.8
        /**
         * After 200 steps without a block hit, the prediction gives up and returns null.
         */
        const val MAX_STEPS = 200

        /**
         * Both lifts are in blocks: LABEL_LIFT is added above the entity's height, and
         * LANDING_LIFT above the landing point.
         */
        const val LABEL_LIFT = 0.35
        const val LANDING_LIFT = 0.6
        const val LANDING_HALF = 0.2

        /**
         * The lowest alpha out of 255 at which a label is still drawn.
         */
        const val MIN_ALPHA = 8
    }
}
