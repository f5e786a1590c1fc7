package dev.delicate.render

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.joml.Vector4f
import kotlin.math.abs
import kotlin.math.max

// Caches the camera matrices and position of the current frame for world-to-screen projection.
object ViewState : EventListener {
    // projView = projection * view; projViewModel additionally applies the
    // matrices held by MatrixHolder.
    private val projView = Matrix4f()
    private val projViewModel = Matrix4f()

    val viewMatrix = Matrix4f()
    val projectionMatrix = Matrix4f()

    var cameraPos: Vec3 = Vec3.ZERO
        private set
    var partialTick: Float = 0f
        private set

    private var ready = false
    /**
     * Also false with no loaded level, so projections stop once the world is gone even if update
     * ran.
     */
    val isReady: Boolean get() = ready && Minecraft.getInstance().level != null

    fun update(state: CameraRenderState, view: Matrix4fc) {
        projectionMatrix.set(state.projectionMatrix)
        viewMatrix.set(view)
        projView.set(projectionMatrix).mul(viewMatrix)
        projViewModel.set(projectionMatrix).mul(MatrixHolder.modelView).mul(viewMatrix).mul(MatrixHolder.projection)
        cameraPos = state.pos
        partialTick = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(true)
        ready = true
    }

    fun reset() { ready = false }

    /**
     * Any received event clears readiness; projections return false until the next update.
     */
    override fun onEvent(event: GameEventType) {
        reset()
    }

    /**
     * Scratch vector overwritten by every project and projectStrict call.
     */
    private val clipPos = Vector4f()

    // Points behind the camera are mirrored so they still give a usable
    // on-screen direction; the result tells whether the point is in front.
    fun project(x: Float, y: Float, z: Float, screenWidth: Int, screenHeight: Int, result: FloatArray, useModel: Boolean = false): Boolean {
        if (!isReady) return false
        clipPos.set(x, y, z, 1f)
        (if (useModel) projViewModel else projView).transform(clipPos)

        val behind = clipPos.w <= 0f
        // The magnitude of w is floored at 0.0001 so points on the camera plane don't divide by
        // zero.
        val invW = 1f / max(abs(clipPos.w), 0.0001f)
        val ndcX = clipPos.x * invW
        val ndcY = clipPos.y * invW
        // NDC -1..1 maps to 0..width and y is flipped because screen y grows downward; NDC (0, 0)
        // lands at the screen centre.
        result[0] = (1f + (if (behind) -ndcX else ndcX)) * 0.5f * screenWidth
        result[1] = (1f - (if (behind) -ndcY else ndcY)) * 0.5f * screenHeight
        return !behind
    }

    // Returns false without writing a position for points behind the camera.
    fun projectStrict(x: Float, y: Float, z: Float, screenWidth: Int, screenHeight: Int, result: FloatArray, useModel: Boolean = false): Boolean {
        if (!isReady) return false
        clipPos.set(x, y, z, 1f)
        (if (useModel) projViewModel else projView).transform(clipPos)
        // A w at or below zero means the point is on or behind the camera plane.
        if (clipPos.w <= 0f) return false
        val invW = 1f / clipPos.w
        result[0] = (1f + clipPos.x * invW) * 0.5f * screenWidth
        result[1] = (1f - clipPos.y * invW) * 0.5f * screenHeight
        return true
    }
}
