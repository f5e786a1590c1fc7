/*
 * Picks a living entity to show on every HUD render event and draws a panel for it. The local
 * player is shown while the HUD editor tab is open. Otherwise the choice depends on the mode: the
 * last attacking player, the nearest player, or the attacker falling back to the nearest player. A
 * timed cache keeps the last pick on screen for a while. drawHud sizes the HudEditor's targetHud
 * panel from the enabled rows and then draws the shadow, background, border, entity model, text
 * rows and health bar. lastTarget and lastTargetTime are written by findTarget and cleared by
 * resetTarget, which onDisable and handleEvent call.
 */
package dev.delicate.module.modules.render

import dev.delicate.config.ConfigManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.Animator
import dev.delicate.gui.ClickGuiTab
import dev.delicate.gui.HudEditor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.render.ColorMode
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.RoundedRectRenderer
import dev.delicate.render.ShapeRenderer
import dev.delicate.util.FloatFormatter.formatTenths
import dev.delicate.util.combat.LastAttacker
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import kotlin.math.roundToInt

class TargetHud : Module(
    name = "TargetHud",
    description = "Shows the current target's model, name, distance, ping and health",
    category = ModuleCategory.RENDER,
) {
    /**
     * Each setting below is tied to one of these two pages through visibleIfSetting, so it is
     * shown only when that page is selected.
     */
    val categories = pageSetting(GENERAL_CATEGORY, LOOK_CATEGORY)

    /**
     * "Combat" uses only LastAttacker's player and "Nearest" uses only the proximity scan. Any
     * other selection, such as "Auto", tries the attacker first and then the scan.
     */
    private val modeSetting = enumSetting(
        "Mode",
        listOf("Auto", "Combat", "Nearest"),
        description = "Auto uses the combat target and falls back to the nearest player",
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    /**
     * findNearestPlayer compares this squared against distanceToSqr, so the default 32 accepts
     * players up to a squared distance of 1024.
     */
    private val range = floatSetting(
        "Range",
        "Search range for the nearest player",
        32f,
        4f,
        128f,
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    /**
     * Counted from the last successful pick in findTarget. At 0 the cached target survives only
     * while no millisecond has passed since that pick.
     */
    private val linger = intSetting(
        "Linger",
        "Keep the last target on screen for this long (ms)",
        1_000,
        0,
        5_000,
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val showModel = boolSetting("Model", "Draw the target's player model", true)
        .visibleIfSetting(categories, GENERAL_CATEGORY)
    private val showName = boolSetting("Name", "Draw the target's name", true)
        .visibleIfSetting(categories, GENERAL_CATEGORY)
    private val showDistance = boolSetting("Distance", "Draw the distance to the target", true)
        .visibleIfSetting(categories, GENERAL_CATEGORY)
    private val showPing = boolSetting("Ping", "Draw the target's latency", true)
        .visibleIfSetting(categories, GENERAL_CATEGORY)
    private val showHealth = boolSetting("Health", "Draw the health value and bar", true)
        .visibleIfSetting(categories, GENERAL_CATEGORY)

    /**
     * Multiplies half of the model frame's height to get the entity render size in drawHud.
     */
    private val modelScale = floatSetting(
        "Model Scale",
        "Size of the rendered model",
        1f,
        0.5f,
        2f,
    ).visibleIfSetting(categories, LOOK_CATEGORY)

    /**
     * This is only a lower bound: drawHud widens the panel past it when the model and text need
     * more room.
     */
    private val width = intSetting("Width", "Minimum panel width", 108, 70, 220)
        .visibleIfSetting(categories, LOOK_CATEGORY)

    private val background = colorSetting("Background", ModColor(0, 0, 0, 150))
        .visibleIfSetting(categories, LOOK_CATEGORY)
    private val border = colorSetting("Border", ModColor(85, 85, 255, 255))
        .visibleIfSetting(categories, LOOK_CATEGORY)
    private val nameColor = colorSetting("Name Color", ModColor(255, 255, 255, 255))
        .visibleIfSetting(categories, LOOK_CATEGORY)
    /**
     * Used instead of Name Color only when the target is a Player whose UUID is in FriendRegistry.
     */
    private val friendColor = colorSetting("Friend Color", ModColor(100, 255, 100, 255), ColorMode.FRIEND)
        .visibleIfSetting(categories, LOOK_CATEGORY)
    private val infoColor = colorSetting("Info Color", ModColor(170, 170, 170, 255))
        .visibleIfSetting(categories, LOOK_CATEGORY)

    /**
     * Cache that lets a target linger after pickTarget stops returning it; lastTargetTime is the
     * wall-clock millisecond of the last successful pick.
     */
    private var lastTarget: LivingEntity? = null
    private var lastTargetTime = 0L

    override fun onEnable() {
        // Enabling while a config is loading does not set moved. When moved is set, drawHud
        // re-places the panel with placeNonOverlapping.
        if (!ConfigManager.isLoading) {
            HudEditor.targetHud.moved = true
        }
        // Without a local player nothing happens. Without a target, the panel's screen position is
        // still refreshed, but nothing is drawn.
        EventBus.register<HudRenderEvent>(this, 0) { event ->
            val player = mc.player ?: return@register
            val panel = HudEditor.targetHud
            val screenWidth = mc.window.guiScaledWidth
            val screenHeight = mc.window.guiScaledHeight
            val target = findTarget(player)
            if (target == null) {
                panel.updateScreenPosition(screenWidth, screenHeight)
                return@register
            }
            drawHud(event.graphics, mc.font, player, target, screenWidth, screenHeight)
        }
    }

    override fun onDisable() {
        resetTarget()
    }

    /**
     * Every game event delivered here clears the cache, whatever its type.
     */
    override fun handleEvent(event: GameEventType) {
        resetTarget()
    }

    private fun resetTarget() {
        lastTarget = null
        lastTargetTime = 0L
    }

    /**
     * The editor preview wins over everything. A fresh pick refreshes the cache. Only when no pick
     * is found is the cached target considered.
     */
    private fun findTarget(player: Player): LivingEntity? {
        val editorTarget = getHudEditorTarget()
        if (editorTarget != null) return editorTarget

        val now = System.currentTimeMillis()
        val target = pickTarget(player)
        if (target != null) {
            lastTarget = target
            lastTargetTime = now
            return target
        }

        val cached = lastTarget
        // Example with linger 1000 and a pick at t=5000: at t=5800 the cached target is returned,
        // at t=6001 it is dropped. A removed entity is dropped at once.
        if (cached == null || cached.isRemoved || now - lastTargetTime > linger.value) {
            lastTarget = null
            return null
        }
        return cached
    }

    // Previews the panel on the local player while the HUD editor is open
    private fun getHudEditorTarget(): LivingEntity? {
        val screen = mc.gui.screen()
        // The preview only applies when the open screen is an Animator on the HUD_EDITOR tab.
        if (screen !is Animator || screen.tab != ClickGuiTab.HUD_EDITOR) return null
        return mc.player
    }

    private fun pickTarget(player: Player): LivingEntity? {
        // A stale attacker reference is ignored once it is dead or removed from the world.
        val combatTarget = LastAttacker.lastPlayer
            ?.takeIf { it.isAlive && !it.isRemoved }
        return when (modeSetting.selected) {
            "Combat" -> combatTarget
            "Nearest" -> findNearestPlayer(player)
            else -> combatTarget ?: findNearestPlayer(player)
        }
    }

    private fun findNearestPlayer(player: Player): LivingEntity? {
        val current = mc.level ?: return null
        val maxRange = range.value
        // Comparing squared distances avoids a square root per player.
        val maxDistanceSq = (maxRange * maxRange).toDouble()
        var best: Player? = null
        var bestDistanceSq = Double.MAX_VALUE
        for (other in current.players()) {
            // Skips the local player, dead players and spectators.
            if (other === player || !other.isAlive || other.isSpectator) continue
            val distanceSq = player.distanceToSqr(other)
            // Because the comparison is strict, a player at exactly the same distance as the
            // current best does not replace it, so the first one found is kept.
            if (distanceSq > maxDistanceSq || distanceSq >= bestDistanceSq) continue
            best = other
            bestDistanceSq = distanceSq
        }
        return best
    }

    private fun drawHud(
        graphics: GuiGraphicsExtractor,
        font: Font,
        player: Player,
        target: LivingEntity,
        screenWidth: Int,
        screenHeight: Int,
    ) {
        // A disabled field becomes an empty string, which measureRow counts as zero width, so the
        // row can vanish entirely.
        val name = if (showName.value) getDisplayName(target) else ""
        val distance = if (showDistance.value) "${formatTenths(player.distanceTo(target))}m" else ""
        // -1 marks unknown latency: it is shown as "-" and gets infoColor from pingColor.
        val latency = if (showPing.value) getPing(target) else -1
        val ping = if (showPing.value) {
            if (latency < 0) "-" else "${latency}ms"
        } else {
            ""
        }
        // The text includes absorption, while the bar and the text colour use only health over max
        // health.
        val health = if (showHealth.value) formatTenths(target.health + target.absorptionAmount) else ""
        val lineHeight = font.lineHeight + 1

        val firstRowWidth = measureRow(font, name, distance)
        val healthRowWidth = measureRow(font, ping, health)
        // The info column is at least 40 wide even with short or empty text.
        val infoWidth = maxOf(firstRowWidth, healthRowWidth, 40)
        var infoHeight = 0
        if (firstRowWidth > 0) infoHeight += lineHeight
        if (healthRowWidth > 0) infoHeight += lineHeight
        // Reserves room for the health bar, which is drawn 5 tall under the rows.
        if (showHealth.value) infoHeight += INNER_PADDING + 3
        // With every text field and the health display off, one line of height is still reserved.
        if (infoHeight == 0) infoHeight = lineHeight

        val modelWidth = if (showModel.value) MODEL_WIDTH + PADDING else 0
        // Example: a font line height of 9 gives 10 per row; two rows plus the bar gives 26, and
        // with the model on the content height becomes max(26, 44) = 44, so the panel is 50 tall.
        val contentHeight = maxOf(infoHeight, if (showModel.value) MIN_HEIGHT else 0)
        val panel = HudEditor.targetHud
        // Example: model on (35) with text 60 wide gives 6 + 35 + 60 = 101, which is raised to the
        // default 108; that leaves textWidth 108 - 6 - 35 = 67.
        val baseWidth = maxOf(PADDING * 2 + modelWidth + infoWidth, width.value)
        val textWidth = baseWidth - PADDING * 2 - modelWidth
        panel.baseWidth = baseWidth
        panel.baseHeight = contentHeight + PADDING * 2
        panel.updateScreenPosition(screenWidth, screenHeight)
        if (panel.moved) HudEditor.placeNonOverlapping(panel, screenWidth, screenHeight)

        // Translate, scale, translate back scales around the panel's top-left corner, so its
        // anchor stays put. The matching popMatrix is at the end of drawHud.
        val scaled = panel.scale != 1f
        if (scaled) {
            val pose = graphics.pose()
            pose.pushMatrix()
            pose.translate(panel.screenX.toFloat(), panel.screenY.toFloat())
            pose.scale(panel.scale, panel.scale)
            pose.translate(-panel.screenX.toFloat(), -panel.screenY.toFloat())
        }

        val left = panel.screenX
        val top = panel.screenY
        val right = left + panel.baseWidth
        val bottom = top + panel.baseHeight
        val leftF = left.toFloat()
        val topF = top.toFloat()
        val rightF = right.toFloat()
        val bottomF = bottom.toFloat()

        // The shadow and the background share one batch. The finally block ends the batch even if
        // a draw throws. The border is drawn after the batch.
        RoundedRectRenderer.beginBatch()
        try {
            // The shadow ring is shifted down by 1 relative to the panel.
            ShapeRenderer.drawRoundedRing(
                graphics,
                leftF,
                topF + 1f,
                rightF,
                bottomF + 1f,
                radius = CORNER_RADIUS,
                ringWidth = SHADOW_SIZE,
                color = SHADOW_COLOR,
            )
            ShapeRenderer.drawRoundedRectFloat(
                graphics,
                leftF,
                topF,
                rightF,
                bottomF,
                radius = CORNER_RADIUS,
                color = background.computeColor().argb,
            )
        } finally {
            RoundedRectRenderer.endBatch()
        }
        ShapeRenderer.drawRoundedOutline(
            graphics,
            leftF,
            topF,
            rightF,
            bottomF,
            radius = CORNER_RADIUS,
            color = border.computeColor().argb,
        )

        if (showModel.value) {
            val frameLeft = left + PADDING
            val frameTop = top + PADDING
            val frameRight = frameLeft + MODEL_WIDTH
            val frameBottom = top + panel.baseHeight - PADDING
            // Example: the frame is 50 - 6 = 44 tall, half is 22, and scale 0.5 gives 11. The
            // coercion keeps the size at least 1.
            val renderSize = (((frameBottom - frameTop) * 0.5f) * modelScale.value)
                .roundToInt()
                .coerceAtLeast(1)
            ShapeRenderer.drawEntity(
                graphics,
                frameLeft,
                frameTop,
                frameRight,
                frameBottom,
                renderSize,
                (frameLeft + frameRight) / 2f,
                (frameTop + frameBottom) / 2f,
                target,
            )
        }

        val textLeft = left + PADDING + modelWidth
        // Centres the info block vertically in the content area. Example: (44 - 26) / 2 = 9 pixels
        // down.
        var textY = top + PADDING + (contentHeight - infoHeight) / 2
        if (firstRowWidth > 0) {
            // Friend colouring applies only to Player targets. Other entities always use
            // nameColor.
            val nameTextColor = if (target is Player && FriendRegistry.containsFriend(target.uuid)) {
                friendColor.computeColor().argb
            } else {
                nameColor.computeColor().argb
            }
            if (name.isNotEmpty()) drawGuiText(graphics, font, name, textLeft, textY, nameTextColor)
            if (distance.isNotEmpty()) {
                // Right-aligns the distance at the column's right edge. The name stays
                // left-aligned on the same line.
                val distanceX = textLeft + textWidth - getTextWidth(font, distance)
                drawGuiText(graphics, font, distance, distanceX, textY, infoColor.computeColor().argb)
            }
            textY += lineHeight
        }
        if (healthRowWidth > 0) {
            // The ping and health texts share a row; health is right-aligned like the distance.
            if (ping.isNotEmpty()) drawGuiText(graphics, font, ping, textLeft, textY, pingColor(latency))
            if (health.isNotEmpty()) {
                val healthX = textLeft + textWidth - getTextWidth(font, health)
                val healthPercent = getHealthFraction(target)
                drawGuiText(graphics, font, health, healthX, textY, healthColor(healthPercent))
            }
            textY += lineHeight
        }
        if (showHealth.value) {
            val healthPercent = getHealthFraction(target)
            // The bar starts where the last text row ended and is 5 tall.
            val barBottom = textY + 5
            ShapeRenderer.drawRoundedRectFloat(
                graphics,
                textLeft.toFloat(),
                textY.toFloat(),
                (textLeft + textWidth).toFloat(),
                barBottom.toFloat(),
                radius = 2.5f,
                color = HEALTH_BAR_BACKGROUND,
            )
            if (healthPercent > 0f) {
                // The fill is never narrower than MIN_BAR_WIDTH. Example: with textWidth 67 and 4%
                // health the fill would be 2.68 wide, so it is raised to 5.
                val fillWidth = maxOf(
                    textLeft + (textWidth * healthPercent),
                    textLeft + MIN_BAR_WIDTH.toFloat(),
                )
                val base = healthColor(healthPercent)
                // The left end is the health colour dimmed to 78% brightness, blending to the full
                // colour on the right.
                ShapeRenderer.drawRoundedRectFloatGradient(
                    graphics,
                    textLeft.toFloat(),
                    textY.toFloat(),
                    fillWidth,
                    barBottom.toFloat(),
                    radius = 2.5f,
                    colorLeft = ShapeRenderer.scaleBrightness(base, 0.78f),
                    colorRight = base,
                )
            }
        }

        if (scaled) graphics.pose().popMatrix()
    }

    /**
     * GAP is added only when both sides have text. Example: 30 and 20 give 56, while 30 and an
     * empty side give 30.
     */
    private fun measureRow(font: Font, left: String, right: String): Int {
        val leftWidth = if (left.isEmpty()) 0 else getTextWidth(font, left)
        val rightWidth = if (right.isEmpty()) 0 else getTextWidth(font, right)
        if (leftWidth == 0 && rightWidth == 0) return 0
        return leftWidth + rightWidth + if (leftWidth > 0 && rightWidth > 0) GAP else 0
    }

    private fun getHealthFraction(target: LivingEntity): Float {
        val maxHealth = target.maxHealth
        // Guards against division by zero or a negative maximum; such targets read as empty.
        if (maxHealth <= 0f) return 0f
        return (target.health / maxHealth).coerceIn(0f, 1f)
    }

    private fun getPing(target: LivingEntity): Int {
        if (target !is Player) return -1
        val connection = mc.connection ?: return -1
        val info = connection.getPlayerInfo(target.uuid) ?: return -1
        return info.latency
    }

    /**
     * Goes from red at 0 through yellow at 0.5 to green at 1. Example: 0.25 gives red 255 and
     * green round(127.5) = 128, and 0.75 gives red 128 and green 255. Blue is fixed at 60.
     */
    private fun healthColor(progress: Float): Int {
        val clamped = progress.coerceIn(0f, 1f)
        val red = if (clamped > 0.5f) {
            (255f * (1f - clamped) * 2f).roundToInt()
        } else {
            255
        }
        val green = if (clamped > 0.5f) {
            255
        } else {
            (255f * clamped * 2f).roundToInt()
        }
        return argb(red.coerceIn(0, 255), green.coerceIn(0, 255), 60)
    }

    /**
     * Thresholds in milliseconds: under 60 green, under 120 yellow, under 250 orange, and anything
     * higher red.
     */
    private fun pingColor(latency: Int): Int {
        return when {
            latency < 0 -> infoColor.computeColor().argb
            latency < 60 -> argb(85, 255, 85)
            latency < 120 -> argb(255, 255, 85)
            latency < 250 -> argb(255, 170, 0)
            else -> argb(255, 85, 85)
        }
    }

    private fun argb(red: Int, green: Int, blue: Int): Int {
        // Alpha is always fully opaque. The channels are not masked, so the callers keep them
        // within 0 to 255.
        return (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
    }

    /**
     * The real name is shown unless a NameProtect module exists, its hud setting is on and it
     * returns a replacement for this entity.
     */
    private fun getDisplayName(target: LivingEntity): String {
        val realName = target.name.string
        val nameProtect = ModuleRegistry.findModuleByClass(NameProtect::class.java) ?: return realName
        if (!nameProtect.hudSetting.value) return realName
        return nameProtect.getEntityReplacementName(target) ?: realName
    }

    private companion object {
        const val GENERAL_CATEGORY = "General"
        const val LOOK_CATEGORY = "Look"
        const val PADDING = 3
        const val GAP = 6
        const val MODEL_WIDTH = 32
        const val INNER_PADDING = 3
        const val MIN_HEIGHT = 44
        const val MIN_BAR_WIDTH = 5
        const val CORNER_RADIUS = 5f
        const val SHADOW_SIZE = 8f
        const val HEALTH_BAR_BACKGROUND = 0x26FFFFFF
        const val SHADOW_COLOR = 0x59000000
    }
}
