/*
 * Each client tick, this module decides whether to wall in the player's head with obsidian and
 * places at most one block per tick. The update handler checks the player's state and the
 * settings, collects the free head-level spots, finds obsidian in the hotbar, waits out the delay,
 * and then passes placement to AirPlace's placement search. In Packet mode the block is placed at
 * once inside a slot switch and the timer is reset straight away. In Strict mode BlockPlacer
 * rotates first, and the timer resets only in its onPlaced callback. Whenever a check fails,
 * reset() drops every claim the module holds on the tracker, rotations, the scheduler and the
 * hotbar slot.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.AirPlaceModule
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level

// a combat module that builds an obsidian box around the player's head.
// targets positions relative to the player's block position: above-north,
// above-south, above-east, above-west (sides), and above (cap).
class SelfTrapModule : Module("SelfTrap", "Places obsidian around your head", ModuleCategory.COMBAT, 0) {
    companion object
    {
        private const val unitValue = 1.0f
        private const val placeTimeoutTicks = 45
    }

    val capTop = boolSetting("Top", "Also cap the block above your head", true)
    val sides = boolSetting("Sides", "Wall the four sides at head height", true)
    val mode = enumSetting("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not")
    val silent = boolSetting("Silent", "Swap slots by packet only, leaving your visible hand unchanged", true)
    val delay = intSetting("Delay", "Milliseconds between placements", 100, 0, 1000)
    val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 170.0f, 20.0f, 180.0f)
    val disableWhenDone = boolSetting("Disable When Done", "Turn off once the box is closed", false)
    val onlyOnGround = boolSetting("Only On Ground", "Do nothing while airborne, unless AirPlace is on", true)

    private val smart by boolSetting("Smart", "Only build while an enemy is within Enemy Range", false)
    private val enemyRange by visibleIf(floatSetting("Enemy Range", "How close an enemy has to be for Smart", 3.0f, 1.0f, 6.0f)) { smart }
    private val onlyHole by boolSetting("Only Hole", "Only build while you stand in a hole", false)
    private val onlyStanding by boolSetting("Only Standing", "Do nothing while you crawl or swim, low enough that the box would not fit you", false)

    private val sequencer = leaveDetector()
    private val delayTimer = Stopwatch()
    /**
     * Holds the spots collected on the current tick, in the order north, south, east, west, then
     * top; at most five are ever added.
     */
    private val targets = ArrayList<BlockPos>(5)

    override fun onEnable()
    {
        // Restarting the stopwatch makes the first placement after enabling wait the full Delay.
        delayTimer.reset()
        sequencer.reset()
        onEvent<MinecraftUpdateEvent> { onUpdateEvent(it) }
    }

    override fun onDisable() = reset()

    /**
     * Any game event of any type clears all pending work, just like disabling does.
     */
    override fun handleEvent(gameEventType: GameEventType) = reset()

    /**
     * Releases everything this module registered with the shared helpers, so another module can
     * use rotations, the scheduled action slot and the hotbar while this one is idle.
     */
    private fun reset()
    {
        CombatTracker.instance.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        HotbarSwitcher.instance.releaseSlot(this)
        targets.clear()
    }

    private fun canPlace(player: LocalPlayer, level: Level): Boolean
    {
        // crawling or swimming shrinks the player below one block
        if (onlyStanding && player.bbHeight < 1.0f) return false
        if (onlyHole)
        {
            val around = player.blockPosition()
            // Passes if the player's block is fully enclosed or a hole entrance is found there; it
            // fails only when both checks come back negative.
            if (!SafeSpots.instance.isFullyEnclosed(level, around) && SafeSpots.instance.findHoleEntrance(level, around) == null) return false
        }
        if (!smart) return true
        val filter = TargetFinder.TargetFilter(
            range = enemyRange,
            visibleOnly = true,
            players = true,
        )
        // Smart passes only when a visible player is found within Enemy Range.
        return TargetFinder.instance.findTarget(filter) != null
    }

    private fun collectTargets(level: Level, player: LocalPlayer)
    {
        targets.clear()
        // Head height is one block above the feet. For feet at (10,64,10), the sides are
        // (10,65,9), (10,65,11), (11,65,10) and (9,65,10), and the top is (10,66,10).
        val base = player.blockPosition().above()
        if (sides.value)
        {
            addTarget(level, base.north())
            addTarget(level, base.south())
            addTarget(level, base.east())
            addTarget(level, base.west())
        }
        if (capTop.value)
        {
            addTarget(level, base.above())
        }
    }

    private fun addTarget(level: Level, pos: BlockPos)
    {
        // Spots that are already filled are skipped, so an empty list means the box is closed.
        if (!BlockPlacer.isSpaceFree(level, pos)) return
        targets.add(pos)
    }

    private fun onUpdateEvent(it: MinecraftUpdateEvent)
    {
        val player = it.client.player ?: return
        val level = it.client.level ?: return

        // A non-null result from the sequencer turns the module off before anything else runs.
        if (sequencer.detect(player) != null)
        {
            disable()
            return
        }

        if (onlyOnGround.value && !player.onGround())
        {
            val airPlace = ModuleRegistry.findModuleByClass(AirPlaceModule::class.java)
            // While airborne, the tick continues only if AirPlace is registered and its canAirPlace
            // flag is set.
            if (airPlace == null || !airPlace.canAirPlace())
            {
                reset()
                return
            }
        }

        if (!canPlace(player, level))
        {
            reset()
            return
        }

        collectTargets(level, player)

        // With nothing left to place, the module lets go of its state and may switch itself off.
        if (targets.isEmpty())
        {
            reset()
            if (disableWhenDone.value) disable()
            return
        }

        val obsidianSlot = HotbarSwitcher.instance.findHotbarSlot(Items.OBSIDIAN)
        // Missing obsidian resets before the delay check, so held resources are released even
        // during the cooldown.
        if (obsidianSlot < 0) { reset(); return }
        if (!delayTimer.hasElapsed(delay.value)) return

        placeBlocks(level, player, obsidianSlot)
    }

    private fun placeBlocks(level: Level, player: LocalPlayer, slot: Int)
    {
        // The current target list is handed to the tracker before the AirPlace lookup, so it is
        // registered even when AirPlace is absent and nothing gets placed.
        CombatTracker.instance.track(this, targets)
        val airPlace = ModuleRegistry.findModuleByClass(AirPlaceModule::class.java) ?: return

        // an attack is only recorded while at least one spot can be placed
        val placeable = targets.any { player.isWithinBlockInteractionRange(it, 0.0) && airPlace.findPlacement(level, player, it) != null }
        if (placeable)
        {
            CombatTracker.instance.recordAttack(this)
        }

        for (target in targets)
        {
            if (!player.isWithinBlockInteractionRange(target, 0.0)) continue

            val hit = airPlace.findPlacement(level, player, target) ?: continue

            // Index 1 of the Mode list is Packet.
            if (mode.value == 1)
            {
                // With Silent on, the swap is sent by packet only; otherwise the visible slot
                // changes for the duration of the block.
                val runner = if (silent.value) HotbarSwitcher.instance::runInSlotSilent else HotbarSwitcher.instance::runWithSlot
                runner(slot) {
                    BlockPlacer.place(
                        module = this,
                        placement = hit,
                        hand = InteractionHand.MAIN_HAND,
                        rotationMode = RotationMode.PACKET,
                        rotationTicks = placeTimeoutTicks,
                        switchSlot = slot,
                        silentSwitch = silent.value,
                        onPlaced = { placeBlock(airPlace, level, player, hit) }
                    )
                    // Sent right after the place call inside the switched slot, so the packet
                    // rotation goes out while the obsidian slot is active.
                    BlockPlacer.sendCurrentRotation()
                }
                // Packet mode counts the delay from the moment the block is sent, not from a
                // confirmed placement.
                delayTimer.reset()
                return
            }

            // Strict mode never queues a second placement while one of this module's actions is
            // still pending.
            if (ActionScheduler.isScheduled(this)) return

            BlockPlacer.place(
                module = this,
                placement = hit,
                hand = InteractionHand.MAIN_HAND,
                rotationMode = RotationMode.STRICT,
                rotationTicks = placeTimeoutTicks,
                turnSpeed = rotateSpeed.value,
                switchSlot = slot,
                onPlaced = { resetAndPlace(airPlace, level, player, hit) },
                silentSwitch = silent.value,
            )
            // Only the first reachable spot with a valid placement is handled each tick; the rest
            // wait for later ticks.
            return
        }
    }

    private fun placeBlock(airPlace: AirPlaceModule, level: Level, player: LocalPlayer, hit: PlacementHit)
    {
        airPlace.applyPlacement(level, player, hit)
    }

    /**
     * The timer is reset only when the Strict placement actually fires, so a rotation that times
     * out does not use up the delay.
     */
    private fun resetAndPlace(airPlace: AirPlaceModule, level: Level, player: LocalPlayer, hit: PlacementHit)
    {
        delayTimer.reset()
        airPlace.applyPlacement(level, player, hit)
    }
}
