/*
 * Checks the main-hand item on every update event. Once its remaining durability reaches the Uses
 * Left threshold, it stops block breaking and selects a hotbar slot that is empty or holds a
 * non-damageable item, optionally reporting this in chat.
 */
package dev.delicate.module.modules.player

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.world.item.ItemStack

class ItemSaver : Module(
    name = "ItemSaver",
    description = "Switches off a tool before its last use breaks it",
    category = ModuleCategory.PLAYER,
) {
    private val usesLeftSetting = intSetting("Uses Left", "Switch away at this many uses left", 5, 1, 64)
    private val onlyEnchantedSetting = boolSetting("Only Enchanted", "Only protect tools with enchantments", false)
    private val notifySetting = boolSetting("Notify", "Say in chat when a tool was saved", true)

    override fun onEnable() {
        EventBus.register<MinecraftUpdateEvent>(owner = this) { event ->
            val player = event.client.player ?: return@register
            val held = player.mainHandItem
            if (!isAtRisk(held)) return@register

            event.client.gameMode?.stopDestroyBlock()

            val fresh = HotbarSwitcher.instance.findHotbarSlotWhere { candidate ->
                !isAtRisk(candidate) && (candidate.isEmpty || !candidate.isDamageableItem)
            }
            // -1 means no such slot exists; breaking was already stopped and is stopped again on
            // each update while the worn tool stays held.
            if (fresh == -1) return@register
            if (!HotbarSwitcher.instance.selectSlot(fresh)) return@register
            // The message is sent only if selectSlot succeeded. Uses left is maxDamage minus
            // damageValue, so 1561 - 1558 prints 3.
            if (notifySetting.value) {
                CommandManager.instance.sendChatMessage(
                    "§eSaved §f${held.hoverName.string} §ewith §f${held.maxDamage - held.damageValue} §euses left",
                )
            }
        }
    }

    private fun isAtRisk(stack: ItemStack): Boolean {
        // Items without durability, or with maxDamage of zero or less, are never at risk.
        if (stack.isEmpty || !stack.isDamageableItem || stack.maxDamage <= 0) return false
        if (onlyEnchantedSetting.value && !stack.isEnchanted) return false
        // The threshold is inclusive: with Uses Left 5, maxDamage 250 and damage 245, 5 uses are
        // left, so the stack counts as at risk.
        return stack.maxDamage - stack.damageValue <= usesLeftSetting.value
    }
}
