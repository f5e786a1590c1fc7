package dev.delicate.util.player

import dev.delicate.event.GameEventType
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.anticheat.PacketStateTracker.ActionCategory
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rotation priority a placement asks with, and the packet count the order rules allow, on client ticks. */
class PlacementPriorityTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!
    private val spot = BlockPos(1, 64, 0)

    @AfterEach
    fun reset() {
        AntiCheatConfig.profile = AntiCheatConfig.CheckProfile.OFF
        BlockPlacer.onEvent(GameEventType.DISCONNECT)
        RotationManager.onEvent(GameEventType.DISCONNECT)
    }

    private fun placed() = mc.connection!!.sentPackets.filterIsInstance<ServerboundUseItemOnPacket>()

    @Test
    fun `a placement turns the aim away from a lower-priority look, and waits under a higher one, with a packet look too`() {
        level.setBlock(spot.below(), Blocks.OBSIDIAN.defaultBlockState(), 3)
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
        player.inventory.selectedSlot = 0
        val looker = Any()
        val hit = BlockPlacer.findPlacement(level, player, spot)!!
        fun ticks(priority: Int): Int {
            mc.connection!!.sentPackets.clear()
            BlockPlacer.place(Any(), hit, priority = priority)
            repeat(5) {
                // Another module keeps asking for a look to the west, at priority 45.
                RotationManager.updateTarget(looker, 90f, 0f, 45)
                mc.tick()
                if (placed().isNotEmpty()) return it + 1
            }
            return 0
        }
        // The default priority (40) leaves the look to the other module: nothing is placed.
        assertEquals(0, ticks(40))
        assertEquals(90f, RotationManager.aimX)
        assertTrue(ticks(50) in 1..2)
        assertEquals(Direction.UP, placed().single().hitResult().direction)
        // A packet placement sends its look with the click: not under the higher look, at once above it.
        level.setBlock(spot, Blocks.AIR.defaultBlockState(), 3)
        RotationManager.updateTarget(looker, 90f, 0f, 45)
        mc.tick()
        mc.connection!!.sentPackets.clear()
        BlockPlacer.place(Any(), hit, rotationMode = RotationMode.PACKET, priority = 40)
        assertTrue(placed().isEmpty())
        BlockPlacer.place(Any(), hit, rotationMode = RotationMode.PACKET, priority = 50)
        assertEquals(1, placed().size)
    }

    @Test
    fun `under an anti-cheat a two-packet action needs a tick with room for both`() {
        AntiCheatConfig.profile = AntiCheatConfig.CheckProfile.GRIM
        mc.tick()
        val swap = ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN)
        assertTrue(PacketStateTracker.canPerformAction(ActionCategory.ACTION, 2))
        mc.connection!!.send(swap)
        assertTrue(PacketStateTracker.canPerformAction(ActionCategory.ACTION))
        assertFalse(PacketStateTracker.canPerformAction(ActionCategory.ACTION, 2))
        mc.connection!!.send(swap)
        assertFalse(PacketStateTracker.canPerformAction(ActionCategory.ACTION))
        mc.tick()
        assertTrue(PacketStateTracker.canPerformAction(ActionCategory.ACTION, 2))
    }
}
