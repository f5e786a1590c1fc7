/*
 * Counts horizontal walking distance, mined and placed blocks and finished meals while enabled,
 * and every Delay seconds posts one sentence about the largest count, resetting only that count.
 * Outgoing packets drive the mining and placing counters. The tick handler tracks position, eating
 * and the timer, and calls announce when the timer runs out. The counters, last position and tick
 * count are shared by both handlers and are cleared in onEnable before subscribing.
 */
package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.ModuleCategory as Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleIf as visibleWhen
import dev.delicate.util.TwoB2tChatGuard as ChatGuard

import kotlin.math.sqrt

import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack

/**
 * Talks about what the player just did: distance walked, blocks mined and placed, and food eaten,
 * every now and then.
 *
 * Posting to public chat can mute or ban an account on 2b2t, so that is guarded by ChatGuard;
 * with Client Side on, the announcements only go to your own chat.
 */
class Announcer : Module(
    name = "Announcer",
    description = "Announces distance walked, blocks mined and placed, and food eaten",
    category = Category.MISC,
) {

    private val clientSide = boolSetting("Client Side", "Only show the announcements to yourself", false)

    private val onTwoBeeTwoTee = boolSetting(
        "On 2b2t",
        "Send on 2b2t too, whose rules can mute or ban an account for automated chat",
        false,
    ).visibleWhen { !clientSide.value }

    private val delay = intSetting("Delay", "Seconds between announcements", 30, 5, 300)

    private val walking = boolSetting("Walking", "Announce distance walked", true)
    private val mining = boolSetting("Mining", "Announce blocks mined", true)
    private val placing = boolSetting("Placing", "Announce blocks placed", true)
    private val eating = boolSetting("Eating", "Announce food eaten", true)

    private var walked = 0.0
    private var mined = 0
    private var placed = 0
    private var eaten = 0

    private var ticks = 0
    private var lastX = Double.NaN
    private var lastZ = Double.NaN

    private var usingFood: ItemStack? = null

    override fun onEnable() {
        walked = 0.0
        mined = 0
        placed = 0
        eaten = 0
        ticks = 0
        // A NaN lastX makes the first tick only record a position instead of adding distance from
        // a stale one.
        lastX = Double.NaN

        ChatGuard.warnIfBlocked(this, clientSide.value || onTwoBeeTwoTee.value)

        onEvent<PacketReplaceEvent> subscribe@{ event ->
            val player = mc.player ?: return@subscribe
            when (val packet = event.packet) {
                is ServerboundPlayerActionPacket -> {
                    // Only a finished break counts, so a started and then abandoned break adds
                    // nothing.
                    if (packet.action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) mined++
                }

                is ServerboundUseItemOnPacket -> {
                    // The item is read from the packet's hand as the packet goes out, so a
                    // placement the server refuses still counts.
                    if (player.getItemInHand(packet.hand()).item is BlockItem) placed++
                }
            }
        }

        onEvent<MinecraftTickEvent> subscribe@{ event ->
            val player = event.mc.player ?: return@subscribe

            // Riding, elytra flight and creative flight add no distance; falling or swimming still
            // do, since only those three cases are excluded.
            if (!player.isPassenger && !player.isFallFlying && !player.abilities.flying && !lastX.isNaN()) {
                val dx = player.x - lastX
                val dz = player.z - lastZ
                // A teleport would look like a very long walk; cap each tick's step.
                walked += sqrt(dx * dx + dz * dz).coerceAtMost(MAX_STEP)
            }
            lastX = player.x
            lastZ = player.z

            if (player.isUsingItem && player.useItem.has(DataComponents.FOOD)) {
                usingFood = player.useItem
                // A meal counts once at most one tick of use remains, just before the eat
                // completes.
                if (player.useItemRemainingTicks <= 1) {
                    eaten++
                    usingFood = null
                }
            } else if (usingFood != null) {
                // They stopped, or the eat finished before we noticed.
                usingFood = null
            }

            ticks++
            if (ticks < delay.value * 20) return@subscribe
            ticks = 0
            announce()
        }
    }

    private fun announce() {
        // When ChatGuard refuses, the counters are kept but the timer has already restarted.
        if (!clientSide.value && !ChatGuard.allowChatSend(this, onTwoBeeTwoTee.value)) return

        val options = listOf(
            Triple(
                walking.value && walked >= 10.0,
                walked.toInt(),
                "I just walked ${walked.toInt()} blocks",
            ),
            Triple(mining.value && mined > 0, mined, "I just mined $mined ${plural(mined, "block")}"),
            Triple(placing.value && placed > 0, placed, "I just placed $placed ${plural(placed, "block")}"),
            Triple(eating.value && eaten > 0, eaten * 50, "I just ate $eaten ${plural(eaten, "item")} of food"),
        ).filter { it.first }

        // Eating is weighted by 50, so 2 meals (100) outrank 80 blocks walked. On a tie,
        // maxByOrNull keeps the first entry in list order.
        val best = options.maxByOrNull { it.second } ?: return
        val message = best.third

        when {
            // The counter to clear is found from the chosen message's wording, checked in the same
            // order as the options.
            message.contains("walked") -> walked = 0.0
            message.contains("mined") -> mined = 0
            message.contains("placed") -> placed = 0
            else -> eaten = 0
        }

        if (clientSide.value) {
            // The §7 prefix shows the local-only line in Minecraft's gray formatting.
            CommandManager.sendChatMessage("§7$message")
        } else {
            mc.connection?.sendChat(message)
        }
    }

    /**
     * Only exactly one gets the singular, so 0 yields "blocks".
     */
    private fun plural(n: Int, word: String): String = if (n == 1) word else "$word" + "s"

    private companion object {
        // The most one tick's movement adds to the distance walked.
        const val MAX_STEP = 2.0
    }
}

/** The client the tick belongs to. */
private val MinecraftTickEvent.mc get() = client
