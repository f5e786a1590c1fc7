package dev.delicate.module

import dev.delicate.module.setting.BooleanSetting
import dev.delicate.util.player.ItemUseTracker

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos

import kotlin.math.floor

// Reports why the player should count as gone from their spot: death, leaving
// or jumping off the block they stood on, or a pearl, chorus fruit or lagback
// since the last reset. Each reason is switched by its own setting.
class LeaveDetector(
    private val enabled: BooleanSetting,
    private val reasons: Map<RemoveReason, BooleanSetting>,
) {

    // the block the player stood on when tracking began
    var safePos: BlockPos? = null
        private set
    /**
     * Stays 0 until the first reset, so before that any recorded pearl, chorus or lagback time
     * counts.
     */
    private var resetTime = 0L

    fun watchesLeave(): Boolean = enabled.value && isOn(RemoveReason.LEAVE)

    // begin or restart tracking from the player current spot. The reference is
    // lazy, so it waits until the player is standing on something
    fun reset() {
        safePos = null
        resetTime = System.currentTimeMillis()
    }

    fun detect(player: LocalPlayer): RemoveReason? {
        if (!enabled.value) return null
        // Death is checked before the anchor, so it fires even while airborne.
        if (isOn(RemoveReason.DEATH) && player.isDeadOrDying) return RemoveReason.DEATH

        // the reference is taken once the player is on the ground
        if (safePos == null && player.onGround()) safePos = blockPosOf(player)
        // The anchor stays null while airborne, so LEAVE and JUMP cannot fire until the player has
        // landed once.
        val anchor = safePos

        if (anchor != null) {
            if (isOn(RemoveReason.LEAVE) && left(player, anchor)) return RemoveReason.LEAVE
            // For example, with the anchor at y 64 and the player at y 65.2, floor gives 65 and
            // JUMP fires.
            if (isOn(RemoveReason.JUMP) && floor(player.y).toInt() > anchor.y) return RemoveReason.JUMP
        }

        val itemUseTracker = ItemUseTracker
        // Only uses strictly after the last reset count; the reasons are checked in a fixed order
        // and the first match wins.
        if (isOn(RemoveReason.PEARL) && itemUseTracker.getLastPearlTime() > resetTime) return RemoveReason.PEARL
        if (isOn(RemoveReason.CHORUS) && itemUseTracker.getLastChorusTime() > resetTime) return RemoveReason.CHORUS
        if (isOn(RemoveReason.LAGBACK) && itemUseTracker.getSafeTime() > resetTime) return RemoveReason.LAGBACK
        return null
    }

    private fun isOn(reason: RemoveReason): Boolean = reasons[reason]?.value ?: false

    private fun left(player: LocalPlayer, origin: BlockPos): Boolean {
        val box = player.boundingBox
        // the hitbox no longer overlaps the block column
        if (!(box.maxX > origin.x && box.minX < origin.x + 1 && box.maxZ > origin.z && box.minZ < origin.z + 1)) {
            // The overlap test is strict, so a hitbox edge lying exactly on the column border
            // counts as left.
            return true
        }
        // The player is still over the column but landed at another height, for example after
        // falling from y 64 to y 63.
        return player.onGround() && floor(player.y).toInt() != origin.y
    }

    companion object {
        fun blockPosOf(player: LocalPlayer): BlockPos = BlockPos.containing(player.x, player.y, player.z)
    }
}
