package dev.delicate.module.modules.client

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.ProbeModule
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The look modules ask for, as the client's ticks apply it. */
class RotationsTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!

    @Test
    fun `with Smoothing a module's turn reaches the look over several ticks`() {
        val rotations = ModuleRegistry.findModuleByClass(Rotations::class.java)!!
        rotations.smoothing.value = 0.5f
        // Full acceleration, so only the smoothing holds the turn back.
        rotations.acceleration.value = 1f
        val probe = ProbeModule("ProbeTurn")
        player.yRot = 0f
        player.xRot = 0f
        rotations.enable()
        probe.enable()
        try {
            // The camera follows an open aim, so its yaw after each tick is the look the client sends.
            val looks = List(12) {
                RotationManager.updateTarget(probe, 90f, 0f)
                mc.tick()
                player.yRot
            }
            assertTrue(looks[0] > 0f && looks[0] < 60f, "first step $looks")
            assertTrue(looks.zipWithNext().all { (a, b) -> b >= a }, "$looks")
            assertEquals(90f, looks.last(), 1f)
        } finally {
            probe.disable()
            rotations.disable()
        }
    }

    @Test
    fun `a request lasts its timeout without a refresh, then ends`() {
        val probe = ProbeModule("ProbeHold")
        probe.enable()
        // The client's first tick reports the world as new, which drops every target.
        mc.tick()
        try {
            // Not refreshed again: it stands through its five ticks, where the default ends after two.
            RotationManager.updateTarget(probe, 30f, 0f, timeoutTicks = 5, silent = true)
            repeat(6) { mc.tick() }
            assertTrue(RotationManager.isRotating)
            mc.tick()
            assertFalse(RotationManager.isRotating)
        } finally {
            probe.disable()
        }
    }
}
