/*
 * Each pre-tick while enabled, fills the four blocks beside the player's head and the one above it
 * with hotbar obsidian, placing at most one block per pass. The handler runs a chain of gates:
 * auto-disable triggers, the ground check, the wanted conditions, any missing blocks, hotbar
 * obsidian and the delay timer. Any failing gate calls release, which drops the coordinator
 * reservation, rotation, scheduled actions and server slot held under this module. place reserves
 * the missing positions and asks AirPlace for a click on each one, then submits a single
 * placement, either immediately by packet or through a rotating strict placement.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.world.AirPlace
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Timer
import dev.delicate.util.combat.CombatCoordinator
import dev.delicate.util.combat.Holes
import dev.delicate.util.combat.TargetManager
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level

/**
 * Only PreTickEvent drives the module, and the handler exists only between onEnable and disable.
 */
class SelfTrap : Module(
    name = "SelfTrap",
    description = "Places obsidian around your head",
    category = Category.COMBAT,
    0
) {

    val top = bool("Top", "Also cap the block above your head", true)
    val sides = bool("Sides", "Wall the four sides at head height", true)
    val mode = enum("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not")
    val silent = bool("Silent", "Swap slots by packet only, leaving your visible hand unchanged", true)
    val delay = int("Delay", "Milliseconds between placements", 100, 0, 1000)
    val rotationSpeed = float("Rotate Speed", "Degrees per tick while aiming", 170f, 20f, 180f)
    val disableWhenDone = bool("Disable When Done", "Turn off once the box is closed", false)
    val onlyOnGround = bool("Only On Ground", "Do nothing while airborne, unless AirPlace is on", true)

    private val smart = bool("Smart", "Only build while an enemy is within Enemy Range", false)
    private val enemyRange = float("Enemy Range", "How close an enemy has to be for Smart", 3f, 1f, 6f).visibleWhen {
        smart.value
    }
    private val onlyHole = bool("Only Hole", "Only build while you stand in a hole", false)
    private val onlyStanding = bool(
        "Only Standing",
        "Do nothing while you crawl or swim, low enough that the box would not fit you",
        false,
    )

    /**
     * Armed on enable; any non-null result from check turns the module off before any other gate
     * runs.
     */
    private val autoDisable = disableTriggers()

    /**
     * Paces placements by Delay; Packet mode restarts it right after submitting, while Strict
     * restarts it only when onPlaced fires.
     */
    private val timer = Timer()
    /**
     * Capacity five covers the four sides plus the top, which is the most collectMissing can add.
     */
    private val missing = ArrayList<BlockPos>(5)

    override fun onEnable() {
        timer.reset()
        autoDisable.arm()

        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val world = event.mc.level ?: return@onEvent
            if (autoDisable.check(player) != null) {
                disable()
                return@onEvent
            }

            // Comparing with true makes a missing AirPlace module count as unavailable, so an
            // airborne player does nothing.
            if (onlyOnGround.value && !player.onGround() && ModuleManager.get<AirPlace>()?.available() != true) {
                release()
                return@onEvent
            }
            if (!wanted(player, world)) {
                release()
                return@onEvent
            }

            // Rebuilt every tick, so blocks placed or broken since the last tick are reflected.
            collectMissing(world, player)
            if (missing.isEmpty()) {
                release()
                // With Top and Sides both off the list is always empty, so Disable When Done turns
                // the module off on the first tick that passes the gates.
                if (disableWhenDone.value) disable()
                return@onEvent
            }

            val slot = InventoryManager.findHotbarSlot(Items.OBSIDIAN)
            // A negative slot means no obsidian on the hotbar.
            if (slot < 0) {
                release()
                return@onEvent
            }

            // The timer is checked after every gate, so release is never held back by the delay;
            // only placement waits.
            if (!timer.passed(delay.value)) return@onEvent
            place(world, player, slot)
        }
    }

    override fun onDisable() = release()

    override fun onReset(reason: ResetReason) = release()

    /**
     * Called on every failing gate each tick, so anything reserved or held is given up as soon as
     * conditions lapse.
     */
    private fun release() {
        CombatCoordinator.release(this)
        RotationManager.withdraw(this)
        ActionScheduler.cancel(this)
        InventoryManager.releaseServerSlot(this)
        missing.clear()
    }

    private fun wanted(player: LocalPlayer, world: Level): Boolean {
        if (onlyStanding.value && player.bbHeight < STANDING_HEIGHT) return false
        if (onlyHole.value) {
            val feet = player.blockPosition()
            // Passes when the feet block is a hole on its own or has a double-hole partner.
            if (!Holes.isHole(world, feet) && Holes.doublePartner(world, feet) == null) return false
        }
        // Smart requires a player within Enemy Range who is not a friend.
        if (smart.value && TargetManager.query(
                TargetManager.Filter(enemyRange.value, ignoreFriends = true, includePlayers = true),
            ) == null
        ) {
            return false
        }
        return true
    }

    private fun collectMissing(world: Level, player: LocalPlayer) {
        missing.clear()
        // Head height is one block above the feet position.
        val head = player.blockPosition().above()
        if (sides.value) {
            add(world, head.north())
            add(world, head.south())
            add(world, head.east())
            add(world, head.west())
        }
        if (top.value) add(world, head.above())
    }

    private fun add(world: Level, pos: BlockPos) {
        // Only positions that BlockPlacer.canOccupy accepts are queued.
        if (!BlockPlacer.canOccupy(world, pos)) return
        missing.add(pos)
    }

    private fun place(world: Level, player: LocalPlayer, slot: Int) {
        // Reserves every missing position, including ones out of reach this tick.
        CombatCoordinator.reserve(this, missing)

        val air = ModuleManager.get<AirPlace>() ?: return
        // Defends only when at least one missing target is in reach and has a click from AirPlace.
        if (missing.any { player.isWithinBlockInteractionRange(it, 0.0) && air.clickFor(world, player, it) != null }) {
            CombatCoordinator.defend(this)
        }

        for (target in missing) {
            if (!player.isWithinBlockInteractionRange(target, 0.0)) continue
            val click = air.clickFor(world, player, target) ?: continue
            // Index 1 is Packet in the Mode list; any other value takes the Strict path.
            when (mode.value) {
                1 -> {
                    // Silent swaps only the server-side slot; otherwise the visible hand changes
                    // too.
                    val swap = if (silent.value) InventoryManager::withServerSlot else InventoryManager::withSlot
                    swap(slot) {
                        BlockPlacer.submit(
                            this,
                            click,
                            InteractionHand.MAIN_HAND,
                            PlaceMode.PACKET,
                            ROTATION_PRIORITY,
                            slot = slot,
                            onPlaced = { air.sent(world, player, click) },
                            silent = silent.value,
                        )
                        // Restores the look after the packet placement so the view is not left on
                        // the target.
                        BlockPlacer.restoreLook()
                    }
                    timer.reset()
                }
                else -> {
                    // One piece at a time.
                    if (ActionScheduler.hasPending(this)) return
                    BlockPlacer.submit(
                        this,
                        click,
                        InteractionHand.MAIN_HAND,
                        PlaceMode.STRICT,
                        ROTATION_PRIORITY,
                        speed = rotationSpeed.value,
                        slot = slot,
                        onPlaced = {
                            timer.reset()
                            air.sent(world, player, click)
                        },
                        silent = silent.value,
                    )
                }
            }
            // Returns after the first target submitted, so each call places one block at most.
            return
        }
    }

    private companion object {
        // Below this the player is prone or swimming and the box can't close over them.
        const val STANDING_HEIGHT = 1.0f

        /**
         * Priority passed to BlockPlacer for the rotations this module requests.
         */
        const val ROTATION_PRIORITY = 45
    }
}
