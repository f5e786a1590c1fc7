package dev.delicate.render

import com.mojang.blaze3d.vertex.PoseStack

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext

/**
 * Draws with the caller's depth choice and a null projection, in camera-relative batch
 * coordinates.
 */
inline fun LevelRenderContext.submit(depthTest: Boolean = false, block: ShapeBatch.() -> Unit) {
    val cameraPosition = gameRenderer().mainCamera().position()
    val batch = ShapeBatch.factory.obtain(cameraPosition.x, cameraPosition.y, cameraPosition.z)
    batch.block()
    batch.submit(submitNodeCollector(), poseStack(), null, depth = depthTest)
}

/**
 * A bare submit { } picks this overload, since Kotlin prefers the one needing no defaults. It uses
 * MatrixHolder.projection without depth.
 */
inline fun LevelRenderContext.submit(block: ShapeBatch.() -> Unit) {
    val cameraPosition = gameRenderer().mainCamera().position()
    val batch = ShapeBatch.factory.obtain(cameraPosition.x, cameraPosition.y, cameraPosition.z)
    batch.block()
    batch.submit(submitNodeCollector(), poseStack(), MatrixHolder.projection, depth = false)
}
