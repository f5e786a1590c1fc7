package dev.delicate.render

import org.joml.Matrix4f

/**
 * The view-bob matrices of the current frame, captured when the level render starts: [modelView]
 * is the bob itself, [projection] the camera-space correction that removes it from drawn shapes.
 * Both stay identity until the first capture.
 */
object MatrixHolder {
    val modelView = Matrix4f()
    val projection = Matrix4f()
}
