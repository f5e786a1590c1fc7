package dev.delicate.module.modules.combat

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

class DistanceComparator(
    private val player: LocalPlayer,
) : Comparator<BlockPos> {
    override fun compare(
        a: BlockPos,
        b: BlockPos,
    ): Int =
        player.eyePosition
            .distanceToSqr(Vec3.atCenterOf(a))
            .compareTo(player.eyePosition.distanceToSqr(Vec3.atCenterOf(b)))
}
