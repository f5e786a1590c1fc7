package dev.delicate.util.player

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.module.Module
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.anticheat.PacketStateTracker.ActionCategory
import dev.delicate.util.combat.ExplosionCalculator
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3

object OffhandTotemSwapper : EventListener {
    private val pending = mutableMapOf<Any, Candidate>()
    private var tick = 0L
    private var lastActionTime = 0L
    private var target: Any? = null
    private val fallback = Candidate(Unit, arrayOf(), Thresholds.FULL_CHARGE, -21)
    private var lastSwapItem: Item? = null
    private val totemKey = Any()
    var screenAllowed = false

    private val minecraft: Minecraft
        get() = Minecraft.getInstance()

    fun register(key: Any, priority: Int, vararg items: Item) {
        if (items.isEmpty()) return
        pending[key]?.apply {
            this.items = items
            this.priority = priority
            this.time = tick
        } ?: run { pending[key] = Candidate(key, items, priority, tick) }
    }

    fun unregister(key: Any) {
        pending -= key
        if (target === key) target = null
    }

    fun isTarget(key: Any) = target === key

    fun getTargetName() = target?.let { (it as? Module)?.name ?: it.javaClass.simpleName } ?: "None"

    fun tick() {
        val player = minecraft.player ?: return
        val mode = minecraft.gameMode ?: return
        tick++
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            if (tick - iterator.next().value.time > 2) iterator.remove()
        }
        selectAndSwap(player, mode)
    }

    var lastPopTime = 0L
        private set

    fun onTotemPop(swapNow: Boolean) {
        val player = minecraft.player ?: return
        val mode = minecraft.gameMode ?: return
        lastPopTime = System.currentTimeMillis()
        if (!player.mainHandItem.`is`(Items.TOTEM_OF_UNDYING) && player.offhandItem.`is`(Items.TOTEM_OF_UNDYING)) {
            player.offhandItem.shrink(1)
        }
        register(totemKey, Thresholds.FULL_CHARGE, Items.TOTEM_OF_UNDYING)
        lastSwapItem = null
        lastActionTime = 0L
        if (swapNow) selectAndSwap(player, mode)
    }

    fun resetCooldown() {
        val player = minecraft.player ?: return
        val mode = minecraft.gameMode ?: return
        lastActionTime = 0L
        selectAndSwap(player, mode)
    }

    fun wouldBeLethal(player: LocalPlayer, center: Vec3, damage: Float): Boolean {
        val exposure = ExplosionCalculator.getExposureInBox(center, player, player.boundingBox)
        val totalHealth = player.health + player.absorptionAmount
        return exposure + damage >= totalHealth
    }

    private fun selectAndSwap(player: LocalPlayer, mode: MultiPlayerGameMode) {
        var best: Candidate? = null
        for (entry in pending.values) {
            if (best == null || entry.priority > best.priority) best = entry
        }
        // A full-priority request is remembered and reused for a few ticks after it stops being registered
        if (best != null && best.priority >= Thresholds.FULL_CHARGE) {
            fallback.target = best.target
            fallback.items = best.items
            fallback.time = tick
        } else if (tick - fallback.time <= FALLBACK_WINDOW_TICKS && canSwapFallback(player)) {
            best = fallback
        }
        target = best?.target
        val candidate = best ?: return
        val items = candidate.items
        if (isOffhandCooldown(player)) return
        if (items.any { player.offhandItem.item == it }) return
        val priority = candidate.priority
        val screen = minecraft.gui.screen()
        val pauseMenuOpen = screen != null && screen !is InventoryScreen
        if (pauseMenuOpen && !screenAllowed && priority < Thresholds.FULL_CHARGE) return
        if (player.isUsingItem && player.usedItemHand == InteractionHand.OFF_HAND && priority < Thresholds.FULL_CHARGE) return
        if (System.currentTimeMillis() - lastActionTime < SWAP_COOLDOWN_MS) return
        if (!pauseMenuOpen && HotbarSwitcher.isUsingItemInput(player)) {
            swapFromHotbar(player, mode, items, priority)
            return
        }
        HotbarSwitcher.findHotbarSlot(*items).takeIf { it != -1 }?.also {
            if (PacketStateTracker.canPerformAction(ActionCategory.ACTION)) swapWithOffhand(player, it)
            return
        }
        if (pauseMenuOpen) {
            if (screenAllowed) swapFromInventory(player, mode, items, priority)
            return
        }
        val slot = findSlot(items) ?: return
        if (!PacketStateTracker.canPerformAction(ActionCategory.INVENTORY)) return
        if (!HotbarSwitcher.isStandingStill(player)) {
            HotbarSwitcher.trackPlayer(player)
            return
        }
        mode.handleContainerInput(player.inventoryMenu.containerId, slot, OFFHAND_SLOT, ContainerInput.SWAP, player)
        lastActionTime = System.currentTimeMillis()
    }

    private fun swapFromInventory(player: LocalPlayer, mode: MultiPlayerGameMode, items: Array<out Item>, priority: Int) {
        val inv = player.containerMenu
        val inventory = player.inventory
        val index = (0 until INVENTORY_SLOTS).firstOrNull { items.contains(inventory.getItem(it).item) } ?: return
        val slot = inv.slots.firstOrNull { it.container === inventory && it.containerSlot == index } ?: return
        if (!PacketStateTracker.canPerformAction(ActionCategory.INVENTORY)) return
        if (!HotbarSwitcher.isStandingStill(player)) {
            if (priority >= Thresholds.FULL_CHARGE) HotbarSwitcher.trackPlayer(player)
            return
        }
        mode.handleContainerInput(inv.containerId, slot.index, OFFHAND_SLOT, ContainerInput.SWAP, player)
        lastActionTime = System.currentTimeMillis()
    }

    private fun swapFromHotbar(player: LocalPlayer, mode: MultiPlayerGameMode, items: Array<out Item>, priority: Int) {
        val slot = findSlot(items, player.inventory.selectedSlot + HOTBAR_OFFSET) ?: return
        if (!PacketStateTracker.canPerformAction(ActionCategory.INVENTORY)) return
        if (!HotbarSwitcher.isStandingStill(player)) {
            if (priority >= Thresholds.FULL_CHARGE) HotbarSwitcher.trackPlayer(player)
            return
        }
        mode.handleContainerInput(player.inventoryMenu.containerId, slot, OFFHAND_SLOT, ContainerInput.SWAP, player)
        lastActionTime = System.currentTimeMillis()
    }

    private fun swapWithOffhand(player: LocalPlayer, slot: Int) {
        val listener = player.connection
        HotbarSwitcher.runInSlotSafe(slot) { performOffhandSwap(listener, player, slot) }
        lastActionTime = System.currentTimeMillis()
    }

    private fun isOffhandCooldown(player: LocalPlayer): Boolean {
        val item = lastSwapItem ?: return false
        val timeSince = System.currentTimeMillis() - lastActionTime
        if (timeSince >= OFFHAND_TIMEOUT_MS) {
            lastSwapItem = null
            return false
        }
        return player.offhandItem.item == item && timeSince < swapTimeout
    }

    private val swapTimeout: Long
        get() {
            val player = minecraft.player ?: return OFFHAND_TIMEOUT_MS
            val info = minecraft.connection?.getPlayerInfo(player.uuid)
            return info?.latency?.let { (it * 2L + 100L).coerceIn(150L, OFFHAND_TIMEOUT_MS) } ?: OFFHAND_TIMEOUT_MS
        }

    fun findSlot(items: Array<out Item>, excluded: Int = -1): Int? {
        val player = minecraft.player ?: return null
        val inv = player.inventory
        for (i in 0..8) {
            if (i + HOTBAR_OFFSET == excluded) continue
            if (items.contains(inv.getItem(i).item)) return i + HOTBAR_OFFSET
        }
        for (i in 9..35) {
            if (items.contains(inv.getItem(i).item)) return i
        }
        return null
    }

    fun containsAny(vararg items: Item): Boolean {
        return findSlot(items) != null
    }

    private fun canSwapFallback(player: LocalPlayer): Boolean {
        val offhandMatches = fallback.items.any { player.offhandItem.`is`(it) }
        val hasItem = containsAny(*fallback.items)
        return offhandMatches || hasItem
    }

    override fun onEvent(event: GameEventType) {
        pending.clear()
        target = null
        fallback.time = -21
        lastActionTime = 0L
        lastSwapItem = null
        lastPopTime = 0L
    }

    object Thresholds {
        const val FULL_CHARGE = 100
        const val HIGH = 70
        const val MEDIUM = 50
        const val LOW = 20
        const val MIN = 10
    }

    private const val SWAP_COOLDOWN_MS = 75L
    private const val OFFHAND_TIMEOUT_MS = 600L
    private const val STALE_TICKS = 2L
    private const val FALLBACK_WINDOW_TICKS = 20L
    private const val OFFHAND_SLOT = 40
    private const val INVENTORY_SLOTS = 36
    private const val HOTBAR_OFFSET = 36

    // Sends the swap to the server and mirrors it on the client inventory right away
    private fun performOffhandSwap(listener: ClientPacketListener, player: LocalPlayer, slot: Int) {
        listener.send(ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN))
        val inv = player.inventory
        val hotbar = inv.getItem(slot)
        val offhand = player.getItemInHand(InteractionHand.OFF_HAND)
        inv.setItem(slot, offhand)
        player.setItemInHand(InteractionHand.OFF_HAND, hotbar)
        player.stopUsingItem()
        lastSwapItem = hotbar.item
    }

    private class Candidate(
        var target: Any,
        var items: Array<out Item>,
        var priority: Int,
        var time: Long,
    )
}
