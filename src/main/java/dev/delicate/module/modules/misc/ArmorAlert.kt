package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import java.util.UUID

/**
 * Warns in chat when your armour, or a friend's, is about to break.
 */
class ArmorAlert : Module(
    "ArmorAlert",
    "Warns when your armour, or a friend's, is close to breaking",
    ModuleCategory.MISC,
) {

    private val threshold =
        intSetting("Threshold", "Warn below this much durability left, in percent", 20, 1, 90)

    private val watchSelf = boolSetting("Self", "Watch your own armour", true)

    private val watchFriends = boolSetting("Friends", "Watch your friends' armour", true)

    private val playSound = boolSetting("Sound", "Play a sound with your own warning", true)

    // Per owner and slot, so a piece below the threshold is announced once
    // rather than on every check.
    private val warnedSlots = HashSet<Pair<UUID, EquipmentSlot>>()

    override fun onEnable() {
        warnedSlots.clear()
        EventBus.register(this, MinecraftStopEvent::class) { handleTick(it) }
    }

    override fun handleEvent(event: GameEventType) {
        warnedSlots.clear()
    }

    private fun handleTick(event: MinecraftStopEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        if (player.tickCount % 10 != 0) return

        if (watchSelf.value) {
            checkArmour(player, true)
        }
        if (watchFriends.value) {
            for (other in level.players()) {
                if (other === player) continue
                if (!FriendRegistry.containsFriend(other.uuid)) continue
                checkArmour(other, false)
            }
        }
    }

    private fun checkArmour(player: Player, self: Boolean) {
        for (slot in ARMOUR_SLOTS) {
            val stack = player.getItemBySlot(slot)
            val key = player.uuid to slot

            if (stack.isEmpty || !stack.isDamageableItem || stack.maxDamage <= 0) {
                warnedSlots.remove(key)
                continue
            }

            val remaining = (stack.maxDamage - stack.damageValue) * 100 / stack.maxDamage
            if (remaining >= threshold.value) {
                warnedSlots.remove(key)
                continue
            }

            if (!warnedSlots.add(key)) continue

            val name = stack.hoverName.string
            if (self) {
                CommandManager.sendChatMessage("§cYour §f$name §cis at §f$remaining%")
                if (playSound.value) {
                    player.playSound(SoundEvents.ITEM_BREAK.value(), 1f, 1f)
                }
            } else {
                CommandManager.sendChatMessage(
                    "§b${player.gameProfile.name()}§7's §f$name §7is at §c$remaining%",
                )
            }
        }
    }

    companion object {

        private val ARMOUR_SLOTS = arrayOf(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
        )
    }
}
