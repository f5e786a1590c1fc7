package dev.delicate.render

import com.mojang.blaze3d.vertex.PoseStack

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext

/**
 * Draws with the caller's depth choice and a null projection, in camera-relative batch
 * coordinates.
 */
inline fun LevelRenderContext.submit(depthTest: Boolean = false, block: (ShapeBatch) -> Unit) {
    val cameraPosition = gameRenderer().mainCamera().position()
    val batch = ShapeBatch.obtain(cameraPosition.x, cameraPosition.y, cameraPosition.z)
    block(batch)
    batch.submit(submitNodeCollector(), poseStack(), null, depth = depthTest)
}

/**
 * A bare submit { } picks this overload, since Kotlin prefers the one needing no defaults. It uses
 * MatrixHolder.projection without depth.
 */
inline fun LevelRenderContext.submit(block: (ShapeBatch) -> Unit) {
    val cameraPosition = gameRenderer().mainCamera().position()
    val batch = ShapeBatch.obtain(cameraPosition.x, cameraPosition.y, cameraPosition.z)
    block(batch)
    batch.submit(submitNodeCollector(), poseStack(), MatrixHolder.projection, depth = false)
}

/**
 * Lines drawn over everything, such as tracers: the batch is handed to [block] as its argument,
 * with no projection and without depth.
 */
inline fun LevelRenderContext.submitLines(block: (ShapeBatch) -> Unit) {
    val cameraPosition = gameRenderer().mainCamera().position()
    val batch = ShapeBatch.obtain(cameraPosition.x, cameraPosition.y, cameraPosition.z)
    block(batch)
    batch.submit(submitNodeCollector(), poseStack(), null, depth = false)
}

/**
 * [LevelRenderContext.submit] for callers that pass the context: [z] is the depth test.
 */
@JvmName("submitWithDepth")
inline fun submit(context: LevelRenderContext, z: Boolean, block: (ShapeBatch) -> Unit) = context.submit(z, block)

/**
 * [LevelRenderContext.submit] with no depth choice, for callers that pass the context.
 */
@JvmName("submitTo")
inline fun submit(context: LevelRenderContext, block: (ShapeBatch) -> Unit) = context.submit(block)
