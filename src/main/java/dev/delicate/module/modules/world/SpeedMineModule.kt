package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.TpsTracker
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.MiningTracker
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockBreakProgress
import dev.delicate.util.player.BlockInteractor
import dev.delicate.util.player.BreakSpeedCalculator
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.SpeedMineSettings
import dev.delicate.util.player.ToolSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

/**
 * Mining in two modes. Damage speeds up ordinary mining. Packet digs a clicked block, or one handed
 * over by another module, in the background: one START goes out, the break progress is counted here
 * tick by tick with the best tool, and a STOP finishes the block once the progress is reached.
 * Further blocks wait in a queue. With Double Mine the dig before is stopped early, so the server
 * finishes it on its own timer, while the next one digs; the tool comes back for the tick that
 * breaks both.
 */
class SpeedMineModule : Module(
    name = "SpeedMine",
    description = "Speeds up mining, or mines clicked blocks in the background with packets, and the blocks other modules hand it",
    category = ModuleCategory.WORLD,
) {
    private val mineSettings = SpeedMineSettings(this)
    private val tools = ToolSwitcher(this, mineSettings)

    /** A block being dug: [stopTick] is the tick its STOP went out, or -1 while it is still dug. */
    private class Dig(val pos: BlockPos, val face: Direction, val clicked: Boolean) {
        var progress = 0f
        var startTick = 0
        var stopTick = -1
    }

    /** The block being dug, or null. */
    private var current: Dig? = null

    /** Double Mine: the dig before, stopped early and left to the server's timer; its progress is the server's. */
    private var parked: Dig? = null
    private val queue = ArrayDeque<Dig>()

    /** Rebreak: the spot just mined, broken again when a block is put back into it. */
    private var rebreak: Dig? = null
    private var lastRebreakMillis = 0L

    private var tick = 0

    /** The tick the last dig packet went out: one a tick. */
    private var packetTick = -1
    private var clickPos: BlockPos? = null
    private var clickTick = Int.MIN_VALUE / 2

    /** The block Click Reset cancelled, left alone while the button stays down on it. */
    private var cancelledPos: BlockPos? = null

    /** True while Packet mode takes blocks. */
    val isMiningActive: Boolean
        get() = isEnabled && mineSettings.packetMode

    override fun onEnable() {
        reset()
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register
            if (mineSettings.packetMode) onTick(player, level) else onDamageTick(player)
        }
        EventBus.register<WorldRenderEvent>(this) { onRender(it) }
    }

    override fun onDisable() {
        mc.player?.let { abortAll(it) }
        reset()
    }

    private fun abortAll(player: LocalPlayer) {
        current?.let { if (it.stopTick < 0) send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, it) }
        reset()
    }

    private fun reset() {
        current = null
        parked = null
        queue.clear()
        rebreak = null
        tools.release()
        tools.reset()
        RotationManager.removeTarget(this)
        BlockBreakProgress.clearBreakProgress()
    }

    /**
     * Damage mode's scale on one tick of ordinary mining progress; while an anti-cheat is on, it is
     * capped to what the server accepts (it finishes a dig at [ToolSwitcher.MIN_SCORE]).
     */
    fun damageProgress(progress: Float): Float {
        if (!isEnabled || !mineSettings.damageMode) return progress
        val scale = mineSettings.multiplier.value
        return progress * if (AntiCheatConfig.enabled) scale.coerceAtMost(1f / ToolSwitcher.MIN_SCORE) else scale
    }

    private fun onDamageTick(player: LocalPlayer) {
        if (current != null || parked != null || queue.isNotEmpty()) abortAll(player)
        if (mineSettings.noCooldown.value && MiningTracker.isReadyToBreak()) BlockInteractor.resetBreakCooldown()
    }

    /**
     * Takes over a click on [pos]: true when the block is (now) dug here, so vanilla mining must
     * leave it alone. Clicking the block being dug again cancels it with Click Reset; the button held
     * on it keeps it. Clicking past a full queue replaces the oldest block.
     */
    fun tryBreakBlock(pos: BlockPos, direction: Direction): Boolean {
        if (!isMiningActive) return false
        val held = pos == clickPos && tick - clickTick <= 1
        clickPos = pos.immutable()
        clickTick = tick
        if (held) return isTargetingPos(pos) || pos == cancelledPos
        cancelledPos = null
        val player = mc.player ?: return false
        val dig = current
        if (dig != null && dig.pos == pos && mineSettings.clickReset.value) {
            if (dig.stopTick < 0) send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, dig)
            current = null
            cancelledPos = dig.pos
            return true
        }
        if (isTargetingPos(pos)) return true
        val level = mc.level ?: return false
        if (!canMine(player, level, pos)) return false
        if (isFull()) {
            if (queue.isNotEmpty()) queue.removeFirst() else current?.let {
                if (it.stopTick < 0) send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, it)
                current = null
            }
        }
        enqueue(player, Dig(pos.immutable(), direction, clicked = true))
        return true
    }

    /** Queues [pos] for digging; true when it is (already) queued or dug, false when refused or the queue is full. */
    fun tryAddTarget(pos: BlockPos): Boolean {
        if (!isMiningActive) return false
        if (isTargetingPos(pos)) return true
        val player = mc.player ?: return false
        val level = mc.level ?: return false
        if (!canMine(player, level, pos) || isFull()) return false
        enqueue(player, Dig(pos.immutable(), BlockInteractor.getClosestFreeFace(level, player, pos), clicked = false))
        return true
    }

    /** Stops digging [pos] and drops it from the queue, so the block there stays. */
    fun onBlockBreakStop(pos: BlockPos) {
        queue.removeIf { it.pos == pos }
        if (rebreak?.pos == pos) rebreak = null
        val dig = current ?: return
        if (dig.pos != pos) return
        val player = mc.player
        if (dig.stopTick < 0 && player != null) send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, dig)
        current = null
    }

    fun isTargetingPos(pos: BlockPos): Boolean = current?.pos == pos || parked?.pos == pos || queue.any { it.pos == pos }

    /** True while the current dig has reached its progress and waits on the block to go. */
    fun isPrimaryFinishing(): Boolean = current?.let { it.stopTick >= 0 || it.progress >= mineSettings.progressTarget.value } == true

    /** The queue counts the block being dug; Double Mine digs one more beside the parked one. */
    private fun isFull(): Boolean =
        (if (current != null) 1 else 0) + queue.size >= mineSettings.queueSize.value + if (mineSettings.doubleMine.value) 1 else 0

    private fun enqueue(player: LocalPlayer, dig: Dig) {
        if (current != null || packetTick == tick || !start(player, dig)) queue.addLast(dig)
    }

    private fun canMine(player: LocalPlayer, level: Level, pos: BlockPos): Boolean =
        BlockInteractor.canInteractWith(level, player, pos) && mineSettings.allows(level.getBlockState(pos))

    /** Sends [dig]'s START (looking at it first when it was not clicked); false while the look is not there yet. */
    private fun start(player: LocalPlayer, dig: Dig): Boolean {
        if (!dig.clicked && !look(dig)) return false
        send(player, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, dig)
        dig.progress = 0f
        dig.startTick = tick
        dig.stopTick = -1
        current = dig
        if (rebreak?.pos != dig.pos) rebreak = null
        tools.resetStartTick()
        return true
    }

    private fun next(player: LocalPlayer, level: Level) {
        while (current == null && packetTick != tick) {
            val dig = queue.firstOrNull() ?: return
            if (canMine(player, level, dig.pos) && !start(player, dig)) return
            queue.removeFirst()
        }
    }

    private fun onTick(player: LocalPlayer, level: Level) {
        tick++
        parked?.let { p ->
            if (level.getBlockState(p.pos).isAir || tick - p.stopTick > PARKED_TIMEOUT_TICKS) parked = null
            else p.progress = speed(player, level, p.pos, tools.findBestSlot(player, level, p.pos).stack) * (tick - p.startTick + 1)
        }
        current?.let { dig ->
            if (!level.getBlockState(dig.pos).isAir) return@let
            // Gone: broken by our STOP or by anything else. Rebreak watches the spot.
            current = null
            if (mineSettings.rebreak.value) rebreak = Dig(dig.pos, dig.face, clicked = false)
        }
        current?.let { dig ->
            if (mineSettings.doubleMine.value && parked == null && dig.stopTick < 0 && queue.isNotEmpty() && packetTick != tick) park(player, dig)
        }
        // Rebreak watches the spot while nothing else waits.
        if (current == null && (queue.isNotEmpty() || !rebreak(player, level))) next(player, level)
        val dig = current
        val p = parked
        val spot = rebreak
        when {
            dig != null -> continueDig(player, level, dig)
            // Alone, the parked block may finish as soon as the server can: the tool comes back.
            p != null -> hold(player, tools.findBestSlot(player, level, p.pos))
            spot == null || level.getBlockState(spot.pos).isAir -> {
                tools.release()
                tools.swapBack(player, false)
                RotationManager.removeTarget(this)
            }
        }
        crack()
    }

    /** Stops [dig] early, so the server's own timer finishes it while the next block digs. */
    private fun park(player: LocalPlayer, dig: Dig) {
        if (AntiCheatConfig.grimCheck && !MiningTracker.isReady() || !look(dig)) return
        send(player, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, dig)
        dig.stopTick = tick
        parked = dig
        current = null
    }

    private fun continueDig(player: LocalPlayer, level: Level, dig: Dig) {
        if (dig.stopTick >= 0) {
            if (parked == null) tools.release()
            // No break came back within a second: dig it again from the start.
            if (tick - dig.stopTick > FINISH_TIMEOUT_TICKS && packetTick != tick) start(player, dig)
            return
        }
        if (!canMine(player, level, dig.pos)) {
            send(player, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, dig)
            current = null
            return
        }
        val tool = tools.findBestSlot(player, level, dig.pos)
        val speed = speed(player, level, dig.pos, if (mineSettings.swapOff) player.mainHandItem else tool.stack)
        dig.progress += speed
        val target = mineSettings.progressTarget.value
        val p = parked
        when {
            dig.progress >= target && (p == null || p.progress >= 1f) -> finish(player, dig, tool, handOver = p != null)
            // Nothing in hand that would finish the parked block before the tick that breaks both.
            p != null -> tools.findSlot(player, level, p.pos, tick - p.startTick + 2).let { if (it >= 0) select(it) }
            mineSettings.swapHold || mineSettings.swapAuto && dig.progress + speed >= target -> hold(player, tool)
            else -> tools.release()
        }
    }

    /**
     * Instant sends one STOP for a block put back into the spot just mined, the server still
     * counting the old dig; Fast starts a fresh dig on it. True while the spot holds a block.
     */
    private fun rebreak(player: LocalPlayer, level: Level): Boolean {
        val spot = rebreak ?: return false
        if (!mineSettings.rebreak.value) {
            rebreak = null
            return false
        }
        if (level.getBlockState(spot.pos).isAir) {
            spot.stopTick = -1
            return false
        }
        if (!canMine(player, level, spot.pos)) {
            rebreak = null
            return false
        }
        if (mineSettings.fastRebreak) {
            rebreak = null
            if (packetTick != tick) start(player, Dig(spot.pos, spot.face, clicked = false))
            return true
        }
        if (spot.stopTick >= 0 && tick - spot.stopTick <= FINISH_TIMEOUT_TICKS) return true
        if (System.currentTimeMillis() - lastRebreakMillis < mineSettings.instantDelay.value) return true
        if (finish(player, spot, tools.findBestSlot(player, level, spot.pos), handOver = false)) {
            lastRebreakMillis = System.currentTimeMillis()
        }
        return true
    }

    /**
     * Brings the tool in and sends [dig]'s STOP once the tool has been in hand a tick (at once when
     * it is handed over for both Double Mine blocks) and the look is on the block; true when it went.
     */
    private fun finish(player: LocalPlayer, dig: Dig, tool: ToolSwitcher.SlotChoice, handOver: Boolean): Boolean {
        val slot = hold(player, tool)
        if (!handOver && !tools.hasDelayPassed(player, slot, tick)) return false
        if (mineSettings.pauseUsing.value && player.isUsingItem || packetTick == tick || !look(dig)) return false
        send(player, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, dig)
        dig.stopTick = tick
        return true
    }

    /** Brings [tool] into the hand (swapped in from the inventory when it lives there); the hotbar slot it is used from. */
    private fun hold(player: LocalPlayer, tool: ToolSwitcher.SlotChoice): Int {
        if (mineSettings.swapOff) return -1
        if (tool.inventorySlot >= 0) tools.swapToSlot(player, tool.inventorySlot)
        val slot = tool.resolveSlot(player)
        if (slot >= 0) select(slot)
        tools.updateStartTick(player, slot, tick)
        return slot
    }

    /** Holds [slot]: on the server only when Silent, otherwise in the hand as well. */
    private fun select(slot: Int) {
        tools.selectSlot(slot, TOOL_PRIORITY)
        if (tools.active) HotbarSwitcher.syncSlotToServer() else HotbarSwitcher.flush()
    }

    /** With Rotate, turns the look onto [dig]'s face; true once it is there (at once without Rotate). */
    private fun look(dig: Dig): Boolean {
        if (!mineSettings.rotate.value) return true
        var there = false
        BlockInteractor.faceBlockAndRun(this, dig.pos, dig.face, ROTATE_PRIORITY, ROTATE_SPEED) { there = true }
        return there
    }

    /** Break progress a tick with [stack]; with TPS Sync a slow server counts fewer ticks. */
    private fun speed(player: LocalPlayer, level: Level, pos: BlockPos, stack: ItemStack): Float {
        val speed = BreakSpeedCalculator.getBreakProgress(player, level, pos, level.getBlockState(pos), stack)
        return if (mineSettings.tpsSync.value && TpsTracker.hasTpsSamples()) speed * TpsTracker.getTps() / 20f else speed
    }

    private fun send(player: LocalPlayer, action: ServerboundPlayerActionPacket.Action, dig: Dig) {
        player.connection.send(ServerboundPlayerActionPacket(action, dig.pos, dig.face))
        if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) return
        packetTick = tick
        if (mineSettings.silent.value) AttackHelper.punch(player) else AttackHelper.swingAndPunch(player)
    }

    /** The share of its dig a block has: the current one towards Progress, the parked one towards the server's finish. */
    private fun share(dig: Dig): Float = if (dig === parked) dig.progress else dig.progress / mineSettings.progressTarget.value

    private fun crack() {
        if (!mineSettings.cracks.value) return BlockBreakProgress.clearBreakProgress()
        BlockBreakProgress.setBreakProgress(0, current?.pos, current?.let(::share) ?: 0f)
        BlockBreakProgress.setBreakProgress(1, parked?.pos, parked?.let(::share) ?: 0f)
    }

    private fun onRender(event: WorldRenderEvent) {
        if (!mineSettings.packetMode || !mineSettings.render.value || event.pipeline != RenderPhase.AFTER_ENTITIES) return
        val digs = listOfNotNull(current, parked)
        if (digs.isEmpty()) return
        event.context.submit { batch ->
            for (dig in digs) {
                BlockBreakProgress.renderBlockBox(batch, dig.pos, share(dig), mineSettings.startColor.value, mineSettings.endColor.value)
            }
        }
    }

    private companion object {
        const val FINISH_TIMEOUT_TICKS = 20
        const val PARKED_TIMEOUT_TICKS = 100
        const val TOOL_PRIORITY = 80
        const val ROTATE_PRIORITY = 80
        const val ROTATE_SPEED = 180f
    }
}
