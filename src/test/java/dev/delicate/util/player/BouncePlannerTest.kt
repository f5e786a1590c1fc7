package dev.delicate.util.player

import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Bounce plans along a straight course over a flat obsidian floor. */
class BouncePlannerTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val course = BounceCourse(doubleArrayOf(0.5, 40.5), doubleArrayOf(0.5, 0.5))

    private fun plan(x: Double) = BouncePlanner().plan(
        level, course, x, 64.0, 0.5, 0.0, 0.0, 0.0,
        grounded = true, gliding = false, floor = 64.0, pitch = 0f, boostBelow = 0.0, closeTicks = 1,
    )

    @Test
    fun `a standing body on an open floor drives along the course, and brakes when cactus lines the way`() {
        for (x in -4..48) for (z in -4..4) level.setBlock(BlockPos(x, 63, z), Blocks.OBSIDIAN.defaultBlockState(), 3)
        val open = plan(0.5)
        assertEquals(BouncePlanner.Action.DRIVE, open.action)
        // Along +x is yaw -90.
        assertEquals(-90f, open.yaw, 1f)
        assertEquals(40.0, open.ahead, 0.01)

        for (x in 1..48) for (z in -4..4) level.setBlock(BlockPos(x, 64, z), Blocks.CACTUS.defaultBlockState(), 3)
        assertEquals(BouncePlanner.Action.BRAKE, plan(0.5).action)
    }
}
