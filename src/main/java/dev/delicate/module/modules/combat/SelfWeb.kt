/*
 * Each pre-tick, after checking the auto-disable triggers, decides whether the feet block, and
 * optionally the head block, needs a cobweb, and submits at most one placement per tick from a
 * hotbar cobweb slot. Gates run in order: disable once webbed, require a hole, require a nearby
 * enemy, then require a replaceable block. A failed gate releases the rotation request and
 * scheduled actions. Placement is throttled by one timer, which is reset on enable and after each
 * placement.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Timer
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
import net.minecraft.world.level.block.Blocks

/**
 * Places cobwebs in the player's own feet block, and optionally the head block,
 * either always or only while an enemy is within range.
 */
class SelfWeb : Module(
    "SelfWeb",
    "Webs your own feet, when an enemy comes close or always",
    Category.COMBAT
) {

    private val smart = bool("Smart", "Only web while an enemy is within Enemy Range", true)
    private val enemyRange = float("Enemy Range", "How close an enemy has to be", 4f, 1f, 8f).visibleWhen { smart.value }
    private val onlyHoled = bool("Only Holed", "Only web while you stand in a hole", true)
    private val head = bool("Head", "Also web the block at your head", false)

    /**
     * Index 0 is Strict and index 1 is Packet; tick compares the value against 1.
     */
    private val mode = enum("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not")
    private val rotationSpeed = float("Rotate Speed", "Degrees per tick while aiming", 175f, 20f, 180f)
    private val delay = int("Delay", "Milliseconds between webs", 150, 0, 1000)
    private val disableAfter = bool("Disable After", "Switch off once your feet are webbed", false)
    private val autoDisable = disableTriggers()

    private val timer = Timer()

    // Blocks around the player that still need a web, rebuilt every tick.
    private val missing = ArrayList<BlockPos>(2)

    override fun onEnable() {
        timer.reset()
        autoDisable.arm()

        // The handler does nothing until both player and level exist, and a fired auto-disable
        // trigger switches the module off before any placement.
        EventBus.subscribe(this, PreTickEvent::class, 0) { event ->
            val player = event.mc.player ?: return@subscribe
            val world = event.mc.level ?: return@subscribe

            autoDisable.check(player)?.let {
                disable()
                return@subscribe
            }

            tick(player, world)
        }
    }

    override fun onDisable() = release()

    override fun onReset(reason: ResetReason) = release()

    /**
     * Called by disable, reset and every failed gate in tick, so the module drops its rotation
     * request and any queued place action whenever it stops webbing.
     */
    private fun release() {
        RotationManager.withdraw(this)
        ActionScheduler.cancel(this)
        missing.clear()
    }

    private fun tick(player: LocalPlayer, world: Level) {
        val feet = player.blockPosition()

        // This runs before the hole and enemy gates, so the module switches off even when those
        // gates would fail.
        if (disableAfter.value && world.getBlockState(feet).`is`(Blocks.COBWEB)) {
            disable()
            return
        }

        if (onlyHoled.value && !Holes.isHole(world, feet)) {
            release()
            return
        }

        if (smart.value && !enemyNear()) {
            release()
            return
        }

        missing.clear()
        // Feet come first, so with Head on and both blocks free, the feet are webbed this tick and
        // the head on a later one.
        if (world.getBlockState(feet).canBeReplaced()) missing.add(feet)
        if (head.value && world.getBlockState(feet.above()).canBeReplaced()) missing.add(feet.above())
        if (missing.isEmpty()) {
            release()
            return
        }

        val slot = InventoryManager.findHotbarSlot(Items.COBWEB)
        // A missing cobweb or an unfinished delay returns without release, so any rotation already
        // requested is kept.
        if (slot < 0) return
        if (!timer.passed(delay.value)) return

        for (pos in missing) {
            // A position with no usable placement is skipped, so the head block can still be tried
            // when the feet cannot.
            val target = BlockPlacer.resolve(world, player, pos, rotate = true) ?: continue

            // In Packet mode the call runs inside withSlot, places without waiting for the aim,
            // calls restoreLook, and resets the timer at once.
            if (mode.value == 1) {
                InventoryManager.withSlot(slot) {
                    BlockPlacer.submit(this, target, InteractionHand.MAIN_HAND, PlaceMode.PACKET, ROTATION_PRIORITY)
                    BlockPlacer.restoreLook()
                }
                timer.reset()
                return
            }

            // Strict mode keeps one placement queued at a time, and the timer resets only in the
            // completion callback, so Delay counts from the actual placement.
            if (ActionScheduler.hasPending(this)) return

            BlockPlacer.submit(this, target, InteractionHand.MAIN_HAND, PlaceMode.STRICT, ROTATION_PRIORITY,
                rotationSpeed.value, slot) { timer.reset() }
            return
        }
    }

    /**
     * True when the target query finds any player within Enemy Range who is not a friend.
     */
    private fun enemyNear(): Boolean = TargetManager.query(
        TargetManager.Filter(range = enemyRange.value, players = true, ignoreFriends = true)
    ) != null

    private companion object {
        /**
         * Used as the rotation priority in both place modes.
         */
        const val ROTATION_PRIORITY = 50
    }
}
