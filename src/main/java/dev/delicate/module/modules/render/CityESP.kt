package dev.delicate.module.modules.render

import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxStyle
import dev.delicate.render.FrustumState
import dev.delicate.render.draw
import dev.delicate.render.RenderPhase
import dev.delicate.util.entity.BotDetector
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

/**
 * Highlights the surround blocks beside each nearby enemy that could be mined
 * and crystalled through.
 *
 * A block is flagged when it is a surround block, rests on obsidian or bedrock
 * and has air directly above it.
 */
class CityESP : Module(
    name = "CityESP",
    description = "Highlights the surround blocks you could mine and crystal an enemy through", category = Category.RENDER) {

    /**
     * Reach in blocks around the local player, measured from the player to each enemy.
     */
    private val range = float("Range", "How far away an enemy may be", 12f, 4f, 24f)

    private val color = color("Color", default = ModColor(255, 90, 90, 255))

    private val shapeOverride = enum("Shape", BoxStyle.SHAPE_OPTIONS, 0,
        "Shape for these boxes, or the client's own")

    override fun onEnable() {
        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.AFTER_ENTITIES) return@onEvent
            val self = mc.player ?: return@onEvent
            val level = mc.level ?: return@onEvent

            // Squared so each player needs no square root; the default 12 gives 144.
            val rangeSq = range.value.toDouble() * range.value
            val rgb = color.value.rgb
            // Colour alpha from 0 to 255 mapped to 0 to 1, so 255 gives 1.0.
            val alpha = color.value.a / 255f
            val shape = BoxStyle.shapeFor(shapeOverride.value)

            event.ctx.draw {
                for (other in level.players()) {
                    // The local player, dead players and spectators are never marked.
                    if (other === self || !other.isAlive || other.isSpectator) continue
                    if (FriendManager.isFriend(other.uuid) || BotDetector.isBot(other)) continue
                    if (self.distanceToSqr(other) > rangeSq) continue

                    // The blocks beside the enemy's feet, one step out on each
                    // horizontal axis.
                    val feet = BlockPos.containing(other.x, other.y + 0.2, other.z)
                    // Only the four horizontal neighbours are tested; diagonal blocks and blocks
                    // at head height are never marked.
                    for (side in arrayOf(feet.north(), feet.south(), feet.east(), feet.west())) {
                        if (!citiable(level, side)) continue
                        val box = AABB(side)
                        // Tested after the block lookups, so boxes outside the view are skipped
                        // without drawing.
                        if (!FrustumState.isVisible(box)) continue
                        BoxStyle.draw(this, box, rgb, alpha, shape)
                    }
                }
            }
        }
    }

    /**
     * A surround block worth marking: it is a surround block, it rests on
     * obsidian or bedrock, and there is air above it so a crystal fits once it
     * is mined.
     */
    private fun citiable(level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (!isSurroundBlock(state)) return false

        val floor = level.getBlockState(pos.below())
        // The floor must be obsidian or bedrock, the only blocks an end crystal can be placed on.
        if (!floor.`is`(Blocks.OBSIDIAN) && !floor.`is`(Blocks.BEDROCK)) return false

        // Anything but air above fails, even a block with no collision.
        return level.getBlockState(pos.above()).isAir
    }

    /** The blocks a surround is made of. */
    private fun isSurroundBlock(state: BlockState): Boolean =
        state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.ENDER_CHEST) ||
            state.`is`(Blocks.CRYING_OBSIDIAN) || state.`is`(Blocks.RESPAWN_ANCHOR)
}
