/*
 * Draws coloured lines from just in front of the camera to nearby entities during the world
 * render, and in the HUD pass places small triangles around the crosshair that point at entities
 * whose centre falls off the screen. Both paths walk the same rendered entity list, skip the local
 * player and anything beyond Range, pick a base colour with colorFor and then derive the final
 * shade with shaded. shaded writes into one shared ModColor, so each result is used before the
 * next entity is shaded. Both handlers are registered in onEnable.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.events.RenderHudEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.BoxStyle
import dev.delicate.render.CameraState
import dev.delicate.render.ColorSource
import dev.delicate.render.RenderPhase
import dev.delicate.render.drawNoBob
import dev.delicate.util.combat.CombatManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import org.joml.Vector3f

/**
 * Lines from the camera to entities, and/or arrows around the
 * crosshair when those entities leave the screen.
 *
 * The lines are drawn no-bob from `RenderWorldEvent(END_MAIN)`, arrows in the
 * HUD pass. Both share the target page and both get the usual
 * Static/Distance shading.
 */
class Tracers : Module("Tracers", "Draws lines to entities", Category.RENDER) {
    /**
     * Page selector; each setting below is attached to one of the three page names by .on.
     */
    val page: EnumSetting = pages(PAGE_TARGETS, PAGE_LOOK, PAGE_COLORS)

    val players: BooleanSetting = bool("Players", "Show tracers to players", true).on(page, PAGE_TARGETS)
    /**
     * colorFor checks Players before friendship, so turning Players off hides friends even though
     * this toggle keeps its value.
     */
    val friends: BooleanSetting = bool("Friends", "Show tracers to friends", true).on(page, PAGE_TARGETS) { players.value }
    val mobs: BooleanSetting = bool("Mobs", "Show tracers to hostile mobs", true).on(page, PAGE_TARGETS)
    val passive: BooleanSetting = bool("Passive", "Show tracers to passive mobs", false).on(page, PAGE_TARGETS)
    private val crystals = bool("Crystals", "Show tracers to end crystals", false).on(page, PAGE_TARGETS)
    private val pearls = bool("Pearls", "Show tracers to thrown ender pearls", true).on(page, PAGE_TARGETS)
    private val items = bool("Items", "Show tracers to dropped items", false).on(page, PAGE_TARGETS)
    /**
     * Range is in blocks; both passes square it and compare it against the squared distance from
     * the camera, not from the player.
     */
    val range: IntSetting = int("Range", "Max distance to trace", 128, 16, 512).on(page, PAGE_TARGETS)

    /**
     * Index 0 ends at the middle of the bounding box, 1 at its top and 2 at its bottom; see endY.
     */
    private val target = enum("To", listOf("Body", "Head", "Feet"), 0, "Which part of the entity the line ends at").on(page, PAGE_LOOK)
    private val width = float("Width", "Line width", 1.5f, 0.5f, 5.0f).on(page, PAGE_LOOK)
    private val stem = bool("Stem", "Also draw a vertical line through each entity", false).on(page, PAGE_LOOK)
    private val fade = bool("Fade", "Fade lines out toward the edge of the range, using RenderStyle's distance fade", true).on(page, PAGE_LOOK)
    private val lines = bool("Lines", "Draw the lines; turn off to keep only the arrows", true).on(page, PAGE_LOOK)
    private val arrows = bool("Arrows", "Point an arrow round the crosshair at targets that are off the screen", false).on(page, PAGE_LOOK)
    /**
     * The arrow's base sits this many GUI pixels from the crosshair, and its tip points outward
     * beyond that.
     */
    private val arrowRadius = int("Arrow Radius", "How far from the crosshair the arrows sit", 50, 20, 200).on(page, PAGE_LOOK) { arrows.value }
    private val arrowSize = float("Arrow Size", "How big the arrows are", 6.0f, 3.0f, 16.0f).on(page, PAGE_LOOK) { arrows.value }
    /**
     * Index 1 (Distance) is ignored for friends and combat targets, which keep their own colours.
     */
    private val colorMode = enum("Color Mode", listOf("Static", "Distance"), 0, "Distance runs red up close to green at the edge of the range").on(page, PAGE_LOOK)

    val playerColor: ColorSetting = color("Player Color", default = ModColor(255, 255, 255, 200)).on(page, PAGE_COLORS)
    private val friendColor = color("Friend Color", default = ModColor(85, 220, 255, 220), source = ColorSource.FRIEND).on(page, PAGE_COLORS)
    /**
     * Target colour wins over friend colour because colorFor tests CombatManager before
     * FriendManager.
     */
    private val targetColor = color("Target Color", default = ModColor(255, 60, 60, 255), source = ColorSource.TARGET).on(page, PAGE_COLORS)
    val mobColor: ColorSetting = color("Mob Color", default = ModColor(255, 170, 0, 200)).on(page, PAGE_COLORS)
    val passiveColor: ColorSetting = color("Passive Color", default = ModColor(100, 220, 100, 200)).on(page, PAGE_COLORS)
    private val crystalColor = color("Crystal Color", default = ModColor(255, 90, 220, 220)).on(page, PAGE_COLORS)
    private val pearlColor = color("Pearl Color", default = ModColor(170, 90, 255, 230)).on(page, PAGE_COLORS)
    private val itemColor = color("Item Color", default = ModColor(230, 230, 230, 160)).on(page, PAGE_COLORS)

    /**
     * Shared output of shaded, overwritten for every entity.
     */
    private val scratch = ModColor()

    // scratch for the screen projection so arrows don't allocate per frame
    private val projected = FloatArray(2)
    // the glow halo is recoloured in place the same way

    private val halo = ModColor()

    override fun onEnable() {
        // off-screen arrows are drawn in the HUD pass
        onEvent<RenderHudEvent> { event ->
            if (arrows.value && CameraState.valid) drawArrows(event.context)
        }
        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.END_MAIN || !lines.value) return@onEvent
            val world = mc.level ?: return@onEvent
            val self = mc.player ?: return@onEvent
            val ctx = event.ctx
            val cam = ctx.gameRenderer().mainCamera()
            val camPos = cam.position()
            // The partial tick lets entity positions be interpolated between ticks, so lines
            // follow moving entities smoothly.
            val tickDelta = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
            val maxDist = range.value.toDouble()
            val maxDistSq = maxDist * maxDist
            // The lines start 0.1 blocks ahead of the camera along its view direction, which is
            // the camera's -Z axis rotated by the camera rotation.
            val offset = Vector3f(0f, 0f, -0.1f).apply { cam.rotation().transform(this) }
            val startX = camPos.x + offset.x
            val startY = camPos.y + offset.y
            val startZ = camPos.z + offset.z
            ctx.drawNoBob {
                for (entity in world.entitiesForRendering()) {
                    if (entity == self) continue
                    val distSq = entity.distanceToSqr(camPos)
                    if (distSq > maxDistSq) continue
                    // A null colour means the entity's type is switched off or is not traced at
                    // all.
                    val base = colorFor(entity) ?: continue
                    val strength = if (fade.value) BoxStyle.fade(distSq, maxDistSq) else 1f
                    if (strength <= 0.01f) continue
                    // The result is the shared scratch colour, so it is consumed by the line calls
                    // below before the next entity overwrites it.
                    val color = shaded(entity, base, distSq, maxDistSq, strength)
                    // The box is shifted from the entity's current tick position to its
                    // interpolated position, by the offset getPosition(tickDelta) minus
                    // position().
                    val aabb = entity.boundingBox.move(entity.getPosition(tickDelta).subtract(entity.position()))
                    val cx = (aabb.minX + aabb.maxX) / 2
                    val cz = (aabb.minZ + aabb.maxZ) / 2
                    // For example, with minY 64 and maxY 65.8, Body gives 64.9, Head gives 65.8
                    // and Feet gives 64.
                    val endY = when (target.value) {
                        1 -> aabb.maxY
                        2 -> aabb.minY
                        else -> (aabb.minY + aabb.maxY) / 2
                    }
                    // The halo is drawn first, 2.8 times wider (a 1.5 width gives 4.2) and with
                    // alpha scaled by the glow strength, so the main line is drawn on top of it.
                    if (BoxStyle.glow()) {
                        halo.r = color.r; halo.g = color.g; halo.b = color.b
                        halo.a = (color.a * BoxStyle.glowStrength()).toInt()
                        line(startX, startY, startZ, cx, endY, cz, halo, width.value * 2.8f)
                    }
                    line(startX, startY, startZ, cx, endY, cz, color, width.value)
                    if (stem.value)
                        // The stem runs from the bottom to the top of the box at its horizontal
                        // centre.
                        line(cx, aabb.minY, cz, cx, aabb.maxY, cz, color, width.value)
                }
            }
        }
    }

    /**
     * A screen-space arrow pointing at every off-screen target, placed round
     * the crosshair.
     */
    private fun drawArrows(context: GuiGraphicsExtractor) {
        val world = mc.level ?: return
        val self = mc.player ?: return
        // This uses CameraState's position, which the HUD handler only relies on when
        // CameraState.valid is true.
        val camPos = CameraState.cameraPos
        val camYaw = Math.toRadians(mc.gameRenderer.mainCamera().yRot().toDouble())
        val sinYaw = sin(camYaw)
        val cosYaw = cos(camYaw)
        val screenW = mc.window.guiScaledWidth
        val screenH = mc.window.guiScaledHeight
        // The crosshair is at the centre of the GUI-scaled screen.
        val cx = screenW / 2f
        val cy = screenH / 2f
        val tickDelta = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        val maxDist = range.value.toDouble()
        val maxDistSq = maxDist * maxDist
        for (entity in world.entitiesForRendering()) {
            if (entity == self) continue
            val distSq = entity.distanceToSqr(camPos)
            if (distSq > maxDistSq) continue
            val base = colorFor(entity) ?: continue
            val strength = if (fade.value) BoxStyle.fade(distSq, maxDistSq) else 1f
            if (strength <= 0.01f) continue
            val pos = entity.getPosition(tickDelta)
            val dx = pos.x - camPos.x
            // The arrow aims at the vertical middle of the entity's height above its interpolated
            // feet position.
            val dy = pos.y + entity.bbHeight / 2.0 - camPos.y
            val dz = pos.z - camPos.z
            // skip targets whose centre projects inside the screen
            val onScreen = CameraState.project(dx.toFloat(), dy.toFloat(), dz.toFloat(), screenW, screenH, projected)
                    && projected[0] in 0f..screenW.toFloat() && projected[1] in 0f..screenH.toFloat()
            if (onScreen) continue
            // camera-relative horizontal bearing: +ahead=straight ahead, +right=to the right
            val ahead = -dx * sinYaw + dz * cosYaw
            val right = -dx * cosYaw - dz * sinYaw
            // An angle of 0 is straight ahead (arrow up), +π/2 is to the right and ±π is behind.
            // The two examples above give 0 and π/2.
            val angle = atan2(right, ahead).toFloat()
            // argb is read right away because the next shaded call reuses the same colour object.
            val color = shaded(entity, base, distSq, maxDistSq, strength).argb
            arrow(context, cx, cy, angle, color)
        }
    }

    // radius and size are in GUI pixels; the triangle is drawn at a finer step on a scaled-down matrix
    private fun arrow(context: GuiGraphicsExtractor, cx: Float, cy: Float, angle: Float, color: Int) {
        val pose = context.pose()
        // Push and pop keep these translate, rotate and scale steps from leaking into other HUD
        // drawing.
        pose.pushMatrix()
        pose.translate(cx, cy)
        pose.rotate(angle)
        // After the rotation, this moves outward along the arrow's direction.
        pose.translate(0f, -arrowRadius.value.toFloat())

        // Scaling by 1/2 makes each one-unit fill row half a GUI pixel tall.
        pose.scale(1f / ARROW_SUBPIXELS)
        // For example, Arrow Size 6 gives 12 rows and a halfBase of 6 × 0.6 × 2 = 7.2.
        val height = (arrowSize.value * ARROW_SUBPIXELS).roundToInt()
        val halfBase = arrowSize.value * ARROW_WIDTH * ARROW_SUBPIXELS
        // one 1-pixel row per step, widening from the tip toward the base
        for (row in 0 until height) {
            // With those numbers, row 0 gets half = round(0.6) = 1 and row 11 gets half =
            // round(7.2) = 7. The minimum of 1 keeps the tip from vanishing.
            val half = (halfBase * (row + 1) / height).roundToInt().coerceAtLeast(1)
            // Rows span y from -height to 0, so row 0 is the outermost tip and the widest row sits
            // at the radius.
            context.fill(-half, row - height, half, row - height + 1, color)
        }
        pose.popMatrix()
    }

    /**
     * x + z is passed as a phase to ColorSetting.at. Players are checked first, with target before
     * friend. A friend with Friends off gets null rather than falling back to the player colour.
     * Monster is tested before AgeableMob.
     */
    private fun colorFor(entity: Entity): ModColor? {
        val phase = entity.x + entity.z
        return when (entity) {
            is Player -> when {
                !players.value -> null
                CombatManager.isTarget(entity) -> targetColor.at(phase)
                FriendManager.isFriend(entity.uuid) -> if (friends.value) friendColor.at(phase) else null
                else -> playerColor.at(phase)
            }
            is Monster -> if (mobs.value) mobColor.at(phase) else null
            is AgeableMob -> if (passive.value) passiveColor.at(phase) else null
            is EndCrystal -> if (crystals.value) crystalColor.at(phase) else null
            is ThrownEnderpearl -> if (pearls.value) pearlColor.at(phase) else null
            is ItemEntity -> if (items.value) itemColor.at(phase) else null
            else -> null
        }
    }

    /**
     * Copies the base RGB into scratch, replaces it with a distance ramp in Distance mode for
     * anyone who is not a friend or combat target, then scales alpha by the fade strength.
     */
    private fun shaded(entity: Entity, base: ModColor, distSq: Double, maxDistSq: Double, strength: Float): ModColor {
        scratch.r = base.r; scratch.g = base.g; scratch.b = base.b
        val special = entity is Player && (CombatManager.isTarget(entity) || FriendManager.isFriend(entity.uuid))
        if (colorMode.value == 1 && !special) {
            // 0 closest, 1 at the edge of range - red, through yellow, to green
            val t = sqrt(distSq / maxDistSq).toFloat().coerceIn(0f, 1f)
            scratch.r = if (t < 0.5f) 255 else (255 * (1f - t) * 2f).toInt().coerceIn(40, 255)
            scratch.g = if (t < 0.5f) (60 + t * 390f).toInt().coerceIn(60, 255) else 255
            scratch.b = 60
        }
        // For example, a base alpha of 200 with strength 0.5 gives 100.
        scratch.a = (base.a * strength).toInt().coerceIn(0, 255)
        return scratch
    }

    /**
     * The page names are shared by pages() and every .on call, so they must match exactly.
     */
    private companion object {
        const val PAGE_TARGETS = "Targets"
        const val PAGE_LOOK = "Look"
        const val PAGE_COLORS = "Colors"

        // the arrow is drawn at this many rows per GUI pixel on a matrix scaled down by the same factor
        const val ARROW_SUBPIXELS = 2f
        // half-width of the arrow's base relative to its length
        const val ARROW_WIDTH = 0.6f
    }
}
