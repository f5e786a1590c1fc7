/*
 * Each tick, this module may place a cobweb into the player's own block, and optionally the one
 * above it. It stops when the sequencer reports a detection, or when Disable After is on and the
 * feet are already webbed. It pauses while the hole or enemy conditions fail. Replaceable spots
 * are collected with the feet first. After the delay, one cobweb is placed per tick, either by
 * packet inside a default slot switch or through a Strict rotation that resets the timer only once
 * placement succeeds.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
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
import net.minecraft.world.level.block.Blocks

// a combat module that places a cobweb at your own feet, and optionally at
// your head, while an enemy is close or always.
class SelfWebModule : Module(
    "SelfWeb", "Webs your own feet, when an enemy comes close or always", ModuleCategory.COMBAT
) {
    companion object
    {
        private const val PLACE_TIMEOUT_TICKS = 50
    }

    private val smart by boolSetting("Smart", "Only web while an enemy is within Enemy Range", true)
    private val enemyRange by visibleIf (floatSetting("Enemy Range", "How close an enemy has to be", 4f, 1f, 8f)) { smart }
    private val onlyHoled by boolSetting("Only Holed", "Only web while you stand in a hole", true)
    private val head by boolSetting("Head", "Also web the block at your head", false)
    private val mode by enumSetting("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not")
    private val rotateSpeed by floatSetting("Rotate Speed", "Degrees per tick while aiming", 175f, 20f, 180f)
    private val delay by intSetting("Delay", "Milliseconds between webs", 150, 0, 1000)
    private val disableAfter by boolSetting("Disable After", "Switch off once your feet are webbed", false)

    private val sequencer = leaveDetector()
    private val delayTimer = Stopwatch()
    private val webTargets = ArrayList<BlockPos>(2)

    override fun onEnable()
    {
        delayTimer.reset()
        sequencer.reset()
        onEvent<MinecraftUpdateEvent> { tryWeb(it.client.player ?: return@onEvent, it.client.level ?: return@onEvent) }
    }

    override fun onDisable() = resetState()

    override fun handleEvent(gameEventType: GameEventType) = resetState()

    /**
     * Unlike a full reset, this leaves any hotbar slot claim in place and only cancels rotations
     * and scheduled actions.
     */
    private fun resetState()
    {
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        webTargets.clear()
    }

    private fun tryWeb(player: LocalPlayer, level: Level)
    {
        if (sequencer.detect(player) != null) { disable(); return }
        val pos = player.blockPosition()
        if (disableAfter && level.getBlockState(pos).`is`(Blocks.COBWEB)) { disable(); return }
        // Only full enclosure counts as a hole here; a player in an open hole is not treated as
        // holed.
        if (onlyHoled && !SafeSpots.instance.isFullyEnclosed(level, pos)) { resetState(); return }
        if (smart && !enemyInRange()) { resetState(); return }

        webTargets.clear()
        // Replaceable means air or similar, so an existing web or solid block is skipped.
        if (level.getBlockState(pos).canBeReplaced()) webTargets.add(pos)
        if (head && level.getBlockState(pos.above()).canBeReplaced()) webTargets.add(pos.above())
        if (webTargets.isEmpty()) { resetState(); return }

        val slot = HotbarSwitcher.instance.findHotbarSlot(Items.COBWEB)
        // Missing cobwebs or a running cooldown just return without clearing state.
        if (slot < 0 || !delayTimer.hasElapsed(delay)) return

        for (target in webTargets)
        {
            // A target with no valid placement is skipped, and the head spot is tried next.
            val hit = BlockPlacer.findPlacement(level, player, target) ?: continue

            // Index 1 of the Mode list is Packet.
            if (mode == 1)
            {
                // The delay restarts as soon as the packet placement is sent.
                HotbarSwitcher.instance.runInSlotDefault(slot) { webPacket(hit) }
                delayTimer.reset()
                return
            }

            if (ActionScheduler.isScheduled(this)) return

            BlockPlacer.place(
                module = this,
                placement = hit,
                hand = InteractionHand.MAIN_HAND,
                rotationMode = RotationMode.STRICT,
                rotationTicks = PLACE_TIMEOUT_TICKS,
                turnSpeed = rotateSpeed,
                switchSlot = slot,
                onPlaced = { delayTimer.reset() }
            )
            // At most one web is attempted per tick.
            return
        }
    }

    private fun webPacket(hit: PlacementHit)
    {
        // No switchSlot is passed because the caller has already switched into the cobweb slot.
        BlockPlacer.place(
            module = this,
            placement = hit,
            hand = InteractionHand.MAIN_HAND,
            rotationMode = RotationMode.PACKET,
            rotationTicks = PLACE_TIMEOUT_TICKS,
        )
        BlockPlacer.sendCurrentRotation()
    }

    private fun enemyInRange(): Boolean
    {
        return TargetFinder.instance.findTarget(TargetFinder.TargetFilter(
            range = enemyRange,
            visibleOnly = true,
            players = true,
        )) != null
    }
}
