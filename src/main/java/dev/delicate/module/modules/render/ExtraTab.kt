package dev.delicate.module.modules.render

import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.ColorSource

import java.util.Comparator

import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.TextColor
import net.minecraft.world.level.GameType

/**
 * Extra Tab — the player list, adjusted. Vanilla's tab stops at 80
 * entries and shows ping as colored bars; this raises the cap, orders
 * the list by ping or name instead, puts friends on top and
 * shows latency as a number in milliseconds.
 */
class ExtraTab : Module("ExtraTab", "More players in the tab list, friends first, ping as numbers", Category.RENDER) {
    private val maxPlayers: IntSetting = int("Max Players", "How many players the list may show; vanilla stops at 80", 200, 80, 1000)
    private val sort: EnumSetting = enum("Sort", listOf("Vanilla", "Ping", "Name"), 0, "Order of the list; Ping puts the lowest latency first")
    private val friendsFirst: BooleanSetting = bool("Friends First", "List friends above everyone else", true)
    private val onlyFriends: BooleanSetting = bool("Only Friends", "List only friends and yourself", false)
    private val pingNumbers: BooleanSetting = bool("Ping Numbers", "Show latency in milliseconds instead of bars", true)
    private val highlight: BooleanSetting = bool("Highlight", "Colour friends and yourself", true)
    private val friendColor: ColorSetting = color("Friend Color", value = ModColor(85, 255, 255, 255), source = ColorSource.FRIEND).visibleWhen { highlight.value }
    private val selfColor: ColorSetting = color("Self Color", value = ModColor(255, 170, 255, 255)).visibleWhen { highlight.value }

    /**
     * Rebuilds the shown list, or null to leave vanilla untouched.
     */
    fun players(all: Collection<PlayerInfo>): List<PlayerInfo>? {
        // Returning null tells the caller to keep the vanilla list and cap.
        if (!enabled) return null
        val self = mc.player?.uuid
        // Only Friends still keeps your own entry. With no local player, self is null and only
        // friends pass.
        var list = all.asSequence()
            .filter { !onlyFriends.value || it.profile.id == self || FriendManager.isFriend(it.profile.id) }
            .sortedWith(
                when (sort.value) {
                    // Sort index 1 is Ping and 2 is Name; any other index falls back to the
                    // vanilla order.
                    1 -> PING_ORDER
                    2 -> NAME_ORDER
                    else -> VANILLA_ORDER
                }
            )
            .let { seq ->
                // Stable sort keeps sort order inside each group.
                if (friendsFirst.value) seq.sortedByDescending { FriendManager.isFriend(it.profile.id) } else seq
            }
        // The cap is applied after the friends-first sort, so friends are only cut once the cap is
        // smaller than the number of friends. For example, with 120 players and a cap of 80, the
        // 40 entries dropped are non-friends.
        return list.take(maxPlayers.value).toList()
    }

    /** Recolours a name for highlighted players, null = untouched. */
    fun recolor(info: PlayerInfo, name: Component): Component? {
        if (!enabled || !highlight.value) return null
        val uuid = info.profile.id
        val argb = when {
            // Self is checked before friends, so your own entry takes the self colour even if you
            // are on the friend list.
            uuid == mc.player?.uuid -> selfColor.value.argb
            FriendManager.isFriend(uuid) -> friendColor.value.argb
            else -> return null
        }
        // TextColor holds RGB only, so the mask drops the alpha byte and the colour's alpha has no
        // effect here.
        return name.copy().withStyle { it.withColor(TextColor.fromRgb(argb and 0xFFFFFF)) }
    }

    /** True when pings should render as numbers instead of bars. */
    fun numbers(): Boolean = enabled && pingNumbers.value

    /** ARGB colour for a latency figure: green fast, red slow. */
    fun pingColor(ms: Int): Int = when {
        // Negative latency means the ping is unknown, so it is shown grey.
        ms < 0 -> 0xFFAAAAAA.toInt()
        ms < 100 -> 0xFF55FF55.toInt()
        ms < 250 -> 0xFFFFFF55.toInt()
        ms < 500 -> 0xFFFFAA00.toInt()
        else -> 0xFFFF5555.toInt()
    }

    private companion object {
        // Vanilla's ordering: highest tab list order first, then spectators
        // last, then team, then profile name.
        val VANILLA_ORDER: Comparator<PlayerInfo> =
            Comparator.comparingInt<PlayerInfo> { -it.tabListOrder }
                .thenComparingInt { if (it.gameMode == GameType.SPECTATOR) 1 else 0 }
                .thenComparing { it.team?.name ?: "" }
                .thenComparing({ it.profile.name }, String.CASE_INSENSITIVE_ORDER)

        /**
         * This is also PING_ORDER's tie-breaker, so equal pings are listed by name.
         */
        val NAME_ORDER: Comparator<PlayerInfo> =
            Comparator.comparing({ it.profile.name }, String.CASE_INSENSITIVE_ORDER)

        // Ascending latency: lowest (best) first; players with unknown
        // ping sink to the bottom.
        val PING_ORDER: Comparator<PlayerInfo> =
            Comparator.comparingInt<PlayerInfo> { if (it.latency < 0) Int.MAX_VALUE else it.latency }
                .thenComparing(NAME_ORDER)
    }
}
