package dev.delicate.util.rotation

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.ProbeModule
import dev.delicate.util.ActionScheduler
import net.minecraft.client.main.Main
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The aim modules ask for, as ClientEvents applies it in its spoof frame each tick. */
class RotationManagerTest {
    private val mc = Main.startForTests()
    private val low = Any()
    private val high = Any()

    /**
     * RotationManager is one object shared by every test, so each test ends with a disconnect to
     * clear the targets it leaves behind.
     */
    @AfterEach
    fun reset() = RotationManager.onEvent(GameEventType.DISCONNECT)

    /** Opens a frame from the real look, as ClientEvents does. */
    private fun frame(yaw: Float, pitch: Float) {
        // A frame opens only while some target is set, so a test that forgot its target fails
        // here.
        assertTrue(RotationManager.canSpoof())
        RotationManager.setSpoofYaw(yaw)
        RotationManager.setSpoofPitch(pitch)
    }

    @Test
    fun `the aim turns at the target's speed, the short way round, and then holds`() {
        RotationManager.updateTarget(low, 170f, 30f, turnSpeed = 15f)
        frame(-170f, 25f)
        // 170 is 20 degrees to the left of -170, so the aim goes down past -180, not up.
        assertEquals(-185f, RotationManager.aimX)
        // Pitch has only 5 degrees to go, under the turn speed of 15, so it lands on 30 in one
        // frame.
        assertEquals(30f, RotationManager.aimY)
        assertFalse(RotationManager.isStableFor(low))
        frame(-170f, 25f)
        // The second frame opens from the same real -170, yet the aim goes on from -185 to -190.
        // It keeps its own position between frames and is not wrapped; -190 is 170.
        assertEquals(-190f, RotationManager.aimX)
        assertTrue(RotationManager.isStableFor(low))
    }

    @Test
    fun `the higher priority wins and removing targets hands the aim back`() {
        RotationManager.updateTarget(low, 10f, 0f, priority = 1)
        RotationManager.updateTarget(high, -10f, 0f, priority = 5)
        frame(0f, 0f)
        assertTrue(RotationManager.isStableFor(high))
        assertFalse(RotationManager.isStableFor(low))
        RotationManager.removeTarget(high)
        // The 10 degrees are covered in one frame, so the low target is stable at once.
        frame(0f, 0f)
        assertTrue(RotationManager.isStableFor(low))
        RotationManager.removeTarget(low)
        // With no target left there is no frame to open and no aim.
        assertFalse(RotationManager.canSpoof())
        assertNull(RotationManager.aimVector)
    }

    @Test
    fun `a module's look goes out with what it sends in the frame and is dropped when the module turns off`() {
        val player = mc.player!!
        player.yRot = 0f
        player.xRot = 0f
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.ENDER_PEARL))
        val module = ProbeModule("ProbeAim")
        module.enable()
        RotationManager.updateTarget(module, 90f, 20f)
        ActionScheduler.schedule(module) { mc.gameMode!!.useItem(player, InteractionHand.MAIN_HAND) }
        // ClientEvents' start tick: open the frame from the real look, set the aim while modules run, restore.
        frame(player.yRot, player.xRot)
        player.yRot = RotationManager.aimX
        player.xRot = RotationManager.aimY
        ActionScheduler.tick()
        EventBus.post(MinecraftUpdateEvent(mc))
        // Putting the real look back after the tick must not change what was already sent.
        player.yRot = 0f
        player.xRot = 0f
        // The use-item packet carries a rotation, so the server sees the module's 90 and 20, not
        // the player's 0 and 0.
        val sent = mc.connection!!.sentPackets.last() as ServerboundUseItemPacket
        assertEquals(90f, sent.yRot())
        assertEquals(20f, sent.xRot())
        // Turning the module off drops its target with it.
        module.disable()
        assertFalse(RotationManager.canSpoof())
        assertNull(RotationManager.aimVector)
    }
}
