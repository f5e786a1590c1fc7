package dev.delicate.util.world.portal

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.phys.Vec3

/**
 * Mutable state of one portal build run.
 */
class PortalJob {
    /**
     * plan, level and player are nullable, so every reader must handle a run that has not set
     * them.
     */
    var plan: PortalPlan? = null
    var level: Level? = null
    var player: LocalPlayer? = null

    // blocks this run has placed, in placement order
    val placed = LinkedHashMap<BlockPos, Block>()
    // cells of the scaffold tower
    val tower = ArrayList<BlockPos>()
    // placement attempts per cell
    val attempts = HashMap<BlockPos, Int>()
    // -1 when no swap is pending
    var swapSettlesAt = -1

    // scratch lists, sized up front
    val missing = ArrayList<BlockPos>(32)
    val obstacles = ArrayList<BlockPos>(32)
    var placeCooldown = 0
    var lit = false
    var lightsSent = 0
    var windingDown = false
    var lightWait = 0
    var digTarget: BlockPos? = null
    var digTicks = 0
    var climbCell: BlockPos? = null
    var climbJumps = 0
    var holdStill = false
    var jumpNow = false
    var walkTarget: Vec3? = null
    var walkTicks = 0
    var portalTicks = 0
    var waitReason: String? = null
    var waitingFor: String? = null
    var waitTicks = 0
    /**
     * An empty string is the starting stage value.
     */
    var stage = ""
    var turnedHead = false
    /** [Int.MIN_VALUE] until a handback has happened. */
    var handBackTick = Int.MIN_VALUE
    var handingBack = false
}
