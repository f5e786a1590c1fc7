package dev.delicate.gui.windows.impl

import dev.delicate.DelicateMod
import dev.delicate.config.ConfigManager
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendEntry
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.gui.kit.WidgetDrawer.ButtonStyle
import dev.delicate.gui.windows.HitRegions
import dev.delicate.gui.windows.Widgets
import dev.delicate.gui.windows.Window
import dev.delicate.gui.windows.WindowBounds
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.PlayerInfo
import java.util.UUID

/**
 * Manages the friends and enemies lists from one window. The upper list shows the
 * active list; the lower one shows the online players, who can be added with the
 * Add button or toggled in the active list with a double-click.
 */
class FriendsWindow : Window {
    private var showEnemies = false
    private var friendScroll = 0
    private var onlineScroll = 0
    /** Selected entry in whichever list is currently shown (the friends or enemies list). */
    private var selectedFriend: UUID? = null
    /** Selected entry in the online list. */
    private var selectedOnline: UUID? = null
    private var lastClickedId: UUID? = null
    private var lastClickTime = 0L
    private val buttons = HitRegions()
    /**
     * Each array holds x, y, width and height of one drawn row.
     */
    private val friendHitBoxes: MutableList<Pair<UUID, IntArray>> = ArrayList()
    private val onlineHitBoxes: MutableList<Pair<UUID, IntArray>> = ArrayList()

    override val id = "friends"

    override val priority = 20

    override val title = "Friends"

    override val icon: Char = '\uE1A4'

    override val defaultWidth = 170
    override val defaultHeight = 138

    /** Entries of the list currently shown (the friends list or the enemies list). */
    private val friends: List<FriendEntry>
        get() = if (showEnemies) EnemyRegistry.getEnemies() else FriendRegistry.getFriends()

    /** Every online player other than the local player, sorted by name. */
    private val onlinePlayers: List<OnlinePlayer>
        get() {
            val mc = DelicateMod.mc
            val selfId = mc.player?.uuid
            // With no connection the list is empty.
            return mc.connection?.onlinePlayers
                ?.asSequence()
                ?.mapNotNull { toOnlinePlayer(selfId, it) }
                ?.sortedWith(NameComparator())
                ?.toList()
                ?: emptyList()
        }

    override fun render(extractor: GuiGraphicsExtractor, font: Font, bounds: WindowBounds, mouseX: Int, mouseY: Int) {
        // Hit boxes and regions are rebuilt every frame, so clicks and scrolls are tested against
        // the layout of the last render.
        buttons.clear()
        friendHitBoxes.clear()
        onlineHitBoxes.clear()

        val pad = 8
        val left = bounds.left + pad
        val right = bounds.right - pad
        var y = bounds.top + pad

        val currentFriends = friends
        val currentOnline = onlinePlayers

        // Drop selections that no longer point at a visible row.
        selectedFriend?.let { id -> if (currentFriends.none { it.uuid == id }) selectedFriend = null }
        selectedOnline?.let { id -> if (currentOnline.none { it.uuid == id }) selectedOnline = null }

        // Add acts on the online selection; Remove acts on the listed selection.
        val addEnabled = selectedOnline?.let { !isFriend(it) } == true
        val removeEnabled = selectedFriend != null

        val switchLabel = if (showEnemies) "Friends" else "Enemies"

        // The segments drawn, used to decide — before drawing anything — whether adaptive
        // labels all fit, so every button drops its text together once the window is too
        // narrow and the set stays legible.
        val segments = listOf("Add" to '\uE1A2', "Remove" to '\uE1A1', switchLabel to '\uE1A4')
        val showLabels = Widgets.fitsWidth(font, segments, right - left)

        var buttonX = left
        buttonX += Widgets.drawButton(
            extractor,
            font,
            buttons,
            id,
            "add",
            buttonX,
            y,
            if (showLabels) "Add" else "",
            '\uE1A2',
            mouseX,
            mouseY,
            ButtonStyle.PRIMARY,
            enabled = addEnabled
        ) + 4
        buttonX += Widgets.drawButton(
            extractor,
            font,
            buttons,
            id,
            "remove",
            buttonX,
            y,
            if (showLabels) "Remove" else "",
            '\uE1A1',
            mouseX,
            mouseY,
            ButtonStyle.DANGER,
            enabled = removeEnabled
        ) + 4
        buttonX += Widgets.drawButton(
            extractor,
            font,
            buttons,
            id,
            "switch",
            buttonX,
            y,
            if (showLabels) switchLabel else "",
            '\uE1A4',
            mouseX,
            mouseY,
            ButtonStyle.NORMAL
        )

        // Small note that the Friends and Enemies lists are kept for every config.
        val keptNote = WidgetDrawer.truncateText(font, "Kept for every config", right - buttonX - 6)
        // Skipped when truncation to the space right of the buttons leaves no text.
        if (keptNote.isNotEmpty()) {
            drawGuiText(
                extractor,
                font,
                keptNote,
                right - getTextWidth(font, keptNote),
                y + (16 - font.lineHeight) / 2,
                ColorPalette.sliderFillColor
            )
        }

        // Moves below the button row.
        y += 22

        val listBottom = bounds.bottom - pad
        // Splits the space below the buttons evenly between the two lists, with a 4-pixel gap.
        // With the default height of 138, y sits 30 below the top and listBottom sits 130 below
        // it, so each list gets (130 - 30 - 4) / 2 = 48 pixels.
        val listHeight = ((listBottom - y - 4) / 2).coerceAtLeast(16)

        // The listed region: the Friends or Enemies list, depending on the view.
        val listedTitle = if (showEnemies) "Enemies" else "Friends"
        val listedEmpty = if (showEnemies) "No enemies yet. Pick a player below and press Add." else "No friends yet. Pick a player below and press Add."
        friendScroll = renderPlayerList(
            extractor,
            font,
            left,
            y,
            right,
            listHeight,
            listedTitle,
            currentFriends.size,
            listedEmpty,
            currentFriends.map { it.uuid to it.lastName },
            selectedFriend,
            friendScroll,
            "listed",
            friendHitBoxes,
            mouseX,
            mouseY,
            ::formatShortId
        )

        // The online region: every connected player.
        val onlineTop = y + listHeight + 4
        onlineScroll = renderPlayerList(
            extractor,
            font,
            left,
            onlineTop,
            right,
            listBottom - onlineTop,
            "Online",
            currentOnline.size,
            "Nobody else is online",
            currentOnline.map { it.uuid to it.name },
            selectedOnline,
            onlineScroll,
            "online_list",
            onlineHitBoxes,
            mouseX,
            mouseY,
            ::friendStatus
        )
    }

    /**
     * Renders one titled, selecting, scrolling player list. [extra] provides an
     * optional right-aligned annotation (a relationship status, or a short id). When
     * [entries] is empty an [emptyText] hint is shown in the region.
     *
     * @return the (clamped) scroll offset actually used, for the caller to persist
     */
    private fun renderPlayerList(
        extractor: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        top: Int,
        right: Int,
        height: Int,
        listTitle: String,
        count: Int,
        emptyText: String,
        entries: List<Pair<UUID, String>>,
        selected: UUID?,
        scroll: Int,
        regionKey: String,
        boxes: MutableList<Pair<UUID, IntArray>>,
        mouseX: Int,
        mouseY: Int,
        extra: (UUID) -> Pair<String, Int>?
    ): Int {
        val rowH = 18
        val headerH = 16

        Widgets.drawLabel(extractor, font, x, top, right - x, listTitle, count)

        // The list area starts below the 16-pixel header and a 2-pixel gap.
        val areaTop = top + headerH + 2
        val areaBottom = top + height
        Widgets.drawTooltip(extractor, font, x, areaTop, right - x, areaBottom - areaTop, emptyText.takeIf { entries.isEmpty() })

        buttons.putRegion(regionKey, x, areaTop, right - x, (areaBottom - areaTop).coerceAtLeast(0))
        // The region is registered before this early return, so scrolling over an empty or
        // collapsed list is still consumed. Returning 0 resets the stored offset while the list is
        // empty.
        if (entries.isEmpty() || areaBottom - areaTop < 6) return 0

        // For example, a 58-pixel area gives (58 - 4) / 18 = 3 rows. At least one row is always
        // counted.
        val visible = ((areaBottom - areaTop - 4) / rowH).coerceAtLeast(1)
        // For example, 10 entries with 3 visible rows allow offsets 0 to 7.
        val clamped = scroll.coerceIn(0, (entries.size - visible).coerceAtLeast(0))

        ShapeRenderer.enableScissor(extractor, x, areaTop + 2, right, areaBottom - 2)
        entries.forEachIndexed { index, (id, name) ->
            val rowY = areaTop + 2 + (index - clamped) * rowH
            // Rows wholly outside the area are skipped. Partly visible rows are drawn and clipped
            // by the scissor, and their hit box is clipped to the area.
            if (rowY + rowH < areaTop || rowY > areaBottom) return@forEachIndexed
            val isSelected = id == selected
            // The area check stops the clipped part of an edge row from showing as hovered.
            val hovered = mouseX in x..<right && mouseY in rowY..<(rowY + rowH) && mouseY in areaTop..<areaBottom
            val blend = Animations.animateToggle(this.id to id, hovered, 22f)
            Widgets.drawCheckbox(extractor, x + 2, rowY, right - x - 4, rowH, isSelected, blend)
            val textY = rowY + (rowH - font.lineHeight) / 2
            drawGuiText(
                extractor,
                font,
                WidgetDrawer.truncateText(font, name, right - x - 70),
                x + 10,
                textY,
                if (isSelected) ColorPalette.textColor else ColorPalette.sliderTrackColor
            )
            extra(id)?.let { (text, color) ->
                drawGuiText(extractor, font, text, right - 8 - getTextWidth(font, text), textY, color)
            }
            boxes += id to HitRegions.rowBox(x, rowY, right - x, rowH, areaTop, areaBottom)
            if (hovered) {
                extractor.requestCursor(Cursors.pointingHandCursor())
            }
        }
        ShapeRenderer.disableScissor(extractor)

        WidgetDrawer.drawScrollBar(
            extractor,
            (right - 4).toFloat(),
            (areaTop + 1 + 2).toFloat(),
            (areaBottom - 1 - 2).toFloat(),
            entries.size.toFloat(),
            visible.toFloat(),
            clamped.toFloat(),
            1f
        )
        return clamped
    }

    override fun mouseClicked(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        when (buttons.findRegionAt(mouseX, mouseY)) {
            "switch" -> {
                showEnemies = !showEnemies
                // The listed region now shows the other list, so its selection and scroll are
                // reset. The online selection is kept.
                selectedFriend = null
                friendScroll = 0
                return true
            }
            "add" -> {
                // The player is looked up again in the current tab list. If they left since they
                // were selected, nothing is added.
                selectedOnline?.let { id ->
                    onlinePlayers.firstOrNull { it.uuid == id }?.let(::addFriend)
                }
                return true
            }
            "remove" -> {
                selectedFriend?.let(::removeFriend)
                return true
            }
        }
        friendHitBoxes.firstOrNull { HitRegions.contains(it.second, mouseX, mouseY) }?.let { (id, _) ->
            selectedFriend = id
            return true
        }
        onlineHitBoxes.firstOrNull { HitRegions.contains(it.second, mouseX, mouseY) }?.let { (id, _) ->
            val now = System.currentTimeMillis()
            // A quick second click on the same player toggles them in the active list.
            if (id == lastClickedId && now - lastClickTime < DOUBLE_CLICK_MS) {
                if (!isFriend(id)) {
                    onlinePlayers.firstOrNull { it.uuid == id }?.let(::addFriend)
                } else {
                    removeFriend(id)
                }
            }
            lastClickedId = id
            lastClickTime = now
            selectedOnline = id
            return true
        }
        // Clicks that hit no button or row are still consumed while they land inside the window,
        // so they do not reach whatever lies behind it.
        return bounds.contains(mouseX, mouseY)
    }

    override fun mouseScrolled(bounds: WindowBounds, mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        if (buttons.containsPoint("listed", mouseX, mouseY)) {
            // Only the lower bound is applied here. The next render clamps the offset against the
            // entry count and stores it back. vertical.toInt() truncates, so a wheel delta under 1
            // in size scrolls nothing.
            friendScroll = (friendScroll - vertical.toInt()).coerceAtLeast(0)
            return true
        }
        if (buttons.containsPoint("online_list", mouseX, mouseY)) {
            onlineScroll = (onlineScroll - vertical.toInt()).coerceAtLeast(0)
            return true
        }
        return false
    }

    /** Whether [id] is in the currently active list (the friends list or the enemies list). */
    private fun isFriend(id: UUID): Boolean =
        if (showEnemies) EnemyRegistry.containsEnemy(id) else FriendRegistry.containsFriend(id)

    private fun addFriend(player: OnlinePlayer) {
        if (showEnemies) {
            EnemyRegistry.addEnemy(player.uuid, player.name)
        } else {
            FriendRegistry.addFriend(player.uuid, player.name)
            // Only the friends branch saves the current config here.
            ConfigManager.save(ConfigManager.getCurrentConfig())
        }
        // Selecting the new entry enables Remove straight away.
        selectedFriend = player.uuid
    }

    private fun removeFriend(id: UUID) {
        if (showEnemies) {
            EnemyRegistry.removeEnemy(id)
        } else {
            FriendRegistry.removeFriend(id)
            // Only the friends branch saves the current config here.
            ConfigManager.save(ConfigManager.getCurrentConfig())
        }
        if (selectedFriend == id) selectedFriend = null
    }

    /** A connected player, reduced to what the list needs. */
    private data class OnlinePlayer(val uuid: UUID, val name: String)

    /** Orders players case-insensitively by name. */
    private class NameComparator : Comparator<OnlinePlayer> {
        override fun compare(o1: OnlinePlayer, o2: OnlinePlayer) =
            compareValues(o1.name.lowercase(), o2.name.lowercase())
    }

    private companion object {
        /** Upper limit between two clicks for them to count as a double-click. */
        const val DOUBLE_CLICK_MS = 350L

        /** The trailing short id shown on each listed-player row. */
        private fun formatShortId(id: UUID): Pair<String, Int> =
            "#${id.toString().takeLast(6)}" to ColorPalette.sliderFillColor

        /**
         * Classifies a player for the online list: a registered friend wins over an
         * enemy, anyone else is untagged.
         */
        private fun friendStatus(id: UUID): Pair<String, Int>? = when {
            // Checked first, so a player in both registries is shown as a friend.
            FriendRegistry.containsFriend(id) -> "Friend" to ColorPalette.shadowTint
            EnemyRegistry.containsEnemy(id) -> "Enemy" to ColorPalette.warnColor
            else -> null
        }

        /**
         * Maps a tab-list entry to an [OnlinePlayer], or null when it has no id or
         * name, or is the local player.
         */
        private fun toOnlinePlayer(selfId: UUID?, info: PlayerInfo): OnlinePlayer? {
            val profile = info.profile
            val id = profile.id ?: return null
            val name = profile.name ?: return null
            // When there is no local player, selfId is null and every entry is kept.
            if (id == selfId) return null
            return OnlinePlayer(id, name)
        }
    }
}
