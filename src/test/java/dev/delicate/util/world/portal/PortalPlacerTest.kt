package dev.delicate.util.world.portal

import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Scaffolding toward a frame whose bottom row floats two blocks over a stone floor at y 63. */
class PortalPlacerTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!

    // Frame bottom row at y 66, x 0..1, z -2; the player stands at 0.5,64,0.5.
    private val portal = PortalShape(BlockPos(-1, 66, -2), Direction.EAST, Direction.SOUTH, 2, 3, false)
    /**
     * The bottom-row block the scaffold has to reach.
     */
    private val target = BlockPos(0, 66, -2)

    @BeforeEach
    fun floor() {
        for (x in -4..4) for (z in -5..2) level.setBlock(BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3)
    }

    @AfterEach
    fun clear() {
        for (x in -4..4) for (z in -5..2) level.setBlock(BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3)
    }

    @Test
    fun scaffoldStartsOnTheFloorUnderTheFrameAndAvoidsRefusedCells() {
        val route = PortalPlacer.findPlacement(level, player, portal, target, false, { false }, {})!!
        // Two scaffold blocks, at y 64 and 65, bridge from the floor at 63 to the frame at 66. The
        // first is placed against the floor block directly below it.
        assertEquals(2, route.depth)
        assertEquals(BlockPos(0, 64, -2), route.placement.pos)
        assertEquals(BlockPos(0, 63, -2), route.placement.neighbor)

        // This predicate refuses a cell. With the direct cell refused, the route goes round, one
        // block longer but still starting at y 64.
        val around = PortalPlacer.findPlacement(level, player, portal, target, false, { it == BlockPos(0, 64, -2) }, {})!!
        assertEquals(3, around.depth)
        assertNotEquals(BlockPos(0, 64, -2), around.placement.pos)
        assertEquals(64, around.placement.pos.y)
    }
}
