package dev.delicate.util.player

import kotlin.math.sqrt

/**
 * The course a bounce plan follows: a polyline through the points ([xs], [zs]), measured by the
 * distance along it from its first point.
 */
open class BounceCourse(private val xs: DoubleArray, private val zs: DoubleArray) {
    /** A place on the course: the segment it lies on and its distance along the course. */
    class Projection(val segment: Int, val distance: Double)

    /** Distance along the course at each point. */
    private val along = DoubleArray(xs.size).also {
        for (i in 1 until xs.size) it[i] = it[i - 1] + sqrt(square(xs[i] - xs[i - 1]) + square(zs[i] - zs[i - 1]))
    }

    /** The course's whole length. */
    val length: Double
        get() = if (along.isEmpty()) 0.0 else along.last()

    /**
     * The point of the course nearest ([x], [z]), searching from segment [from] onward so a body
     * never falls back to an earlier stretch.
     */
    fun project(x: Double, z: Double, from: Int): Projection {
        if (xs.size < 2) return Projection(0, 0.0)
        var best = Projection(from.coerceIn(0, xs.size - 2), along[from.coerceIn(0, xs.size - 2)])
        var bestDistance = Double.MAX_VALUE
        for (i in from.coerceIn(0, xs.size - 2) until xs.size - 1) {
            val dx = xs[i + 1] - xs[i]
            val dz = zs[i + 1] - zs[i]
            val lengthSqr = dx * dx + dz * dz
            val t = if (lengthSqr == 0.0) 0.0 else (((x - xs[i]) * dx + (z - zs[i]) * dz) / lengthSqr).coerceIn(0.0, 1.0)
            val distance = square(xs[i] + dx * t - x) + square(zs[i] + dz * t - z)
            if (distance < bestDistance) {
                bestDistance = distance
                best = Projection(i, along[i] + t * (along[i + 1] - along[i]))
            }
        }
        return best
    }

    /** Writes into [out] the x and z of the point [distance] along the course, walking on from [segment]. */
    fun pointAt(distance: Double, segment: Int, out: DoubleArray) {
        if (xs.size < 2) {
            out[0] = xs.firstOrNull() ?: 0.0
            out[1] = zs.firstOrNull() ?: 0.0
            return
        }
        var i = segment.coerceIn(0, xs.size - 2)
        while (i < xs.size - 2 && along[i + 1] < distance) i++
        val span = along[i + 1] - along[i]
        val t = if (span == 0.0) 0.0 else ((distance - along[i]) / span).coerceIn(0.0, 1.0)
        out[0] = xs[i] + (xs[i + 1] - xs[i]) * t
        out[1] = zs[i] + (zs[i + 1] - zs[i]) * t
    }

    private fun square(value: Double): Double = value * value
}
