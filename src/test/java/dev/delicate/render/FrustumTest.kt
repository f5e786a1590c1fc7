package dev.delicate.render

import net.minecraft.client.main.Main
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.world.phys.AABB
import org.joml.Matrix4f
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Visibility checks against the frame's view: frustum culling of boxes and projection to the screen. */
class FrustumTest {
    private val mc = Main.startForTests()

    // Looking down -Z from the origin with a 90 degree field of view.
    private val projection = Matrix4f().perspective(Math.toRadians(90.0).toFloat(), 1f, 0.05f, 500f)

    @AfterEach
    fun cleanUp() {
        // Both are global, so they are cleared and later tests start with no frustum and no view.
        FrustumHolder.frustum = null
        ViewState.reset()
    }

    @Test
    fun `boxes are culled to the frustum, and all count as visible before one is captured`() {
        val ahead = AABB(-1.0, -1.0, -11.0, 1.0, 1.0, -9.0)
        val behind = AABB(-1.0, -1.0, 9.0, 1.0, 1.0, 11.0)
        // With no frustum captured, every box counts as visible, even one behind.
        assertTrue(FrustumHolder.isBoxVisible(behind))

        FrustumHolder.frustum = Frustum(projection)
        assertTrue(FrustumHolder.isBoxVisible(ahead))
        assertFalse(FrustumHolder.isBoxVisible(behind))
    }

    @Test
    fun `a point behind the camera gets a position from project but none from projectStrict`() {
        val out = FloatArray(2)
        // Nothing projects before the frame's view is captured.
        assertFalse(ViewState.projectStrict(0f, 0f, -10f, 100, 100, out))

        // An identity model-view leaves the camera at the origin looking down -Z, so the
        // projection alone decides.
        ViewState.update(CameraRenderState().apply { projectionMatrix.set(projection) }, Matrix4f())
        assertTrue(ViewState.projectStrict(0f, 0f, -10f, 100, 100, out))
        // A point straight ahead lands in the middle of a 100 × 100 screen: 50, 50.
        assertEquals(50f, out[0], 1e-3f)
        assertEquals(50f, out[1], 1e-3f)

        // z +10 is behind the camera, so projectStrict refuses it.
        assertFalse(ViewState.projectStrict(5f, 0f, 10f, 100, 100, out))
        // project still writes a screen position for it, and tells it is behind.
        out.fill(Float.NaN)
        assertFalse(ViewState.project(5f, 0f, 10f, 100, 100, out))
        assertFalse(out[0].isNaN() || out[1].isNaN())
    }
}
