package dev.delicate.util.player

import dev.delicate.event.events.MovementInputEvent
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** ElytraFly flown by hand with obstacle stop on, over a stone floor the test lays. */
class ElytraFlyControllerTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!

    private val fly = ElytraFlyController(
        owner = this, speedSupplier = { 0f }, yawSnapEnabled = { true }, autoFlyEnabled = { false },
        autoSprintEnabled = { false }, sprintSpeedThreshold = { 0f }, obstacleStopEnabled = { true },
    )

    /** One tick of the controller, then the forward input it leaves. */
    private fun forwardInput(): Float {
        fly.onTick(player)
        val event = MovementInputEvent(0f, 0f, false, false, false)
        fly.onMove(event, player)
        return event.moveForward
    }

    @Test
    fun `it drives ahead over a clear floor and stops before a danger in the column ahead`() {
        for (x in -2..2) for (z in -2..8) level.setBlock(BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3)
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack(Item()).apply { set(DataComponents.GLIDER, true) })
        player.setOnGround(true)
        // Yaw 0 faces +z.
        player.yRot = 0f
        assertEquals(1f, forwardInput())

        // A cobweb has no collision box, so only the column check sees it.
        level.setBlock(BlockPos(0, 64, 2), Blocks.COBWEB.defaultBlockState(), 3)
        assertEquals(0f, forwardInput())
    }
}
