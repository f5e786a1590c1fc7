/*
 * Draws a heads-up panel above each player within range, showing their name, stats, health bar and
 * equipment. The panel is projected from world space to the screen, and each frame it is handled
 * by the RenderHudEvent handler registered in onEnable. render picks and sorts the players, then
 * calls draw for each one. draw fills the shared item and enchant buffers and the stat buffer,
 * measures every row, and stacks the label, percentages, item icons, enchant tags and panel inside
 * one scaled pose. The per-player ghost health used by the damage trail lives in a UUID map that
 * is cleared on disable and on reset.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.ResetReason
import dev.delicate.event.events.RenderHudEvent
import dev.delicate.friend.FriendManager
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.CameraState
import dev.delicate.render.ColorSource
import dev.delicate.render.Render2D
import dev.delicate.util.combat.CombatManager
import dev.delicate.util.combat.Holes
import dev.delicate.util.entity.PopTracker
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
import net.minecraft.world.phys.Vec3
import java.util.HashMap
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Draws a panel over each nearby player's head with their gear, health and stats.
 */
class Nametags : Module(
    "Nametags",
    "Gear, durability, health, pops and ping over players' heads",
    Category.RENDER,
    0
) {

    companion object {
        const val PAGE_GENERAL = "General"
        const val PAGE_INFO = "Info"
        const val PAGE_ITEMS = "Items"
        const val PAGE_LOOK = "Look"

        private val ARMOR_SLOTS = arrayOf(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        )

        /**
         * These are indices into DURABILITY_STYLES. Index 2 ("Both") has no constant because draw
         * only tests against PERCENT and BAR, and 2 matches neither, so it turns on both the
         * percentage and the bar.
         */
        private val DURABILITY_STYLES = listOf("Percent", "Bar", "Both")
        private const val DURABILITY_PERCENT = 0
        private const val DURABILITY_BAR = 1

        /**
         * Indices into STYLES. drawPanel only checks for STYLE_FLAT, so any other value gets the
         * rounded, shadowed look.
         */
        private val STYLES = listOf("Delicate", "Flat")
        private const val STYLE_DELICATE = 0
        private const val STYLE_FLAT = 1

        private const val PAD = 3
        private const val GAP = 4
        private const val STAT_GAP = 4
        private const val ROW_GAP = 2
        private const val BAR_GAP = 2
        private const val BAR_HEIGHT = 3
        private const val BAR_RADIUS = 1
        private const val RADIUS = 4

        /**
         * Width and height of an item icon in pixels. This is also the starting width of each item
         * cell before it is widened to fit percentages.
         */
        private const val ITEM = 16
        private const val ITEM_GAP = 3
        private const val WIDEST_PERCENT = "100%"
        private const val WHITE_RGB = 0xFFFFFF

        private const val MIN_WIDTH = 46

        // Held item label, drawn smaller than the name.
        private const val LABEL_SCALE = 0.85f
        // Space under the held item label.
        private const val LABEL_GAP = 2

        private const val PERCENT_SCALE = 0.75f
        private const val PERCENT_GAP = 1

        private const val ENCHANT_SCALE = 0.55f
        private const val ENCHANT_GAP = 1
        /**
         * enchantTag stops adding entries once the tag reaches this many characters. The check
         * runs after each append, so a tag can run past it: "P4 U3 M" is 7 characters, and adding
         * " FP2" gives 11 before the loop breaks.
         */
        private const val ENCHANT_CHARS = 9

        /**
         * Fade begins at this share of the squared range. At a fraction of 0.8, alpha is (1 - 0.8)
         * / (1 - 0.6) = 0.5.
         */
        private const val FADE_START = 0.6

        /**
         * The ghost stays at the old health for the hold time, then spends the drain time closing
         * the gap to live health.
         */
        private const val GHOST_HOLD_MS = 220L
        private const val GHOST_DRAIN_MS = 400L

        private const val SHADOW = 0x66000000
        private const val BAR_TRACK = 0xCC101018.toInt()

        private const val GHOST = 0xCCFFFFFF.toInt()

        private const val ABSORPTION = 0xFFFFEFB8.toInt()
        private const val BAR_SPLIT = 0xE6080810.toInt()
        /**
         * Width, in pixels, of the dark divider drawn before the absorption segment.
         */
        private const val SPLIT = 1

        private const val STATS_GREY = 0xFFBFC4D0.toInt()
        private const val LABEL_GREY = 0xFFD6DAE4.toInt()
        private const val POP_GOLD = 0xFFFFC94D.toInt()
        private const val ENCHANT_GREY = 0xFF9AA2B4.toInt()

        private const val HEALTH_HIGH = 0xFF5FE87A.toInt()
        private const val HEALTH_MID = 0xFFFFD34D.toInt()
        private const val HEALTH_LOW = 0xFFFF5252.toInt()

        /**
         * The feet block is sampled this far above the player's y. A player whose y sits just
         * under a whole number, such as 63.9, is then placed in block 64, the one their body
         * occupies.
         */
        private const val FEET_LIFT = 0.2
        private const val CRAWL_HEIGHT = 1f
        /**
         * The player's box is shrunk by this much before the overlap tests, so merely touching a
         * neighbouring block's face does not count as being inside it.
         */
        private const val BURROW_SLACK = 0.05

        /**
         * Keys are the path part of an enchantment's registry id. Ids not listed here fall back in
         * shortName to their first two letters, with the first one capitalised.
         */
        private val ENCHANT_SHORT_NAMES = mapOf(
            "protection" to "P", "fire_protection" to "FP", "blast_protection" to "BP",
            "projectile_protection" to "PP", "feather_falling" to "FF", "thorns" to "Th",
            "respiration" to "Re", "aqua_affinity" to "Aq", "depth_strider" to "DS",
            "frost_walker" to "FW", "sharpness" to "S", "smite" to "Sm",
            "bane_of_arthropods" to "BoA", "knockback" to "KB", "fire_aspect" to "FA",
            "looting" to "Lo", "sweeping_edge" to "SE", "efficiency" to "E",
            "silk_touch" to "ST", "fortune" to "F", "unbreaking" to "U", "mending" to "M",
            "power" to "Pw", "punch" to "Pu", "flame" to "Fl", "infinity" to "In",
            "riptide" to "Ri", "loyalty" to "Ly", "channeling" to "Ch", "impaling" to "Im",
            "soul_speed" to "SS", "swift_sneak" to "Sn",
            "curse_of_vanishing" to "Van", "curse_of_binding" to "Bnd",
            "wind_burst" to "WB", "density" to "D", "breach" to "Br"
        )
    }

    // General
    val page = pages(PAGE_GENERAL, PAGE_INFO, PAGE_ITEMS, PAGE_LOOK)
    /**
     * Range in blocks. render squares it once and compares it with squared distances from the
     * camera.
     */
    val range = int("Range", "How far away a tag still shows, in blocks", 96, 8, 256).on(page, PAGE_GENERAL)
    val scale = float("Scale", "Tag size", 1.15f, 0.4f, 3f).on(page, PAGE_GENERAL)
    val distanceScaling = bool("Shrink With Distance", "Make far tags smaller so near ones stand out", true).on(page, PAGE_GENERAL)
    /**
     * Only shown while distance scaling is on. It is the lower clamp in shrink.
     */
    val minScale = float("Min Scale", "Smallest a far tag gets", 0.7f, 0.2f, 1f).on(page, PAGE_GENERAL) { distanceScaling.value }
    val fade = bool("Fade", "Fade tags out toward the edge of the range", true).on(page, PAGE_GENERAL)
    val self = bool("Self", "Show a tag over yourself. Third person only, by nature", false).on(page, PAGE_GENERAL)
    val invisible = bool("Invisible", "Tag players under invisibility too", true).on(page, PAGE_GENERAL)
    val style = enum("Style", STYLES, STYLE_DELICATE, "Delicate: a rounded panel with a shadow. Flat: a square panel with a hairline border").on(page, PAGE_GENERAL)

    // Info
    val health = bool("Health", "Health value beside the name", true).on(page, PAGE_INFO)
    /**
     * Index 0 prints whole points. Any other index goes through oneDecimal.
     */
    val healthFormat = enum("Health Format", listOf("Whole", "Decimal"), 0, "36, or 36.5: health and absorption together").on(page, PAGE_INFO) { health.value }
    val gameMode = bool("Game Mode", "[S], [C] or [A] for survival, creative or adventure", true).on(page, PAGE_INFO)
    val entityId = bool("Entity ID", "The player's entity id, for commands and debugging", false).on(page, PAGE_INFO)
    val healthBar = bool("Health Bar", "A bar under the name", true).on(page, PAGE_INFO)
    val absorption = bool("Absorption", "Show absorption on the end of the bar", true).on(page, PAGE_INFO) { healthBar.value }
    val drain = bool("Damage Trail", "Leave a draining ghost where health was", true).on(page, PAGE_INFO) { healthBar.value }
    val distance = bool("Distance", "How far away they are", true).on(page, PAGE_INFO)
    val ping = bool("Ping", "Their latency, in milliseconds", true).on(page, PAGE_INFO)
    val pops = bool("Pops", "How many totems they have popped", true).on(page, PAGE_INFO)
    val status = bool("Status", "Burrow when they stand inside a block, Phase when they are part way into a wall, Hole when blast-proof blocks ring their feet, Crawl when they cannot stand up, Eat while they eat", true).on(page, PAGE_INFO)

    // Items
    val items = bool("Items", "Armour and held items", true).on(page, PAGE_ITEMS)
    val armor = bool("Armour", "The four armour slots", true).on(page, PAGE_ITEMS) { items.value }
    val held = bool("Held", "Main hand", true).on(page, PAGE_ITEMS) { items.value }
    val offhand = bool("Offhand", "Off hand", true).on(page, PAGE_ITEMS) { items.value }
    val itemName = bool("Item Name", "Name the item in their main hand above the gear", true).on(page, PAGE_ITEMS) { items.value }
    val durability = bool("Durability", "How worn each piece is", true).on(page, PAGE_ITEMS) { items.value }
    val durabilityStyle = enum("Durability Style", DURABILITY_STYLES, DURABILITY_PERCENT, "A percentage above each piece, a wear bar under it, or both").on(page, PAGE_ITEMS) { items.value && durability.value }
    val enchants = bool("Enchants", "Short enchantment tags under each piece", true).on(page, PAGE_ITEMS) { items.value }

    // Look
    val background = bool("Background", "Draw the panel behind the name", true).on(page, PAGE_LOOK)
    val border = bool("Border", "Outline the panel", true).on(page, PAGE_LOOK) { background.value }
    val friendBorder = bool("Friend Border", "Outline a friend's panel in the friend colour", true).on(page, PAGE_LOOK) { background.value }
    val targetAccent = bool("Target Accent", "Light up the panel of your current target", true).on(page, PAGE_LOOK)

    val nameColor = color("Name Color", default = ModColor(255, 255, 255, 255)).on(page, PAGE_LOOK)
    val friendColor = color("Friend Color", default = ModColor(95, 235, 140, 255), source = ColorSource.FRIEND).on(page, PAGE_LOOK)
    val targetColor = color("Target Color", default = ModColor(150, 110, 255, 255), source = ColorSource.TARGET).on(page, PAGE_LOOK)
    val bgColor = color("Background Color", default = ModColor(10, 10, 18, 190)).on(page, PAGE_LOOK)
    val borderColor = color("Border Color", default = ModColor(60, 45, 110, 200)).on(page, PAGE_LOOK)

    // Reused every frame
    private val targets = ArrayList<AbstractClientPlayer>(16)
    /**
     * Output slot for CameraState.project: screen x at index 0 and screen y at index 1.
     */
    private val projected = FloatArray(2)
    private val itemBuffer = ArrayList<ItemStack>(6)
    private val enchantBuffer = ArrayList<String>(6)
    // One stat, one coloured run.
    private class Stat(val text: String, val color: Int)
    private val statBuffer = ArrayList<Stat>(6)
    /**
     * Width of one item cell, set by draw on every tag. drawPercents, drawItems and drawEnchants
     * read it back, so they must run after draw has set it for the same player.
     */
    private var cell = ITEM

    // Damage trail state, one per player.
    private class Ghost(var health: Float, var at: Long)
    /**
     * Keyed by player UUID. Entries are created in ghostFor and stay until onDisable or onReset
     * clears the whole map.
     */
    private val ghosts = HashMap<UUID, Ghost>()

    /**
     * farthestFirst reads this field, so render must set it before sorting.
     */
    private var sortOrigin: Vec3 = Vec3.ZERO
    /**
     * Compares b against a, which gives descending squared distance: the farthest player comes
     * first.
     */
    private val farthestFirst = Comparator<AbstractClientPlayer> { a, b ->
        b.distanceToSqr(sortOrigin).compareTo(a.distanceToSqr(sortOrigin))
    }

    override fun onEnable() {
        onEvent<RenderHudEvent> { render(it.context) }
    }

    override fun onDisable() = ghosts.clear()
    override fun onReset(reason: ResetReason) = ghosts.clear()

    /**
     * The whole pass is skipped when there is no level, no local player or no valid captured
     * camera. Both the filtering and the projection use the camera position, not the player's
     * position.
     */
    private fun render(context: GuiGraphicsExtractor) {
        val world = mc.level ?: return
        val me = mc.player ?: return
        // Project on the frame's captured camera state.
        if (!CameraState.valid) return
        val font = mc.font
        val camPos = CameraState.cameraPos
        val tickDelta = CameraState.tickDelta
        val screenW = mc.window.guiScaledWidth
        val screenH = mc.window.guiScaledHeight

        val limit = range.value.toDouble()
        val limitSq = limit * limit

        targets.clear()
        for (player in world.players()) {
            // The local player is only tagged when Self is on and the camera is not in first
            // person.
            if (player === me && !showSelf()) continue
            if (!player.isAlive || player.isSpectator) continue
            if (player.isInvisible && !invisible.value) continue
            // Range is measured from the camera, so in third person it differs from the distance
            // to your own body.
            if (player.distanceToSqr(camPos) > limitSq) continue
            targets.add(player)
        }
        if (targets.isEmpty()) return

        // Farthest first, so near panels paint over far ones.
        sortOrigin = camPos
        targets.sortWith(farthestFirst)

        for (player in targets) {
            val pos = player.getPosition(tickDelta)
            val x = (pos.x - camPos.x).toFloat()
            // The anchor sits 0.35 blocks above the top of the interpolated bounding box. This is
            // the point the panel's bottom edge is centred on.
            val y = (pos.y - camPos.y).toFloat() + player.bbHeight + 0.35f
            val z = (pos.z - camPos.z).toFloat()
            // Players whose anchor CameraState.project does not map onto the screen are skipped.
            if (!CameraState.project(x, y, z, screenW, screenH, projected)) continue
            // both distances squared
            draw(
                context,
                font,
                player,
                projected[0],
                projected[1],
                player.distanceToSqr(camPos),
                me.distanceToSqr(player),
                limitSq
            )
        }
    }

    private fun draw(
        context: GuiGraphicsExtractor,
        font: Font,
        player: AbstractClientPlayer,
        sx: Float,
        sy: Float,
        cameraSq: Double,
        playerSq: Double,
        limitSq: Double
    ) {
        // Example: with a range of 96, limitSq is 9216. A player 80 blocks from the camera gives
        // 6400 / 9216 ≈ 0.694, so alpha is (1 - 0.694) / 0.4 ≈ 0.76.
        val fraction = (cameraSq / limitSq).coerceIn(0.0, 1.0)
        val alpha = if (!fade.value || fraction < FADE_START) {
            1f
        } else {
            ((1.0 - fraction) / (1.0 - FADE_START)).toFloat()
        }
        // Tags that are almost fully transparent are not built at all.
        if (alpha <= 0.02f) return
        val size = scale.value * (if (distanceScaling.value) shrink(fraction) else 1f)

        // Rebuilt per frame.
        collectItems(player)
        val uuid = player.uuid
        val friend = FriendManager.isFriend(uuid)
        val isTarget = targetAccent.value && CombatManager.isTarget(player)

        val label = if (itemName.value) heldItemName(player) else null
        // The label is drawn at LABEL_SCALE, so its width and height are scaled and rounded to
        // match the row layout.
        val labelW = if (label == null) 0 else (fontWidth(font, label) * LABEL_SCALE).roundToInt()
        val labelH = if (label == null) 0 else (font.lineHeight * LABEL_SCALE).roundToInt() + LABEL_GAP

        // "Percent" shows only the text, "Bar" shows only the bar, and "Both" satisfies both
        // tests.
        val showPercent = durability.value && durabilityStyle.value != DURABILITY_BAR
        val showBar = durability.value && durabilityStyle.value != DURABILITY_PERCENT
        val hasWear = itemBuffer.any { it.maxDamage > 0 }
        // The percentage row is only reserved when at least one collected item can take damage.
        val percentH = if (showPercent && hasWear) (font.lineHeight * PERCENT_SCALE).roundToInt() + PERCENT_GAP else 0
        // cells widen to fit the widest percentage
        cell = if (percentH > 0) maxOf(ITEM, (fontWidth(font, WIDEST_PERCENT) * PERCENT_SCALE).roundToInt()) else ITEM
        // Cells are spaced by ITEM_GAP with no gap after the last one. Six items in 16-pixel cells
        // give 6 * 19 - 3 = 111.
        val itemsW = if (itemBuffer.isEmpty()) 0 else itemBuffer.size * (cell + ITEM_GAP) - ITEM_GAP
        // item icons are sixteen pixels tall
        val itemsH = if (itemBuffer.isEmpty()) 0 else ITEM
        val enchantH = if (!enchants.value || itemBuffer.isEmpty()) 0
            else (font.lineHeight * ENCHANT_SCALE).roundToInt() + ENCHANT_GAP
        val gearGap = if (itemBuffer.isEmpty()) 0 else 2

        val name = displayName(player)
        val nameWidth = fontWidth(font, name)
        val hp = player.health + player.absorptionAmount
        val stats = statsFor(player, playerSq, hp)
        var statsWidth = 0
        // Each stat counts its width plus one STAT_GAP. Adding GAP - STAT_GAP then adjusts for the
        // gap between the name and the first stat. For n stats this gives the widths plus 4n,
        // which matches how drawPanel advances statX.
        for (it in stats) statsWidth += fontWidth(font, it.text) + STAT_GAP
        if (stats.isNotEmpty()) statsWidth += GAP - STAT_GAP

        // MIN_WIDTH stops a short name with no stats from producing a tiny panel.
        val rowW = maxOf(nameWidth + statsWidth, MIN_WIDTH)
        val panelW = rowW + PAD * 2
        val panelH = PAD * 2 + font.lineHeight + (if (healthBar.value) ROW_GAP + BAR_HEIGHT else 0)
        // The block is as wide as its widest line.
        val blockW = maxOf(panelW, itemsW, labelW)
        // The block height is the sum of every stacked row. The translate below uses it to lift
        // the block so that its bottom edge rests on the anchor.
        val blockH = labelH + percentH + itemsH + enchantH + gearGap + panelH

        // Translate to the projected point, scale, then shift by half the width and the full
        // height. Everything after that uses unscaled block coordinates from the top-left corner,
        // and popMatrix undoes all of it.
        val pose = context.pose()
        pose.pushMatrix()
        pose.translate(sx, sy)
        pose.scale(size, size)
        pose.translate(-blockW / 2f, -blockH.toFloat())

        // The rows are stacked from the top in this order: label, percentages, icons, enchant
        // tags, gear gap, then the panel.
        var y = 0
        if (label != null) {
            val labelX = (blockW - labelW) / 2f
            scaledText(context, font, label, labelX, y.toFloat(), LABEL_SCALE, scaled(labelArgb(player), alpha))
            y += labelH
        }

        val itemsX = (blockW - itemsW) / 2
        if (percentH > 0) {
            drawPercents(context, font, itemsX, y, alpha)
            y += percentH
        }
        if (itemBuffer.isNotEmpty()) {
            drawItems(context, font, itemsX, y, showBar, alpha)
            y += ITEM
            if (enchantH > 0) {
                drawEnchants(context, font, itemsX, y, alpha)
                y += enchantH
            }
            y += gearGap
        }

        drawPanel(
            context, font, player, (blockW - panelW) / 2, y, panelW, panelH,
            rowW, name, nameWidth, stats, friend, isTarget, alpha
        )

        pose.popMatrix()
    }

    // Background, name, stats and health bar of one tag.
    private fun drawPanel(
        context: GuiGraphicsExtractor,
        font: Font,
        player: AbstractClientPlayer,
        x: Int,
        y: Int,
        panelW: Int,
        panelH: Int,
        rowW: Int,
        name: String,
        nameWidth: Int,
        stats: List<Stat>,
        friend: Boolean,
        isTarget: Boolean,
        alpha: Float
    ) {
        // With the background off, no shadow, fill or outline is drawn, even for friends or
        // targets.
        if (background.value) {
            val flat = style.value == STYLE_FLAT
            val radius = if (flat) 0 else RADIUS
            if (!flat) {
                // soft round shadow for the Delicate style
                Render2D.roundedShadow(
                    context, x - 1, y - 1, x + panelW + 1, y + panelH + 1, RADIUS,
                    scaled(SHADOW, alpha)
                )
            }
            Render2D.roundedRect(
                context, x, y, x + panelW, y + panelH, radius, scaled(bgColor.value.argb, alpha)
            )
            // The outline appears when Border is on, or for a friend when Friend Border is on. Its
            // colour is the target colour first, then the friend colour, then the border colour.
            if (border.value || (friend && friendBorder.value)) {
                val edge = when {
                    isTarget -> targetColor.value.argb
                    friend && friendBorder.value -> friendColor.value.argb
                    else -> borderColor.value.argb
                }
                Render2D.roundedOutline(
                    context, x, y, x + panelW, y + panelH, radius, scaled(edge, alpha)
                )
            }
        }

        val textX = x + PAD
        var textY = y + PAD
        // The name checks friend before target, the reverse of the border. A friend who is also
        // the target gets a friend-coloured name and a target-coloured outline.
        val nameArgb = scaled(
            when {
                friend -> friendColor.value.argb
                isTarget -> targetColor.value.argb
                else -> nameColor.value.argb
            },
            alpha
        )
        drawFontShadow(context, font, name, textX, textY, nameArgb)

        // Stats start one STAT_GAP after the name and are drawn in the order statsFor added them.
        var statX = textX + nameWidth + STAT_GAP
        for (stat in stats) {
            drawFontShadow(context, font, stat.text, statX, textY, scaled(stat.color, alpha))
            statX += fontWidth(font, stat.text) + STAT_GAP
        }
        textY += font.lineHeight

        if (healthBar.value) drawHealthBar(context, player, textX, textY + ROW_GAP, rowW, alpha)
    }

    // Defers to NameProtect when it covers nametags.
    private fun displayName(player: AbstractClientPlayer): String {
        val real = player.name.string
        // The real name is used when NameProtect cannot be found or does not cover nametags.
        val protect = ModuleManager.getModule(NameProtect::class.java) ?: return real
        if (!protect.nametags.value) return real
        return protect.displayName(player.uuid, real)
    }

    private fun showSelf(): Boolean = self.value && !mc.options.cameraType.isFirstPerson

    private fun drawHealthBar(
        context: GuiGraphicsExtractor,
        player: AbstractClientPlayer,
        x: Int,
        y: Int,
        width: Int,
        alpha: Float
    ) {
        // Max health is kept at 1 or more, so the divisions below never divide by zero.
        val max = player.maxHealth.coerceAtLeast(1f)
        val live = player.health.coerceIn(0f, max)
        val extra = if (absorption.value) player.absorptionAmount else 0f

        Render2D.roundedRect(
            context, x, y, x + width, y + BAR_HEIGHT, BAR_RADIUS,
            scaled(BAR_TRACK, alpha)
        )

        // The ghost goes in first, so live health paints over it.
        val ghost = ghostFor(player, live)
        // The ghost is only drawn when it is above live health, so a pale strip shows the recent
        // loss past the end of the live bar.
        if (drain.value && ghost > live) {
            val ghostW = (width * (ghost / max)).roundToInt().coerceIn(0, width)
            Render2D.roundedRect(
                context, x, y, x + ghostW, y + BAR_HEIGHT, BAR_RADIUS,
                scaled(GHOST, alpha)
            )
        }
        val liveW = (width * (live / max)).roundToInt().coerceIn(0, width)
        if (liveW > 0) {
            Render2D.roundedRect(
                context, x, y, x + liveW, y + BAR_HEIGHT, BAR_RADIUS,
                scaled(healthArgb(live / max), alpha)
            )
        }
        if (extra > 0f) {
            // Absorption starts where live health ends, pulled left if it would run
            // off the bar, with a thin split before it.
            val absorbedW = (width * (extra / max)).roundToInt().coerceIn(1, width)
            // Example: width 60, max 20, live 20 gives liveW 60. Absorption 4 gives absorbedW 12,
            // so split = min(x + 60, x + 48) = x + 48 and the segment overlaps the end of the live
            // bar.
            val split = minOf(x + liveW, x + width - absorbedW)
            Render2D.rect(context, split, y, split + SPLIT, y + BAR_HEIGHT, scaled(BAR_SPLIT, alpha))
            // The right edge works out to split + absorbedW, which can reach x + width but never
            // goes past it.
            Render2D.roundedRect(
                context, split + SPLIT, y, x + split - x + absorbedW, y + BAR_HEIGHT, BAR_RADIUS,
                scaled(ABSORPTION, alpha)
            )
        }
    }

    // A string painted smaller, positioned by hand.
    private fun scaledText(
        context: GuiGraphicsExtractor,
        font: Font,
        text: String,
        x: Float,
        y: Float,
        size: Float,
        argb: Int
    ) {
        // The push/pop keeps this scale from affecting the caller's pose, which already holds the
        // tag's own scale.
        val pose = context.pose()
        pose.pushMatrix()
        pose.translate(x, y)
        pose.scale(size, size)
        drawFontShadow(context, font, text, 0, 0, argb)
        pose.popMatrix()
    }

    private fun drawPercents(context: GuiGraphicsExtractor, font: Font, x: Int, y: Int, alpha: Float) {
        for (i in itemBuffer.indices) {
            val stack = itemBuffer[i]
            if (stack.maxDamage <= 0) continue
            // Durability left as a fraction. With maxDamage 400 and damageValue 100, left is 0.75
            // and the text reads "75%".
            val left = (stack.maxDamage - stack.damageValue).toFloat() / stack.maxDamage
            val text = "${(left * 100f).roundToInt()}%"
            val width = fontWidth(font, text) * PERCENT_SCALE
            // Centred on cell i with the same spacing used to measure itemsW.
            val centre = x + i * (cell + ITEM_GAP) + cell / 2f
            scaledText(
                context, font, text, centre - width / 2f, y.toFloat(), PERCENT_SCALE,
                scaled(healthArgb(left), alpha)
            )
        }
    }

    private fun drawItems(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        showBar: Boolean,
        alpha: Float
    ) {
        for (i in itemBuffer.indices) {
            val stack = itemBuffer[i]
            // read back from the same cell width the line was measured with
            val ix = x + i * (cell + ITEM_GAP) + (cell - ITEM) / 2

            context.item(stack, ix, y)
            // Decorations are only drawn for stacks of more than one, so single items such as
            // armour and tools get nothing from this call.
            if (stack.count > 1) context.itemDecorations(font, stack, ix, y)

            if (showBar && stack.maxDamage > 0) {
                val left = (stack.maxDamage - stack.damageValue).toFloat() / stack.maxDamage
                val barW = (ITEM * left).roundToInt().coerceIn(0, ITEM)
                // The wear bar is one pixel high, on the bottom row of the icon.
                val barY = y + ITEM - 1
                Render2D.rect(context, ix, barY, ix + ITEM, barY + 1, scaled(BAR_TRACK, alpha))
                if (barW > 0) Render2D.rect(
                    context, ix, barY, ix + barW, barY + 1,
                    scaled(healthArgb(left), alpha)
                )
            }
        }
    }

    private fun drawEnchants(context: GuiGraphicsExtractor, font: Font, x: Int, y: Int, alpha: Float) {
        for (i in enchantBuffer.indices) {
            val tag = enchantBuffer[i]
            // Empty tags are skipped, but the index still moves on, so each tag stays over the
            // cell of the item it belongs to.
            if (tag.isEmpty()) continue
            val width = fontWidth(font, tag) * ENCHANT_SCALE
            val centre = x + i * (cell + ITEM_GAP) + cell / 2f
            scaledText(
                context, font, tag, centre - width / 2f, y.toFloat(), ENCHANT_SCALE,
                scaled(ENCHANT_GREY, alpha)
            )
        }
    }

    /**
     * The returned list is statBuffer itself. draw reads it before the next player's call clears
     * it.
     */
    private fun statsFor(player: AbstractClientPlayer, distanceSq: Double, effectiveHealth: Float): List<Stat> {
        statBuffer.clear()

        if (gameMode.value) gameModeTag(player)?.let { statBuffer.add(Stat(it, STATS_GREY)) }
        if (status.value) addStatus(player)

        if (health.value) {
            // Whole format rounds health plus absorption and never shows less than 0.
            val text = if (healthFormat.value == 0) {
                // health and absorption together, rounded to whole points
                maxOf(effectiveHealth, 0f).roundToInt().toString()
            } else {
                oneDecimal(effectiveHealth)
            }
            // The colour uses health alone against max health, while the text includes absorption.
            // 20 health plus 16 absorption therefore reads 36 in full green.
            val fraction = player.health / player.maxHealth.coerceAtLeast(1f)
            statBuffer.add(Stat(text, healthArgb(fraction)))
        }

        if (pops.value) {
            val count = PopTracker.count(player.uuid)
            // Pops only appear once at least one totem has been counted.
            if (count > 0) statBuffer.add(Stat("-$count", POP_GOLD))
        }
        if (entityId.value) statBuffer.add(Stat("#${player.id}", STATS_GREY))
        // Distance from the local player, rounded to whole blocks.
        if (distance.value) statBuffer.add(Stat("${sqrt(distanceSq).roundToInt()}m", STATS_GREY))

        if (ping.value) {
            val latency = latencyOf(player)
            if (latency != null) statBuffer.add(Stat("${latency}ms", pingArgb(latency)))
        }

        return statBuffer
    }

    // A rough answer: any collision shape overlapping the feet counts as a burrow.
    private fun addStatus(player: AbstractClientPlayer) {
        val level = mc.level ?: return
        val feet = BlockPos.containing(player.x, player.y + FEET_LIFT, player.z)
        if (burrowed(level, player, feet)) statBuffer.add(Stat("Burrow", HEALTH_LOW))
        else if (!level.noCollision(player, player.boundingBox.deflate(BURROW_SLACK))) {
            // Part way into a block without having burrowed in.
            statBuffer.add(Stat("Phase", HEALTH_LOW))
        } else if (holed(level, feet)) statBuffer.add(Stat("Hole", HEALTH_HIGH))

        // A bounding box under one block tall means a crawling pose. Water is left out because
        // swimming lowers the box as well.
        if (player.bbHeight < CRAWL_HEIGHT && !player.isInWater) statBuffer.add(Stat("Crawl", HEALTH_MID))
        if (player.isUsingItem && player.useItem.useAnimation == ItemUseAnimation.EAT) statBuffer.add(Stat("Eat", HEALTH_MID))
    }

    private fun burrowed(
        level: net.minecraft.world.level.Level,
        player: AbstractClientPlayer,
        feet: BlockPos
    ): Boolean {
        // The test uses the bounding box of the whole collision shape, not its exact parts, so a
        // block with a gap in its shape can still count.
        val shape = level.getBlockState(feet).getCollisionShape(level, feet)
        return !shape.isEmpty && shape.bounds().move(feet).intersects(
            player.boundingBox.deflate(BURROW_SLACK)
        )
    }

    private fun holed(level: net.minecraft.world.level.Level, feet: BlockPos): Boolean {
        // A hole needs a blast-resistant block under the feet and on all four horizontal sides.
        // The feet block itself is not checked.
        if (!Holes.blastResistant(level.getBlockState(feet.below()))) return false
        for (side in Direction.Plane.HORIZONTAL) {
            if (!Holes.blastResistant(level.getBlockState(feet.relative(side)))) return false
        }
        return true
    }

    /**
     * Below 100 ms is green, below 250 ms is yellow, and anything higher is red.
     */
    private fun pingArgb(latency: Int): Int = when {
        latency < 100 -> HEALTH_HIGH
        latency < 250 -> HEALTH_MID
        else -> HEALTH_LOW
    }

    private fun heldItemName(player: AbstractClientPlayer): String? {
        val stack = player.mainHandItem
        if (stack.isEmpty) return null
        val name = stack.hoverName.string
        // A blank hover name gives null, so no label row is reserved.
        return if (name.isBlank()) null else name
    }

    private fun labelArgb(player: AbstractClientPlayer): Int {
        // The rarity's legacy colour is turned into RGB, with white as the fallback when it has no
        // colour value. Opaque alpha is then added.
        val rarity = TextColor.fromLegacyFormat(player.mainHandItem.rarity.color())?.value ?: WHITE_RGB
        // Light grey rather than pure white for common items.
        return if (rarity == WHITE_RGB) LABEL_GREY else 0xFF000000.toInt() or rarity
    }

    private fun gameModeTag(player: AbstractClientPlayer): String? {
        // No tag is shown without a player-list entry, or for any other game mode such as
        // spectator.
        val entry = mc.connection?.getPlayerInfo(player.uuid) ?: return null
        return when (entry.gameMode) {
            GameType.SURVIVAL -> "[S]"
            GameType.CREATIVE -> "[C]"
            GameType.ADVENTURE -> "[A]"
            else -> null
        }
    }

    /**
     * Items go in the order main hand, head, chest, legs, feet, offhand, so there are at most six.
     * The order sets which cell each item takes.
     */
    private fun collectItems(player: AbstractClientPlayer) {
        itemBuffer.clear()
        enchantBuffer.clear()
        if (!items.value) return

        if (held.value) player.mainHandItem.takeIf { !it.isEmpty }?.let { add(it) }
        if (armor.value) {
            for (slot in ARMOR_SLOTS) {
                val stack = player.getItemBySlot(slot)
                if (!stack.isEmpty) add(stack)
            }
        }
        if (offhand.value) player.offhandItem.takeIf { !it.isEmpty }?.let { add(it) }
    }

    private fun add(stack: ItemStack) {
        itemBuffer.add(stack)
        // enchantBuffer runs parallel to itemBuffer, and index i in both belongs to the same item.
        // An empty string is used when enchants are off.
        enchantBuffer.add(if (enchants.value) enchantTag(stack) else "")
    }

    private fun enchantTag(stack: ItemStack): String {
        val list = stack.get(DataComponents.ENCHANTMENTS) ?: return ""
        val tag = StringBuilder()
        // Each entry adds its short name, plus the level when it is above 1, with spaces between
        // entries.
        for (entry in list.entrySet()) {
            val level = entry.intValue
            if (tag.isNotEmpty()) tag.append(' ')
            tag.append(shortName(entry.key))
            if (level > 1) tag.append(level)
            if (tag.length >= ENCHANT_CHARS) break
        }
        return tag.toString()
    }

    private fun latencyOf(player: AbstractClientPlayer): Int? {
        val entry = mc.connection?.getPlayerInfo(player.uuid) ?: return null
        // Zero or negative latency is treated as unknown, so no ping stat is shown.
        return entry.getLatency().takeIf { it > 0 }
    }

    /**
     * Holds where health was for [GHOST_HOLD_MS], then drains down to the live
     * value over [GHOST_DRAIN_MS]; it never sits below the live value.
     */
    private fun ghostFor(player: AbstractClientPlayer, live: Float): Float {
        val now = System.currentTimeMillis()
        // The first sight of a player sets the ghost to their current health, so no trail appears.
        val ghost = ghosts.getOrPut(player.uuid) { Ghost(live, now) }

        when {
            // healing re-pins, so the trail never explains an increase
            live > ghost.health -> {
                ghost.health = live; ghost.at = now
                return live
            }
            // Drops of 0.01 or less go to the else branch and snap. Larger drops wait until the
            // hold time has passed since the last pin.
            live < ghost.health - 0.01f -> {
                val held = now - ghost.at > GHOST_HOLD_MS
                if (held) {
                    // The fraction is counted from the last pin, but it is applied to the gap that
                    // remains on each frame, so the drain speeds up toward the end. By hold plus
                    // drain (620 ms) the fraction is 1 and the ghost meets live health.
                    val fraction = ((now - ghost.at - GHOST_HOLD_MS) / GHOST_DRAIN_MS.toFloat())
                        .coerceIn(0f, 1f)
                    ghost.health = (ghost.health - (ghost.health - live) * fraction).coerceAtLeast(live)
                    // Once the ghost has caught up, the timer resets, so a later hit starts a
                    // fresh hold.
                    if (ghost.health <= live + 0.01f) ghost.at = now
                }
            }
            else -> {
                // Within 0.01 of live health, the ghost is pinned and its timer reset.
                ghost.health = live; ghost.at = now
                return live
            }
        }
        return ghost.health
    }

    /**
     * A straight line from 1 at the camera down to minScale at the range limit. With minScale 0.7
     * and fraction 0.5, the scale is 0.85.
     */
    private fun shrink(fraction: Double): Float =
        (1.0 - fraction * (1.0 - minScale.value)).toFloat().coerceIn(minScale.value, 1f)

    /**
     * Above half, the colour blends from yellow toward green; below half, from red toward yellow.
     * At 0.75 it sits halfway between yellow and green.
     */
    private fun healthArgb(fraction: Float): Int = when {
        fraction > 0.5f -> Render2D.lerpArgb(HEALTH_MID, HEALTH_HIGH, (fraction - 0.5f) * 2f)
        else -> Render2D.lerpArgb(HEALTH_LOW, HEALTH_MID, fraction * 2f)
    }

    private fun scaled(argb: Int, alpha: Float): Int = Render2D.scaleAlpha(argb, alpha)

    /**
     * The value is rounded to tenths as an integer, then split. 36.47 becomes 365, which prints
     * "36.5".
     */
    private fun oneDecimal(value: Float): String {
        val value10 = (value.coerceAtLeast(0f) * 10f).roundToInt()
        return "${value10 / 10}.${value10 % 10}"
    }

    private fun shortName(entry: Holder<Enchantment>): String {
        // "?" is used when the holder has no registry key. Unlisted ids, such as "lunge", become
        // "Lu".
        val id = entry.unwrapKey().orElse(null)?.identifier()?.path ?: return "?"
        return ENCHANT_SHORT_NAMES[id] ?: id.take(2)
            .let { if (it.isEmpty()) it else it[0].uppercase() + it.substring(1) }
    }
}
