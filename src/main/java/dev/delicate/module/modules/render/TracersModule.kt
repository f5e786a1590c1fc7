/*
 * Draws tracer lines and off-screen arrows for nearby entities, once per world frame and once per
 * HUD frame. onEnable registers both listeners. Each pass walks the client level's renderable
 * entities, skips the local player and anything beyond range, and gets a colour from pickColor.
 * applyDistanceFade then adjusts that colour, and the line or arrow is drawn from the result. Both
 * passes share the mutable scratch fields, so the ModColor that applyDistanceFade returns is
 * overwritten by its next call and must be used first.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorMode
import dev.delicate.render.GeometryBuilder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ViewState
import dev.delicate.render.submit
import dev.delicate.util.combat.LastAttacker
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Draws a line from the crosshair to every traced entity within range, optionally fading out toward the edge of the range. Can also point an
 * arrow around the crosshair at targets that are off the screen.
 */
class TracersModule : Module(name = "Tracers", description = "Draws lines to entities", category = ModuleCategory.RENDER) {

    /**
     * The same group strings are passed to pageSetting and as the page argument of each
     * visibleIfSetting call below.
     */
    private companion object {
        private const val TARGETS_GROUP = "Targets"
        private const val LOOK_GROUP = "Look"
        private const val COLORS_GROUP = "Colors"

        /**
         * Scales arrowSize into both the stroke count and the base width. drawArrow then halves
         * everything, so size 6 gives 12 half-scale strokes, about 6 GUI units tall.
         */
        private const val ARROW_COUNT_FACTOR = 2f

        /** width of an arrow's base relative to its size. */
        private const val ARROW_SPACING = 0.6f

        /** alpha fraction kept at the crosshair end of a gradient line. */
        private const val GRADIENT_FADE_FACTOR = 0.22f
    }

    /**
     * The page selector every setting below is attached to through visibleIfSetting.
     */
    val settingGroup = pageSetting(TARGETS_GROUP, LOOK_GROUP, COLORS_GROUP)

    // targets: which entity kinds get traced, and how far out.
    val tracePlayers = visibleIfSetting(boolSetting("Players", "Show tracers to players", true), settingGroup, TARGETS_GROUP)
    /**
     * Only shown while Players is on; pickColor also returns null for every player when Players is
     * off, whatever this says.
     */
    val traceFriends =
        visibleIfSetting(boolSetting("Friends", "Show tracers to friends", true), settingGroup, TARGETS_GROUP) { tracePlayers.value }
    val traceMobs = visibleIfSetting(boolSetting("Mobs", "Show tracers to hostile mobs", true), settingGroup, TARGETS_GROUP)
    val tracePassive = visibleIfSetting(boolSetting("Passive", "Show tracers to passive mobs", false), settingGroup, TARGETS_GROUP)
    private val traceCrystals = visibleIfSetting(boolSetting("Crystals", "Show tracers to end crystals", false), settingGroup, TARGETS_GROUP)
    private val tracePearls = visibleIfSetting(boolSetting("Pearls", "Show tracers to thrown ender pearls", true), settingGroup, TARGETS_GROUP)
    private val traceItems = visibleIfSetting(boolSetting("Items", "Show tracers to dropped items", false), settingGroup, TARGETS_GROUP)
    /**
     * Range in blocks (16 to 512). Both passes square it once, e.g. 128 gives 16384, and compare
     * that with distanceToSqr so no per-entity square root is needed.
     */
    val range = visibleIfSetting(intSetting("Range", "Max distance to trace", 128, 16, 512), settingGroup, TARGETS_GROUP)

    // look: end anchor, line thickness, and the optional stem and arrows.
    private val endPoint = visibleIfSetting(
        enumSetting("To", listOf("Body", "Head", "Feet"), 0, "Which part of the entity the line ends at"),
        settingGroup,
        LOOK_GROUP,
    )
    private val lineWidth = visibleIfSetting(floatSetting("Width", "Line width", 1.5f, 0.5f, 5f), settingGroup, LOOK_GROUP)
    private val stem = visibleIfSetting(boolSetting("Stem", "Also draw a vertical line through each entity", false), settingGroup, LOOK_GROUP)
    private val gradient = visibleIfSetting(
        boolSetting("Gradient", "Fade each line out of the crosshair instead of a flat colour", true),
        settingGroup,
        LOOK_GROUP,
    )
    private val fade =
        visibleIfSetting(boolSetting("Fade", "Fade lines out toward the edge of the range, using RenderStyle's distance fade", true), settingGroup, LOOK_GROUP)
    private val drawLines =
        visibleIfSetting(boolSetting("Lines", "Draw the lines; turn off to keep only the arrows", true), settingGroup, LOOK_GROUP)
    private val arrows =
        visibleIfSetting(boolSetting("Arrows", "Point an arrow round the crosshair at targets that are off the screen", false), settingGroup, LOOK_GROUP)
    private val arrowRadius =
        visibleIfSetting(intSetting("Arrow Radius", "How far from the crosshair the arrows sit", 50, 20, 200), settingGroup, LOOK_GROUP) { arrows.value }
    private val arrowSize =
        visibleIfSetting(floatSetting("Arrow Size", "How big the arrows are", 6f, 3f, 16f), settingGroup, LOOK_GROUP) { arrows.value }

    // colors: the base body colour per entity class. Color Mode swaps it for a distance ramp; the arrow reuses the same pick.
    private val colorMode = visibleIfSetting(
        enumSetting("Color Mode", listOf("Static", "Distance"), 0, "Distance runs red up close to green at the edge of the range"),
        settingGroup,
        LOOK_GROUP,
    )
    val playerColor = visibleIfSetting(colorSetting("Player Color", default = ModColor(255, 255, 255, 200)), settingGroup, COLORS_GROUP)
    private val friendColor =
        visibleIfSetting(colorSetting("Friend Color", default = ModColor(85, 220, 255, 220), mode = ColorMode.FRIEND), settingGroup, COLORS_GROUP)
    private val enemyColor =
        visibleIfSetting(colorSetting("Enemy Color", default = ModColor(255, 110, 20, 230), mode = ColorMode.ENEMY), settingGroup, COLORS_GROUP)
    private val targetColor =
        visibleIfSetting(colorSetting("Target Color", default = ModColor(255, 60, 60, 255), mode = ColorMode.TARGET), settingGroup, COLORS_GROUP)
    val mobColor = visibleIfSetting(colorSetting("Mob Color", default = ModColor(255, 170, 0, 200)), settingGroup, COLORS_GROUP)
    val passiveColor = visibleIfSetting(colorSetting("Passive Color", default = ModColor(100, 220, 100, 200)), settingGroup, COLORS_GROUP)
    private val crystalColor = visibleIfSetting(colorSetting("Crystal Color", default = ModColor(255, 90, 220, 220)), settingGroup, COLORS_GROUP)
    private val pearlColor = visibleIfSetting(colorSetting("Pearl Color", default = ModColor(170, 90, 255, 230)), settingGroup, COLORS_GROUP)
    private val itemColor = visibleIfSetting(colorSetting("Item Color", default = ModColor(230, 230, 230, 160)), settingGroup, COLORS_GROUP)

    // per-render scratch reused across listeners.
    private val scratchColor = ModColor()
    /**
     * Holds the projected x and y from ViewState.projectStrict in drawArrows.
     */
    private val screenPos = FloatArray(2)
    /**
     * Used for the backing line in flat mode, because the faded colour is scratchColor itself and
     * editing it would recolour the main line too.
     */
    private val gradientColor = ModColor()

    /**
     * Lines come from the world render event and arrows from the HUD event, so each feature can
     * draw without the other.
     */
    override fun onEnable() {
        onEvent<HudRenderEvent> { onRenderHud(it) }
        onEvent<WorldRenderEvent> { onWorldRender(it) }
    }

    private fun onRenderHud(event: HudRenderEvent) {
        // ViewState must be ready before drawArrows reads cameraPos and calls projectStrict.
        if (arrows.value && ViewState.isReady) drawArrows(event.graphics)
    }

    private fun onWorldRender(event: WorldRenderEvent) {
        // Runs only in the END_MAIN phase. Turning Lines off skips this whole pass, which also
        // drops the stems.
        if (event.pipeline != RenderPhase.END_MAIN || !drawLines.value) return
        val level = mc.level ?: return
        val player = mc.player ?: return
        val camera = event.context.gameRenderer().mainCamera()
        val camPos = camera.position()
        // The partial tick lets positions be interpolated between game ticks, so lines track
        // entities smoothly.
        val partialTick = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        val maxR = range.value.toDouble()
        val maxRSq = maxR * maxR
        // The start sits just in front of the camera along its look vector, so the lines begin at the crosshair.
        val forward = Vector3f(0f, 0f, -0.1f)
        // Rotating 0.1 units of local -Z by the camera rotation gives a short step along the view
        // direction in world axes.
        camera.rotation().transform(forward)
        val startX = camPos.x + forward.x
        val startY = camPos.y + forward.y
        val startZ = camPos.z + forward.z
        // The tracers are emitted inside the submit callback, which supplies the GeometryBuilder
        // to draw into.
        submit(event.context) { buffer ->
            drawTracers(level, player, camPos, maxRSq, partialTick, startX, startY, startZ, buffer)
        }
    }

    private fun drawTracers(
        level: ClientLevel,
        player: LocalPlayer,
        camPos: Vec3,
        maxRSq: Double,
        partialTicks: Float,
        startX: Double,
        startY: Double,
        startZ: Double,
        buffer: GeometryBuilder,
    ) {
        for (entity in level.entitiesForRendering()) {
            if (entity === player) continue
            // Distance is measured from the camera position, not from the player's body.
            val distSq = entity.distanceToSqr(camPos)
            if (distSq > maxRSq) continue
            val base = pickColor(entity) ?: continue
            // With Fade on, BoxRenderer gives an alpha multiplier from the squared distances;
            // otherwise lines keep full alpha.
            val alphaFade = if (fade.value) BoxRenderer.getDistanceFade(distSq, maxRSq) else 1f
            // Lines faded to nearly nothing are skipped rather than drawn invisibly.
            if (alphaFade <= 0.01f) continue
            val faded = applyDistanceFade(entity, base, distSq, maxRSq, alphaFade)
            // Shifts the current box by the gap between the interpolated and the current position,
            // so the end point moves smoothly between ticks.
            val box = entity.boundingBox.move(entity.getPosition(partialTicks).subtract(entity.position()))
            val cx = (box.minX + box.maxX) / 2
            val cz = (box.minZ + box.maxZ) / 2
            // For example, a box from Y 64 to 65.8 ends at 65.8 for Head, 64 for Feet and 64.9
            // otherwise.
            val endY = when (endPoint.value) {
                1 -> box.maxY
                2 -> box.minY
                else -> (box.minY + box.maxY) / 2
            } // centre, the default
            if (gradient.value) {
                // Drops the alpha byte so new alphas can be ORed in, e.g. 0xC8FFFFFF becomes
                // 0xFFFFFF.
                val colorRgb = faded.argb and 0xFFFFFF
                val endArgb = faded.argb
                // The crosshair end keeps 22 percent of the alpha, e.g. alpha 200 gives 44 there,
                // while the entity end stays at 200.
                val lineAlpha = (faded.alpha * GRADIENT_FADE_FACTOR).toInt().coerceIn(0, 255)
                // Optional wider, dimmer backing line drawn under the main one when the render style uses a double layer.
                if (BoxRenderer.isDoubleLayer) {
                    // The backing line's alpha is the line alpha scaled by the render style's
                    // cornerAlpha.
                    val tubeAlpha = (faded.alpha * BoxRenderer.cornerAlpha).toInt().coerceIn(0, 255)
                    val tube = (tubeAlpha shl 24) or colorRgb
                    // The backing line's crosshair end is faded by the same 0.22 factor as the
                    // main line.
                    val tipTube = ((tubeAlpha * GRADIENT_FADE_FACTOR).toInt().coerceIn(0, 255) shl 24) or colorRgb
                    // Drawn 2.8 times wider than the main line and before it.
                    buffer.coloredLine(
                        startX,
                        startY,
                        startZ,
                        tipTube,
                        cx,
                        endY,
                        cz,
                        tube,
                        lineWidth.value * 2.8f,
                    )
                }
                // Same colour at both ends, so only alpha changes along the line.
                val tipArgb = (lineAlpha shl 24) or colorRgb
                buffer.coloredLine(
                    startX,
                    startY,
                    startZ,
                    tipArgb,
                    cx,
                    endY,
                    cz,
                    endArgb,
                    lineWidth.value,
                )
            } else {
                // Flat mode: one colour over the whole line, with the same optional wider backing
                // line.
                if (BoxRenderer.isDoubleLayer) {
                    gradientColor.red = faded.red
                    gradientColor.green = faded.green
                    gradientColor.blue = faded.blue
                    gradientColor.alpha = (faded.alpha * BoxRenderer.cornerAlpha).toInt()
                    buffer.line(startX, startY, startZ, cx, endY, cz, gradientColor, lineWidth.value * 2.8f)
                }
                buffer.line(startX, startY, startZ, cx, endY, cz, faded, lineWidth.value)
            }
            // The stem runs vertically through the box centre from bottom to top, in the same
            // faded colour, in both gradient and flat mode.
            if (stem.value) buffer.line(cx, box.minY, cz, cx, box.maxY, cz, faded, lineWidth.value)
        }
    }

    /** draws an arrow around the crosshair for each traced entity that is off the screen. */
    private fun drawArrows(graphics: GuiGraphicsExtractor) {
        val level = mc.level ?: return
        val player = mc.player ?: return
        // Uses ViewState's camera position, the same frame state that projectStrict works from.
        val camPos = ViewState.cameraPos
        // The camera yaw, turned from degrees into radians for sin and cos.
        val yaw = Math.toRadians(mc.gameRenderer.mainCamera().yRot().toDouble())
        val sinYaw = sin(yaw)
        val cosYaw = cos(yaw)
        // GUI-scaled sizes match the coordinate space that graphics.fill draws in and the bounds
        // that the projection is tested against.
        val w = mc.window.guiScaledWidth
        val h = mc.window.guiScaledHeight
        val centerX = w / 2f
        val centerY = h / 2f
        val partialTick = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        // Squared range, computed as a Double before multiplying so large ranges stay exact.
        val maxRSq = range.value.toDouble() * range.value
        for (entity in level.entitiesForRendering()) {
            if (entity === player) continue
            val distSq = entity.distanceToSqr(camPos)
            if (distSq > maxRSq) continue
            val base = pickColor(entity) ?: continue
            val alphaFade = if (fade.value) BoxRenderer.getDistanceFade(distSq, maxRSq) else 1f
            if (alphaFade <= 0.01f) continue
            val pos = entity.getPosition(partialTick)
            val cx = pos.x - camPos.x
            // Aims at the vertical middle of the entity using its height, not its bounding box.
            val cy = pos.y + entity.bbHeight / 2.0 - camPos.y
            val cz = pos.z - camPos.z
            // An entity counts as visible only if it projects and lands inside the scaled screen;
            // every other entity in range gets an arrow.
            val inView =
                ViewState.projectStrict(
                    cx.toFloat(),
                    cy.toFloat(),
                    cz.toFloat(),
                    w,
                    h,
                    screenPos,
                ) && screenPos[0] in 0f..w.toFloat() && screenPos[1] in 0f..h.toFloat()
            if (inView) continue
            // World delta rotated into camera-local space.
            val dx = -cx * sinYaw + cz * cosYaw
            val dz = -cx * cosYaw - cz * sinYaw
            // atan2(right, forward) measures the angle clockwise from straight ahead. Ahead gives
            // 0, so the arrow sits above centre; a target to the right gives about 1.57, so it
            // sits right of centre.
            val rotation = atan2(dz, dx).toFloat()
            // The argb is read at once, because the next entity's applyDistanceFade call
            // overwrites scratchColor.
            val color = applyDistanceFade(entity, base, distSq, maxRSq, alphaFade).argb
            drawArrow(graphics, centerX, centerY, rotation, color)
        }
    }

    /** stacks horizontal strokes of growing width into an arrow head, rotated to face the off-screen target. */
    private fun drawArrow(
        graphics: GuiGraphicsExtractor,
        centerX: Float,
        centerY: Float,
        rotation: Float,
        color: Int,
    ) {
        // Push and pop bracket the transforms, so each arrow leaves the pose as it found it.
        val pose = graphics.pose()
        pose.pushMatrix()
        pose.translate(centerX, centerY)
        pose.rotate(rotation)
        // After the rotation, this step moves outward along the rotated up direction by the arrow
        // radius.
        pose.translate(0f, -arrowRadius.value.toFloat())
        pose.scale(0.5f)
        // Stroke i is drawn at y = i - ticks, so i 0 is the narrow tip farthest out and the last
        // stroke is the widest base. Size 6 gives 12 strokes, with half-widths from 1 to 7 before
        // the 0.5 scale.
        val ticks = (arrowSize.value * ARROW_COUNT_FACTOR).roundToInt()
        val width = arrowSize.value * ARROW_SPACING * ARROW_COUNT_FACTOR
        for (i in 0 until ticks) {
            val pxWidth = ((width * (i + 1)) / ticks).roundToInt().coerceAtLeast(1)
            val yPx = i - ticks
            graphics.fill(-pxWidth, yPx, pxWidth, yPx + 1, color)
        }
        pose.popMatrix()
    }

    /** picks an entity's base colour for this render, or null to skip it; friend/enemy/target beat the plain player path by registry membership. */
    private fun pickColor(entity: Entity): ModColor? {
        // The entity's x + z is passed to each colour's colorAt as its seed.
        val seed = entity.x + entity.z
        // The first matching branch wins, so Monster is tested before AgeableMob. For players,
        // last attacker beats friend, which beats enemy; a friend with Friends off is skipped even
        // if also listed as an enemy.
        return when (entity) {
            is Player -> {
                if (!tracePlayers.value) null
                else if (LastAttacker.isLastAttacker(entity)) targetColor.colorAt(seed)
                else if (FriendRegistry.containsFriend(entity.uuid)) if (traceFriends.value) friendColor.colorAt(seed) else null
                else if (EnemyRegistry.containsEnemy(entity.uuid)) enemyColor.colorAt(seed)
                else playerColor.colorAt(seed)
            }
            is Monster -> if (traceMobs.value) mobColor.colorAt(seed) else null
            is AgeableMob -> if (tracePassive.value) passiveColor.colorAt(seed) else null
            is EndCrystal -> if (traceCrystals.value) crystalColor.colorAt(seed) else null
            is ThrownEnderpearl -> if (tracePearls.value) pearlColor.colorAt(seed) else null
            is ItemEntity -> if (traceItems.value) itemColor.colorAt(seed) else null
            else -> null
        }
    }

    /**
     * copies `baseColor` into `scratchColor`, applies the distance ramp when Color Mode is Distance and scales the alpha by `alphaFade`, so the
     * arrow and the line stay in lockstep.
     */
    private fun applyDistanceFade(entity: Entity, baseColor: ModColor, distanceSq: Double, maxRangeSq: Double, alphaFade: Float): ModColor {
        // Returns the shared scratch object, not a new colour.
        val scratch = scratchColor
        scratch.red = baseColor.red
        scratch.green = baseColor.green
        scratch.blue = baseColor.blue
        // Last attacker, friends and enemies keep their registry colours even in Distance mode.
        val isLastTarget = entity is Player && LastAttacker.isLastAttacker(entity)
        val isSpecialPlayer =
            entity is Player && (
                isLastTarget ||
                    FriendRegistry.containsFriend(entity.uuid) ||
                    EnemyRegistry.containsEnemy(entity.uuid)
            )
        if (colorMode.value == 1 && !isSpecialPlayer) {
            // The ratio is linear distance over range, 0 at the camera and 1 at the edge.
            val ratio = sqrt(distanceSq / maxRangeSq).toFloat().coerceIn(0f, 1f)
            // Red stays 255 in the near half, then falls; ratio 0.75 gives 127, and the edge is
            // held at 40.
            val r = if (ratio < 0.5f) 255 else (255 * (1f - ratio) * 2f).toInt().coerceIn(40, 255)
            // Green rises from 60 in the near half; ratio 0.25 gives 157, and the far half is 255.
            // So halfway is yellow.
            val g = if (ratio < 0.5f) (60f + ratio * 390f).toInt().coerceIn(60, 255) else 255
            scratch.red = r
            scratch.green = g
            scratch.blue = 60
        }
        // Alpha always comes from the base colour times the fade, clamped to 0 to 255, in both
        // colour modes.
        scratch.alpha = (baseColor.alpha * alphaFade).toInt().coerceIn(0, 255)
        return scratch
    }
}
