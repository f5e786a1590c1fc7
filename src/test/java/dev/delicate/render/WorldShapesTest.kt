package dev.delicate.render

import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ColorsModule
import dev.delicate.module.setting.ModColor
import net.minecraft.client.main.Main
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.roundToInt

/** Boxes and lines drawn through the batch renderers reach the frame's submits in the resolved colours. */
class WorldShapesTest {
    private val mc = Main.startForTests()

    /** Records each vertex's camera-relative position and colour, as a vertex buffer would take them. */
    private class Recorder : VertexConsumer {
        val points = mutableListOf<FloatArray>()
        val colors = mutableListOf<Int>()
        override fun addVertex(x: Float, y: Float, z: Float): VertexConsumer = apply { points += floatArrayOf(x, y, z) }
        override fun setColor(argb: Int): VertexConsumer = apply { colors += argb }
    }

    @Test
    fun `a friend-coloured outline box and a line reach the buffers in the palette colour`() {
        ModuleRegistry.findModuleByClass(ColorsModule::class.java)!!.friend.setRgb(10, 200, 30)
        mc.gameRenderer.mainCamera().setPosition(Vec3(100.0, 64.0, 100.0))
        val storage = SubmitNodeStorage()
        val friend = RenderColors.fillColor(ColorMode.FRIEND, 255, ModColor())

        levelContext(storage).submit(depthTest = true) { batch ->
            BoxRenderer.renderBox(batch, AABB(100.0, 64.0, 100.0, 101.0, 65.0, 101.0), friend.rgb, 1f,
                BoxRenderer.RenderMode.OUTLINE, pulse = false)
            batch.line(100.0, 64.0, 100.0, 100.0, 70.0, 100.0, friend, 2f)
        }

        val recorder = Recorder()
        val submits = storage.order(0).customGeometry
        submits.forEach { it.renderer.render(it.pose, recorder) }
        assertTrue(submits.isNotEmpty() && recorder.colors.isNotEmpty())
        // Every vertex carries the friend colour; the outline layer has the outline strength's alpha.
        assertTrue(recorder.colors.all { it and 0xFFFFFF == 0x0AC81E })
        val outlineAlpha = (255f * BoxRenderer.outlineAlpha).roundToInt()
        assertTrue(recorder.colors.any { it ushr 24 == outlineAlpha })
        // The line's far end is stored against the camera: six blocks above it.
        assertTrue(recorder.points.any { it[0] == 0f && it[1] == 6f && it[2] == 0f })
    }
}
