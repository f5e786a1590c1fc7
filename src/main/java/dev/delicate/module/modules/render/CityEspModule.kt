/*
 * Each frame, once entities have been drawn, this scans nearby players who are not friends and not
 * flagged as bots, and boxes each block on their four sides that could be mined and crystalled.
 * onEnable hooks onRender into the EventBus. onRender filters the players, and neighbours supplies
 * the side positions. canCrystalAt and isSurroundBlock then test each position in turn. Boxes that
 * pass are drawn into the batch that submit hands over.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxRenderer
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.entity.BotDetector
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

/**
 * Marks the blocks on an enemy's surround that we could break to crystal them.
 */
class CityEspModule : Module(
    name = "CityESP",
    description = "Highlights the surround blocks you could mine and crystal an enemy through",
    category = ModuleCategory.RENDER,
) {
    /**
     * Compared in squared form against player distance, so a range of 12 becomes 144.
     */
    private val range = floatSetting("Range", "How far away an enemy may be", 12f, 4f, 24f)
    private val color = colorSetting("Color", default = ModColor(255, 90, 90, 255))
    private val shape = enumSetting(
        "Shape",
        options = BoxRenderer.modeOptions,
        default = 0,
        description = "Shape for these boxes, or the client's own"
    )

    override fun onEnable() {
        EventBus.register(this, WorldRenderEvent::class) { onRender(it) }
    }

    private fun onRender(event: WorldRenderEvent) {
        // The event fires for several render phases; boxes are drawn only in the after-entities
        // one.
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) return
        val player = mc.player ?: return
        val level = mc.level ?: return
        // Squared so it can be checked against distanceToSqr directly, for example 12 gives 144.
        val rangeSq = range.value.toDouble() * range.value
        val rgb = color.computeColor().rgb
        // Alpha is scaled into 0..1, so 255 becomes 1.0 and 128 becomes about 0.5.
        val alpha = color.computeColor().alpha / 255f
        val mode = BoxRenderer.getModeByIndex(shape.value)
        event.context.submit(false) { batch ->
            for (enemy in level.players()) {
                // Identity comparison skips the local player's own entity.
                if (enemy === player || !enemy.isAlive || enemy.isSpectator) continue
                if (FriendRegistry.containsFriend(enemy.uuid) || BotDetector.isFlagged(enemy)) continue
                if (player.distanceToSqr(enemy) > rangeSq) continue
                // Lifted slightly so an enemy standing on a slab or similar resolves to the block above
                val origin = BlockPos.containing(enemy.x, enemy.y + 0.2, enemy.z)
                // Only the four horizontal sides at the enemy's feet level are tested, not
                // diagonals or other heights.
                for (pos in neighbours(origin)) {
                    if (!canCrystalAt(level, pos)) continue
                    val box = AABB(pos)
                    // Boxes outside the current view frustum are skipped before drawing.
                    if (!FrustumHolder.isBoxVisible(box)) continue
                    BoxRenderer.renderBox(batch, box, rgb, alpha, mode, 0f)
                }
            }
        }
    }

    private fun neighbours(base: BlockPos): List<BlockPos> = listOf(
        base.north(), base.south(), base.east(), base.west()
    )

    /**
     * A surround block qualifies when it is one we can mine (obsidian, crying
     * obsidian, an ender chest or a respawn anchor), bedrock or obsidian props it
     * up and air sits above it.
     */
    private fun canCrystalAt(level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (!isSurroundBlock(state)) return false
        val below = level.getBlockState(pos.below())
        if (!below.`is`(Blocks.OBSIDIAN) && !below.`is`(Blocks.BEDROCK)) return false
        return level.getBlockState(pos.above()).isAir
    }

    private fun isSurroundBlock(state: BlockState): Boolean =
        state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.ENDER_CHEST) ||
            state.`is`(Blocks.CRYING_OBSIDIAN) || state.`is`(Blocks.RESPAWN_ANCHOR)
}
