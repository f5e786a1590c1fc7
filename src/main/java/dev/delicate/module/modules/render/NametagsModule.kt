/*
 * Draws a tag over each nearby player on every HUD render: a panel with the name, a row of labels
 * and a health bar, and above it an optional row of their gear with durability and enchant text.
 * renderAll filters the level's players, sorts them far to near, projects a point above each head
 * to the screen and hands it to renderTag. renderTag measures every row, then draws them top to
 * bottom under one pushed pose, ending with drawPanel. The reused lists itemStacks, itemNames and
 * labels, and the field columnWidth, are refilled for each tag and read by the draw helpers, so
 * collectItems and the columnWidth update must run before the item, durability and enchant drawing
 * for the same player. healthTrackers keeps each player's animated health across frames and is
 * cleared on disable and whenever handleEvent runs.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.GameEventType
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.ColorMode
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.ViewState
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.entity.PlayerHitTracker
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.TextColor
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ItemUseAnimation
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.level.GameType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class NametagsModule : Module(
    name = "Nametags",
    description = "Gear, durability, health, pops and ping over players' heads",
    category = ModuleCategory.RENDER
) {
    /**
     * Page selector. Each setting below is shown only on its own page through visibleIfSetting,
     * and some also need a parent toggle to be on.
     */
    val groups = pageSetting(GROUP_GENERAL, GROUP_INFO, GROUP_ITEMS, GROUP_LOOK)

    /**
     * Range in blocks. renderAll squares it once and compares it with the squared distance from
     * the camera, not from the local player.
     */
    val range = intSetting("Range", "How far away a tag still shows, in blocks", 96, 8, 256)
        .visibleIfSetting(groups, GROUP_GENERAL)

    val scale = floatSetting("Scale", "Tag size", 1.15f, 0.4f, 3.0f)
        .visibleIfSetting(groups, GROUP_GENERAL)

    val shrinkWithDistance = boolSetting(
        "Shrink With Distance",
        "Make far tags smaller so near ones stand out",
        true
    ).visibleIfSetting(groups, GROUP_GENERAL)

    /**
     * Lower bound for scaleForDistance. At the edge of the range a tag is drawn at scale times
     * this value, e.g. 1.15 * 0.7 = 0.805.
     */
    val minScale = floatSetting("Min Scale", "Smallest a far tag gets", 0.7f, 0.2f, 1.0f)
        .visibleIfSetting(groups, GROUP_GENERAL) { shrinkWithDistance.value }

    /**
     * Fading starts at FADE_START_FRACTION of the squared range, so with a range of 96 it begins
     * near sqrt(0.6) * 96, about 74 blocks.
     */
    val fade = boolSetting("Fade", "Fade tags out toward the edge of the range", true)
        .visibleIfSetting(groups, GROUP_GENERAL)

    val self = boolSetting("Self", "Show a tag over yourself. Third person only, by nature", false)
        .visibleIfSetting(groups, GROUP_GENERAL)

    val invisible = boolSetting("Invisible", "Tag players under invisibility too", true)
        .visibleIfSetting(groups, GROUP_GENERAL)

    /**
     * Stored as an index into STYLE_NAMES. drawPanel only compares it with STYLE_FLAT, so any
     * other index gets rounded corners and a shadow.
     */
    val style = enumSetting(
        "Style",
        STYLE_NAMES,
        STYLE_DELICATE,
        "Delicate: a rounded panel with a shadow. Flat: a square panel with a hairline border"
    ).visibleIfSetting(groups, GROUP_GENERAL)

    val health = boolSetting("Health", "Health value beside the name", true)
        .visibleIfSetting(groups, GROUP_INFO)

    /**
     * Index 0 rounds to a whole number. Any other index goes through formatHealth for one decimal
     * place.
     */
    val healthFormat = enumSetting(
        "Health Format",
        listOf("Whole", "Decimal"),
        0,
        "36, or 36.5: health and absorption together"
    ).visibleIfSetting(groups, GROUP_INFO) { health.value }

    val gameMode = boolSetting(
        "Game Mode",
        "[S], [C] or [A] for survival, creative or adventure",
        true
    ).visibleIfSetting(groups, GROUP_INFO)

    val entityId = boolSetting(
        "Entity ID",
        "The player's entity id, for commands and debugging",
        false
    ).visibleIfSetting(groups, GROUP_INFO)

    val healthBar = boolSetting("Health Bar", "A bar under the name", true)
        .visibleIfSetting(groups, GROUP_INFO)

    val absorption = boolSetting("Absorption", "Show absorption on the end of the bar", true)
        .visibleIfSetting(groups, GROUP_INFO) { healthBar.value }

    val damageTrail = boolSetting("Damage Trail", "Leave a draining ghost where health was", true)
        .visibleIfSetting(groups, GROUP_INFO) { healthBar.value }

    val distance = boolSetting("Distance", "How far away they are", true)
        .visibleIfSetting(groups, GROUP_INFO)

    val ping = boolSetting("Ping", "Their latency, in milliseconds", true)
        .visibleIfSetting(groups, GROUP_INFO)

    val pops = boolSetting("Pops", "How many totems they have popped", true)
        .visibleIfSetting(groups, GROUP_INFO)

    val status = boolSetting(
        "Status",
        "Burrow when they stand inside a block, Phase when they are part way into a wall, Hole when blast-proof blocks ring their feet, Crawl when they cannot stand up, Eat while they eat",
        true
    ).visibleIfSetting(groups, GROUP_INFO)

    val items = boolSetting("Items", "Armour and held items", true)
        .visibleIfSetting(groups, GROUP_ITEMS)

    val armour = boolSetting("Armour", "The four armour slots", true)
        .visibleIfSetting(groups, GROUP_ITEMS) { items.value }

    val held = boolSetting("Held", "Main hand", true)
        .visibleIfSetting(groups, GROUP_ITEMS) { items.value }

    val offhand = boolSetting("Offhand", "Off hand", true)
        .visibleIfSetting(groups, GROUP_ITEMS) { items.value }

    val itemName = boolSetting("Item Name", "Name the item in their main hand above the gear", true)
        .visibleIfSetting(groups, GROUP_ITEMS) { items.value }

    val durability = boolSetting("Durability", "How worn each piece is", true)
        .visibleIfSetting(groups, GROUP_ITEMS) { items.value }

    /**
     * Stored as an index. renderTag treats Percent as text only, Bar as bar only, and Both (index
     * 2) as passing both of its != checks.
     */
    val durabilityStyle = enumSetting(
        "Durability Style",
        DURABILITY_STYLE_NAMES,
        DURABILITY_PERCENT,
        "A percentage above each piece, a wear bar under it, or both"
    ).visibleIfSetting(groups, GROUP_ITEMS) { items.value && durability.value }

    val enchants = boolSetting("Enchants", "Short enchantment tags under each piece", true)
        .visibleIfSetting(groups, GROUP_ITEMS) { items.value }

    val background = boolSetting("Background", "Draw the panel behind the name", true)
        .visibleIfSetting(groups, GROUP_LOOK)

    val border = boolSetting("Border", "Outline the panel", true)
        .visibleIfSetting(groups, GROUP_LOOK) { background.value }

    /**
     * When this is on, a friend or enemy panel is outlined even if Border is off.
     */
    val friendBorder = boolSetting(
        "Friend Border",
        "Outline a friend's or an enemy's panel in Friend or Enemy Color",
        true
    ).visibleIfSetting(groups, GROUP_LOOK) { background.value }

    val targetAccent = boolSetting("Target Accent", "Light up the panel of your current target", true)
        .visibleIfSetting(groups, GROUP_LOOK)

    val nameColor = colorSetting("Name Color", default = ModColor(255, 255, 255, 255))
        .visibleIfSetting(groups, GROUP_LOOK)

    val friendColor = colorSetting(
        "Friend Color",
        default = ModColor(95, 235, 140, 255),
        mode = ColorMode.FRIEND
    ).visibleIfSetting(groups, GROUP_LOOK)

    val enemyColor = colorSetting(
        "Enemy Color",
        default = ModColor(255, 110, 20, 255),
        mode = ColorMode.ENEMY
    ).visibleIfSetting(groups, GROUP_LOOK)

    val targetColor = colorSetting(
        "Target Color",
        default = ModColor(150, 110, 255, 255),
        mode = ColorMode.TARGET
    ).visibleIfSetting(groups, GROUP_LOOK)

    val backgroundColor = colorSetting("Background Color", default = ModColor(10, 10, 18, 190))
        .visibleIfSetting(groups, GROUP_LOOK)

    val borderColor = colorSetting("Border Color", default = ModColor(60, 45, 110, 200))
        .visibleIfSetting(groups, GROUP_LOOK)

    /**
     * Refilled at the start of each renderAll call with the players that pass the filters.
     */
    private val players = ArrayList<AbstractClientPlayer>(16)
    /**
     * Output buffer for ViewState.projectStrict: index 0 is the screen x and index 1 is the screen
     * y.
     */
    private val screenPos = FloatArray(2)
    /**
     * Parallel to itemNames: entry i of itemNames is the enchant text for entry i here, or an
     * empty string when Enchants is off or the stack has no enchantments.
     */
    private val itemStacks = ArrayList<ItemStack>(6)
    private val itemNames = ArrayList<String>(6)
    /**
     * Returned by collectLines itself, so that result is only valid until the next tag is
     * collected.
     */
    private val labels = ArrayList<TextLabel>(6)
    /**
     * Set by renderTag for each tag and read by drawDurability, drawItems and drawEnchants to
     * space their columns the same way.
     */
    private var columnWidth = ITEM_SLOT_SIZE
    /**
     * Keyed by player UUID. Entries are never removed one by one, only all together in onDisable
     * and handleEvent.
     */
    private val healthTrackers = HashMap<UUID, HealthTracker>()
    /**
     * Snapshot read by distanceComparator. renderAll must set it before sorting.
     */
    private var cameraPos: Vec3 = Vec3.ZERO

    private val distanceComparator = Comparator<AbstractClientPlayer> { first, second ->
        // Farthest first: closer tags drawn last land on top.
        second.distanceToSqr(cameraPos).compareTo(first.distanceToSqr(cameraPos))
    }

    override fun onEnable() {
        onEvent<HudRenderEvent> { event -> renderAll(event.graphics) }
    }

    /**
     * With the trackers gone, the damage trail starts again from each player's current health.
     */
    override fun onDisable() {
        healthTrackers.clear()
    }

    /**
     * Any event delivered here resets the trackers; the event itself is not inspected.
     */
    override fun handleEvent(event: GameEventType) {
        healthTrackers.clear()
    }

    /**
     * Returns early when there is no level, no local player or ViewState is not ready. It keeps
     * players that are alive, not spectating, visible unless Invisible is on, and within range of
     * the camera, then draws them farthest first.
     */
    private fun renderAll(context: GuiGraphicsExtractor) {
        val world = mc.level ?: return
        val localPlayer = mc.player ?: return
        if (!ViewState.isReady) return

        val font = mc.font
        val camera = ViewState.cameraPos
        val partialTick = ViewState.partialTick
        val screenWidth = mc.window.guiScaledWidth
        val screenHeight = mc.window.guiScaledHeight
        val maxDistance = range.value
        val maxDistanceSq = maxDistance.toDouble() * maxDistance

        players.clear()
        for (candidate in world.players()) {
            val player = candidate as AbstractClientPlayer
            // The local player is kept only when Self is on and the camera is not in first person.
            if (player === localPlayer && !shouldShowSelf()) continue
            if (!player.isAlive || player.isSpectator) continue
            if (player.isInvisible && !invisible.value) continue
            if (player.distanceToSqr(camera) > maxDistanceSq) continue
            players.add(player)
        }

        if (players.isEmpty()) return
        // Set only after the empty check, and it must come before sortWith because the comparator
        // reads it.
        cameraPos = camera
        players.sortWith(distanceComparator)

        for (player in players) {
            // The position is interpolated by partialTick, so tags move smoothly between ticks.
            val pos = player.getPosition(partialTick)
            val x = (pos.x - camera.x).toFloat()
            // The anchor is 0.35 blocks above the top of the bounding box, expressed relative to
            // the camera as projectStrict expects.
            val y = (pos.y - camera.y).toFloat() + player.bbHeight + 0.35f
            val z = (pos.z - camera.z).toFloat()
            // Players whose anchor cannot be projected get no tag.
            if (!ViewState.projectStrict(x, y, z, screenWidth, screenHeight, screenPos)) continue
            // The camera distance drives fade and scale. The distance from the local player only
            // feeds the distance label.
            val squaredDistance = player.distanceToSqr(camera)
            val selfDistance = localPlayer.distanceToSqr(player)
            renderTag(
                context,
                font,
                player,
                screenPos[0],
                screenPos[1],
                squaredDistance,
                selfDistance,
                maxDistanceSq
            )
        }
    }

    /**
     * Lays out, from top to bottom: the held item name, the durability percent row, the item
     * icons, the enchant row, a gap, then the panel. All sizes are first summed into tagWidth and
     * totalHeight so the bottom of the panel lands on the projected anchor.
     */
    private fun renderTag(
        context: GuiGraphicsExtractor,
        font: Font,
        player: AbstractClientPlayer,
        screenX: Float,
        screenY: Float,
        distanceSq: Double,
        selfDistanceSq: Double,
        maxDistanceSq: Double
    ) {
        // The ratio of squared distances, e.g. 48 blocks of a 96 range gives 2304 / 9216 = 0.25.
        val closeness = (distanceSq / maxDistanceSq).coerceIn(0.0, 1.0)
        // Alpha falls linearly from 1 at closeness 0.6 to 0 at 1, e.g. closeness 0.8 gives 0.2 /
        // 0.4 = 0.5.
        val alpha = if (fade.value && closeness >= FADE_START_FRACTION) {
            ((1.0 - closeness) / (1.0 - FADE_START_FRACTION)).toFloat()
        } else {
            FULL_ALPHA
        }
        // Nearly invisible tags are skipped before any items are collected or any text is
        // measured.
        if (alpha <= 0.02f) return

        val tagScale = scale.value * if (shrinkWithDistance.value) scaleForDistance(closeness) else 1.0f
        // This fills itemStacks and itemNames, which every measurement and draw below reads.
        collectItems(player)

        // A friend's colour wins over an enemy's.
        val playerUuid = player.uuid
        // relationColor is null when the player is neither a friend nor an enemy.
        val relationColor = when {
            FriendRegistry.containsFriend(playerUuid) -> friendColor.computeColor().argb
            EnemyRegistry.containsEnemy(player.uuid) -> enemyColor.computeColor().argb
            else -> null
        }
        val targeted = targetAccent.value && LastAttacker.isLastAttacker(player)

        val heldName = if (itemName.value) getHeldItemName(player) else null
        // Both values are in unscaled tag units after applying SMALL_TEXT_SCALE, and both are 0
        // when nothing is named. With a 9-pixel line height the plate is round(7.65) + 2 = 10
        // high.
        val namePlateWidth = heldName?.let { getTextWidth(font, it) * SMALL_TEXT_SCALE }?.roundToInt() ?: 0
        val namePlateHeight = heldName?.let { font.lineHeight * SMALL_TEXT_SCALE }?.roundToInt()?.plus(NAME_PADDING) ?: 0

        // Percent sets only hasDurability, Bar sets only hasDurabilityBar, and Both sets both.
        val hasDurability = durability.value && durabilityStyle.value != DURABILITY_BAR
        val hasDurabilityBar = durability.value && durabilityStyle.value != DURABILITY_PERCENT

        // A column fits both its slot and its "100%" label.
        val hasAnyDurability = itemStacks.any { it.maxDamage > 0 }
        // The percent row takes space only when at least one stack can be damaged.
        val durabilityRowHeight = if (hasDurability && hasAnyDurability) {
            (font.lineHeight * DURABILITY_TEXT_SCALE).roundToInt() + BORDER_THIN
        } else {
            0
        }
        // Columns widen past the 16-pixel icon only when the scaled "100%" text is wider than the
        // icon.
        columnWidth = if (durabilityRowHeight > 0) {
            maxOf(
                ITEM_SLOT_SIZE,
                (getTextWidth(font, PERCENT_SAMPLE_TEXT) * DURABILITY_TEXT_SCALE).roundToInt()
            )
        } else {
            ITEM_SLOT_SIZE
        }

        // For example, six stacks in 16-wide columns give 6 * 19 - 3 = 111.
        val rowWidth = if (itemStacks.isEmpty()) 0 else itemStacks.size * (columnWidth + ITEM_SLOT_GAP) - ITEM_SLOT_GAP
        val itemRowHeight = if (itemStacks.isEmpty()) 0 else ITEM_SLOT_SIZE
        val enchantRowHeight = if (enchants.value && itemStacks.isNotEmpty()) {
            (font.lineHeight * ENCHANT_TEXT_SCALE).roundToInt() + BORDER_THIN
        } else {
            0
        }

        val itemPlateWidth = maxOf(rowWidth, namePlateWidth)

        val padding = 3
        val nameText = getDisplayName(player)
        val nameWidth = getTextWidth(font, nameText)
        // The value passed for displayed health includes absorption, so the health label shows the
        // two together.
        val lines = collectLines(player, selfDistanceSq, player.health + player.absorptionAmount)
        // Each label counts its width plus a 4-pixel gap, matching how drawPanel advances lineX.
        val linesWidth = lines.sumOf { getTextWidth(font, it.text) + 4 }
        // The name plus the labels, at least MIN_PANEL_WIDTH, plus padding on both sides.
        val panelWidth = maxOf(nameWidth + linesWidth, MIN_PANEL_WIDTH) + padding * 2
        // Padding, one text line, and the bar with its 2-pixel gap when shown. With a 9-pixel line
        // and the bar on, that is 6 + 9 + 5 = 20.
        val panelHeight = padding * 2 + font.lineHeight + (if (healthBar.value) 2 + BAR_HEIGHT else 0)
        // Every row is centred within this width.
        val tagWidth = maxOf(panelWidth, itemPlateWidth)
        // TEXT_LINE_GAP is added only when there are items, matching the cursorY step in the item
        // branch below.
        val totalHeight = durabilityRowHeight + panelHeight + namePlateHeight + enchantRowHeight + itemRowHeight + (if (itemStacks.isEmpty()) 0 else TEXT_LINE_GAP)

        val pose = context.pose()
        // The order matters: translating to the anchor first and scaling second makes the tag
        // scale about the anchor. The last translate is in scaled units, so the tag stays centred
        // above the anchor at any size.
        pose.pushMatrix()
        pose.translate(screenX, screenY)
        pose.scale(tagScale, tagScale)
        pose.translate(-tagWidth / 2f, -totalHeight.toFloat())

        // Tag-local y, advanced past each row as it is drawn.
        var cursorY = 0
        if (heldName != null) {
            drawScaledText(
                context,
                font,
                heldName,
                (tagWidth - namePlateWidth) / 2f,
                cursorY.toFloat(),
                SMALL_TEXT_SCALE,
                withAlpha(getHeldItemColor(player), alpha)
            )
            cursorY += namePlateHeight
        }

        // Integer halving, so an odd difference in width centres one pixel to the left.
        val panelLeft = (tagWidth - panelWidth) / 2
        val itemsLeft = (tagWidth - rowWidth) / 2

        if (durabilityRowHeight > 0) {
            drawDurability(context, font, itemsLeft, cursorY, alpha)
            cursorY += durabilityRowHeight
        }
        if (itemStacks.isNotEmpty()) {
            drawItems(context, font, itemsLeft, cursorY, hasDurabilityBar, alpha)
            cursorY += ITEM_SLOT_SIZE
            if (enchantRowHeight > 0) {
                drawEnchants(context, font, itemsLeft, cursorY, alpha)
                cursorY += enchantRowHeight
            }
            cursorY += TEXT_LINE_GAP
        }

        // Drawn last and lowest, so its bottom edge sits on the anchor.
        drawPanel(context, font, player, panelLeft, cursorY, panelWidth, panelHeight, padding, nameText, nameWidth, lines, relationColor, targeted, alpha)
        // Must balance the pushMatrix above, or later HUD drawing would inherit this tag's
        // transform.
        pose.popMatrix()
    }

    /**
     * The Delicate style adds a shadow and rounded corners, while Flat draws square corners with
     * no shadow. For the outline, the target colour comes first, then the relation colour (when
     * Friend Border is on), then Border Color; the name tint instead puts the relation colour
     * before the target colour.
     */
    private fun drawPanel(
        context: GuiGraphicsExtractor,
        font: Font,
        player: AbstractClientPlayer,
        panelLeft: Int,
        panelTop: Int,
        panelWidth: Int,
        panelHeight: Int,
        padding: Int,
        nameText: String,
        nameWidth: Int,
        lines: List<TextLabel>,
        relationColor: Int?,
        targeted: Boolean,
        alpha: Float
    ) {
        if (background.value) {
            val flat = style.value == STYLE_FLAT
            val cornerRadius = if (flat) 0 else PANEL_CORNER_RADIUS
            if (!flat) {
                // The shadow box extends BORDER_THIN past every edge of the panel.
                ShapeRenderer.drawShadow(
                    context,
                    panelLeft - BORDER_THIN,
                    panelTop - BORDER_THIN,
                    panelLeft + panelWidth + BORDER_THIN,
                    panelTop + panelHeight + BORDER_THIN,
                    PANEL_CORNER_RADIUS,
                    withAlpha(PANEL_SHADOW_COLOR, alpha)
                )
            }
            ShapeRenderer.drawRoundedVerticalGradient(
                context,
                panelLeft,
                panelTop,
                panelLeft + panelWidth,
                panelTop + panelHeight,
                cornerRadius,
                withAlpha(backgroundColor.computeColor().argb, alpha)
            )
            // An outline is drawn when Border is on, or when the player is a friend or enemy and
            // Friend Border is on.
            if (border.value || (relationColor != null && friendBorder.value)) {
                val color = when {
                    targeted -> targetColor.computeColor().argb
                    relationColor != null && friendBorder.value -> relationColor
                    else -> borderColor.computeColor().argb
                }
                ShapeRenderer.drawRoundedBorder(
                    context,
                    panelLeft,
                    panelTop,
                    panelLeft + panelWidth,
                    panelTop + panelHeight,
                    cornerRadius,
                    withAlpha(color, alpha)
                )
            }
        }

        val textX = panelLeft + padding
        val textY = panelTop + padding
        val nameTint = when {
            relationColor != null -> relationColor
            targeted -> targetColor.computeColor().argb
            else -> nameColor.computeColor().argb
        }
        drawGuiText(context, font, nameText, textX, textY, withAlpha(nameTint, alpha))

        // Labels start 4 pixels after the name and advance by their width plus 4, the same spacing
        // used to compute linesWidth.
        var lineX = textX + nameWidth + 4
        for (line in lines) {
            drawGuiText(context, font, line.text, lineX, textY, withAlpha(line.color, alpha))
            lineX += getTextWidth(font, line.text) + 4
        }

        val barY = textY + font.lineHeight
        if (healthBar.value) {
            // The bar starts 2 pixels below the text line and spans the panel's inner width.
            drawHealthBar(context, player, textX, barY + 2, panelWidth - padding * 2, alpha)
        }
    }

    /**
     * Falls back to the real name when the NameProtect module is not found or its nametags setting
     * is off.
     */
    private fun getDisplayName(player: AbstractClientPlayer): String {
        val real = player.name.string
        val nameProtect = ModuleRegistry.findModuleByClass(NameProtect::class.java) ?: return real
        if (!nameProtect.nametagsSetting.value) return real
        return nameProtect.getNameOrReplacement(player.uuid, real)
    }

    private fun shouldShowSelf(): Boolean {
        if (!self.value) return false
        // Your own model is not drawn in first person.
        return !mc.options.cameraType.isFirstPerson
    }

    /**
     * Draws in layers from back to front: the track, the damage-trail ghost, the health fill, then
     * absorption. maxHp is at least 1 so the divisions below cannot divide by zero.
     */
    private fun drawHealthBar(
        context: GuiGraphicsExtractor,
        player: AbstractClientPlayer,
        left: Int,
        top: Int,
        width: Int,
        alpha: Float
    ) {
        val maxHp = player.maxHealth.coerceAtLeast(1.0f)
        val health = player.health.coerceIn(0.0f, maxHp)
        val absorbAmount = if (absorption.value) player.absorptionAmount else 0.0f

        ShapeRenderer.drawRoundedVerticalGradient(
            context,
            left,
            top,
            left + width,
            top + BAR_HEIGHT,
            BORDER_THIN,
            withAlpha(BAR_TRACK_COLOR, alpha)
        )

        // This runs every frame even with the trail off, so the tracker stays current if the trail
        // is turned on later.
        val shown = smoothHealth(player, health)
        // Draining ghost of the health the player recently had.
        if (damageTrail.value && shown > health) {
            // For example, width 40 with a shown value of 15 out of 20 gives 30 pixels.
            val shownWidth = (width * (shown / maxHp)).roundToInt().coerceIn(0, width)
            ShapeRenderer.drawRoundedVerticalGradient(
                context,
                left,
                top,
                left + shownWidth,
                top + BAR_HEIGHT,
                BORDER_THIN,
                withAlpha(DAMAGE_TRAIL_COLOR, alpha)
            )
        }

        // For example, width 40 with 10 health out of 20 gives a 20-pixel fill.
        val fillWidth = (width * (health / maxHp)).roundToInt().coerceIn(0, width)
        if (fillWidth > 0) {
            val fillColor = durabilityColor(health / maxHp)
            ShapeRenderer.drawRoundedVerticalGradient(
                context,
                left,
                top,
                left + fillWidth,
                top + BAR_HEIGHT,
                BORDER_THIN,
                withAlpha(fillColor, alpha)
            )
        }

        if (absorbAmount > 0.0f) {
            // At least 1 pixel wide. For example, width 40 with 8 absorption and a max of 20 gives
            // 16.
            val absorbWidth = (width * (absorbAmount / maxHp)).roundToInt().coerceIn(1, width)
            // Never drawn past the right edge; the extra rides it left.
            val absorbLeft = minOf(left + fillWidth, left + width - absorbWidth)
            // A 1-pixel dark mark at the start of the segment. The segment itself begins
            // MARK_WIDTH to its right.
            ShapeRenderer.fillRect(
                context,
                absorbLeft,
                top,
                absorbLeft + 1,
                top + BAR_HEIGHT,
                withAlpha(ABSORPTION_MARK_COLOR, alpha)
            )
            ShapeRenderer.drawRoundedVerticalGradient(
                context,
                absorbLeft + MARK_WIDTH,
                top,
                absorbLeft + absorbWidth,
                top + BAR_HEIGHT,
                BORDER_THIN,
                withAlpha(ABSORPTION_COLOR, alpha)
            )
        }
    }

    /**
     * Draws one percent label per damageable stack, centred on that stack's column. For example,
     * maxDamage 363 with damage 90 gives 273 / 363 = 0.752, shown as "75%".
     */
    private fun drawDurability(context: GuiGraphicsExtractor, font: Font, left: Int, top: Int, alpha: Float) {
        for ((index, stack) in itemStacks.withIndex()) {
            if (stack.maxDamage <= 0) continue
            val remaining = (stack.maxDamage - stack.damageValue).toFloat() / stack.maxDamage
            val percent = "${(remaining * 100).roundToInt()}%"
            val textWidth = getTextWidth(font, percent) * DURABILITY_TEXT_SCALE
            drawScaledText(
                context,
                font,
                percent,
                left + index * (columnWidth + ITEM_SLOT_GAP) + columnWidth / 2f - textWidth / 2f,
                top.toFloat(),
                DURABILITY_TEXT_SCALE,
                withAlpha(durabilityColor(remaining), alpha)
            )
        }
    }

    private fun drawItems(
        context: GuiGraphicsExtractor,
        font: Font,
        left: Int,
        top: Int,
        drawDurabilityBar: Boolean,
        alpha: Float
    ) {
        for ((index, stack) in itemStacks.withIndex()) {
            // The icon is centred in a column that may be wider than ITEM_SLOT_SIZE.
            val slotX = left + index * (columnWidth + ITEM_SLOT_GAP) + (columnWidth - ITEM_SLOT_SIZE) / 2
            context.item(stack, slotX, top)
            // The stack decorations are drawn only for stacks of more than one item.
            if (stack.count > 1) {
                context.itemDecorations(font, stack, slotX, top)
            }
            // The wear bar is a strip on the icon's bottom row: the track is drawn first, then the
            // fill, e.g. remaining 0.5 gives 8 of 16 pixels.
            if (drawDurabilityBar && stack.maxDamage > 0) {
                val remaining = (stack.maxDamage - stack.damageValue).toFloat() / stack.maxDamage
                val barWidth = (ITEM_SLOT_SIZE * remaining).roundToInt().coerceIn(0, ITEM_SLOT_SIZE)
                val barY = top + ITEM_SLOT_SIZE - 1
                ShapeRenderer.fillRect(
                    context,
                    slotX,
                    barY,
                    slotX + ITEM_SLOT_SIZE,
                    barY + BORDER_THIN,
                    withAlpha(BAR_TRACK_COLOR, alpha)
                )
                if (barWidth > 0) {
                    ShapeRenderer.fillRect(
                        context,
                        slotX,
                        barY,
                        slotX + barWidth,
                        barY + BORDER_THIN,
                        withAlpha(durabilityColor(remaining), alpha)
                    )
                }
            }
        }
    }

    /**
     * itemNames is index-aligned with itemStacks, so each text lands under its own icon. Entries
     * with empty text are skipped.
     */
    private fun drawEnchants(context: GuiGraphicsExtractor, font: Font, left: Int, top: Int, alpha: Float) {
        for ((index, enchant) in itemNames.withIndex()) {
            if (enchant.isEmpty()) continue
            val textWidth = getTextWidth(font, enchant) * ENCHANT_TEXT_SCALE
            drawScaledText(
                context,
                font,
                enchant,
                left + index * (columnWidth + ITEM_SLOT_GAP) + columnWidth / 2f - textWidth / 2f,
                top.toFloat(),
                ENCHANT_TEXT_SCALE,
                withAlpha(ENCHANT_TEXT_COLOR, alpha)
            )
        }
    }

    /**
     * Scales about the text's top-left corner at (x, y). Its own push and pop nest inside the
     * tag's transform.
     */
    private fun drawScaledText(
        context: GuiGraphicsExtractor,
        font: Font,
        text: String,
        x: Float,
        y: Float,
        textScale: Float,
        color: Int
    ) {
        val pose = context.pose()
        pose.pushMatrix()
        pose.translate(x, y)
        pose.scale(textScale, textScale)
        drawGuiText(context, font, text, 0, 0, color)
        pose.popMatrix()
    }

    /**
     * Labels appear in this order: game mode, status, health, pops, entity id, distance, ping. The
     * health colour uses health alone over max health, while the health text includes absorption.
     */
    private fun collectLines(player: AbstractClientPlayer, squaredDistance: Double, displayedHealth: Float): List<TextLabel> {
        labels.clear()
        if (gameMode.value) getGameModeTag(player)?.let { labels.add(TextLabel(it, NEUTRAL_TEXT_COLOR)) }
        if (status.value) addStatusLines(player)
        if (health.value) {
            val hp = if (healthFormat.value == 0) {
                displayedHealth.coerceAtLeast(0.0f).roundToInt().toString()
            } else {
                formatHealth(displayedHealth)
            }
            labels.add(TextLabel(hp, durabilityColor(player.health / player.maxHealth.coerceAtLeast(1.0f))))
        }
        if (pops.value) {
            val hits = PlayerHitTracker.getPopCount(player.uuid)
            // Shown as a minus count, and only once at least one pop is recorded.
            if (hits > 0) labels.add(TextLabel("-$hits", POPS_COLOR))
        }
        if (entityId.value) labels.add(TextLabel("#${player.id}", NEUTRAL_TEXT_COLOR))
        // squaredDistance here is the distance from the local player that renderTag passes in, not
        // the camera distance.
        if (distance.value) labels.add(TextLabel("${sqrt(squaredDistance).roundToInt()}m", NEUTRAL_TEXT_COLOR))
        // No label is added when getLatency returns null.
        if (ping.value) getLatency(player)?.let { labels.add(TextLabel("${it}ms", healthColor(it))) }
        return labels
    }

    /**
     * The body cell is probed 0.2 blocks above the feet. At most one of Burrow, Phase or Hole is
     * added; Crawl and Eat are checked on their own.
     */
    private fun addStatusLines(player: AbstractClientPlayer) {
        val world = mc.level ?: return
        val bodyCell = BlockPos.containing(player.x, player.y + PLAYER_BOX_PROBE_OFFSET, player.z)

        // Burrow is checked before Phase, which would also match a burrowed player.
        when {
            isBurrowed(world, player, bodyCell) -> labels.add(TextLabel("Burrow", DANGER_COLOR))
            // Phase means the slightly shrunk bounding box collides with something.
            !world.noCollision(player, player.boundingBox.deflate(COLLISION_INSET)) ->
                labels.add(TextLabel("Phase", DANGER_COLOR))
            // Hole is only checked when the player is neither burrowed nor phasing.
            isInHole(world, bodyCell) -> labels.add(TextLabel("Hole", WARNING_COLOR))
        }

        // Derived from the AABB, not the entity's pose.
        if (player.bbHeight < 1.0f && !player.isInWater) {
            labels.add(TextLabel("Crawl", CAUTION_COLOR))
        }
        if (player.isUsingItem && player.useItem.useAnimation == ItemUseAnimation.EAT) {
            labels.add(TextLabel("Eat", CAUTION_COLOR))
        }
    }

    /**
     * Uses the overall bounds of the block's collision shape in the body cell, tested against the
     * player's box shrunk by COLLISION_INSET. An empty shape never counts.
     */
    private fun isBurrowed(world: Level, player: AbstractClientPlayer, bodyCell: BlockPos): Boolean {
        val shape = world.getBlockState(bodyCell).getCollisionShape(world, bodyCell)
        return !shape.isEmpty && shape.bounds().move(bodyCell).intersects(player.boundingBox.deflate(COLLISION_INSET))
    }

    /**
     * True only when the block below the given cell and all four horizontal neighbours pass
     * SafeSpots.isBlastResistant. renderTag passes the body cell, not the exact feet position.
     */
    private fun isInHole(world: Level, feet: BlockPos): Boolean {
        val floor = world.getBlockState(feet.below())
        if (!SafeSpots.isBlastResistant(floor)) return false
        for (side in Direction.Plane.HORIZONTAL) {
            if (!SafeSpots.isBlastResistant(world.getBlockState(feet.relative(side)))) return false
        }
        return true
    }

    /**
     * Maps latency to colour: under 100 gets WARNING_COLOR, 100 to 249 gets CAUTION_COLOR, and 250
     * or more gets DANGER_COLOR.
     */
    private fun healthColor(ping: Int): Int = when {
        ping < 100 -> WARNING_COLOR
        ping < 250 -> CAUTION_COLOR
        else -> DANGER_COLOR
    }

    /**
     * Returns null for an empty main hand or a blank hover name, and then no name plate is
     * reserved.
     */
    private fun getHeldItemName(player: AbstractClientPlayer): String? {
        val stack = player.mainHandItem
        if (stack.isEmpty) return null
        val name = stack.hoverName.string
        return name.ifBlank { null }
    }

    /**
     * The colour comes from the rarity's legacy format. No colour, or pure white, falls back to
     * DEFAULT_ITEM_COLOR; anything else is made fully opaque.
     */
    private fun getHeldItemColor(player: AbstractClientPlayer): Int {
        val legacy = TextColor.fromLegacyFormat(player.mainHandItem.rarity.color()) ?: return DEFAULT_ITEM_COLOR
        val rgb = legacy.value
        if (rgb == WHITE_RGB_MASK) return DEFAULT_ITEM_COLOR
        return (255 shl 24) or rgb
    }

    /**
     * Needs the player's tab-list entry. Game modes other than the three listed give no tag.
     */
    private fun getGameModeTag(player: AbstractClientPlayer): String? {
        val connection = mc.connection ?: return null
        val entry = connection.getPlayerInfo(player.uuid) ?: return null
        return when (entry.gameMode) {
            GameType.SURVIVAL -> "[S]"
            GameType.CREATIVE -> "[C]"
            GameType.ADVENTURE -> "[A]"
            else -> null
        }
    }

    /**
     * Column order is main hand, helmet, chestplate, leggings, boots, then off hand, up to six
     * stacks. Empty slots are skipped, so the later columns shift left.
     */
    private fun collectItems(player: AbstractClientPlayer) {
        itemStacks.clear()
        itemNames.clear()
        if (!items.value) return
        if (held.value) {
            val stack = player.mainHandItem
            if (!stack.isEmpty) {
                addItem(stack)
            }
        }
        if (armour.value) {
            for (slot in ARMOUR_SLOTS) {
                val stack = player.getItemBySlot(slot)
                if (!stack.isEmpty) {
                    addItem(stack)
                }
            }
        }
        if (offhand.value) {
            val stack = player.offhandItem
            if (!stack.isEmpty) {
                addItem(stack)
            }
        }
    }

    /**
     * Adding to both lists together keeps itemNames aligned with itemStacks.
     */
    private fun addItem(stack: ItemStack) {
        itemStacks.add(stack)
        itemNames.add(if (enchants.value) getEnchantText(stack) else "")
    }

    /**
     * Joins short names with spaces and appends the level when it is above 1, e.g. "P4 U3 M". The
     * length check runs after each append, so text can pass ENCHANT_MAX_CHARS: adding "Th3" to
     * that example gives 11 characters before it stops.
     */
    private fun getEnchantText(stack: ItemStack): String {
        val tags = stack.get(DataComponents.ENCHANTMENTS) ?: return ""
        val builder = StringBuilder()
        for (entry in tags.entrySet()) {
            val holder = entry.key
            val level = entry.intValue
            if (builder.isNotEmpty()) builder.append(' ')
            builder.append(getEnchantShortName(holder))
            if (level > 1) builder.append(level)
            if (builder.length >= ENCHANT_MAX_CHARS) break
        }
        return builder.toString()
    }

    /**
     * Returns null when there is no connection or tab-list entry, or when the reported latency is
     * 0 or less.
     */
    private fun getLatency(player: AbstractClientPlayer): Int? {
        val connection = mc.connection ?: return null
        val entry = connection.getPlayerInfo(player.uuid) ?: return null
        return entry.latency.takeIf { it > 0 }
    }

    /**
     * lastTime marks the last frame the trail matched health. A rise snaps up at once. A drop
     * holds for DAMAGE_TRAIL_HOLD_MS, then each frame moves the trail toward health by a growing
     * fraction. For example, 20 to 12 with 420 ms elapsed gives progress 0.5 and a trail of 16.
     * Once the trail is within POSITION_EPSILON of health, lastTime restarts.
     */
    private fun smoothHealth(player: AbstractClientPlayer, health: Float): Float {
        val now = System.currentTimeMillis()
        val tracker = healthTrackers.getOrPut(player.uuid) { HealthTracker(health, now) }

        // Increase immediately (regen / absorption snap in)
        if (health > tracker.lastHealth) {
            tracker.lastHealth = health
            tracker.lastTime = now
            return health
        }

        // Decrease with a hold-then-fall animation.
        if (health < tracker.lastHealth - POSITION_EPSILON) {
            val elapsed = now - tracker.lastTime
            if (elapsed > DAMAGE_TRAIL_HOLD_MS) {
                val progress = (elapsed - DAMAGE_TRAIL_HOLD_MS) / DAMAGE_TRAIL_FALL_MS.toFloat()
                tracker.lastHealth = (tracker.lastHealth - (tracker.lastHealth - health) * progress.coerceIn(0f, 1f))
                    .coerceAtLeast(health)
                if (tracker.lastHealth <= health + POSITION_EPSILON) {
                    tracker.lastTime = now
                }
            } else {
                return tracker.lastHealth
            }
        } else {
            // Within the epsilon, or exactly equal, the trail syncs and the hold timer restarts.
            tracker.lastHealth = health
            tracker.lastTime = now
        }
        return tracker.lastHealth
    }

    /**
     * Scales linearly from 1 near the camera to minScale at the edge of the range. FULL_ALPHA acts
     * as the upper cap of 1. For example, closeness 0.5 with a minimum of 0.7 gives 0.85.
     */
    private fun scaleForDistance(closeness: Double): Float {
        val raw = 1.0 - closeness * (1.0 - minScale.value)
        return raw.toFloat().coerceIn(minScale.value, FULL_ALPHA)
    }

    /**
     * Above one half, it blends between CAUTION_COLOR and WARNING_COLOR with t = (percent - 0.5) *
     * 2, e.g. 0.75 gives t = 0.5. At or below one half, it blends between DANGER_COLOR and
     * CAUTION_COLOR with t = percent * 2.
     */
    private fun durabilityColor(percent: Float): Int {
        return if (percent > 0.5f) {
            ShapeRenderer.lerpColor(CAUTION_COLOR, WARNING_COLOR, (percent - 0.5f) * 2.0f)
        } else {
            ShapeRenderer.lerpColor(DANGER_COLOR, CAUTION_COLOR, percent * 2.0f)
        }
    }

    private fun withAlpha(color: Int, alpha: Float): Int = ShapeRenderer.withAlphaScaled(color, alpha)

    /**
     * Rounds to tenths and clamps negatives to zero, e.g. 36.46 becomes 365 tenths, shown as
     * "36.5".
     */
    private fun formatHealth(health: Float): String {
        val total = (health.coerceAtLeast(0.0f) * 10.0f).roundToInt()
        val whole = total / 10
        val part = total % 10
        return "$whole.$part"
    }

    /**
     * Returns "?" when the holder has no key. Ids in SHORT_ENCHANT_NAMES use the table; any other
     * id shows its first two characters with the first one upper-cased, e.g. "abc_def" becomes
     * "Ab".
     */
    private fun getEnchantShortName(entry: Holder<Enchantment>): String {
        val path = entry.unwrapKey().orElse(null)?.identifier()?.path ?: return "?"
        return SHORT_ENCHANT_NAMES[path]
            ?: path
                .take(2)
                .let { prefix ->
                    if (prefix.isEmpty()) {
                        prefix
                    } else {
                        prefix[0].toString().uppercase() + prefix.substring(1)
                    }
                }
    }

    /**
     * lastHealth is the value shown by the damage trail, which can lag behind the real health.
     */
    private class HealthTracker(var lastHealth: Float, var lastTime: Long)
    private class TextLabel(val text: String, val color: Int)

    companion object {
        const val GROUP_GENERAL = "General"
        const val GROUP_INFO = "Info"
        const val GROUP_ITEMS = "Items"
        const val GROUP_LOOK = "Look"

        private const val FULL_ALPHA = 1.0f
        /**
         * A fraction of the squared range, matching how closeness is computed.
         */
        private const val FADE_START_FRACTION = 0.6
        private const val DAMAGE_TRAIL_HOLD_MS = 220L
        private const val DAMAGE_TRAIL_FALL_MS = 400L
        private const val PANEL_CORNER_RADIUS = 4
        private const val ITEM_SLOT_SIZE = 16
        private const val ITEM_SLOT_GAP = 3
        private const val MIN_PANEL_WIDTH = 46
        private const val NAME_PADDING = 2
        private const val SMALL_TEXT_SCALE = 0.85f
        private const val ENCHANT_TEXT_SCALE = 0.55f
        private const val DURABILITY_TEXT_SCALE = 0.75f
        private const val BORDER_THIN = 1
        private const val MARK_WIDTH = 1
        private const val BAR_HEIGHT = 3
        private const val TEXT_LINE_GAP = 2
        /**
         * A soft limit that getEnchantText checks after each append.
         */
        private const val ENCHANT_MAX_CHARS = 9
        private const val PLAYER_BOX_PROBE_OFFSET = 0.2
        private const val COLLISION_INSET = 0.05
        /**
         * Used as the tolerance in smoothHealth when comparing health values.
         */
        private const val POSITION_EPSILON = 0.01f

        private const val PANEL_SHADOW_COLOR = 0x66000000
        private const val BAR_TRACK_COLOR = 0xCC101018.toInt()
        private const val DAMAGE_TRAIL_COLOR = 0xCCFFFFFF.toInt()
        private const val ABSORPTION_COLOR = 0xFFFFEFB8.toInt()
        private const val ABSORPTION_MARK_COLOR = 0xE6080810.toInt()
        private const val NEUTRAL_TEXT_COLOR = 0xFFBFC4D0.toInt()
        private const val DEFAULT_ITEM_COLOR = 0xFFD6DAE4.toInt()
        private const val ENCHANT_TEXT_COLOR = 0xFF9AA2B4.toInt()
        private const val POPS_COLOR = 0xFFFFC94D.toInt()
        private const val WARNING_COLOR = 0xFF5FE87A.toInt()
        private const val CAUTION_COLOR = 0xFFFFD34D.toInt()
        private const val DANGER_COLOR = 0xFFFF5252.toInt()
        /**
         * Compared with a rarity's RGB so that white falls back to DEFAULT_ITEM_COLOR.
         */
        private const val WHITE_RGB_MASK = 0xFFFFFF

        /**
         * Sized as the widest percent label, so columns fit any durability text.
         */
        private const val PERCENT_SAMPLE_TEXT = "100%"

        /**
         * The order in which armour columns appear, between the main hand and off hand.
         */
        private val ARMOUR_SLOTS = arrayOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)

        private val STYLE_NAMES = listOf("Delicate", "Flat")
        /**
         * Indices into STYLE_NAMES.
         */
        private const val STYLE_DELICATE = 0
        private const val STYLE_FLAT = 1

        private val DURABILITY_STYLE_NAMES = listOf("Percent", "Bar", "Both")
        /**
         * Indices into DURABILITY_STYLE_NAMES. Index 2, Both, has no constant and is matched
         * through the != checks in renderTag.
         */
        private const val DURABILITY_PERCENT = 0
        private const val DURABILITY_BAR = 1

        /**
         * Keys are enchantment id paths; any id not listed falls back to a two-letter prefix in
         * getEnchantShortName.
         */
        private val SHORT_ENCHANT_NAMES = mapOf(
            "protection" to "P",
            "fire_protection" to "FP",
            "blast_protection" to "BP",
            "projectile_protection" to "PP",
            "feather_falling" to "FF",
            "thorns" to "Th",
            "respiration" to "Re",
            "aqua_affinity" to "Aq",
            "depth_strider" to "DS",
            "frost_walker" to "FW",
            "sharpness" to "S",
            "smite" to "Sm",
            "bane_of_arthropods" to "BoA",
            "knockback" to "KB",
            "fire_aspect" to "FA",
            "looting" to "Lo",
            "sweeping_edge" to "SE",
            "efficiency" to "E",
            "silk_touch" to "ST",
            "fortune" to "F",
            "unbreaking" to "U",
            "mending" to "M",
            "power" to "Pw",
            "punch" to "Pu",
            "flame" to "Fl",
            "infinity" to "In",
            "riptide" to "Ri",
            "loyalty" to "Ly",
            "channeling" to "Ch",
            "impaling" to "Im",
            "soul_speed" to "SS",
            "swift_sneak" to "Sn",
            "curse_of_vanishing" to "Van",
            "curse_of_binding" to "Bnd",
            "wind_burst" to "WB",
            "density" to "D",
            "breach" to "Br"
        )
    }
}
