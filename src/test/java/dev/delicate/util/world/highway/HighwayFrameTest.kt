package dev.delicate.util.world.highway

import dev.delicate.module.ProbeModule
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The highway corridor laid out from where the player (at 0.5,64,0.5) stands and looks. */
class HighwayFrameTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val settings = HighwayBuilder(ProbeModule("ProbeHighway"))
    private val frame = HighwayFrame(settings)

    @Test
    fun corridorRunsAlongTheLookAcrossTheWidth() {
        player.yRot = -95f // a little past east snaps to east
        frame.reorient(player)

        assertEquals(Direction.EAST, frame.facing)
        // The strafe side is a quarter turn clockwise from the facing: east gives south, and north
        // gives east.
        assertEquals(Direction.SOUTH, frame.strafeDirection)
        val row = ArrayList<BlockPos>().also { frame.collectRow(2, it) }
        // Width 3 is centred on the player's z of 0, two blocks ahead, one below the feet at y 63.
        assertEquals(listOf(BlockPos(2, 63, -1), BlockPos(2, 63, 0), BlockPos(2, 63, 1)), row)
        val pillars = ArrayList<BlockPos>().also { frame.collectPillars(2, it) }
        assertEquals(9, pillars.size)
        assertEquals(BlockPos(2, 66, -1), pillars.first())
        // The corridor reaches up to y 66 and holds only for its own row. Y 67, or the same block
        // asked about as row 3, is outside.
        assertTrue(frame.isInside(2, BlockPos(2, 66, 1)))
        assertFalse(frame.isInside(2, BlockPos(2, 67, 0)) || frame.isInside(3, BlockPos(2, 64, 0)))
    }

    @Test
    fun evenWidthPutsTheExtraColumnOnTheStrafeSide() {
        settings.width.value = 4
        player.yRot = 180f // north, strafing east
        frame.reorient(player)

        assertEquals(-1, frame.leftExtent)
        // With width 4 the extra column goes to the strafe side: -1 to 2 around x 0, not -2 to 1.
        assertEquals(2, frame.rightExtent)
        val row = ArrayList<BlockPos>().also { frame.collectRow(1, it) }
        assertEquals(listOf(BlockPos(-1, 63, -1), BlockPos(0, 63, -1), BlockPos(1, 63, -1), BlockPos(2, 63, -1)), row)
    }
}
