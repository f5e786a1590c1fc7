package dev.delicate.util.player

import dev.delicate.event.GameEventType
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Digging one block beside the player (basalt, which the stand-in breaks at once). */
class BlockBreaker2Test {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!
    private val pos = BlockPos(1, 64, 0)

    @AfterEach
    fun reset() = RotationManager.onEvent(GameEventType.DISCONNECT)

    private fun digPackets() = mc.connection!!.sentPackets.filterIsInstance<ServerboundPlayerActionPacket>()
        .filter { it.action != Action.SWAP_ITEM_WITH_OFFHAND }

    @Test
    fun `a block is dug from its nearest uncovered face once the aim is on it, and then the target is lost`() {
        level.setBlock(pos, Blocks.BASALT.defaultBlockState(), 3)
        // A block on top covers the nearest face, so the dig goes in from the side facing the player.
        level.setBlock(pos.above(), Blocks.BASALT.defaultBlockState(), 3)
        val breaker = BlockBreaker2(this).apply { resetOnStart = false }
        breaker.tick(level, player, 3) { pos }
        assertTrue(digPackets().isEmpty())

        // ClientEvents' frame turns the aim onto the face; the next tick digs.
        assertTrue(RotationManager.canSpoof())
        RotationManager.setSpoofYaw(player.yRot)
        RotationManager.setSpoofPitch(player.xRot)
        breaker.tick(level, player, 3) { pos }
        breaker.tick(level, player, 3) { pos }
        assertEquals(listOf(Action.START_DESTROY_BLOCK, Action.STOP_DESTROY_BLOCK), digPackets().map { it.action })
        assertEquals(Direction.WEST, digPackets().first().direction)
        assertTrue(level.getBlockState(pos).isAir)

        breaker.tick(level, player, 3) { pos }
        assertTrue(breaker.targetLost)
        assertNull(breaker.target)
        breaker.stop()
        assertFalse(RotationManager.canSpoof())
    }
}
