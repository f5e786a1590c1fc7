/*
 * Disconnects the local player from the server when any enabled danger check trips during a tick.
 * Enabling the module subscribes a tick listener and a totem-pop listener. The tick listener runs
 * the checks in a fixed order and stops at the first one that fires. The pop listener only sets a
 * flag, which the tick listener consumes later. A shared tick counter holds all checks back for a
 * grace period, and logout handles reconnect suppression, self-disabling and the coordinate suffix
 * before closing the connection.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.TickEvent
import dev.delicate.event.events.TotemPopEvent
import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.misc.AutoReconnect
import dev.delicate.module.setting.alias
import dev.delicate.module.setting.on
import dev.delicate.util.ServerQueue
import dev.delicate.util.combat.ThreatModel
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.monster.warden.Warden
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import kotlin.math.floor

class AutoLog : Module("AutoLog", "Disconnects automatically under dangerous conditions", Category.PLAYER, 0) {

    private companion object {
        const val PAGE_COMBAT = "Combat"
        const val PAGE_HAZARDS = "Hazards"
        const val PAGE_MISC = "Misc"

        /** Range passed to the lethal crystal check. */
        const val LETHAL_RANGE = 12.0
    }

    /**
     * Each setting below joins one of these three pages through on(page, name).
     */
    val page = pages(PAGE_COMBAT, PAGE_HAZARDS, PAGE_MISC)

    // Combat
    private val healthEnabled = bool("Health", "Logout below health threshold", true).on(page, PAGE_COMBAT)
    private val healthThreshold = float("Health Threshold", "HP at which to logout", 6.0f, 0.5f, 20.0f).alias("HealthThreshold").on(page, PAGE_COMBAT)
    private val totemsEnabled = bool("Totems", "Logout when totems run low", true).on(page, PAGE_COMBAT)
    private val totemThreshold = int("Totem Threshold", "Min totems before logout", 1, 0, 36).alias("TotemThreshold").on(page, PAGE_COMBAT)
    private val playersEnabled = bool("Player Nearby", "Logout when a non-friend approaches", false).alias("PlayerNearby").on(page, PAGE_COMBAT)
    private val playerRange = float("Player Range", "Distance to detect players", 16.0f, 4.0f, 64.0f).alias("PlayerRange").on(page, PAGE_COMBAT)
    private val crystalsEnabled = bool("Crystal", "Logout when an end crystal spawns nearby", true).on(page, PAGE_COMBAT)
    private val crystalRange = float("Crystal Range", "Distance to detect crystals", 6.0f, 2.0f, 12.0f).alias("CrystalRange").on(page, PAGE_COMBAT)
    private val lethalCrystal = bool("Lethal Crystal", "Logout when a crystal nearby would take the rest of your health", false).on(page, PAGE_COMBAT)
    private val totemPop = bool("Totem Pop", "Logout the moment you pop a totem", false).on(page, PAGE_COMBAT)

    // Hazards
    private val yLevel = bool("Y Level", "Logout when you fall below a height", false).on(page, PAGE_HAZARDS)
    private val yLevelAt = int("Below Y", "Height to logout under", 0, -64, 320).on(page, PAGE_HAZARDS) { yLevel.value }
    private val elytra = bool("Elytra", "Logout mid-flight when the elytra or rockets run low", false).on(page, PAGE_HAZARDS)
    private val elytraDurability = int("Elytra Durability", "Durability left to logout at", 20, 1, 200).on(page, PAGE_HAZARDS) { elytra.value }
    /**
     * Zero turns the rocket check off because the flight check only counts rockets when this value
     * is above zero.
     */
    private val rockets = int("Rockets", "Rockets left to logout at while flying; 0 ignores rockets", 3, 0, 64).on(page, PAGE_HAZARDS) { elytra.value }
    private val wardens = bool("Wardens", "Logout when a warden comes within Player Range", false).on(page, PAGE_HAZARDS)
    private val tntMinecarts = bool("TNT Minecarts", "Logout when a TNT minecart comes within Crystal Range", false).on(page, PAGE_HAZARDS)

    // Misc
    private val graceTicks = int("Grace Ticks", "Ticks after join before checks run", 40, 0, 200).alias("GraceTicks").on(page, PAGE_MISC)
    private val logCoords = bool("Log Coords", "Put your coordinates in the disconnect message", true).on(page, PAGE_MISC)
    private val stopReconnect = bool("Stop Reconnect", "Keep AutoReconnect from putting you straight back; it stays on for later disconnects", true).on(page, PAGE_MISC)
    private val disableAfter = bool("Disable After", "Switch AutoLog off once it has logged you out", true).on(page, PAGE_MISC)

    /**
     * Counts consecutive ticks with a player and level present, no server queue and no spectating;
     * any break in that resets it to zero, so the grace period restarts.
     */
    private var ticksSinceEnable = 0
    /**
     * Set only by the pop listener for the local player, and cleared only when the Totem Pop check
     * logs out or when the module is enabled.
     */
    private var popped = false

    private fun registerTickListener() {
        EventBus.subscribe(this, TickEvent::class, 0) { event: TickEvent ->
            val mc = event.mc
            val player = mc.player
            if (player == null) {
                ticksSinceEnable = 0
                return@subscribe
            }
            val level = mc.level
            if (level == null) {
                ticksSinceEnable = 0
                return@subscribe
            }
            // no checks while queued or spectating
            if (ServerQueue.inQueue || player.isSpectator) {
                ticksSinceEnable = 0
                return@subscribe
            }
            ticksSinceEnable++
            if (ticksSinceEnable < graceTicks.value) return@subscribe
            // A dead player skips the checks but keeps the counter, so the grace period does not
            // restart on death.
            if (!player.isAlive) return@subscribe

            if (healthEnabled.value) {
                // Absorption counts toward health, so 4 HP plus 2 absorption gives 6.0, which
                // meets the default threshold of 6.0 and logs out.
                val hp = player.health + player.absorptionAmount
                if (hp <= healthThreshold.value) {
                    logout("low health (%.1f HP)".format(hp))
                    return@subscribe
                }
            }

            // The flag is consumed here instead of in the pop listener, so the logout happens on
            // the tick thread after the grace and alive checks.
            if (totemPop.value && popped) {
                popped = false
                logout("totem popped")
                return@subscribe
            }

            if (yLevel.value && player.y < yLevelAt.value) {
                logout("below Y ${yLevelAt.value}")
                return@subscribe
            }

            // elytra checks only matter while actually flying
            if (elytra.value && player.isFallFlying) {
                val chestDura = player.getItemBySlot(EquipmentSlot.CHEST)
                if (chestDura.`is`(Items.ELYTRA)) {
                    // Remaining uses, for example maxDamage 432 minus damageValue 415 leaves 17,
                    // which is at or below the default 20 and triggers.
                    val left = chestDura.maxDamage - chestDura.damageValue
                    if (left <= elytraDurability.value) {
                        logout("elytra nearly broken")
                        return@subscribe
                    }
                }
                // Counts rockets across every inventory slot, so rockets anywhere in the inventory
                // count, not only those in the hands.
                if (rockets.value > 0 && countItem(player, Items.FIREWORK_ROCKET) <= rockets.value) {
                    logout("out of rockets")
                    return@subscribe
                }
            }

            if (lethalCrystal.value && ThreatModel.lethalWithin(LETHAL_RANGE, 0.0f)) {
                logout("lethal crystal")
                return@subscribe
            }

            // The comparison uses <=, so the default of 1 logs out with one totem left, and a
            // threshold of 0 logs out only when none remain.
            if (totemsEnabled.value && countTotems(player) <= totemThreshold.value) {
                logout("totems depleted")
                return@subscribe
            }

            if (crystalsEnabled.value) {
                // Squared distances avoid a square root; the default range of 6 becomes 36.0.
                val rangeSq = (crystalRange.value * crystalRange.value).toDouble()
                // The first crystal found in range ends the scan, and its block position goes into
                // the reason.
                for (entity in level.entitiesForRendering()) {
                    if (entity is EndCrystal && player.distanceToSqr(entity) <= rangeSq) {
                        logout("crystal at ${entity.blockPosition().toShortString()}")
                        return@subscribe
                    }
                }
            }

            if (wardens.value || tntMinecarts.value) {
                // Wardens are measured against Player Range and TNT minecarts against Crystal
                // Range, both in a single pass over the entities.
                val wardenRangeSq = (playerRange.value * playerRange.value).toDouble()
                val tntRangeSq = (crystalRange.value * crystalRange.value).toDouble()
                for (entity in level.entitiesForRendering()) {
                    // If one entity could match both branches, the warden branch is tested first.
                    when {
                        wardens.value && entity is Warden && player.distanceToSqr(entity) <= wardenRangeSq -> {
                            logout("warden nearby")
                            return@subscribe
                        }

                        tntMinecarts.value && entity is MinecartTNT && player.distanceToSqr(entity) <= tntRangeSq -> {
                            logout("TNT minecart nearby")
                            return@subscribe
                        }
                    }
                }
            }

            if (playersEnabled.value) {
                val rangeSq = (playerRange.value * playerRange.value).toDouble()
                for (other in level.players()) {
                    // The local player and spectators are skipped by identity and flag, and
                    // friends are skipped by UUID, so only other visible non-friends count.
                    if (other === player || other.isSpectator) continue
                    if (FriendManager.isFriend(other.uuid)) continue
                    if (player.distanceToSqr(other) <= rangeSq) {
                        logout("${other.name.string} nearby")
                        return@subscribe
                    }
                }
            }
        }
    }

    /**
     * Each enable subscribes the tick listener again and clears the counter and pop flag, so an
     * old pop cannot trigger a logout right away.
     */
    override fun onEnable() {
        registerTickListener()
        ticksSinceEnable = 0
        popped = false
        // Pops by other players are ignored because the event's player is compared by identity
        // with the current local player.
        EventBus.subscribe(this, TotemPopEvent::class, 0) { event: TotemPopEvent ->
            if (event.player === mc.player) popped = true
        }
    }

    /**
     * Only the counter is reset; the pop flag keeps its value until the next enable.
     */
    override fun onDisable() {
        ticksSinceEnable = 0
    }

    private fun countTotems(player: Player): Int = countItem(player, Items.TOTEM_OF_UNDYING)

    /**
     * Sums stack sizes over every slot from 0 to containerSize; it returns 0 when the item is
     * absent.
     */
    private fun countItem(player: Player, item: Item): Int {
        var count = 0
        val inv = player.inventory
        for (i in 0 until inv.containerSize) {
            if (inv.getItem(i).item == item) count += inv.getItem(i).count
        }
        return count
    }

    private fun logout(reason: String) {
        // Without a connection it returns before doing anything, so AutoReconnect is not told to
        // skip and the module stays on.
        val net = mc.connection ?: return
        val player = mc.player
        if (stopReconnect.value) {
            // Called before the disconnect, so AutoReconnect already knows to skip this one
            // disconnect when it sees it.
            ModuleManager.get<AutoReconnect>()?.skipNext()
        }
        if (disableAfter.value) disable()
        // Coordinates are floored rather than truncated, so x of -3.7 becomes -4.
        val coords = if (logCoords.value && player != null) {
            " at ${floor(player.x).toInt()} ${floor(player.y).toInt()} ${floor(player.z).toInt()}"
        } else ""
        // The reason and the optional coordinate suffix become the disconnect message shown to the
        // player.
        net.connection.disconnect(Component.literal("§5[Delicate]§r AutoLog: $reason$coords"))
    }
}
