/*
 * Holds the mutable state of one portal build, shared through the handler. PortalFiller reads
 * shape, lastUseTick and obsidianTargets from it.
 */
package dev.delicate.util.world.portal

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.phys.Vec3

class PortalState {
    /**
     * While null, findThrowawaySlot treats no frame blocks as still needing obsidian.
     */
    var shape: PortalShape? = null

    // 玩家/世界
    var level: Level? = null
    var player: LocalPlayer? = null

    /**
     * The linked map keeps positions in the order they were recorded.
     */
    val originalBlocks: LinkedHashMap<BlockPos, Block> = LinkedHashMap()

    val placedPositions: ArrayList<BlockPos> = ArrayList()
    val positionScores: HashMap<BlockPos, Int> = hashMapOf()

    // 值为 tickCount
    var lastUseTick: Int = -1

    // 目标
    val obsidianTargets: ArrayList<BlockPos> = ArrayList(32)
    val extraTargets: ArrayList<BlockPos> = ArrayList(32)

    // 状态
    var step: Int = 0
    var active: Boolean = false
    var index: Int = 0
    var ready: Boolean = false
    var cooldown: Int = 0
    var origin: BlockPos? = null
    var stage: Int = 0
    var lowerCorner: BlockPos? = null
    var tickCounter: Int = 0
    var done: Boolean = false
    var waiting: Boolean = false
    var lookTarget: Vec3? = null
    var width: Int = 0
    var height: Int = 0
    var lastMessage: String? = null
    var pendingMessage: String? = null
    var textureSyncTicks: Int = 0
    var status: String = ""
    var enabled: Boolean = false
    /**
     * Int.MIN_VALUE marks that no attempt has been made yet.
     */
    var lastAttemptTick: Int = Int.MIN_VALUE
    var finished: Boolean = false
    var ignited: Boolean = false
}
