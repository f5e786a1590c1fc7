/*
 * Reshapes the player tab list: sortPlayers filters, orders and caps the entries, decorateName
 * recolours the local player, friends and enemies, and shouldShowPingNumbers and colorForPing
 * control how latency is shown. Each public method except colorForPing returns null or false while
 * the module is disabled or its feature setting is off. Sorting applies one of three companion
 * comparators, then an optional friends-first pass. The three colour settings are visible only
 * while Highlight is on.
 */
package dev.delicate.module.modules.render

import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ColorMode
import java.util.UUID
import java.util.function.Function
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import net.minecraft.world.level.GameType

class ExtraTabModule : Module("ExtraTab", "More players in the tab list, friends first, ping as numbers", ModuleCategory.RENDER) {
    private val maxPlayers: IntSetting = intSetting("Max Players", "How many players the list may show; vanilla stops at 80", default = 200, min = 80, max = 1000)
    private val sortMode: OptionSetting = enumSetting("Sort", listOf("Vanilla", "Ping", "Name"), default = 0, description = "Order of the list; Ping puts the lowest latency first")
    private val friendsFirst: BooleanSetting = boolSetting("Friends First", "List friends above everyone else", default = true)
    private val onlyFriends: BooleanSetting = boolSetting("Only Friends", "List only friends and yourself", default = false)
    private val pingNumbers: BooleanSetting = boolSetting("Ping Numbers", "Show latency in milliseconds instead of bars", default = true)
    private val highlight: BooleanSetting = boolSetting("Highlight", "Colour friends, enemies and yourself", default = true)
    private val friendColor: ColorSetting = colorSetting("Friend Color", default = ModColor(85, 255, 255, 255), mode = ColorMode.FRIEND)
        .visibleIf { shouldShowFriendColor(this) }
    private val enemyColor: ColorSetting = colorSetting("Enemy Color", default = ModColor(255, 110, 20, 255), mode = ColorMode.ENEMY)
        .visibleIf { shouldShowEnemyColor(this) }
    private val selfColor: ColorSetting = colorSetting("Self Color", default = ModColor(255, 170, 255, 255))
        .visibleIf { shouldShowSelfColor(this) }

    /**
     * Returns null when disabled. With Only Friends, an entry is kept if its profile id equals the
     * local player's uuid or is registered as a friend. Otherwise the input collection is sorted
     * as-is.
     */
    fun sortPlayers(collection: Collection<PlayerInfo>): List<PlayerInfo>? {
        if (!this.isEnabled) {
            return null
        }
        val player: LocalPlayer? = this.mc.player
        var uuid: UUID? = player?.uuid
        val players = if (this.onlyFriends.value) {
            val filtered = ArrayList<PlayerInfo>()
            for (info in collection) {
                if (info.profile.id() == uuid || FriendRegistry.containsFriend(info.profile.id())) {
                    filtered.add(info)
                }
            }
            filtered
        } else {
            collection
        }

        val comparator: Comparator<PlayerInfo> = when (this.sortMode.value) {
            1 -> ExtraTabModule.pingOrder
            2 -> ExtraTabModule.nameOrder
            else -> ExtraTabModule.vanillaOrder
        }
        // Kotlin's sortedWith is stable, so the friends-first pass keeps the chosen order within
        // friends and within everyone else. For example, with Ping order and friend F at 300 ms
        // and others A at 50 and B at 120, the first pass gives A, B, F and the second gives F, A,
        // B.
        var list = players.sortedWith(comparator)
        if (this.friendsFirst.value) {
            list = list.sortedWith(FriendsFirstComparator())
        }
        // Capping happens after sorting, so friends are kept before others when friends-first is
        // on. With 250 entries and Max Players 200, the last 50 in sorted order are dropped.
        return list.take(this.maxPlayers.value)
    }

    /**
     * The self check runs first, so a local player who is also in the friend list gets the self
     * colour. Friend is checked before enemy. The name is copied before styling, so the passed
     * component is not modified. Returns null when highlighting is off or no case matches.
     */
    fun decorateName(entry: PlayerInfo, name: Component): Component? {
        if (!isEnabled || !this.highlight.value) {
            return null
        }
        val uuid: UUID = entry.profile.id()
        val player: LocalPlayer? = this.mc.player
        return when {
            uuid == player?.uuid -> {
                val color = this.selfColor.computeColor().argb
                return name.copy().withStyle { style: Style -> applyColor(color, style) }
            }

            FriendRegistry.containsFriend(uuid) -> {
                val color = this.friendColor.computeColor().argb
                name.copy().withStyle { style: Style -> applyColor(color, style) }
            }

            EnemyRegistry.containsEnemy(uuid) -> {
                val color = this.enemyColor.computeColor().argb
                name.copy().withStyle { style: Style -> applyColor(color, style) }
            }

            else -> null
        }
    }

    // Whether ping is drawn as numbers instead of bars
    fun shouldShowPingNumbers(): Boolean {
        return this.isEnabled && this.pingNumbers.value
    }

    // ARGB colour for a latency; negative latency means unknown
    fun colorForPing(ping: Int): Int {
        // The thresholds are: negative, 0 to 99, 100 to 249, 250 to 499, and 500 or more. For
        // example, a ping of 180 fails the first two tests and takes the third branch.
        return if (ping < 0) -5592406 else if (ping < 100) -11141291 else if (ping < 250) -171 else if (ping < 500) -22016 else -43691
    }

    // Puts friends before everyone else
    private class FriendsFirstComparator : Comparator<PlayerInfo> {
        /**
         * Compares the two friend flags with the arguments swapped, b then a, so true (friend)
         * sorts before false. A new comparator is built on every compare call.
         */
        override fun compare(a: PlayerInfo, b: PlayerInfo): Int {
            return Comparator.comparing(Function { entry2: PlayerInfo ->
                FriendRegistry.containsFriend(
                    entry2.profile.id()
                )
            })
                .compare(b, a)
        }
    }

    private companion object {
        /**
         * tabListOrder is negated so higher values come first. Spectators sort after everyone
         * else. Next comes team name, where a missing team counts as an empty string and sorts
         * first. Last is the case-insensitive profile name.
         */
        val vanillaOrder: Comparator<PlayerInfo> = Comparator.comparingInt<PlayerInfo> { -it.tabListOrder }
            .thenComparingInt { if (it.gameMode === GameType.SPECTATOR) 1 else 0 }
            .thenComparing { it.team?.name ?: "" }
            .thenComparing(Function { it.profile.name() }, String.CASE_INSENSITIVE_ORDER)
        /**
         * Also serves as the tie-break for pingOrder, so players with equal latency, or with
         * unknown latency, are ordered by name.
         */
        val nameOrder: Comparator<PlayerInfo> = Comparator.comparing<PlayerInfo, String>(Function { it.profile.name() }, String.CASE_INSENSITIVE_ORDER)
        // Unknown latency goes last
        val pingOrder: Comparator<PlayerInfo> = Comparator.comparingInt<PlayerInfo> { if (it.latency < 0) Int.MAX_VALUE else it.latency }
            .thenComparing(this.nameOrder)

        /**
         * All three visibility predicates depend only on Highlight, so the colour pickers are
         * hidden while highlighting is off.
         */
        private fun shouldShowFriendColor(module: ExtraTabModule): Boolean {
            return module.highlight.value
        }

        private fun shouldShowEnemyColor(module: ExtraTabModule): Boolean {
            return module.highlight.value
        }

        private fun shouldShowSelfColor(module: ExtraTabModule): Boolean {
            return module.highlight.value
        }

        private fun applyColor(i: Int, style: Style): Style {
            // The mask keeps only the low 24 RGB bits, so the alpha channel of the colour setting
            // has no effect on the text.
            return style.withColor(TextColor.fromRgb(i and 0xFFFFFF))
        }
    }
}
