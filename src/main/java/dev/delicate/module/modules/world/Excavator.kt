/*
 * Keeps breaking blocks in a volume around the player's feet, one target at a time, through a
 * BlockBreaker2. Each MinecraftStopEvent runs onTick, which copies the AutoMineSettings onto the
 * breaker and gives it findBlockToBreak as the way to pick its next block. findBlockToBreak scans
 * the volume layer by layer and keeps the best-ranked block that canBreak accepts. onRender draws
 * the whole volume and the breaker's current target, and handleEvent resets the breaker's state on
 * any game event it receives.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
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
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

/**
 * Clears a room-shaped volume around the player. The volume follows the player every tick.
 * The actual breaking goes through [BlockBreaker2].
 */
class Excavator : Module(
    name = "Excavator",
    description = "Clears the space around you: a room-shaped volume that follows your feet",
    category = ModuleCategory.WORLD,
    keyCode = 0,
) {
    private companion object {
        const val TAB_AREA = "Area"
        const val TAB_MINE = "Mine"
        const val TAB_SAFETY = "Safety"
        const val TAB_RENDER = "Render"
        /**
         * These fixed bounds are written onto the breaker every tick after applyTo, so they
         * override whatever the shared mine settings set.
         */
        const val MIN_TICKS = 2
        const val MAX_TICKS = 6
    }

    val tabs = pageSetting(TAB_AREA, TAB_MINE, TAB_SAFETY, TAB_RENDER)

    val shape = enumSetting(
        "Shape", listOf("Round", "Box"), 0,
        description = "Round keeps the corners; Box takes them too",
    ).visibleIfSetting(tabs, TAB_AREA)

    val radius = intSetting("Radius", "Blocks out from you, horizontally", 3, min = 1, max = 5)
        .visibleIfSetting(tabs, TAB_AREA)
    val above = intSetting("Above", "Layers to clear above your feet", 2, min = 0, max = 6)
        .visibleIfSetting(tabs, TAB_AREA)
    val below = intSetting("Below", "Layers to clear below your feet", 0, min = 0, max = 6)
        .visibleIfSetting(tabs, TAB_AREA)
    val order = enumSetting(
        "Order", listOf("Top Down", "Nearest", "Bottom Up"), 0,
        description = "Top Down keeps sand and gravel from dropping into what you have already cleared",
    ).visibleIfSetting(tabs, TAB_AREA)

    val keepFloor = boolSetting("Keep Floor", "Never break the block you are standing on", true)
        .visibleIfSetting(tabs, TAB_SAFETY)

    internal val breaker = AutoMineSettings(this, tabs, TAB_MINE, TAB_SAFETY)

    val render = boolSetting("Render", "Draw the volume and the block being broken", true)
        .visibleIfSetting(tabs, TAB_RENDER)
    val areaColor = colorSetting("Area", color = ModColor(120, 200, 255, 60))
        .visibleIfSetting(tabs, TAB_RENDER)
    val targetColor = colorSetting("Target", color = ModColor(200, 60, 255, 140))
        .visibleIfSetting(tabs, TAB_RENDER)

    private val miner = BlockBreaker2(this)

    override fun onEnable() {
        onEvent<MinecraftStopEvent> { onTick(it) }
        onEvent<WorldRenderEvent>(priority = 0) { onRender(it) }
    }

    override fun onDisable() {
        miner.stop()
    }

    override fun handleEvent(event: GameEventType) {
        miner.clearState()
    }

    private fun onTick(event: MinecraftStopEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        if (breaker.shouldPause(player)) {
            miner.target = null
            miner.stop()
            return
        }
        breaker.applyTo(miner)
        miner.minTicks = MIN_TICKS
        miner.maxTicks = MAX_TICKS
        // attempts comes from the delay setting; the lambda lets the breaker ask for a fresh
        // target from the current level and player.
        miner.tick(level, player, attempts = breaker.delay.value) { findBlockToBreak(level, player) }
    }

    private fun findBlockToBreak(level: Level, player: LocalPlayer): BlockPos? {
        val playerPos = BlockPos.containing(player.x, player.y, player.z)
        val floor = playerPos.below()
        val horizontal = radius.value
        // The extra half block rounds the circle outward: with radius 3 the limit is 12.25, so
        // (3,1) at 10 stays in while (3,2) at 13 and the corner (3,3) at 18 are dropped.
        val maxDistSq = (horizontal + 0.5) * (horizontal + 0.5)
        val round = shape.selected == "Round"
        val topDown = order.selected == "Top Down"
        val bottomUp = order.selected == "Bottom Up"

        var bestPos: BlockPos? = null
        // Top Down starts from the lowest possible rank so the first breakable block always wins;
        // Bottom Up starts from the highest for the same reason.
        var bestRank = if (topDown) Int.MIN_VALUE else Int.MAX_VALUE
        var bestDist = Double.MAX_VALUE

        for (dy in if (topDown) above.value downTo -below.value else -below.value..above.value) {
            // Top Down stops at the first layer with a target; Bottom Up stops once past the best layer.
            val y = playerPos.y + dy
            // The test runs at the start of the next layer, so the whole best layer is still
            // searched for its closest block. In Bottom Up, y rises every layer and is always
            // above bestRank once one is found. Nearest never stops early and scans every layer.
            if (topDown && bestPos != null || bottomUp && bestPos != null && y > bestRank) break
            for (dx in -horizontal..horizontal) {
                for (dz in -horizontal..horizontal) {
                    if (round && dx * dx + dz * dz > maxDistSq) continue
                    val pos = BlockPos(playerPos.x + dx, y, playerPos.z + dz)
                    if (keepFloor.value && pos == floor) continue
                    val offsetX = pos.x + 0.5 - player.x
                    val offsetY = pos.y + 0.5 - player.eyeY
                    val offsetZ = pos.z + 0.5 - player.z
                    // Distance is measured from the block centre to the eye, not the feet, so
                    // blocks at head height count as nearest.
                    val distSq = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ

                    val closer = distSq < bestDist
                    val rankBetter = when {
                        topDown -> y > bestRank || y == bestRank && closer
                        bottomUp -> y < bestRank || y == bestRank && closer
                        else -> closer
                    }
                    // The cheap rank test runs first, so the world is only queried for blocks that
                    // would actually replace the current best.
                    if (!rankBetter) continue
                    if (!canBreak(level, player, pos)) continue
                    bestPos = pos
                    bestRank = y
                    bestDist = distSq
                }
            }
        }
        return bestPos
    }

    /** Whether the block at [pos] may be mined and is within reach. */
    private fun canBreak(level: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (BlockInteractor.isBreakableState(state, level, pos).not()) return false
        // Passing 0.0 adds no slack to the player's normal block reach.
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false
        return breaker.canBreak(level, pos, state)
    }

    private fun getArea(player: LocalPlayer): AABB {
        val pos = BlockPos.containing(player.x, player.y, player.z)
        val horizontal = radius.value
        // The max corner adds 1.0 so the box covers the full far blocks: radius 3 gives a box 7
        // blocks wide. It stays square even when Shape is Round.
        return AABB(
            (pos.x - horizontal).toDouble(), (pos.y - below.value).toDouble(), (pos.z - horizontal).toDouble(),
            pos.x + horizontal + 1.0, pos.y + above.value + 1.0, pos.z + horizontal + 1.0,
        )
    }

    private fun onRender(event: WorldRenderEvent) {
        if (!render.value) return
        // Drawing only in the AFTER_ENTITIES phase keeps the boxes from being submitted more than
        // once per frame.
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) return
        val player = mc.player ?: return
        val area = getArea(player)
        val target = miner.target

        event.context.submit { batch ->
            BoxRenderer.renderBox(batch, area, areaColor.computeColor().rgb, areaColor.computeColor().alpha / 255.0f)
            target?.let {
                BoxRenderer.renderBox(batch, AABB(it), targetColor.computeColor().rgb, targetColor.computeColor().alpha / 255.0f)
            }
        }
    }
}
