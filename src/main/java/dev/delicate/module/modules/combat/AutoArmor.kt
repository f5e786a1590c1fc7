package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.getValue
import dev.delicate.module.setting.withTags
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments

/**
 * Equips the best scoring armour, either by inventory clicks or, for hotbar
 * pieces, by using the item, with a delay in ticks between equips.
 */
class AutoArmor : Module(
    name = "AutoArmor",
    description = "Wears your best armour, scored by protection and what you are fighting",
    category = ModuleCategory.COMBAT,
    0,
) {
    private val delay by intSetting("Delay", "Ticks between equips", 3, 0, 40)
    private val priority by enumSetting(
        "Priority",
        listOf("Protection", "Blast", "Projectile"),
        0,
        "Which protection enchantment counts most: generic Protection, Blast Protection for crystal fights, or Projectile for bows",
    )
    private val blastLegs by boolSetting(
        "Blast Legs",
        "Always wear Blast Protection leggings when you have them",
        true,
    )
    private val keepElytra by boolSetting(
        "Keep Elytra",
        "Don't replace a worn elytra",
        true,
    ).withTags("KeepElytra")
    private val ignoreBinding by boolSetting(
        "Ignore Binding",
        "Never put on armour with Curse of Binding",
        true,
    )
    private val minDurability by intSetting(
        "Min Durability",
        "Swap out a piece below this much durability left, in percent, if you have another",
        5,
        0,
        50,
    )
    private val hotbarEquip by boolSetting(
        "Hotbar Equip",
        "Put on armour from the hotbar by using it, which works while you move",
        true,
    )
    private val pauseUsing by boolSetting(
        "Pause Using",
        "Don't equip while eating/drawing/blocking",
        true,
    ).withTags("PauseUsing")
    private val avoidThorns by boolSetting(
        "Avoid Thorns",
        "Never put on armour with Thorns, which wears it down faster",
        false,
    )
    private val antiBreak by boolSetting(
        "Anti Break",
        "Take off a piece below Min Durability even with nothing to replace it, so it is not lost",
        false,
    )
    private val combatRange by floatSetting(
        "Combat Range",
        "Hold inventory swaps while an enemy player is this close, as each one stops you for a tick. Hotbar equips still go. 0 never",
        0f,
        0f,
        16f,
    )
    private val moving = enumSetting(
        "Moving",
        HotbarSwitcher.PauseMode.labels,
        0,
        "Grim cancels inventory clicks while you sprint or hold a movement key. Pause lets go of movement for one tick to equip; Wait equips only once you stop; Off clicks anyway",
    )

    private var delayTicks = 0

    override fun onEnable() {
        delayTicks = 0
        EventBus.register<MinecraftUpdateEvent>(this) { handleTick(it) }
        EventBus.register<MinecraftStopEvent>(this) { handleInventoryTick(it) }
    }

    /** Whether any player who is not a friend is alive and within combat range. */
    private fun hasEnemyNearby(player: LocalPlayer): Boolean {
        val range = combatRange
        if (range <= 0f) return false
        val level = mc.level ?: return false
        return level.players().any { other ->
            other !== player
            && !FriendRegistry.containsFriend(other.uuid)
            && other.isAlive
            && other.distanceTo(player) <= range
        }
    }

    /** Checks the ElytraTarget module; equips wait while this is true. */
    private fun isElytraTargetEngaged(): Boolean =
        ModuleRegistry.findModuleByClass(ElytraTargetModule::class.java)?.isEngaged() == true

    private fun handleTick(event: MinecraftUpdateEvent) {
        if (!hotbarEquip) return
        val player = mc.player ?: return
        if (mc.gui.screen() != null || delayTicks < delay) return
        if (pauseUsing && player.isUsingItem) return
        if (isElytraTargetEngaged()) return

        val (slot, _) = findBestArmorSlot(hotbarOnly = true) ?: return
        val gameMode = mc.gameMode ?: return
        if (HotbarSwitcher.runWithSlot(slot) { gameMode.useItem(player, InteractionHand.MAIN_HAND) }) {
            delayTicks = 0
        }
    }

    /**
     * Shift-clicks a worn piece below [minDurability] off into the inventory,
     * as long as the inventory has a free slot.
     */
    private fun quickMoveWornArmor(player: LocalPlayer) {
        val inventory = player.inventory
        var free = false
        for (i in 0 until INVENTORY_SIZE) {
            if (inventory.getItem(i).isEmpty) {
                free = true
                break
            }
        }
        if (!free) return
        for ((slot, loweredIndex) in ARMOR_SLOT_INDEXES) {
            val worn = player.getItemBySlot(slot)
            if (!worn.isLowDurability()) continue
            if (isBindingCursed(worn)) continue
            if (keepElytra && worn.`is`(Items.ELYTRA)) continue
            if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.fromLabel(moving.selected))) return
            mc.gameMode?.handleContainerInput(
                player.inventoryMenu.containerId, loweredIndex, 0, ContainerInput.QUICK_MOVE, player,
            )
            delayTicks = 0
            return
        }
    }

    private fun ItemStack.isLowDurability(): Boolean =
        isDamageableItem && maxDamage > 0 && (maxDamage - damageValue) * 100 / maxDamage < minDurability

    private fun handleInventoryTick(event: MinecraftStopEvent) {
        val player = mc.player ?: return
        val menu = player.containerMenu
        if (mc.gui.screen() !is InventoryScreen && mc.gui.screen() != null) return
        if (pauseUsing && player.isUsingItem) return
        if (isElytraTargetEngaged()) return
        if (!tickDelayElapsed()) return

        // Inventory swaps wait while an enemy is within combat range.
        if (hasEnemyNearby(player)) return

        val best = findBestArmorSlot(hotbarOnly = false, includeHotbar = hotbarEquip) ?: run {
            if (antiBreak) quickMoveWornArmor(player)
            return
        }
        val (raw, loweredIndex) = best
        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.fromLabel(moving.selected))) return
        // Container slot: hotbar 0..8 maps to menu slots 36..44; main slots 9..35 map as-is.
        val menuSlot = if (raw < 9) raw + 36 else raw
        val gameMode = mc.gameMode ?: return
        gameMode.handleContainerInput(menu.containerId, menuSlot, 0, ContainerInput.PICKUP, player)
        gameMode.handleContainerInput(menu.containerId, loweredIndex, 0, ContainerInput.PICKUP, player)
        gameMode.handleContainerInput(menu.containerId, menuSlot, 0, ContainerInput.PICKUP, player)
        delayTicks = 0
    }

    private fun tickDelayElapsed(): Boolean {
        if (delayTicks < delay) {
            delayTicks++
            return false
        }
        return true
    }

    /**
     * Best armor candidate in the requested range by score delta against the
     * currently worn piece. Returns the raw inventory slot (0..8 hotbar, 9..35
     * main) and the armour slot it goes to in the inventory menu.
     */
    private fun findBestArmorSlot(hotbarOnly: Boolean, includeHotbar: Boolean = false): Pair<Int, Int>? {
        val player = mc.player ?: return null
        var bestSlot: Pair<Int, Int>? = null
        var bestDiff = 0.0
        val range = if (hotbarOnly) 0..8 else 0 until INVENTORY_SIZE
        for (i in range) {
            if (includeHotbar && i < 9) continue
            val stack = player.inventory.getItem(i)
            if (stack.isEmpty) continue
            val equip = stack.get(DataComponents.EQUIPPABLE) ?: continue
            val equipSlot = equip.slot ?: continue
            val loweredIndex = ARMOR_SLOT_INDEXES[equipSlot] ?: continue
            if (ignoreBinding && isBindingCursed(stack)) continue
            if (avoidThorns && stack.enchantmentLevel(Enchantments.THORNS) > 0) continue
            if (antiBreak && stack.isLowDurability()) continue
            val worn = player.getItemBySlot(equipSlot)
            if (keepElytra && worn.`is`(Items.ELYTRA)) continue
            if (isBindingCursed(worn)) continue
            val diff = armorScore(stack, equipSlot) - armorScore(worn, equipSlot)
            if (diff > bestDiff) {
                bestDiff = diff
                bestSlot = i to loweredIndex
            }
        }
        return bestSlot
    }

    /** Scores a piece: defense and toughness first, protection by priority, low-durability penalty. */
    private fun armorScore(stack: ItemStack, slot: EquipmentSlot): Double {
        if (stack.isEmpty) return 0.0
        val modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS)
        val defense = modifiers?.compute(Attributes.ARMOR, 0.0, slot) ?: 0.0
        val toughness = modifiers?.compute(Attributes.ARMOR_TOUGHNESS, 0.0, slot) ?: 0.0
        val protection = stack.enchantmentLevel(Enchantments.PROTECTION)
        val blastProt = stack.enchantmentLevel(Enchantments.BLAST_PROTECTION)
        val projProt = stack.enchantmentLevel(Enchantments.PROJECTILE_PROTECTION)
        val weightedProt = when (priority) {
            1 -> protection + blastProt * 2.0
            2 -> protection + projProt * 2.0
            else -> protection * 2.0 + blastProt * 0.5 + projProt * 0.5
        }
        var score = defense * 10.0 + toughness * 4.0 + weightedProt * 3.0
        if (blastLegs && slot == EquipmentSlot.LEGS && blastProt > 0) score += 1000.0
        if (stack.isDamageableItem && stack.maxDamage > 0) {
            val durabilityPercent = (stack.maxDamage - stack.damageValue) * 100 / stack.maxDamage
            if (durabilityPercent < minDurability) score *= 0.1
            score += durabilityPercent * 0.01
        }
        return score
    }

    private fun ItemStack.enchantmentLevel(key: ResourceKey<Enchantment>): Int {
        val level = mc.level ?: return 0
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
            .get(key)
            .map { EnchantmentHelper.getItemEnchantmentLevel(it, this) }
            .orElse(0)
    }

    private fun isBindingCursed(stack: ItemStack): Boolean =
        !stack.isEmpty && stack.enchantmentLevel(Enchantments.BINDING_CURSE) > 0

    private companion object {
        const val INVENTORY_SIZE = 36

        /** Equipment slot to its armour slot in the player's inventory menu. */
        val ARMOR_SLOT_INDEXES = mapOf(
            EquipmentSlot.HEAD to 5,
            EquipmentSlot.CHEST to 6,
            EquipmentSlot.LEGS to 7,
            EquipmentSlot.FEET to 8,
        )
    }
}
