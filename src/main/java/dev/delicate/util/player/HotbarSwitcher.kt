package dev.delicate.util.player

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.mixin.accessor.InteractionManagerAccessor
import dev.delicate.mixin.accessor.LocalPlayerAccessor
import dev.delicate.module.Module
import dev.delicate.util.TpsTracker
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.PacketStateTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ItemUseAnimation
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.state.BlockState

/** Priority-based hotbar slot arbiter; restores the player's slot after requests end. */
object HotbarSwitcher : EventListener {
    /** This object, for callers that reach it through an instance. */
    val instance: HotbarSwitcher get() = this

    private val requests = LinkedHashMap<Any, SlotRequest>()
    private var originalSlot = -1
    private var activeOwner: Any? = null
    private var preSwitchSlot = -1
    private var forcedSlot = -1
    private var lastForcedTick = Int.MIN_VALUE
    private var lockedSlot = -1
    private var lockTick = Int.MIN_VALUE
    private var lockOwner: Any? = null
    private var pendingSlot = -1
    private var pendingUntilTick = Int.MIN_VALUE
    private var pendingOwner: Any? = null
    private var pendingHold = false

    var switching = false
        private set
    var enabled: Boolean = true

    private val lockSentinel = Any()
    private const val MAX_DISTANCE = 150f
    private const val LOW_HEALTH = 4f
    private const val MIN_INTERVAL = 2f
    private const val MAX_INTERVAL = 20f
    private const val SWITCH_DELAY = 10
    private const val COOLDOWN_TICKS = 2
    const val HIGH_PRIORITY = 90

    private var trackedTick = Int.MIN_VALUE
    private var trackedPlayer: LocalPlayer? = null

    private fun minecraft(): Minecraft = Minecraft.getInstance()

    /** Requests [slot] for [owner] and locks it against other owners for the next tick. */
    fun lockSlot(owner: Any, slot: Int, priority: Int = HIGH_PRIORITY - 1) {
        val player = minecraft().player ?: return
        if (slot !in 0..8) return
        requestSlot(owner, slot, priority)
        lockedSlot = slot
        lockOwner = owner
        lockTick = player.tickCount
    }

    /** Holds [slot] as the pending slot for one tick. */
    fun holdSlot(owner: Any, slot: Int) {
        setPending(owner, slot, 1, false)
    }

    /** Sets a pending slot that expires after [ticks] ticks. */
    private fun setPending(owner: Any, slot: Int, ticks: Int, hold: Boolean) {
        val player = minecraft().player ?: return
        if (slot !in 0..8) return
        pendingSlot = slot
        pendingOwner = owner
        pendingUntilTick = player.tickCount + ticks
        pendingHold = hold
    }

    /** Removes the pending slot if [owner] owns it. */
    fun releaseSlot(owner: Any) {
        if (pendingOwner !== owner) return
        pendingSlot = -1
        pendingOwner = null
        pendingHold = false
    }

    fun releaseIfHeld(owner: Any) {
        if (pendingHold) releaseSlot(owner)
    }

    fun getPendingSlot(): Int {
        val player = minecraft().player ?: return -1
        val slot = pendingSlot
        return if (slot in 0..8 && player.tickCount <= pendingUntilTick &&
            !isUsingItemInput(player) && !hasHighPriorityRequest()
        ) slot else -1
    }

    private fun hasHighPriorityRequest(): Boolean = requests.values.any { it.priority >= HIGH_PRIORITY && it.slot != pendingSlot }

    /** True when a non-owner already controls a requested or blocking slot. */
    fun isClaimedBy(owner: Any): Boolean {
        if (requests.keys.any { it !== owner }) return true
        if (getLockedSlot() >= 0 && lockOwner !== owner) return true
        return getPendingSlot() >= 0 && pendingOwner !== owner
    }

    /** Holds [slot] as pending for [owner]; returns true once the server has carried it long enough. */
    fun tryHoldSlot(owner: Any, slot: Int, urgent: Boolean = false): Boolean {
        if (slot !in 0..8) return false
        val pending = getPendingSlot()
        if (pending >= 0 && pending != slot && pendingOwner !== owner) return false
        val heldSlot = PacketStateTracker.getHeldSlot()
        val slotMismatch = heldSlot != slot && heldSlot >= 0
        val ready = carriedSlot == slot && !slotMismatch &&
            PacketStateTracker.getMillisSinceSlotChange() >= holdDelayMs()
        setPending(owner, slot, if (ready) 1 else if (urgent) 2 else SWITCH_DELAY, !ready)
        return ready
    }

    /** Duration of three server ticks in milliseconds at the current TPS. */
    private fun holdDelayMs(): Long {
        val tps = if (TpsTracker.hasTpsSamples()) TpsTracker.getTps().coerceIn(MIN_INTERVAL, MAX_INTERVAL) else MAX_INTERVAL
        return (3000f / tps).toLong()
    }

    val carriedSlot: Int get() {
        val gameMode = minecraft().gameMode ?: return -1
        return (gameMode as InteractionManagerAccessor).getCarriedIndex()
    }

    /** True when the packet state currently forbids selecting a hotbar slot. */
    fun canSwitch(): Boolean = !PacketStateTracker.passesMovementFlags()

    /** Sends the pending slot to the server when it differs from the carried slot. */
    fun syncSlotToServer() {
        val slot = getPendingSlot()
        if (slot < 0 || switching || canSwitch()) return
        val gameMode = minecraft().gameMode ?: return
        val player = minecraft().player ?: return
        val accessor = gameMode as InteractionManagerAccessor
        if (accessor.getCarriedIndex() == slot) return
        accessor.setCarriedIndex(slot)
        player.connection.send(ServerboundSetCarriedItemPacket(slot))
    }

    /** Syncs the pending slot, or the carried item when no slot is pending. */
    fun updateSlot() {
        if (canSwitch()) return
        if (getPendingSlot() >= 0) syncSlotToServer() else syncCarriedItem()
    }

    fun getLockedSlot(): Int {
        val player = minecraft().player ?: return -1
        return if (lockedSlot in 0..8 && player.tickCount - lockTick <= 1) lockedSlot else -1
    }

    fun isLockedToOther(slot: Int): Boolean {
        val locked = getLockedSlot()
        return locked >= 0 && locked != slot
    }

    fun shouldEquipTotem(player: LocalPlayer): Boolean = player.mainHandItem.`is`(Items.TOTEM_OF_UNDYING) && player.health + player.absorptionAmount <= LOW_HEALTH

    fun isUsingItemInput(player: LocalPlayer): Boolean = if (player.isUsingItem) player.usedItemHand == InteractionHand.MAIN_HAND else minecraft().options.keyUse.isDown && minecraft().gui.screen() == null && (player.mainHandItem.useAnimation != ItemUseAnimation.NONE || player.offhandItem.useAnimation != ItemUseAnimation.NONE)

    fun requestSlot(owner: Any, slot: Int, priority: Int = 0) {
        if (slot !in 0..8) return
        val request = requests[owner]
        if (request == null) requests[owner] = SlotRequest(owner, slot, priority) else {
            request.slot = slot
            request.priority = priority
        }
    }

    fun removeRequest(owner: Any) {
        requests.remove(owner)
        if (lockOwner === owner) {
            lockedSlot = -1
            lockOwner = null
        }
    }

    fun isActiveOwner(owner: Any): Boolean = activeOwner === owner

    fun getEffectiveSlot(): Int {
        val saved = originalSlot
        return if (saved in 0..8) saved else minecraft().player?.inventory?.selectedSlot ?: -1
    }

    fun getActiveOwnerName(): String {
        val owner = activeOwner ?: return "None"
        return (owner as? Module)?.name ?: owner.javaClass.simpleName
    }

    fun tick() {
        val player = minecraft().player ?: return
        val inventory = player.inventory
        val switchAllowed = canSwitch()
        if (!switchAllowed) {
            val slot = preSwitchSlot
            if (slot in 0..8 && player.tickCount != lastForcedTick) {
                if (inventory.selectedSlot == forcedSlot) inventory.selectedSlot = preSwitchSlot
                preSwitchSlot = -1
                forcedSlot = -1
            }
        }

        if (isUsingItemInput(player)) {
            lockedSlot = inventory.selectedSlot
            lockOwner = lockSentinel
            lockTick = player.tickCount
        } else if (lockOwner === lockSentinel) {
            lockedSlot = -1
            lockOwner = null
        }

        if (!switchAllowed) applyHighestRequest()
        if (lockOwner === lockSentinel && !player.isUsingItem) {
            if (isUsingItemInput(player)) lockedSlot = inventory.selectedSlot else {
                lockedSlot = -1
                lockOwner = null
            }
        }

        // Resync the carried item when no pending slot is held.
        if (!switchAllowed && getPendingSlot() < 0) syncCarriedItem()
    }

    fun flush() {
        applyHighestRequest()
        syncCarriedItem()
    }

    private fun applyHighestRequest() {
        val player = minecraft().player ?: return
        val inventory = player.inventory
        var best: SlotRequest? = null
        for (request in requests.values) {
            if (best == null || request.priority > best.priority) best = request
        }

        val lockedTo = getLockedSlot()
        if (lockedTo >= 0 && (best == null || best.slot != lockedTo && best.priority < HIGH_PRIORITY)) {
            if (lockOwner !== lockSentinel) {
                best = requests.values.firstOrNull { it.owner === lockOwner } ?: best
                if (best == null || best.slot != lockedTo) return
            } else if (best != null || player.isUsingItem) return
        }

        val target = best
        if (target == null) {
            if (originalSlot in 0..8 && inventory.selectedSlot != originalSlot) inventory.selectedSlot = originalSlot
            originalSlot = -1
            activeOwner = null
            return
        }
        if (originalSlot !in 0..8) originalSlot = inventory.selectedSlot
        activeOwner = target.owner
        if (inventory.selectedSlot != target.slot) inventory.selectedSlot = target.slot
    }

    fun runInSlotSafe(slot: Int, block: () -> Unit): Boolean = runInSlotWith(slot, block, !AntiCheatConfig.enabled, true)

    fun runInSlotDefault(slot: Int, block: () -> Unit): Boolean = if (enabled) runInSlotSafe(slot, block) else runWithSlot(slot, block)

    /**
     * Sends [slot] as the carried slot for the supplied action, then restores the previous
     * carried slot without changing the selected hotbar slot.
     */
    fun runInSlotSilent(slot: Int, block: () -> Unit): Boolean = runInSlotWith(slot, block, true, false)

    fun runInSlotChecked(slot: Int, block: () -> Unit): Boolean = runWithSlot(slot, block)

    private fun runInSlotWith(
        slot: Int,
        block: () -> Unit,
        restoreCarried: Boolean,
        selectSlotTemporarily: Boolean,
    ): Boolean {
        val player = minecraft().player ?: return false
        val gameMode = minecraft().gameMode ?: return false
        if (slot !in 0..8) return false
        val accessor = gameMode as InteractionManagerAccessor
        val carriedIndex = accessor.getCarriedIndex()
        if (carriedIndex != slot && canSwitch()) return false
        if (carriedIndex != slot) {
            accessor.setCarriedIndex(slot)
            player.connection.send(ServerboundSetCarriedItemPacket(slot))
        }

        val wasSwitching = switching
        switching = true
        try {
            if (selectSlotTemporarily) runWithSelectedSlot(player, slot, block) else block()
        } finally {
            switching = wasSwitching
        }

        if (restoreCarried && carriedIndex != slot) {
            accessor.setCarriedIndex(carriedIndex)
            player.connection.send(ServerboundSetCarriedItemPacket(carriedIndex))
        }
        return true
    }

    private fun runWithSelectedSlot(player: LocalPlayer, slot: Int, block: () -> Unit) {
        val inventory = player.inventory
        val selectedSlot = inventory.selectedSlot
        if (selectedSlot == slot) {
            block()
            return
        }

        val stack = inventory.getItem(slot)
        val count = stack.count
        val wasNotEmpty = !stack.isEmpty
        inventory.selectedSlot = slot
        try {
            block()
        } finally {
            inventory.selectedSlot = selectedSlot
            if (wasNotEmpty && inventory.getItem(slot) === stack) stack.count = count
        }
    }

    fun runWithSlot(slot: Int, block: () -> Unit): Boolean {
        val player = minecraft().player ?: return false
        if (slot !in 0..8) return false
        val inventory = player.inventory
        if (inventory.selectedSlot != slot && isLockedToOther(slot)) return false
        if (inventory.selectedSlot != slot) {
            if (canSwitch()) return false
            if (preSwitchSlot !in 0..8) preSwitchSlot = inventory.selectedSlot
            inventory.selectedSlot = slot
            forcedSlot = slot
            syncCarriedItem()
        }
        if (preSwitchSlot in 0..8) lastForcedTick = player.tickCount
        if (pendingSlot >= 0) syncCarriedItem()
        block()
        return true
    }

    fun selectSlot(slot: Int): Boolean {
        val player = minecraft().player ?: return false
        if (slot !in 0..8) return false
        val inventory = player.inventory
        if (inventory.selectedSlot == slot) return true
        if (isLockedToOther(slot) || canSwitch()) return false
        inventory.selectedSlot = slot
        syncCarriedItem()
        return true
    }

    private fun syncCarriedItem() {
        val gameMode = minecraft().gameMode ?: return
        (gameMode as InteractionManagerAccessor).syncCarriedItem()
    }

    fun isStandingStill(player: LocalPlayer): Boolean {
        if ((player as LocalPlayerAccessor).getWasSprinting()) return false
        val input = player.getLastSentInput()
        return !input.forward() && !input.backward() && !input.left() && !input.right() && !input.shift()
    }

    fun trackPlayer(player: LocalPlayer) {
        trackedTick = player.tickCount + 1
        trackedPlayer = player
    }

    /** True on the tick after [trackPlayer] was called for [player]. */
    fun isTrackedPlayer(player: LocalPlayer): Boolean = player === trackedPlayer && player.tickCount == trackedTick

    fun canAct(player: LocalPlayer, mode: PauseMode): Boolean {
        if (!PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.INVENTORY)) return false
        if (mode == PauseMode.IGNORE || isStandingStill(player)) return true
        if (mode == PauseMode.PAUSE) trackPlayer(player)
        return false
    }

    enum class PauseMode(val label: String) {
        PAUSE("Pause"), WAIT("Wait"), IGNORE("Off");

        companion object {
            val labels: List<String> = entries.map { it.label }
            fun fromLabel(label: String): PauseMode = entries.firstOrNull { it.label == label } ?: PAUSE
        }
    }

    fun findHotbarSlot(vararg items: Item): Int {
        val inventory = minecraft().player?.inventory ?: return -1
        for (i in 0..8) {
            if (items.contains(inventory.getItem(i).item)) return i
        }
        return -1
    }

    fun findHotbarSlotWhere(predicate: (ItemStack) -> Boolean): Int {
        val inventory = minecraft().player?.inventory ?: return -1
        for (i in 0..8) {
            val item = inventory.getItem(i)
            if (predicate(item)) return i
        }
        return -1
    }

    fun findBestToolSlot(state: BlockState): Int {
        val inventory = minecraft().player?.inventory ?: return -1
        var bestSlot = -1
        var bestSpeed = 1f
        for (i in 0..8) {
            val speed = inventory.getItem(i).getDestroySpeed(state)
            if (speed > bestSpeed) {
                bestSpeed = speed
                bestSlot = i
            }
        }
        return bestSlot
    }

    fun findInventorySlot(vararg items: Item): Int? {
        val inventory = minecraft().player?.inventory ?: return null
        for (i in 0..8) {
            if (items.contains(inventory.getItem(i).item)) return i + 36
        }
        for (i in 9..35) {
            if (items.contains(inventory.getItem(i).item)) return i
        }
        return null
    }

    override fun onEvent(event: GameEventType) {
        requests.clear()
        originalSlot = -1
        activeOwner = null
        preSwitchSlot = -1
        forcedSlot = -1
        lastForcedTick = Int.MIN_VALUE
        lockedSlot = -1
        lockTick = Int.MIN_VALUE
        lockOwner = null
        trackedTick = Int.MIN_VALUE
        trackedPlayer = null
        pendingSlot = -1
        pendingOwner = null
        pendingHold = false
    }

    private class SlotRequest(val owner: Any, var slot: Int, var priority: Int)
}
