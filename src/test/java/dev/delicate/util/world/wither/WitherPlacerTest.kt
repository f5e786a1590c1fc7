package dev.delicate.util.world.wither

import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** A wither build spot beside the player, on a stone floor under y 64 in the stand-in world. */
class WitherPlacerTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!

    // Upright T: origin 2,64,0, bar at y 65 along x, skulls at y 66; side slots 1,64,0 and 3,64,0.
    private val layout = WitherLayout(BlockPos(2, 64, 0), Direction.UP, Direction.EAST)

    private fun options(boxes: List<AABB> = emptyList()) = WitherBlastArea(
        5.0, 0.0, 5.0, false, true, false, false, { false }, boxes, null, 1.0, level::getBlockState,
    )

    @BeforeEach
    fun floor() {
        for (x in -3..6) for (z in -3..3) level.setBlock(BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3)
    }

    @AfterEach
    fun clear() {
        for (x in -3..6) for (z in -3..3) level.setBlock(BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3)
        // The refusal test fills a side slot, so that block is cleared as well.
        level.setBlock(BlockPos(3, 64, 0), Blocks.AIR.defaultBlockState(), 3)
    }

    @Test
    fun plansTheWholeTFromTheFloorUp() {
        val result = WitherPlacer.planPlacement(level, player, layout, options())

        assertNull(result.reason)
        val steps = result.plan!!.steps
        // Seven blocks: the origin, three across the bar and three on top.
        assertEquals(7, steps.size)
        assertEquals(0, result.plan!!.stepCount)
        // The first block stands on the floor; every later one rests on a block placed before it.
        assertEquals(BlockPos(2, 63, 0), steps[0].support)
        assertEquals(Direction.UP, steps[0].face)
        val placed = hashSetOf(steps[0].pos)
        for (step in steps.drop(1)) {
            assertTrue(step.support in placed, "${step.pos} rests on ${step.support}")
            placed.add(step.pos)
        }
        // The three tail positions are placed last.
        assertEquals(layout.tailPositions.toSet(), steps.takeLast(3).map { it.pos }.toSet())
    }

    @Test
    fun refusesABlockedSideSlotOrAnEntityInTheWay() {
        level.setBlock(BlockPos(3, 64, 0), Blocks.STONE.defaultBlockState(), 3)
        // A filled side slot is refused as a lack of space.
        assertEquals(PlacementMode.SPACE, WitherPlacer.planPlacement(level, player, layout, options()).reason)
        level.setBlock(BlockPos(3, 64, 0), Blocks.AIR.defaultBlockState(), 3)

        // A person-sized box standing over the middle of the bar also counts as no space.
        val standing = AABB(1.7, 65.0, -0.3, 2.3, 66.8, 0.3)
        assertEquals(PlacementMode.SPACE, WitherPlacer.planPlacement(level, player, layout, options(listOf(standing))).reason)
    }

    @Test
    fun aSpotBeyondReachIsReportedAsReach() {
        val far = WitherLayout(BlockPos(6, 64, 0), Direction.UP, Direction.EAST)
        // Moved four blocks further east, the same T is out of reach.
        assertEquals(PlacementMode.REACH, WitherPlacer.planPlacement(level, player, far, options()).reason)
    }
}
