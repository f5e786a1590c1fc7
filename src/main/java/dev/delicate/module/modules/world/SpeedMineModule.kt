package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.world.level.Level

/**
 * Packet mining: a clicked block, or one handed over by another module, is dug in the
 * background. One START goes out, the break progress is counted here tick by tick, and a
 * STOP finishes the block once the progress is reached. Further blocks wait in a queue.
 */
class SpeedMineModule : Module(
    name = "SpeedMine",
    description = "Mines clicked blocks in the background with packets, and the blocks other modules hand it",
    category = ModuleCategory.WORLD,
) {
    private val progressTarget = floatSetting(
        "Progress", "Break progress to reach before finishing (the server accepts 0.7)", 1.0f, 0.7f, 1.0f,
    )
    private val queueSize = intSetting("Queue", "Blocks to line up; a full queue refuses new ones", 2, 1, 4)
    private val range = floatSetting("Range", "Farthest a block may be from your eyes", 5.0f, 1.0f, 6.0f)

    /** The block being dug, or null. */
    private var current: BlockPos? = null
    private var face: Direction = Direction.UP
    private var progress = 0f

    /** Tick the STOP for [current] went out, or -1 while it is still being dug. */
    private var stopTick = -1
    private var tick = 0
    private val queue = ArrayDeque<Pair<BlockPos, Direction>>()

    /** True while the module takes blocks. */
    val isMiningActive: Boolean
        get() = isEnabled

    override fun onEnable() {
        reset()
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register
            onTick(player, level)
        }
    }

    override fun onDisable() {
        val pos = current
        val player = mc.player
        if (pos != null && stopTick < 0 && player != null) send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, pos, face)
        reset()
    }

    private fun reset() {
        current = null
        progress = 0f
        stopTick = -1
        queue.clear()
    }

    /**
     * Takes over a click on [pos]: true when the block is (now) dug here, so vanilla mining
     * must leave it alone.
     */
    fun tryBreakBlock(pos: BlockPos, direction: Direction): Boolean {
        if (!isEnabled) return false
        if (pos == current) return true
        return enqueue(pos, direction)
    }

    /** Queues [pos] for digging; true when it is (already) queued or dug. */
    fun tryAddTarget(pos: BlockPos): Boolean {
        if (!isEnabled) return false
        if (isTargetingPos(pos)) return true
        val player = mc.player ?: return false
        val face = Direction.getApproximateNearest(
            player.eyePosition.x - (pos.x + 0.5),
            player.eyePosition.y - (pos.y + 0.5),
            player.eyePosition.z - (pos.z + 0.5),
        )
        return enqueue(pos, face)
    }

    /** Stops digging [pos] and drops it from the queue, so the block there stays. */
    fun onBlockBreakStop(pos: BlockPos) {
        queue.removeIf { it.first == pos }
        if (pos != current) return
        val player = mc.player
        if (stopTick < 0 && player != null) send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, pos, face)
        current = null
    }

    fun isTargetingPos(pos: BlockPos): Boolean = pos == current || queue.any { it.first == pos }

    /** True while the current dig has reached its progress and waits on the block to go. */
    fun isPrimaryFinishing(): Boolean = current != null && (stopTick >= 0 || progress >= progressTarget.value)

    private fun enqueue(pos: BlockPos, direction: Direction): Boolean {
        val player = mc.player ?: return false
        val level = mc.level ?: return false
        if (!canMine(player, level, pos)) return false
        if (current == null) {
            start(player, pos.immutable(), direction)
            return true
        }
        if (queue.size >= queueSize.value - 1) return false
        queue.addLast(pos.immutable() to direction)
        return true
    }

    private fun canMine(player: LocalPlayer, level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (state.isAir || state.getDestroySpeed(level, pos) < 0f) return false
        return player.eyePosition.distanceToSqr(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5) <= range.value * range.value
    }

    private fun start(player: LocalPlayer, pos: BlockPos, direction: Direction) {
        current = pos
        face = direction
        progress = 0f
        stopTick = -1
        send(player, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, direction)
    }

    private fun onTick(player: LocalPlayer, level: Level) {
        tick++
        val pos = current ?: return next(player, level)
        val state = level.getBlockState(pos)
        // Gone: broken by our STOP or by anything else.
        if (state.isAir) {
            current = null
            return next(player, level)
        }
        if (stopTick >= 0) {
            // No break came back within a second: dig it again from the start.
            if (tick - stopTick > FINISH_TIMEOUT_TICKS) start(player, pos, face)
            return
        }
        if (!canMine(player, level, pos)) {
            send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, pos, face)
            current = null
            return next(player, level)
        }
        progress += state.getDestroyProgress(player, level, pos)
        if (progress >= progressTarget.value) {
            send(player, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face)
            stopTick = tick
        }
    }

    private fun next(player: LocalPlayer, level: Level) {
        while (queue.isNotEmpty()) {
            val (pos, direction) = queue.removeFirst()
            if (canMine(player, level, pos)) {
                start(player, pos, direction)
                return
            }
        }
    }

    private fun send(player: LocalPlayer, action: ServerboundPlayerActionPacket.Action, pos: BlockPos, direction: Direction) {
        player.connection.send(ServerboundPlayerActionPacket(action, pos, direction))
    }

    private companion object {
        const val FINISH_TIMEOUT_TICKS = 20
    }
}
