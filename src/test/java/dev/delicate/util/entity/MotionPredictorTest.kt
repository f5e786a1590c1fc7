package dev.delicate.util.entity

import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Extrapolating a walking entity from its sampled positions, and the level stopping the guess. */
class MotionPredictorTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!

    private fun walker(startX: Double, z: Double): LivingEntity {
        val entity = LivingEntity(level)
        entity.setPos(startX, 64.0, z)
        entity.setOnGround(true)
        level.addEntity(entity)
        repeat(6) {
            entity.setPos(entity.x + 0.2, 64.0, z)
            MotionPredictor.sampleWorld()
        }
        return entity
    }

    @Test
    fun `a steady walk is carried on, and a wall ahead stops it`() {
        val open = walker(300.5, 0.5)
        val out = EntityOffset()
        MotionPredictor.predictInto(open, 5, out)
        assertEquals(open.x + 1.0, out.offsetX, 1e-6)
        assertEquals(64.0, out.offsetY, 1e-6)

        val blocked = walker(300.5, 10.5)
        val wall = BlockPos(blocked.x.toInt() + 1, 64, 10)
        level.setBlock(wall, Blocks.OBSIDIAN.defaultBlockState(), 3)
        try {
            MotionPredictor.predictInto(blocked, 5, out)
            // The box (half width 0.3) stops flush against the wall's west face.
            assertEquals(wall.x - 0.3, out.offsetX, 1e-6)
        } finally {
            level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3)
            level.removeEntity(open.id)
            level.removeEntity(blocked.id)
        }
    }
}
