package dev.delicate.util.player

import kotlin.math.cos
import kotlin.math.sin

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.phys.AABB

object PlayerMotion {
  private const val MOTION_SCALE = 0.1

  /**
   * True when the slab from the feet down to dy, moved by dx/dz, has no collision. The box is
   * shrunk by 1e-7 on each side so a wall merely touching it doesn't count.
   */
  fun isBoxClear(
    player: LocalPlayer,
    dx: Double,
    dz: Double,
    dy: Double = player.maxUpStep().toDouble(),
  ): Boolean {
    val eps = 1.0e-7
    val box = player.boundingBox
    val test =
      AABB(
        box.minX + eps + dx,
        box.minY - dy - eps,
        box.minZ + eps + dz,
        box.maxX - eps + dx,
        box.minY,
        box.maxZ - eps + dz,
      )
    return player.level().noCollision(player, test)
  }

  fun getHorizontalMotion(
    player: LocalPlayer,
    forward: Float,
    strafe: Float,
    scale: Double = 1.5,
  ): Pair<Double, Double> {
    val base = player.deltaMovement
    val rad = Math.toRadians(player.yRot.toDouble())
    val sin = sin(rad)
    val cos = cos(rad)
    // At yaw 0, forward 1 and strafe 0 give dz = 0.1 and dx = 0. The sum with the current motion
    // is then scaled, by 1.5 by default.
    val dx = (strafe * cos - forward * sin) * MOTION_SCALE
    val dz = (forward * cos + strafe * sin) * MOTION_SCALE
    return (base.x + dx) * scale to (base.z + dz) * scale
  }
}
