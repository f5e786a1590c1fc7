package dev.delicate.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer

/**
 * A growable batch of line points, position (+ color), plus normal and
 * line width when [hasNormals] is set. The arrays only ever grow, so a
 * batch that is cleared and refilled every frame stops allocating once
 * it reached its working size.
 */
internal class LineBatch(private val hasNormals: Boolean) {

    /**
     * Room for 256 points at first, with three floats per point.
     */
    private var positions = FloatArray(3 * 256)
    /**
     * Without normals these arrays stay empty, so addPointWithNormal needs hasNormals set.
     */
    private var normals = if (hasNormals) FloatArray(3 * 256) else FloatArray(0)
    private var colors = IntArray(256)
    private var lineWidths = if (hasNormals) FloatArray(256) else FloatArray(0)

    var count = 0
        private set

    fun clear() {
        // Arrays are kept, so refilling reuses their capacity.
        count = 0
    }

    private fun ensureCapacity() {
        // colors.size is the point capacity; all arrays double together. At 256 points this grows
        // to 512, and positions to 1536 floats.
        if (count < colors.size) return
        positions = positions.copyOf(positions.size * 2)
        if (hasNormals) {
            normals = normals.copyOf(normals.size * 2)
            lineWidths = lineWidths.copyOf(lineWidths.size * 2)
        }
        colors = colors.copyOf(colors.size * 2)
    }

    fun addPoint(x: Float, y: Float, z: Float, color: Int) {
        ensureCapacity()
        val base = count * 3
        positions[base] = x
        positions[base + 1] = y
        positions[base + 2] = z
        colors[count] = color
        count++
    }

    fun addPointWithNormal(
        x: Float, y: Float, z: Float,
        normalX: Float, normalY: Float, normalZ: Float,
        color: Int, lineWidth: Float
    ) {
        addPoint(x, y, z, color)
        // The index of the point addPoint just wrote.
        val index = count - 1
        normals[index * 3] = normalX
        normals[index * 3 + 1] = normalY
        normals[index * 3 + 2] = normalZ
        lineWidths[index] = lineWidth
    }

    /**
     * Writes the batch through [consumer], transformed by [pose] when it is
     * not null.
     */
    fun emit(pose: PoseStack.Pose?, consumer: VertexConsumer) {
        // Only the first count points are emitted; slots beyond that hold stale data.
        for (i in 0 until count) {
            val base = i * 3
            if (pose == null) consumer.addVertex(positions[base], positions[base + 1], positions[base + 2])
            else consumer.addVertex(pose, positions[base], positions[base + 1], positions[base + 2])
            consumer.setColor(colors[i])
            if (hasNormals) {
                if (pose == null) consumer.setNormal(normals[base], normals[base + 1], normals[base + 2])
                else consumer.setNormal(pose, normals[base], normals[base + 1], normals[base + 2])
                consumer.setLineWidth(lineWidths[i])
            }
        }
    }
}
