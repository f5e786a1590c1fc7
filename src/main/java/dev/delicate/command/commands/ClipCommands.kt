package dev.delicate.command.commands

import dev.delicate.DelicateMod
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import kotlin.math.ceil
import kotlin.math.sqrt

/** Largest displacement [clip] will attempt. */
private const val MAX_CLIP = 22.0

/**
 * Displaces the player by the given offset via position packets. Returns true
 * if the packet was sent; refuses displacements beyond [MAX_CLIP].
 */
internal fun clip(dx: Double, dy: Double, dz: Double): Boolean {
    val player = DelicateMod.mc.player ?: return false
    val connection = DelicateMod.mc.connection ?: return false
    val dist = sqrt(dx * dx + dy * dy + dz * dz)
    if (dist > MAX_CLIP) return false

    // Status-only filler packets before the displaced position; more for
    // longer clips, at most four.
    val fillers = ceil(dist * dist / 100.0).toInt() + 1
    repeat((fillers - 1).coerceIn(0, 4)) {
        connection.send(
                ServerboundMovePlayerPacket.StatusOnly(
                        player.onGround(),
                        player.horizontalCollision
                )
        )
    }

    val nx = player.x + dx
    val ny = player.y + dy
    val nz = player.z + dz
    connection.send(ServerboundMovePlayerPacket.Pos(nx, ny, nz, player.onGround(), player.horizontalCollision))
    player.setPos(nx, ny, nz)
    return true
}
