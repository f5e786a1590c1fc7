package dev.delicate.util.combat.mace

import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The glide rules the mace landing simulation steps through. */
class MaceMotionTest {
    @Test
    fun `slow falling caps the pull only while falling, fall distance above one counts only in a fast fall`() {
        assertEquals(0.01, MaceMotion.clampFallSpeed(0.08, -0.2, true))
        assertEquals(0.08, MaceMotion.clampFallSpeed(0.08, 0.1, true))
        assertEquals(0.08, MaceMotion.clampFallSpeed(0.08, -0.2, false))
        assertEquals(1.0, MaceMotion.limitFallMultiplier(6.0, -0.3))
        assertEquals(6.0, MaceMotion.limitFallMultiplier(6.0, -0.6))
    }

    @Test
    fun `level gliding sinks by a quarter of the pull, a tenth of the sink turns back into lift and speed`() {
        val look = MaceMotion.directionFromRotation(0f, 0f)
        assertEquals(1.0, look.z, 1e-6)
        val next = MaceMotion.simulateFall(Vec3(0.0, 0.0, 1.0), look, 0f, 0.08)
        // y: -0.08 * (1 - 0.75) = -0.02, 0.002 of it lifts y and pushes z; z steers 10% back to the
        // speed before; then drag 0.98 down, 0.99 across.
        assertEquals(-0.018 * 0.98f.toDouble(), next.y, 1e-9)
        assertEquals((1.002 + (1.0 - 1.002) * 0.1) * 0.99f.toDouble(), next.z, 1e-9)
    }
}
