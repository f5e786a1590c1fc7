/*
 * Watches the local player and nearby entities and disconnects from the server when a configured
 * danger appears. Checks run in onTick, which is subscribed to MinecraftStopEvent; a counter holds
 * them back until the Grace Ticks setting is reached. Checks go in a fixed order, and the first
 * one that matches calls disconnectWithReason and ends that pass. disconnectWithReason can arm an
 * AutoReconnect hold, switch this module off, and add floored coordinates to the message. A
 * separate PlayerActionEvent listener sets a flag that the totem pop check reads on the next pass.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.AutoReconnect
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.module.setting.withTags
import dev.delicate.util.TwoB2tQueueTracker
import dev.delicate.util.combat.CrystalDamageCalculator
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.monster.warden.Warden
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import kotlin.math.floor

class AutoLogModule : Module(
    name = "AutoLog",
    description = "Disconnects automatically under dangerous conditions",
    category = ModuleCategory.PLAYER,
) {
    private companion object {
        const val COMBAT_CATEGORY = "Combat"
        const val HAZARDS_CATEGORY = "Hazards"
        const val MISC_CATEGORY = "Misc"

        /**
         * Fixed value passed to the lethal crystal check in place of the user's Crystal Range.
         */
        const val LETHAL_CRYSTAL_DISTANCE = 12.0
    }

    /**
     * Three pages; each setting below is shown only on the page named in its visibleIfSetting
     * call.
     */
    val settingGroup = pageSetting(COMBAT_CATEGORY, HAZARDS_CATEGORY, MISC_CATEGORY)

    private val healthEnabled = boolSetting(
        "Health",
        "Logout below health threshold", true,
    ).visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val healthThreshold = floatSetting(
        "Health Threshold",
        "HP at which to logout", 6f, 0.5f, 20f,
    ).withTags("HealthThreshold").visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val totemsEnabled = boolSetting(
        "Totems",
        "Logout when totems run low", true,
    ).visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val totemThreshold = intSetting(
        "Totem Threshold",
        "Min totems before logout", 1, 0, 36,
    ).withTags("TotemThreshold").visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val playerNearbyEnabled = boolSetting(
        "Player Nearby",
        "Logout when a non-friend approaches", false,
    ).withTags("PlayerNearby").visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val enemyNearbyEnabled = boolSetting(
        "Enemy Nearby",
        "Logout when a player on your enemy list comes within Player Range, even with Player Nearby off", false,
    ).visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val playerRange = floatSetting(
        "Player Range",
        "Distance to detect players", 16f, 4f, 64f,
    ).withTags("PlayerRange").visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val crystalEnabled = boolSetting(
        "Crystal",
        "Logout when an end crystal spawns nearby", true,
    ).visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val crystalRange = floatSetting(
        "Crystal Range",
        "Distance to detect crystals", 6f, 2f, 12f,
    ).withTags("CrystalRange").visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val lethalCrystalEnabled = boolSetting(
        "Lethal Crystal",
        "Logout when a crystal nearby would take the rest of your health", false,
    ).visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val totemPopEnabled = boolSetting(
        "Totem Pop",
        "Logout the moment you pop a totem", false,
    ).visibleIfSetting(settingGroup, COMBAT_CATEGORY)

    private val yLevelEnabled = boolSetting(
        "Y Level",
        "Logout when you fall below a height", false,
    ).visibleIfSetting(settingGroup, HAZARDS_CATEGORY)

    private val belowY = intSetting(
        "Below Y",
        "Height to logout under", 0, -64, 320,
    ).visibleIfSetting(settingGroup, HAZARDS_CATEGORY) { yLevelEnabled.value }

    private val elytraEnabled = boolSetting(
        "Elytra",
        "Logout mid-flight when the elytra or rockets run low", false,
    ).visibleIfSetting(settingGroup, HAZARDS_CATEGORY)

    private val elytraDurability = intSetting(
        "Elytra Durability",
        "Durability left to logout at", 20, 1, 200,
    ).visibleIfSetting(settingGroup, HAZARDS_CATEGORY) { elytraEnabled.value }

    private val rocketThreshold = intSetting(
        "Rockets",
        "Rockets left to logout at while flying; 0 ignores rockets", 3, 0, 64,
    ).visibleIfSetting(settingGroup, HAZARDS_CATEGORY) { elytraEnabled.value }

    private val wardensEnabled = boolSetting(
        "Wardens",
        "Logout when a warden comes within Player Range", false,
    ).visibleIfSetting(settingGroup, HAZARDS_CATEGORY)

    private val tntMinecartsEnabled = boolSetting(
        "TNT Minecarts",
        "Logout when a TNT minecart comes within Crystal Range", false,
    ).visibleIfSetting(settingGroup, HAZARDS_CATEGORY)

    private val graceTicks = intSetting(
        "Grace Ticks",
        "Ticks after join before checks run", 40, 0, 200,
    ).withTags("GraceTicks").visibleIfSetting(settingGroup, MISC_CATEGORY)

    private val logCoords = boolSetting(
        "Log Coords",
        "Put your coordinates in the disconnect message", true,
    ).visibleIfSetting(settingGroup, MISC_CATEGORY)

    private val stopReconnect = boolSetting(
        "Stop Reconnect",
        "Keep AutoReconnect from putting you straight back; it stays on for later disconnects", true,
    ).visibleIfSetting(settingGroup, MISC_CATEGORY)

    private val disableAfter = boolSetting(
        "Disable After",
        "Switch AutoLog off once it has logged you out", true,
    ).visibleIfSetting(settingGroup, MISC_CATEGORY)

    /**
     * Counts passes since the player was last absent, in a queue or spectating, and is compared
     * with graceTicks.
     */
    private var tickCount = 0
    /**
     * Stays true until the totem pop check consumes it or the module is enabled again, so a pop
     * seen while that check is off can still trigger later.
     */
    private var totemPopped = false

    private fun registerTickListener() {
        onEvent<MinecraftStopEvent> { event -> onTick(event) }
    }

    /**
     * Both counters are reset, so each enable starts a new grace period and drops any earlier pop.
     */
    override fun onEnable() {
        registerTickListener()
        tickCount = 0
        totemPopped = false
        onEvent<PlayerActionEvent> { event -> onTotemPop(event) }
    }

    override fun onDisable() {
        tickCount = 0
    }

    private fun getTotemCount(player: Player) = countItems(player, Items.TOTEM_OF_UNDYING)

    /**
     * Sums the stack sizes of every slot holding the item, so two one-totem stacks count as 2; an
     * empty inventory gives 0.
     */
    private fun countItems(player: Player, item: Item): Int {
        val inventory = player.inventory
        var count = 0
        for (slot in 0 until inventory.containerSize) {
            if (inventory.getItem(slot).item == item) {
                count += inventory.getItem(slot).count
            }
        }
        return count
    }

    /**
     * Without a live connection it returns before touching AutoReconnect or the enabled state.
     */
    private fun disconnectWithReason(reason: String) {
        val connection = mc.connection ?: return
        val player = mc.player

        if (stopReconnect.value) {
            // The hold is armed before the disconnect so AutoReconnect already sees it when the
            // connection drops.
            ModuleRegistry.findModuleByClass(AutoReconnect::class.java)?.armAutoLogHold()
        }
        if (disableAfter.value) {
            disable()
        }

        // floor keeps negative coordinates right: x = -3.7 gives -4, where a plain toInt would
        // give -3.
        val coords = if (logCoords.value && player != null) {
            " at ${floor(player.x).toInt()} ${floor(player.y).toInt()} ${floor(player.z).toInt()}"
        } else {
            ""
        }
        connection.connection.disconnect(Component.literal("§5[Delicate]§r AutoLog: $reason$coords"))
    }

    private fun onTick(event: MinecraftStopEvent) {
        val client = event.client
        val player = client.player
        val world = client.level
        // Resetting here restarts the grace period after every join or world change.
        if (player == null || world == null) {
            tickCount = 0
            return
        }

        // Being queued or spectating also resets the counter, so checks wait a full grace period
        // after either ends.
        if (TwoB2tQueueTracker.inQueue || player.isSpectator) {
            tickCount = 0
            return
        }

        // With Grace Ticks 40, passes 1 to 39 return here and the 40th runs the checks; a
        // threshold of 0 lets the first pass run them.
        tickCount++
        if (tickCount < graceTicks.value) return
        // A dead player skips the checks, but the counter keeps rising.
        if (!player.isAlive) return

        if (healthEnabled.value) {
            // Absorption counts too: 4 health plus 4 absorption gives 8, which stays above the
            // default threshold of 6.
            val hp = player.health + player.absorptionAmount
            if (hp <= healthThreshold.value) {
                disconnectWithReason("low health (${"%.1f".format(hp)} HP)")
                return
            }
        }

        if (totemPopEnabled.value && totemPopped) {
            totemPopped = false
            disconnectWithReason("totem popped")
            return
        }

        if (yLevelEnabled.value && player.y < belowY.value) {
            disconnectWithReason("below Y ${belowY.value}")
            return
        }

        if (elytraEnabled.value && player.isFallFlying) {
            val chestStack = player.getItemBySlot(EquipmentSlot.CHEST)
            if (chestStack.`is`(Items.ELYTRA)) {
                // An elytra with maxDamage 432 and damageValue 415 has 17 left, which is at or
                // below the default of 20 and logs out.
                val durabilityLeft = chestStack.maxDamage - chestStack.damageValue
                if (durabilityLeft <= elytraDurability.value) {
                    disconnectWithReason("elytra nearly broken")
                    return
                }
            }
            // The rocket count is checked on every gliding pass, even when the chest slot holds no
            // elytra; a threshold of 0 skips it.
            if (rocketThreshold.value > 0 &&
                countItems(player, Items.FIREWORK_ROCKET) <= rocketThreshold.value
            ) {
                disconnectWithReason("out of rockets")
                return
            }
        }

        // Uses the fixed constant rather than crystalRange, so this check ignores the Crystal
        // Range setting.
        if (lethalCrystalEnabled.value &&
            CrystalDamageCalculator.isLethalFromCrystals(LETHAL_CRYSTAL_DISTANCE, 0.0f)
        ) {
            disconnectWithReason("lethal crystal")
            return
        }

        // The comparison is inclusive: with the default threshold of 1, holding exactly one totem
        // logs out; with 0, only having none does.
        if (totemsEnabled.value && getTotemCount(player) <= totemThreshold.value) {
            disconnectWithReason("totems depleted")
            return
        }

        if (crystalEnabled.value) {
            // Squared distances avoid a square root: range 6 gives 36, so a crystal 5 blocks away
            // (25) triggers.
            val crystalRangeSq = (crystalRange.value * crystalRange.value).toDouble()
            val nearbyCrystal = world.entitiesForRendering().any { candidate ->
                candidate is EndCrystal && player.distanceToSqr(candidate) <= crystalRangeSq
            }
            if (nearbyCrystal) {
                // The second scan uses the same test as the first and finds the crystal whose
                // block position goes in the message.
                val crystal = world.entitiesForRendering()
                    .firstOrNull { it is EndCrystal && player.distanceToSqr(it) <= crystalRangeSq }
                if (crystal != null) {
                    disconnectWithReason("crystal at ${crystal.blockPosition().toShortString()}")
                    return
                }
            }
        }

        if (wardensEnabled.value || tntMinecartsEnabled.value) {
            val playerRangeSq = (playerRange.value * playerRange.value).toDouble()
            val crystalRangeSq = (crystalRange.value * crystalRange.value).toDouble()
            // The first matching entity in iteration order decides the message; wardens use Player
            // Range and TNT minecarts use Crystal Range.
            for (entity in world.entitiesForRendering()) {
                when {
                    wardensEnabled.value && entity is Warden && player.distanceToSqr(entity) <= playerRangeSq -> {
                        disconnectWithReason("warden nearby")
                        return
                    }
                    tntMinecartsEnabled.value && entity is MinecartTNT &&
                            player.distanceToSqr(entity) <= crystalRangeSq -> {
                        disconnectWithReason("TNT minecart nearby")
                        return
                    }
                }
            }
        }

        if (playerNearbyEnabled.value || enemyNearbyEnabled.value) {
            val rangeSq = (playerRange.value * playerRange.value).toDouble()
            for (other in world.players()) {
                if (other === player || other.isSpectator) continue
                // The friend check comes first, so a player on both lists never triggers.
                if (FriendRegistry.containsFriend(other.uuid)) continue
                // Enemies trigger even when "Player Nearby" is off
                val isEnemy = EnemyRegistry.containsEnemy(other.uuid)
                // With Player Nearby off, only enemies get past here to the distance test.
                if (!playerNearbyEnabled.value && !isEnemy) continue
                if (player.distanceToSqr(other) <= rangeSq) {
                    // The message gets an "Enemy " prefix only for enemy-list players.
                    disconnectWithReason("${if (isEnemy) "Enemy " else ""}${other.name.string} nearby")
                    return
                }
            }
        }
    }

    private fun onTotemPop(event: PlayerActionEvent) {
        // Any PlayerActionEvent for the local player sets the flag; events for other players are
        // ignored.
        if (event.player === mc.player) {
            totemPopped = true
        }
    }
}
