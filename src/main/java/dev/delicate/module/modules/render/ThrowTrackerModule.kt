/*
 * Tracks nearby projectiles of the selected kinds, labels each one on the HUD with its thrower's
 * name and distance, and for ender pearls simulates the flight to mark a predicted landing spot
 * with a box and a second label. updateTracked rebuilds the tracked map, keyed by entity id, from
 * the level's rendered entities, and it is the only place entries are added or dropped one by one.
 * renderLabels and renderLandingBoxes only read that map. The map is cleared on enable, on disable
 * and on any game event passed to handleEvent. Label and box colors use the friend color first,
 * then the enemy color, then the configured default.
 */
package dev.delicate.module.modules.render

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorMode
import dev.delicate.render.FrustumHolder
import dev.delicate.render.GeometryBuilder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.ViewState
import dev.delicate.render.submit
import dev.delicate.util.entity.ProjectileSync
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.ClientLevel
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

class ThrowTrackerModule : Module(
    "ThrowTracker",
    "Shows who threw each pearl, trident or other projectile, and where pearls will land",
    ModuleCategory.RENDER
) {

    /**
     * Page selector: each setting below is shown only while its own page (Track, Display or
     * Colors) is selected.
     */
    val categories = pageSetting(TRACK_CATEGORY, DISPLAY_CATEGORY, COLORS_CATEGORY)
    /**
     * Compared as a squared distance in updateTracked and drawLabel, so 64 gives a limit of 4096.
     */
    private val range by floatSetting("Range", "How far away to track projectiles", 64f, 8f, 256f)
        .visibleIfSetting(categories, TRACK_CATEGORY)
    private val pearls by boolSetting("Pearls", "Track ender pearls", true)
        .visibleIfSetting(categories, TRACK_CATEGORY)
    private val tridents by boolSetting("Tridents", "Track thrown tridents", true)
        .visibleIfSetting(categories, TRACK_CATEGORY)
    private val potions by boolSetting("Potions", "Track thrown potions and experience bottles", false)
        .visibleIfSetting(categories, TRACK_CATEGORY)
    private val others by boolSetting("Others", "Track snowballs, eggs and other thrown items", false)
        .visibleIfSetting(categories, TRACK_CATEGORY)
    private val arrows by boolSetting("Arrows", "Track arrows", false)
        .visibleIfSetting(categories, TRACK_CATEGORY)
    /**
     * When off, projectiles whose owner is the local player are skipped and so never enter the
     * tracked map.
     */
    private val self by boolSetting("Self", "Also track what you throw", false)
        .visibleIfSetting(categories, TRACK_CATEGORY)

    private val distance by boolSetting("Distance", "Show how far away the projectile is", true)
        .visibleIfSetting(categories, DISPLAY_CATEGORY)
    /**
     * Gates both the landing boxes and the landing labels, and turns on pearl prediction even when
     * Notify is off.
     */
    private val landing by boolSetting("Landing", "Mark where an ender pearl will land, with the thrower's name", true)
        .visibleIfSetting(categories, DISPLAY_CATEGORY)
    private val notify by boolSetting("Notify", "Say in chat when a player throws an ender pearl", false)
        .visibleIfSetting(categories, DISPLAY_CATEGORY)
    private val scale by floatSetting("Scale", "Label size", 1f, 0.5f, 2f)
        .visibleIfSetting(categories, DISPLAY_CATEGORY)

    private val color = colorSetting("Color", default = ModColor(180, 140, 255, 255))
        .visibleIfSetting(categories, COLORS_CATEGORY)
    private val friendColor = colorSetting("Friend Color", default = ModColor(95, 235, 140, 255), mode = ColorMode.FRIEND)
        .visibleIfSetting(categories, COLORS_CATEGORY)
    private val enemyColor = colorSetting("Enemy Color", default = ModColor(255, 110, 20, 255), mode = ColorMode.ENEMY)
        .visibleIfSetting(categories, COLORS_CATEGORY)
    /**
     * Shown only while Landing is on; its alpha also sets box opacity, so the default 160 draws at
     * about 0.63.
     */
    private val landingColor = colorSetting("Landing Color", default = ModColor(180, 140, 255, 160))
        .visibleIfSetting(categories, COLORS_CATEGORY) { landing }

    /** Per-entity tracker state: who threw it and its predicted landing spot, if known. */
    private class TrackedProjectile(val name: String, val friend: Boolean, val enemy: Boolean) {
        /**
         * Stays null for non-pearls, while both Landing and Notify are off, or when the simulated
         * arc hits nothing.
         */
        var landing: Vec3? = null
    }

    /**
     * Entity id to state; entries persist across updates, so the thrower's name and friend or
     * enemy flags are fixed when a projectile is first seen.
     */
    private val tracked = Int2ObjectOpenHashMap<TrackedProjectile>()
    /**
     * Scratch buffer that projectStrict fills with screen x and y; drawLabel reads it right after,
     * so each label overwrites the previous label's values.
     */
    private val screenOffset = FloatArray(2)

    /**
     * Friend wins over enemy when an owner is in both registries; otherwise the caller's fallback
     * color is used.
     */
    private fun resolveColor(tp: TrackedProjectile, fallback: ModColor): ModColor = when {
        tp.friend -> friendColor.computeColor()
        tp.enemy -> enemyColor.computeColor()
        else -> fallback
    }

    override fun onEnable() {
        tracked.clear()
        // updateTracked runs whenever a MinecraftStopEvent is delivered to this module.
        EventBus.register<MinecraftStopEvent>(this) { onTickUpdate(it) }
        EventBus.register<WorldRenderEvent>(this) { onRenderEvent(it) }
        // HUD events draw the text labels; world render events draw only the landing boxes.
        EventBus.register<HudRenderEvent>(this) { onThrowPacket(it) }
    }

    override fun onDisable() {
        tracked.clear()
    }

    override fun handleEvent(event: GameEventType) {
        tracked.clear()
    }

    private fun updateTracked() {
        val level = mc.level ?: return
        val player: Player = mc.player ?: return
        val rangeSq = range.toDouble() * range.toDouble()

        // Ids seen in this pass; any tracked id missing from the set afterwards is dropped.
        val alive = HashSet<Int>()
        for (entity in level.entitiesForRendering()) {
            if (entity !is Projectile || !entity.isAlive) continue
            if (!isTrackedType(entity)) continue
            // Out-of-range projectiles are left out of alive, so they fall out of the map rather
            // than keeping stale labels.
            if (player.distanceToSqr(entity) > rangeSq) continue
            val owner = entity.owner
            if (owner == player && !self) continue
            alive.add(entity.id)

            // Checked before getOrPut inserts the entry, so the announcement below fires only once
            // per projectile.
            val isNew = entity.id !in tracked
            val tp = tracked.getOrPut(entity.id) {
                val name = owner?.name?.string ?: UNKNOWN_NAME
                TrackedProjectile(
                    name = name,
                    friend = owner is Player && FriendRegistry.instance.containsFriend(owner.uuid),
                    enemy = owner is Player && EnemyRegistry.containsEnemy(owner.uuid)
                )
            }

            if (entity is ThrownEnderpearl) {
                // Re-simulated on every update from the pearl's current position and motion, so
                // the mark follows the pearl as it flies.
                if (landing || notify) tp.landing = predictLanding(level, entity)
                // Runs after the landing prediction, so the chat message can include coordinates;
                // pearls from the local player or from non-player owners are never announced.
                if (isNew && owner is Player && owner !== player) announceThrow(tp)
            }
        }

        // Drop entities that are no longer tracked this tick.
        val iterator = tracked.int2ObjectEntrySet().iterator()
        while (iterator.hasNext()) {
            if (iterator.next().intKey !in alive) iterator.remove()
        }
    }

    /**
     * Order matters: pearls, potions and experience bottles are themselves ThrowableItemProjectile
     * and tridents are AbstractArrow, so the narrower checks must come first or they would follow
     * the Others and Arrows toggles.
     */
    private fun isTrackedType(projectile: Projectile): Boolean = when (projectile) {
        is ThrownEnderpearl -> pearls
        is ThrownTrident -> tridents
        is AbstractThrownPotion, is ThrownExperienceBottle -> potions
        is ThrowableItemProjectile -> others
        is AbstractArrow -> arrows
        else -> false
    }

    private fun announceThrow(tp: TrackedProjectile) {
        if (!notify) return
        val landed = tp.landing
        // Coordinates are rounded to whole blocks, for example a landing at (12.4, 63.6, -8.5)
        // prints 12, 64, -8.
        val where = if (landed != null) " ${"§7"}→ ${landed.x.roundToInt()}, ${landed.y.roundToInt()}, ${landed.z.roundToInt()}" else ""
        // Chat color codes: green for friends, red for enemies, otherwise light purple.
        val nameColor = when {
            tp.friend -> "§a"
            tp.enemy -> "§c"
            else -> "§d"
        }
        CommandManager.instance.sendChatMessage("$nameColor${tp.name}§r threw an ender pearl$where")
    }

    /**
     * Simulates an ender pearl's ballistic arc, starting from
     * [ProjectileSync.position] and the pearl's current motion.
     */
    private fun predictLanding(level: Level, enderpearl: ThrownEnderpearl): Vec3? {
        // The simulation starts from ProjectileSync's position rather than the entity's own, with
        // the entity's current velocity.
        var pos = ProjectileSync.position(enderpearl)
        var vel = enderpearl.deltaMovement
        repeat(MAX_STEPS) {
            val inWater = level.getFluidState(BlockPos.containing(pos)).`is`(FluidTags.WATER)
            // Each step applies gravity first and then drag; for example a y velocity of 0.5 in
            // air becomes (0.5 - 0.03) * 0.99 = 0.4653.
            vel = vel.add(0.0, -GRAVITY, 0.0).scale(if (inWater) WATER_DRAG else AIR_DRAG)
            val next = pos.add(vel)
            // Ray-cast from the old to the new position against block collision shapes, ignoring
            // fluids and excluding the pearl itself.
            val hit = level.clip(
                ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, enderpearl)
            )
            if (hit.type == HitResult.Type.BLOCK) return hit.location
            pos = next
            // Falling below the world bottom, or running out of 200 steps, means no landing spot.
            if (pos.y < level.minY) return null
        }
        return null
    }

    private fun renderLabels(extractor: GuiGraphicsExtractor) {
        if (tracked.isEmpty() || !ViewState.isReady) return
        val level: ClientLevel = mc.level ?: return
        val camera = ViewState.cameraPos
        val rangeSq = range.toDouble() * range.toDouble()

        val iterator = tracked.int2ObjectEntrySet().iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val tp = entry.value
            // Ids with no loaded entity are skipped for this frame but stay in the map until the
            // next update.
            val entity = level.getEntity(entry.intKey) ?: continue
            val partial = entity.getPosition(ViewState.partialTick)
            // A squared distance: 400 prints as 20m after sqrt and is passed on unchanged for the
            // distance fade.
            val depth = camera.distanceToSqr(partial)

            val text = if (distance) "${tp.name} §7${sqrt(depth).roundToInt()}m" else tp.name
            // Places the label just above the top of the entity's bounding box.
            val anchor = partial.add(0.0, entity.bbHeight + LABEL_OFFSET, 0.0)
            drawLabel(extractor, anchor, text, tp, depth, rangeSq)

            val landingPos = tp.landing
            if (landing && landingPos != null) {
                val landingAnchor = landingPos.add(0.0, LANDING_LABEL_OFFSET, 0.0)
                // The landing label fades by the camera's distance to the landing point, not to
                // the pearl.
                drawLabel(extractor, landingAnchor, tp.name, tp, camera.distanceToSqr(landingPos), rangeSq)
            }
        }
    }

    private fun drawLabel(
        extractor: GuiGraphicsExtractor,
        anchor: Vec3,
        text: String,
        tp: TrackedProjectile,
        depthSq: Double,
        rangeSq: Double
    ) {
        val camera = ViewState.cameraPos
        val font = mc.font
        // Projects the camera-relative anchor into screenOffset; when projectStrict reports false
        // nothing is drawn.
        if (!ViewState.projectStrict(
                (anchor.x - camera.x).toFloat(),
                (anchor.y - camera.y).toFloat(),
                (anchor.z - camera.z).toFloat(),
                mc.window.guiScaledWidth, mc.window.guiScaledHeight,
                screenOffset
            )
        ) return

        // The distance fade becomes a 0 to 255 alpha; for example a fade of 0.5 gives 128, and
        // labels under MIN_ALPHA are skipped.
        val alpha = (255f * BoxRenderer.getDistanceFade(depthSq, rangeSq)).roundToInt().coerceIn(0, 255)
        if (alpha < MIN_ALPHA) return

        val width = getTextWidth(font, text)
        // Keeps only the RGB bits so the faded alpha can replace the color's own alpha below.
        val rgb = resolveColor(tp, color.computeColor()).argb and 0xFFFFFF

        // Push and pop must stay paired, or the translate and scale would leak into later HUD
        // drawing.
        extractor.pose().pushMatrix()
        extractor.pose().translate(screenOffset[0], screenOffset[1])
        extractor.pose().scale(scale, scale)

        val pad = 3
        // The background is 55% of the text alpha, for example 128 gives 70.
        val bgAlpha = (alpha * 0.55f).roundToInt()
        // The rectangle spans the text width plus 3 on each side and ends 1 unit below the anchor,
        // so the label sits just above its projected point.
        ShapeRenderer.drawRoundedVerticalGradient(
            extractor,
            -width / 2 - pad, -font.lineHeight - 2, width / 2 + pad, 1, radius = pad,
            colorTop = bgAlpha shl 24
        )
        drawGuiText(extractor, font, text, -width / 2, -font.lineHeight, (alpha shl 24) or rgb)
        extractor.pose().popMatrix()
    }

    private fun onTickUpdate(event: MinecraftStopEvent) = updateTracked()
    private fun onRenderEvent(event: WorldRenderEvent) {
        // Boxes are drawn only in the END_MAIN phase and only while Landing is on.
        if (event.pipeline == RenderPhase.END_MAIN && landing) {
            submit(event.context, false) { batch -> renderLandingBoxes(batch) }
        }
    }
    private fun onThrowPacket(event: HudRenderEvent) = renderLabels(event.graphics)

    /** Draws a box at every predicted landing spot that is in view, in the thrower's color. */
    private fun renderLandingBoxes(batch: ShapeBatch) {
        for (tp in tracked.values) {
            val landingPos = tp.landing ?: continue
            // A zero-size box grown by 0.2 on each side, giving a 0.4 cube centered on the landing
            // point.
            val area = AABB(landingPos, landingPos).inflate(LANDING_BOX_INFLATE)
            // Boxes outside the view frustum are skipped before any geometry is built.
            if (!FrustumHolder.isBoxVisible(area)) continue
            val boxColor = resolveColor(tp, landingColor.computeColor())
            BoxRenderer.renderBox(batch as GeometryBuilder, area, boxColor.rgb, boxColor.alpha / 255f)
        }
    }

    private companion object {
        const val TRACK_CATEGORY = "Track"
        const val DISPLAY_CATEGORY = "Display"
        const val COLORS_CATEGORY = "Colors"
        const val UNKNOWN_NAME = "?"

        /**
         * Per-tick pearl motion values used by predictLanding: gravity is subtracted from y
         * velocity, then velocity is multiplied by the drag for air or water.
         */
        const val GRAVITY = 0.03
        const val AIR_DRAG = 0.99
        const val WATER_DRAG = 0.80
        /**
         * Caps the simulated flight at 200 steps; longer arcs give no landing spot.
         */
        const val MAX_STEPS = 200

        const val LABEL_OFFSET = 0.35
        const val LANDING_LABEL_OFFSET = 0.6
        const val LANDING_BOX_INFLATE = 0.2
        /**
         * Labels whose faded alpha falls below this are not drawn at all.
         */
        const val MIN_ALPHA = 8
    }
}
