/*
 * Runs Baritone's chat commands to mine the target block list, and switches to the repair block
 * list while the pickaxe is low, so that Mending can restore it from the XP those blocks drop.
 * onEnable records the start position as home, sends the first mine command and registers
 * tickEvent. tickEvent checks the state about once a second and moves between MINE, REPAIR and
 * HOME. setMode sends a new mine command on every switch between mining and repairing. A full
 * inventory goes through handleFullInventory, which either sends Baritone home or calls finish to
 * cancel pathing, optionally disconnect, and disable the module.
 */
package dev.delicate.module.modules.world

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.BaritoneBridge
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.tags.ItemTags
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.Enchantments

/**
 * Mines the target blocks indefinitely with Baritone.
 */
class InfinityMiner : Module(
    name = "InfinityMiner",
    description = "Mines target blocks with Baritone indefinitely, mending the pickaxe on XP ores, then heads home when full",
    category = ModuleCategory.WORLD
) {
    private val targetBlocks = blocksSetting("Target Blocks", "What to mine", setOf("minecraft:ancient_debris"))
    private val repairBlocks = blocksSetting(
        "Repair Blocks", "XP-dropping blocks mined to mend the pickaxe",
        setOf("minecraft:nether_quartz_ore", "minecraft:nether_gold_ore", "minecraft:coal_ore", "minecraft:deepslate_coal_ore")
    )
    /**
     * With the defaults, mending starts at 20% or less and stops at 70% or more, so the mode does
     * not flip back and forth on every check.
     */
    private val repairAt = intSetting("Repair At", "Pickaxe durability, in percent, at which it goes to mend", 20, min = 1, max = 99)
    private val mineAt = intSetting("Mine At", "Durability, in percent, at which mending stops and mining resumes", 70, min = 2, max = 100)
    private val walkHome = boolSetting("Walk Home", "When the inventory fills, walk back to where it started", true)
    private val logOut = boolSetting("Log Out", "Disconnect once full, at home if Walk Home is on", false)

    private var mode = MineMode.MINE
    /**
     * Stays null if there was no player at enable time, so a full inventory then finishes on the
     * spot instead of walking home.
     */
    private var home: BlockPos? = null
    private var tickCounter = 0

    private enum class MineMode { MINE, REPAIR, HOME }

    override fun onEnable() {
        if (!BaritoneBridge.isAvailable()) {
            CommandManager.sendChatMessage("§cInfinityMiner needs Baritone installed")
            // Returns before the tick handler is registered, so nothing else runs.
            disable()
            return
        }
        home = mc.player?.blockPosition()
        mode = MineMode.MINE
        tickCounter = 0
        sendMineCommand()
        EventBus.register<TickEvent>(this) { tickEvent(it) }
    }

    override fun onDisable() {
        if (BaritoneBridge.isAvailable()) {
            BaritoneBridge.cancelPath()
        }
    }

    private fun tickEvent(event: TickEvent) {
        val player = mc.player ?: return
        // Counts only ticks that have a player, because of the return above, and runs the checks
        // on every 20th one.
        if (++tickCounter < CHECK_INTERVAL) return
        tickCounter = 0

        when (mode) {
            MineMode.HOME -> {
                val spot = home
                // && binds tighter than ||, so it finishes when there is no home, or when Baritone
                // has stopped pathing and the player is within three blocks of home.
                if (spot == null || !BaritoneBridge.isPathing() && player.blockPosition().closerThan(spot, HOME_RADIUS)) {
                    finish()
                }
            }
            MineMode.MINE -> {
                // A full inventory leaves both MINE and REPAIR the same way, through handleFullInventory.
                if (isInventoryFull(player)) return handleFullInventory()
                // Only mend when there is something to mend with, or durability just never recovers
                val durability = getPickaxeDurabilityPercent(player) ?: return
                if (durability <= repairAt.value && hasMending(player)) {
                    setMode(MineMode.REPAIR)
                }
            }
            MineMode.REPAIR -> {
                if (isInventoryFull(player)) return handleFullInventory()
                val durability = getPickaxeDurabilityPercent(player) ?: return
                if (durability >= mineAt.value) setMode(MineMode.MINE)
            }
        }
    }

    private fun setMode(m: MineMode) {
        mode = m
        sendMineCommand()
    }

    /** Points Baritone at the block list for the current mode. */
    private fun sendMineCommand() {
        // Any mode other than REPAIR uses the target list.
        val list = if (mode == MineMode.REPAIR) repairBlocks.value else targetBlocks.value
        if (list.isEmpty()) {
            CommandManager.sendChatMessage("§cInfinityMiner: the ${if (mode == MineMode.REPAIR) "repair" else "target"} block list is empty")
            disable()
            return
        }
        // Strips the namespace, so "minecraft:ancient_debris" is sent as "ancient_debris", and ids
        // in other namespaces keep theirs.
        BaritoneBridge.executeCommand("mine ${list.joinToString(" ") { it.removePrefix("minecraft:") }}")
        CommandManager.sendChatMessage("§dInfinityMiner §7${if (mode == MineMode.REPAIR) "mending the pickaxe" else "mining"}")
    }

    private fun handleFullInventory() {
        val spot = home
        if (walkHome.value && spot != null) {
            // Sets the mode directly rather than through setMode, so no mine command is sent and
            // the goto command stands.
            mode = MineMode.HOME
            BaritoneBridge.executeCommand("goto ${spot.x} ${spot.y} ${spot.z}")
            CommandManager.sendChatMessage("§dInfinityMiner §7inventory full, heading home")
            return
        }
        finish()
    }

    private fun finish() {
        BaritoneBridge.cancelPath()
        if (logOut.value) {
            mc.connection?.connection?.disconnect(Component.literal("[InfinityMiner] Inventory full"))
        }
        CommandManager.sendChatMessage("§dInfinityMiner §7done")
        disable()
    }

    /**
     * Looks only at the first 36 slots, the main inventory and hotbar, and counts a slot as full
     * even when its stack could still grow.
     */
    private fun isInventoryFull(player: LocalPlayer): Boolean =
        (0 until INVENTORY_SIZE).all { !player.inventory.getItem(it).isEmpty }

    /**
     * Durability left, in percent, on the held pickaxe, or else the first one in
     * the hotbar. Null when there isn't a damageable pickaxe to read.
     */
    private fun getPickaxeDurabilityPercent(player: LocalPlayer): Int? {
        val stack = findPickaxe(player) ?: return null
        if (!stack.isDamageableItem || stack.maxDamage <= 0) return null
        // Integer division truncates: with maxDamage 1561 and damageValue 1249, 312 * 100 / 1561
        // gives 19, which is at or below the default Repair At of 20.
        return (stack.maxDamage - stack.damageValue) * FULL_PERCENT / stack.maxDamage
    }

    /** Whether the pickaxe can be mended at all, so a repair phase that can never
     * end is never started. */
    private fun hasMending(player: LocalPlayer): Boolean {
        val stack = findPickaxe(player) ?: return false
        // Compares each enchantment on the stack against the Mending key.
        return stack.enchantments.keySet().any { it.`is`(Enchantments.MENDING) }
    }

    private fun findPickaxe(player: LocalPlayer): ItemStack? {
        if (player.mainHandItem.`is`(ItemTags.PICKAXES)) return player.mainHandItem
        // 0..8 is inclusive, which covers all nine hotbar slots.
        return (0..HOTBAR_SIZE)
            .map { player.inventory.getItem(it) }
            .firstOrNull { it.`is`(ItemTags.PICKAXES) }
    }

    private companion object {
        const val CHECK_INTERVAL = 20
        const val INVENTORY_SIZE = 36
        const val HOTBAR_SIZE = 8
        const val HOME_RADIUS = 3.0
        const val FULL_PERCENT = 100
    }
}
