package dev.delicate.util.world.portal

import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Where a 2x3 portal frame goes in front of the player (at 0.5,64,0.5, facing north) on a stone floor. */
class PortalFrameFinderTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!
    /**
     * Filled with why the search failed; left null when a spot is found.
     */
    private val reasons = arrayOfNulls<String>(1)

    private fun find(wide: Boolean = false, clear: Boolean = true) = PortalFrameFinder.findPortal(
        level, player, Direction.NORTH,
        PortalFrameFinder.SearchOptions(2, 3, false, false, 2, wide, clear, false), reasons,
    )

    private fun set(pos: BlockPos, block: net.minecraft.world.level.block.Block) = level.setBlock(pos, block.defaultBlockState(), 3)

    @BeforeEach
    fun floor() {
        // All tests share one world, so each one builds its floor, and clear wipes y 63 to 70
        // afterwards.
        for (x in -6..6) for (z in -6..2) set(BlockPos(x, 63, z), Blocks.STONE)
    }

    @AfterEach
    fun clear() {
        for (x in -6..6) for (y in 63..70) for (z in -6..2) set(BlockPos(x, y, z), Blocks.AIR)
    }

    @Test
    fun frameStandsTwoBlocksAheadCentredOnThePlayer() {
        val shape = find()!!

        // The origin is the frame's west bottom corner, which is left out. The bottom row is x 0
        // and 1 at y 64, two blocks north of the player.
        assertEquals(BlockPos(-1, 64, -2), shape.origin)
        assertEquals(Direction.EAST, shape.widthDirection)
        // Without corners: 2 bottom, 2 top and 3 on each side.
        assertEquals(10, shape.frameBlocks.size)
        // The opening is 2 wide by 3 tall: x 0 to 1, y 65 to 67.
        assertEquals(6, shape.interiorBlocks.size)
        assertTrue(shape.isInterior(BlockPos(0, 65, -2)) && shape.isInterior(BlockPos(1, 67, -2)))
        assertTrue(shape.isFrame(BlockPos(2, 66, -2)) && !shape.isFrame(BlockPos(-1, 64, -2)))
        assertNull(reasons[0])
    }

    @Test
    fun blockedSpotGivesTheReasonAndTheWideSearchMovesAside() {
        val bedrock = BlockPos(0, 65, -2)
        set(bedrock, Blocks.BEDROCK)
        // Bedrock in the opening blocks the spot straight ahead.
        assertNull(find())
        assertEquals("Bedrock is in the way.", reasons[0])

        val moved = find(wide = true)
        assertNotNull(moved)
        // The wide search finds a spot that keeps the bedrock out of both frame and opening.
        assertFalse(moved!!.isFrame(bedrock) || moved.isInterior(bedrock))
    }

    @Test
    fun stoneInTheWayNeedsClear() {
        set(BlockPos(2, 66, -2), Blocks.STONE)
        // Stone where a side of the frame goes blocks the spot unless Clear is on.
        assertNull(find(clear = false))
        assertEquals("Something is in the way, and Clear is off.", reasons[0])
        assertNotNull(find(clear = true))
    }
}
