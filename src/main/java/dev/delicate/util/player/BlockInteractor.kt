package dev.delicate.util.player

import dev.delicate.mixin.accessor.InteractionManagerAccessor
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.InteractionHand
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3

/** Digging blocks from the client's side. */
object BlockInteractor {
    /** This object, for callers that reach it through an instance. */
    val instance: BlockInteractor get() = this

    /** Whether [state] at [pos] can be dug: there is a block, and it isn't unbreakable (negative hardness). */
    fun isBreakableState(state: BlockState, level: Level, pos: BlockPos): Boolean =
        !state.isAir && state.getDestroySpeed(level, pos) >= 0f

    /** Whether the block at [pos] can be dug now: breakable and within the player's reach. */
    fun canInteractWith(level: Level, player: LocalPlayer, pos: BlockPos): Boolean =
        isBreakableState(level.getBlockState(pos), level, pos) && player.isWithinBlockInteractionRange(pos, 0.0)

    /** The face of [pos] nearest the eyes among those not covered by a full block; the nearest face when all are covered. */
    fun getClosestFreeFace(level: Level, player: LocalPlayer, pos: BlockPos): Direction {
        val eye = player.getEyePosition()
        val byDistance = Direction.entries.sortedBy { faceCenter(pos, it).distanceToSqr(eye) }
        return byDistance.firstOrNull {
            val cover = pos.relative(it)
            !level.getBlockState(cover).isCollisionShapeFullBlock(level, cover)
        } ?: byDistance.first()
    }

    /** Lets the next dig start at once instead of after the delay a finished block leaves. */
    fun resetBreakCooldown() {
        val gameMode = Minecraft.getInstance().gameMode ?: return
        (gameMode as InteractionManagerAccessor).setBlockBreakingCooldown(0)
    }

    /** Turns [owner]'s aim onto [face] of [pos] at [turnSpeed] and runs [action] once the aim is there. */
    fun faceBlockAndRun(owner: Any, pos: BlockPos, face: Direction, priority: Int, turnSpeed: Float, action: () -> Unit) {
        val player = Minecraft.getInstance().player ?: return
        val (yaw, pitch) = RotationMath.getAngleTo(player.getEyePosition(), faceCenter(pos, face))
        RotationManager.updateTarget(owner, yaw, pitch, priority, turnSpeed)
        if (RotationManager.isStableFor(owner)) action()
    }

    /** The player's tick in which a dig last went on, so the attack key's release doesn't give it up. */
    private var breakingTick = Int.MIN_VALUE

    /** Whether a dig went on through [continueBreaking] this tick. */
    fun isBreakingThisTick(): Boolean = Minecraft.getInstance().player?.tickCount == breakingTick

    /** Digs on at [pos] from [face] for this tick; with [swing] the arm swings where others see it. */
    fun continueBreaking(pos: BlockPos, face: Direction, swing: Boolean = true) {
        val player = Minecraft.getInstance().player ?: return
        val gameMode = Minecraft.getInstance().gameMode ?: return
        breakingTick = player.tickCount
        if (gameMode.continueDestroyBlock(pos, face)) AttackHelper.swingHand(player, InteractionHand.MAIN_HAND, !swing)
    }

    /** Gives up the dig in progress. */
    fun stopBreaking() {
        Minecraft.getInstance().gameMode?.stopDestroyBlock()
    }

    private fun faceCenter(pos: BlockPos, face: Direction): Vec3 =
        Vec3.atCenterOf(pos).add(face.stepX * 0.5, face.stepY * 0.5, face.stepZ * 0.5)
}
