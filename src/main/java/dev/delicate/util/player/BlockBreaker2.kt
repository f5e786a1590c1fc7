package dev.delicate.util.player

import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

class BlockBreaker2(private val owner: Any) {
    var rotationSpeed: Float = 180f
    var reach: Int = 2
    var switchDelay: Int = 6
    var swapTools: Boolean = true
    var keepRotation: Boolean = true
    var resetOnStart: Boolean = true
    var filter: (ItemStack) -> Boolean = Companion::acceptAnyItem
    var continuing: Boolean = false
    /** Bounds on the ticks waited, after a block is broken or lost, before the next one is picked. */
    var minTicks: Int = 0
    var maxTicks: Int = Int.MAX_VALUE

    var target: BlockPos? = null
    var targetLost: Boolean = false
        private set

    private var face: Direction = Direction.UP
    private var lastTarget: BlockPos? = null
    private var retryCount: Int = 0
    private var active: Boolean = false

    fun isTargetValid(level: Level, player: LocalPlayer): Boolean {
        val currentTarget = target ?: return false
        return BlockInteractor.instance.canInteractWith(level, player, currentTarget)
    }

    fun tick(level: Level, player: LocalPlayer, attempts: Int, getTarget: () -> BlockPos?) {
        if (!isTargetValid(level, player)) {
            if (retryCount > 0) {
                retryCount--
                resetSlot()
                return
            }
            target = getTarget()
        }

        updateTarget(level, player)

        if (targetLost) retryCount = attempts.coerceIn(minTicks, maxTicks)
    }

    fun resetSlot() {
        HotbarSwitcher.instance.removeRequest(owner)
    }

    fun updateTarget(level: Level, player: LocalPlayer) {
        targetLost = false
        val currentTarget = target ?: run {
            resetSlot()
            return
        }

        if (!BlockInteractor.instance.canInteractWith(level, player, currentTarget)) {
            target = null
            targetLost = true
            resetSlot()
            return
        }

        // Keep the chosen face while continuing on the same block
        if (!continuing || lastTarget != currentTarget) {
            face = BlockInteractor.instance.getClosestFreeFace(level, player, currentTarget)
            lastTarget = currentTarget
        }

        active = true
        selectBestTool(level, currentTarget)

        if (resetOnStart) BlockInteractor.instance.resetBreakCooldown()

        BlockInteractor.instance.faceBlockAndRun(owner, currentTarget, face, reach, rotationSpeed) {
            breakBlock(currentTarget, this)
        }
    }

    fun clearState() {
        target = null
        targetLost = false
        retryCount = 0
        lastTarget = null
        active = false
    }

    fun stop() {
        target = null
        targetLost = false
        retryCount = 0
        lastTarget = null
        if (!active) return
        active = false

        BlockInteractor.instance.stopBreaking()
        ActionScheduler.cancel(owner)
        RotationManager.instance.removeTarget(owner)
        HotbarSwitcher.instance.removeRequest(owner)
    }

    private fun selectBestTool(level: Level, pos: BlockPos) {
        if (!swapTools) return

        val state = level.getBlockState(pos)
        var bestSlot = -1
        var bestSpeed = 1f

        Minecraft.getInstance().player?.inventory?.also { inventory ->
            for (slot in 0 until 9) {
                val stack = inventory.getItem(slot)
                if (!filter(stack)) continue

                val speed = stack.getDestroySpeed(state)
                if (speed > bestSpeed) {
                    bestSpeed = speed
                    bestSlot = slot
                }
            }
        }

        if (bestSlot == -1) HotbarSwitcher.instance.removeRequest(owner)
        else HotbarSwitcher.instance.requestSlot(owner, bestSlot, switchDelay)
    }

    companion object {
        private fun acceptAnyItem(stack: ItemStack): Boolean = true

        private fun breakBlock(pos: BlockPos, miner: BlockBreaker2) {
            BlockInteractor.instance.continueBreaking(
                pos, miner.face, miner.keepRotation || AntiCheatConfig.instance.checkScaffold
            )
        }
    }
}
