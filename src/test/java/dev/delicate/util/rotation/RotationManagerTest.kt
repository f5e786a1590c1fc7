package dev.delicate.util.rotation

import dev.delicate.event.GameEventType
import net.minecraft.client.main.Main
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

    @AfterEach
    fun reset() = RotationManager.onEvent(GameEventType.DISCONNECT)

    /** Opens a frame from the real look, as ClientEvents does. */
    private fun frame(yaw: Float, pitch: Float) {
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
        assertEquals(30f, RotationManager.aimY)
        assertFalse(RotationManager.isStableFor(low))
        frame(-170f, 25f)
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
        frame(0f, 0f)
        assertTrue(RotationManager.isStableFor(low))
        RotationManager.removeTarget(low)
        assertFalse(RotationManager.canSpoof())
        assertNull(RotationManager.aimVector)
    }

    @Test
    fun `a target not refreshed for more than two ticks is dropped`() {
        RotationManager.updateTarget(low, 45f, 0f)
        repeat(3) { mc.player!!.tickCount++ }
        assertFalse(RotationManager.canSpoof())
    }
}
