package dev.delicate.util.player

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockUpdateEvent
import dev.delicate.module.ProbeModule
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Placing a block against a neighbour, on a stand-in world with one obsidian block beside the player's feet. */
class BlockPlacerTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!
    private val floor = BlockPos(1, 63, 0)
    private val spot = BlockPos(1, 64, 0)
    private val module = ProbeModule("ProbePlace")

    @BeforeEach
    fun world() {
        level.setBlock(floor, Blocks.OBSIDIAN.defaultBlockState(), 3)
        player.inventory.selectedSlot = 0
        mc.connection!!.sentPackets.clear()
        module.enable()
    }

    @AfterEach
    fun reset() {
        module.disable()
        BlockPlacer.onEvent(GameEventType.DISCONNECT)
        level.setBlock(spot, Blocks.AIR.defaultBlockState(), 3)
    }

    private fun placePackets() = mc.connection!!.sentPackets.filterIsInstance<ServerboundUseItemOnPacket>()

    /** One client tick: the aim frame opened from the real look, then the modules' update. */
    private fun startTick() = mc.tick()

    @Test
    fun `a block goes down on the top of its neighbour once the aim is there, and from another slot after a switch`() {
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
        val hit = BlockPlacer.findPlacement(level, player, spot)!!
        assertEquals(floor, hit.neighbor)
        assertEquals(Direction.UP, hit.side)

        BlockPlacer.place(module, hit)
        assertTrue(placePackets().isEmpty())
        startTick()
        val sent = placePackets().single()
        assertEquals(InteractionHand.MAIN_HAND, sent.hand())
        assertEquals(floor, sent.hitResult().blockPos)
        assertEquals(Direction.UP, sent.hitResult().direction)
        // Placed, so the module's look is handed back.
        assertFalse(RotationManager.canSpoof())

        // From another hotbar slot the hand switches first, and the carried slot is synced to the server.
        player.inventory.setItem(4, ItemStack(Items.OBSIDIAN, 16))
        BlockPlacer.place(module, hit, rotationMode = RotationMode.NONE, switchSlot = 4)
        assertEquals(4, player.inventory.selectedSlot)
        assertEquals(4, mc.connection!!.sentPackets.filterIsInstance<ServerboundSetCarriedItemPacket>().last().slot)
        assertEquals(2, placePackets().size)
    }

    @Test
    fun `a queued placement is dropped with its look when the spot fills first, and the server's echo verifies a placement`() {
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
        val hit = BlockPlacer.findPlacement(level, player, spot)!!
        BlockPlacer.place(module, hit)
        level.setBlock(spot, Blocks.OBSIDIAN.defaultBlockState(), 3)
        startTick()
        assertTrue(placePackets().isEmpty())
        assertFalse(RotationManager.canSpoof())

        level.setBlock(spot, Blocks.AIR.defaultBlockState(), 3)
        BlockPlacer.place(module, hit, rotationMode = RotationMode.NONE)
        assertTrue(BlockPlacer.awaitingServer(spot))
        assertFalse(BlockPlacer.isServerVerified(spot))
        EventBus.post(BlockUpdateEvent(spot, Blocks.OBSIDIAN.defaultBlockState()))
        assertTrue(BlockPlacer.isServerVerified(spot))
        assertFalse(BlockPlacer.awaitingServer(spot))
    }

    @Test
    fun `a packet placement sends the look at the face with the click, and the shown look is sent back after`() {
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
        player.yRot = 10f
        player.xRot = 5f
        val hit = BlockPlacer.findPlacement(level, player, spot)!!
        BlockPlacer.place(module, hit, rotationMode = RotationMode.PACKET)
        BlockPlacer.sendCurrentRotation()
        val sent = mc.connection!!.sentPackets
        val looks = sent.filterIsInstance<ServerboundMovePlayerPacket.Rot>()
        assertTrue(sent.indexOf(looks[0]) < sent.indexOf(placePackets().single()))
        // The face centre (1.5, 64, 0.5) is ahead and down: yaw -90 looks toward +x.
        assertEquals(-90f, looks[0].yRot, 0.01f)
        assertTrue(looks[0].xRot > 0f)
        assertEquals(listOf(10f, 5f), listOf(looks[1].yRot, looks[1].xRot))
    }
}
