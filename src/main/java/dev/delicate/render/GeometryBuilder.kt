/*
 * Builds world-space line and quad geometry on top of two abstract vertex sinks that subclasses
 * implement. Line primitives emit vertex pairs carrying a unit direction as the normal plus a
 * width, while fills emit four position-colour vertices per face. line normalizes its direction
 * and hands off to lineWithNormal, outlineBox calls lineWithNormal for twelve edges, and box runs
 * filledBox then outlineBox. The class holds no state, so what happens to the vertices depends
 * only on the subclass.
 */
package dev.delicate.render

import dev.delicate.module.setting.ModColor
import net.minecraft.world.phys.AABB
import kotlin.math.sqrt

/**
 * Абстрактный строитель 3D-геометрии.
 *
 * Предоставляет переиспользуемые примитивы (линия, бокс, градиент)
 * поверх вершинных вызовов. Подклассы реализуют оба варианта [vertex].
 *
 * Координаты передаются в мировых единицах.
 */
abstract class GeometryBuilder {

    /** Вершина линии: позиция, нормаль, цвет и ширина. */
    protected abstract fun vertex(x: Double, y: Double, z: Double, nx: Float, ny: Float, nz: Float, argb: Int, width: Float)

    /** Вершина: позиция и цвет. */
    protected abstract fun vertex(x: Double, y: Double, z: Double, argb: Int)

    // =========================================================================
    //  Базовые примитивы
    // =========================================================================

    /** Четырёхугольник */
    fun quad(
        x1: Double, y1: Double, z1: Double, c1: Int,
        x2: Double, y2: Double, z2: Double, c2: Int,
        x3: Double, y3: Double, z3: Double, c3: Int,
        x4: Double, y4: Double, z4: Double, c4: Int,
    ) {
        // Four vertices are emitted in argument order with no triangulation, so the subclass's
        // sink decides how they form a face.
        vertex(x1, y1, z1, c1); vertex(x2, y2, z2, c2)
        vertex(x3, y3, z3, c3); vertex(x4, y4, z4, c4)
    }

    /** Линия с вершинным цветом */
    fun coloredLine(
        x1: Double, y1: Double, z1: Double, c1: Int,
        x2: Double, y2: Double, z2: Double, c2: Int,
        width: Float,
    ) {
        // The start-to-end direction becomes the normal of both vertices; it is computed in Float,
        // so long or far-away segments lose precision here.
        val nx = (x2 - x1).toFloat()
        val ny = (y2 - y1).toFloat()
        val nz = (z2 - z1).toFloat()
        // Length is clamped to at least 1e-6 to avoid dividing by zero; equal endpoints give
        // normal 0/1e-6 = (0,0,0) and both vertices are still emitted, unlike line, which skips
        // them.
        val len = sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toFloat().coerceAtLeast(1e-6f)
        vertex(x1, y1, z1, nx / len, ny / len, nz / len, c1, width)
        vertex(x2, y2, z2, nx / len, ny / len, nz / len, c2, width)
    }

    /** Линия с плоским цветом; вырожденные линии пропускаются */
    fun line(
        x1: Double, y1: Double, z1: Double,
        x2: Double, y2: Double, z2: Double,
        color: ModColor,
        width: Float = 1f,
    ) {
        // Differences stay in Double until after normalization, so the length check and the
        // division keep full precision.
        val nx = x2 - x1
        val ny = y2 - y1
        val nz = z2 - z1
        val len = sqrt(nx * nx + ny * ny + nz * nz)
        // Segments shorter than 1e-5 world units emit nothing at all.
        if (len < 1e-5) return
        // Example: (0,0,0) to (3,4,0) gives len 5 and normal (0.6, 0.8, 0).
        lineWithNormal(x1, y1, z1, x2, y2, z2, (nx / len).toFloat(), (ny / len).toFloat(), (nz / len).toFloat(), color, width)
    }

    /** Линия с заранее известным нормализованным направлением */
    fun lineWithNormal(
        x1: Double, y1: Double, z1: Double,
        x2: Double, y2: Double, z2: Double,
        nx: Float, ny: Float, nz: Float,
        color: ModColor,
        width: Float = 1f,
    ) {
        // The normal is not checked for unit length; callers must pass one already normalized.
        val c = color.argb
        vertex(x1, y1, z1, nx, ny, nz, c, width)
        vertex(x2, y2, z2, nx, ny, nz, c, width)
    }

    // =========================================================================
    //  Коробки (AABB)
    // =========================================================================

    /**
     * Контур AABB-бокса из 12 рёбер.
     * На каждое ребро вызывается [lineWithNormal]; вырожденный бокс пропускается.
     */
    fun outlineBox(
        aabb: AABB,
        color: ModColor,
        width: Float = 1f,
    ) {
        val x1 = aabb.minX
        val y1 = aabb.minY
        val z1 = aabb.minZ
        val x2 = aabb.maxX
        val y2 = aabb.maxY
        val z2 = aabb.maxZ
        // A zero or inverted extent on any axis skips the whole outline, so a box of height 0
        // draws no edges.
        if (x2 <= x1 || y2 <= y1 || z2 <= z1) return

        // 4 ребра нижней грани
        lineWithNormal(x1, y1, z1, x2, y1, z1, 1f, 0f, 0f, color, width)
        lineWithNormal(x2, y1, z1, x2, y1, z2, 0f, 0f, 1f, color, width)
        // Every edge normal here is a positive axis direction, not the traversal direction: this
        // edge runs from x2 to x1 yet gets +X.
        lineWithNormal(x2, y1, z2, x1, y1, z2, 1f, 0f, 0f, color, width)
        lineWithNormal(x1, y1, z2, x1, y1, z1, 0f, 0f, 1f, color, width)
        // 4 ребра верхней грани
        lineWithNormal(x1, y2, z1, x2, y2, z1, 1f, 0f, 0f, color, width)
        lineWithNormal(x2, y2, z1, x2, y2, z2, 0f, 0f, 1f, color, width)
        lineWithNormal(x2, y2, z2, x1, y2, z2, 1f, 0f, 0f, color, width)
        lineWithNormal(x1, y2, z2, x1, y2, z1, 0f, 0f, 1f, color, width)
        // 4 вертикальных ребра
        lineWithNormal(x1, y1, z1, x1, y2, z1, 0f, 1f, 0f, color, width)
        lineWithNormal(x2, y1, z1, x2, y2, z1, 0f, 1f, 0f, color, width)
        lineWithNormal(x2, y1, z2, x2, y2, z2, 0f, 1f, 0f, color, width)
        lineWithNormal(x1, y1, z2, x1, y2, z2, 0f, 1f, 0f, color, width)
    }

    /**
     * Заполненный прямоугольный параллелепипед, по 4 вершины на грань.
     *
     * @param faces маска граней: [FACE_DOWN], [FACE_UP], [FACE_NORTH],
     *   [FACE_SOUTH], [FACE_WEST], [FACE_EAST]. [FACE_ALL] = все шесть.
     */
    fun filledBox(
        aabb: AABB,
        color: ModColor,
        faces: Int = FACE_ALL,
    ) {
        // An empty mask returns before reading the box; unlike outlineBox, there is no
        // degenerate-extent check, so flat boxes still emit faces.
        if (faces == 0) return
        val x1 = aabb.minX
        val y1 = aabb.minY
        val z1 = aabb.minZ
        val x2 = aabb.maxX
        val y2 = aabb.maxY
        val z2 = aabb.maxZ
        val c = color.argb
        // Each set bit emits one four-vertex face, so FACE_ALL yields 24 vertices and FACE_DOWN or
        // FACE_UP (0x03) yields 8.
        if (faces and FACE_DOWN != 0) {
            vertex(x1, y1, z1, c)
            vertex(x2, y1, z1, c)
            vertex(x2, y1, z2, c)
            vertex(x1, y1, z2, c)
        }
        // The top face lists its corners in mirrored order relative to the bottom, and each
        // opposite pair below does the same; keep these orders when editing.
        if (faces and FACE_UP != 0) {
            vertex(x1, y2, z1, c)
            vertex(x1, y2, z2, c)
            vertex(x2, y2, z2, c)
            vertex(x2, y2, z1, c)
        }
        if (faces and FACE_NORTH != 0) {
            vertex(x1, y1, z1, c)
            vertex(x1, y2, z1, c)
            vertex(x2, y2, z1, c)
            vertex(x2, y1, z1, c)
        }
        if (faces and FACE_SOUTH != 0) {
            vertex(x1, y1, z2, c)
            vertex(x2, y1, z2, c)
            vertex(x2, y2, z2, c)
            vertex(x1, y2, z2, c)
        }
        if (faces and FACE_WEST != 0) {
            vertex(x1, y1, z1, c)
            vertex(x1, y1, z2, c)
            vertex(x1, y2, z2, c)
            vertex(x1, y2, z1, c)
        }
        if (faces and FACE_EAST != 0) {
            vertex(x2, y1, z1, c)
            vertex(x2, y2, z1, c)
            vertex(x2, y2, z2, c)
            vertex(x2, y1, z2, c)
        }
    }

    /**
     * 6 граней с плавным переходом альфы по Y.
     * Дно — [alphaLow], верх — [alphaHigh], цвет — [colorRgb].
     */
    fun gradientBox(
        aabb: AABB,
        colorRgb: Int,
        alphaLow: Int,
        alphaHigh: Int,
    ) {
        val x1 = aabb.minX
        val y1 = aabb.minY
        val z1 = aabb.minZ
        val x2 = aabb.maxX
        val y2 = aabb.maxY
        val z2 = aabb.maxZ
        // Alpha is clamped to 0..255 and moved into the top byte, and colorRgb's own alpha byte is
        // masked off; alphaLow -5 with 0xFF112233 gives 0x00112233.
        val aL = alphaLow.coerceIn(0, 255) shl 24
        val aH = alphaHigh.coerceIn(0, 255) shl 24
        val cL = aL or (colorRgb and 0x00FFFFFF)
        val cH = aH or (colorRgb and 0x00FFFFFF)
        // Низ
        vertex(x1, y1, z1, cL); vertex(x2, y1, z1, cL)
        vertex(x2, y1, z2, cL); vertex(x1, y1, z2, cL)
        // Верх
        vertex(x1, y2, z1, cH); vertex(x1, y2, z2, cH)
        vertex(x2, y2, z2, cH); vertex(x2, y2, z1, cH)
        // Боковые грани плавно
        vertex(x1, y1, z1, cL); vertex(x1, y2, z1, cH)
        vertex(x2, y2, z1, cH); vertex(x2, y1, z1, cL)
        vertex(x1, y1, z2, cL); vertex(x2, y1, z2, cL)
        vertex(x2, y2, z2, cH); vertex(x1, y2, z2, cH)
        vertex(x1, y1, z1, cL); vertex(x1, y1, z2, cL)
        vertex(x1, y2, z2, cH); vertex(x1, y2, z1, cH)
        vertex(x2, y1, z1, cL); vertex(x2, y2, z1, cH)
        vertex(x2, y2, z2, cH); vertex(x2, y1, z2, cL)
    }

    /**
     * Полный AABB-бокс: заливка + контур в одном вызове.
     */
    fun box(aabb: AABB, outline: ModColor, fill: ModColor) {
        // The fill is emitted before the outline, both using defaults: all faces and width 1.
        filledBox(aabb, fill)
        outlineBox(aabb, outline)
    }

    /**
     * Face bits are distinct powers of two combined with or; FACE_ALL equals 0x3F.
     */
    companion object {
        const val FACE_DOWN = 0x01
        const val FACE_UP = 0x02
        const val FACE_NORTH = 0x04
        const val FACE_SOUTH = 0x08
        const val FACE_WEST = 0x10
        const val FACE_EAST = 0x20
        const val FACE_ALL = FACE_DOWN or FACE_UP or FACE_NORTH or FACE_SOUTH or FACE_WEST or FACE_EAST
    }
}
