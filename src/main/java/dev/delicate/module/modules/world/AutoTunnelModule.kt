/*
 * Mines a corridor ahead of the player along a direction that is locked on the first tick after
 * enabling, or after any game event passed to handleEvent. On each tick, onTick checks the safety
 * pause, copies settings into the BlockBreaker2 and passes it findTunnelTarget to pick a block.
 * That lookup also sets the noTarget flag, which the movement handler reads to push forward. The
 * render handler draws the same cells that findTunnelTarget scans, built by getCorridorBox, plus
 * the breaker's current target.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.player.AutoMineSettings
import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.BlockInteractor
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

class AutoTunnelModule : Module(
    name = "AutoTunnel",
    description = "Mines a fixed corridor in the direction you were facing",
    category = ModuleCategory.WORLD,
) {
    val group = pageSetting(modeTunnel, modeMine, modeSafety, modeRender)

    val width =
        intSetting(
            "Width",
            "Corridor width in blocks",
            1,
            1,
            5,
        ).visibleIfSetting(group, modeTunnel)

    val height =
        intSetting(
            "Height",
            "Corridor height in blocks, measured from your feet",
            2,
            1,
            5,
        ).visibleIfSetting(group, modeTunnel)

    val depth =
        intSetting(
            "Depth",
            "How far ahead to clear",
            2,
            1,
            6,
        ).visibleIfSetting(group, modeTunnel)

    val offset =
        intSetting(
            "Offset",
            "Shift the corridor up or down relative to your feet",
            0,
            -2,
            2,
        ).visibleIfSetting(group, modeTunnel)

    val walk =
        boolSetting(
            "Walk",
            "Push forward once the layer in front of you is clear",
            false,
        ).visibleIfSetting(group, modeTunnel)

    /**
     * AutoMineSettings supplies the pause check, the break filter, the tick delay and whatever
     * applyTo copies into the breaker; its settings sit on the Mine and Safety pages.
     */
    val safety = AutoMineSettings(this, group, modeMine, modeSafety)

    val render =
        boolSetting(
            "Render",
            "Draw the corridor and the block being broken",
            true,
        ).visibleIfSetting(group, modeRender)

    val corridorColor =
        colorSetting(
            "Corridor",
            color = ModColor(0x78, 0xC8, 0xFF, 0x3C),
        ).visibleIfSetting(group, modeRender)

    val targetColor =
        colorSetting(
            "Target",
            color = ModColor(0xC8, 0x3C, 0xFF, 0x8C),
        ).visibleIfSetting(group, modeRender)

    private val blockBreaker = BlockBreaker2(this)

    /**
     * Direction the corridor runs; it stays fixed until facingCaptured is cleared, so turning the
     * camera does not bend the tunnel.
     */
    private var facing: Direction = Direction.NORTH
    private var facingCaptured: Boolean = false
    /**
     * True only when the nearest layer has nothing breakable, which tells the movement handler to
     * walk forward.
     */
    private var noTarget: Boolean = false

    override fun onEnable() {
        facingCaptured = false
        noTarget = false
        // MinecraftStopEvent drives onTick here, and all breaking work runs from that handler.
        EventBus.register<MinecraftStopEvent>(this) { onTick(it) }

        EventBus.register<MovementInputEvent>(this) { event ->
            if (walk.value && noTarget) {
                event.moveForward = 1.0f
            }
        }

        EventBus.register<WorldRenderEvent>(this) { event ->
            if (!render.value || !facingCaptured) return@register
            if (event.pipeline != RenderPhase.AFTER_ENTITIES) return@register

            val player = mc.player ?: return@register
            // Read once outside the submit block, so the lambda draws the target as it was when
            // this event fired.
            val target = blockBreaker.target
            event.context.submit { batch ->
                BoxRenderer.renderBox(
                    b = batch,
                    aabb = player.getCorridorBox(),
                    rgb = corridorColor.value.rgb,
                    animFactor = corridorColor.value.alpha / 255.0f,
                )
                if (target != null) {
                    BoxRenderer.renderBox(
                        b = batch,
                        aabb = AABB(target),
                        rgb = targetColor.value.rgb,
                        animFactor = targetColor.value.alpha / 255.0f,
                    )
                }
            }
        }
    }

    override fun onDisable() {
        blockBreaker.stop()
        // facingCaptured is left as is here; onEnable clears it before the next run.
        noTarget = false
    }

    override fun handleEvent(e: GameEventType) {
        // Any game event drops the breaker state and the locked direction, so the next tick
        // recaptures facing from wherever the player then looks.
        blockBreaker.clearState()
        noTarget = false
        facingCaptured = false
    }

    private fun onTick(event: MinecraftStopEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return

        if (!facingCaptured) {
            facing = player.direction
            facingCaptured = true
        }

        // While paused, the target and slot are dropped and noTarget is cleared so that forced
        // walking stops too.
        if (safety.shouldPause(player)) {
            blockBreaker.target = null
            blockBreaker.resetSlot()
            noTarget = false
            return
        }

        safety.applyTo(blockBreaker)
        // Assigned after applyTo, so the breaker enters tick with these two constants whatever
        // applyTo wrote.
        blockBreaker.reach = tunnelReach
        blockBreaker.switchDelay = tunnelSwitchDelay

        // The lambda is handed to the breaker as its way of choosing a block; noTarget changes
        // only when that lambda runs.
        blockBreaker.tick(level, player, safety.delay.value) {
            findTunnelTarget(level, player)
        }
    }

    private fun findTunnelTarget(
        level: Level,
        player: LocalPlayer,
    ): BlockPos? {
        val anchor = BlockPos.containing(player.x, player.y, player.z)
        val right = facing.clockWise
        // Columns run from -halfWide to width-1-halfWide toward the right; for width 4, halfWide
        // is 1, so columns cover -1..2 and the extra column of an even width lands on the right.
        val halfWide = (width.value - 1) / 2

        var firstLayer: BlockPos? = null
        var firstTunnelable = false

        // Scan order is nearest layer first, then bottom row upward, then left to right, and
        // firstLayer keeps the first hit in that order.
        for (distance in 1..depth.value) {
            for (row in 0..<height.value) {
                for (column in 0..<width.value) {
                    val pos =
                        anchor
                            .relative(facing, distance)
                            .relative(right, column - halfWide)
                            .above(row + offset.value)
                    if (!isTunnelable(level, player, pos)) continue
                    // Only a hit at distance 1 counts here, so walking is allowed while deeper
                    // layers still hold blocks.
                    if (distance == 1) firstTunnelable = true
                    if (firstLayer == null) firstLayer = pos
                }
            }
            // The layer right in front takes priority over anything further ahead
            if (distance == 1 && firstLayer != null) break
        }

        noTarget = !firstTunnelable
        return firstLayer
    }

    private fun isTunnelable(
        level: Level,
        player: LocalPlayer,
        pos: BlockPos,
    ): Boolean {
        val state: BlockState = level.getBlockState(pos)
        if (!BlockInteractor.isBreakableState(state, level, pos)) return false
        // With zero extra margin, corridor blocks just outside the player's normal interaction
        // range are skipped.
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false
        return safety.canBreak(level, pos, state)
    }

    private fun LocalPlayer.getCorridorBox(): AABB {
        val anchor = BlockPos.containing(x, y, z)
        val right = facing.clockWise
        val halfWide = (width.value - 1) / 2

        val minPos =
            anchor
                .relative(facing, 1)
                .relative(right, -halfWide)
                .above(offset.value)
        val maxPos =
            anchor
                .relative(facing, depth.value)
                .relative(right, width.value - 1 - halfWide)
                .above(height.value - 1 + offset.value)
        // Covers the same cells findTunnelTarget scans: width 3, height 2, depth 2, offset 0 gives
        // halfWide 1, a min one block ahead and one left at foot level, and a max two ahead, one
        // right and one up, which is a 3 by 2 by 2 box.
        return AABB.encapsulatingFullBlocks(minPos, maxPos)
    }

    private companion object {
        const val modeTunnel = "Tunnel"
        const val modeMine = "Mine"
        const val modeSafety = "Safety"
        const val modeRender = "Render"
        /**
         * Fixed reach and switch delay handed to the breaker on every tick.
         */
        const val tunnelReach = 2
        const val tunnelSwitchDelay = 6
    }
}
