/*
 * Draws highlight boxes around world boxes through a GeometryBuilder, reading each style value
 * from the RenderStyleModule found in ModuleRegistry and falling back to fixed defaults when it is
 * absent. renderBox shrinks the box by the inset and draws an optional fill. For non-fill shapes
 * it then draws an optional wider, fainter layer, followed by the outline and/or corner segments.
 * Colours pass through one shared ModColor that setColor overwrites before each draw, so a colour
 * handed to the builder holds only until the next setColor.
 */
package dev.delicate.render

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.RenderStyleModule
import dev.delicate.module.setting.ModColor
import net.minecraft.world.phys.AABB
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object BoxRenderer {
    enum class RenderMode(val display: String) {
        CORNERS("Corners"),
        OUTLINE("Outline"),
        BOTH("Both"),
        FILL("Fill");

        /**
         * FILL draws neither lines nor corners, and only BOTH draws both.
         */
        val drawsCorners: Boolean get() = this == CORNERS || this == BOTH
        val drawsOutline: Boolean get() = this == OUTLINE || this == BOTH
    }

    const val INHERIT = "Inherit"
    val modeNames: List<String> = RenderMode.entries.map { it.display }
    /**
     * INHERIT is prepended so that list positions match getModeByIndex: position 0 inherits, and
     * position i is modeNames[i - 1].
     */
    val modeOptions: List<String> = listOf(INHERIT) + modeNames

    // Shared colour instance; setColor rewrites it before each draw call
    private val defaultColor = ModColor()

    /**
     * The module is looked up on every read, so setting changes apply immediately; when it is
     * null, each getter below uses its literal default.
     */
    private val clientModule: RenderStyleModule?
        get() = ModuleRegistry.findModuleByClass(RenderStyleModule::class.java)

    val mode: RenderMode get() = clientModule?.shape() ?: RenderMode.CORNERS

    // Index 0 = INHERIT (resolves to the central client mode); 1..N = explicit
    // shape.
    fun getModeByIndex(index: Int): RenderMode =
        if (index <= 0) mode
        else RenderMode.entries[(index - 1).coerceIn(0, RenderMode.entries.size - 1)]

    val lineWidth: Float get() = clientModule?.lineWidth?.value?.toFloat() ?: 2.0f
    val cornerLength: Float get() = clientModule?.cornerSize?.value?.toFloat() ?: 0.3f
    /**
     * Settings are percentages, so the default 25 becomes 0.25.
     */
    val fillAlpha: Float get() = (clientModule?.fillStrength?.value ?: 25) / 100.0f
    val outlineAlpha: Float get() = (clientModule?.outlineStrength?.value ?: 90) / 100.0f
    val isShowFill: Boolean get() = clientModule?.gradient?.value ?: true
    val isDoubleLayer: Boolean get() = clientModule?.glow?.value ?: true
    /**
     * Drives the alpha of the wide second layer in renderBox.
     */
    val cornerAlpha: Float get() = (clientModule?.glowStrength?.value ?: 30) / 100.0f

    val pulseFactor: Float
        get() {
            if (clientModule?.pulse?.value == false) return 1.0f
            val t = System.nanoTime() / 1_000_000_000.0 * 2.2
            // Swings between 0.85 and 1.0 around 0.925, with a period of 2π/2.2, or about 2.86
            // seconds.
            return (0.925 + 0.075 * sin(t)).toFloat()
        }

    val inset: Double get() = (clientModule?.inset?.value ?: 0.02f).toDouble()

    /**
     * Keeps full opacity until distance/range passes fadeStart, then falls linearly to 0 at range.
     * For example, with range 100, start 0.55 and distance 80, t is 0.8 and the result is 0.2/0.45
     * ≈ 0.44.
     */
    fun getDistanceFade(distance: Double, range: Double): Float {
        val mod = clientModule
        if (mod?.distanceFade?.value == false) return 1.0f
        if (range <= 0.0) return 1.0f
        val start = (mod?.fadeStart?.value ?: 0.55f).toDouble()
        val t = (distance / range).coerceIn(0.0, 1.0)
        if (t <= start) return 1.0f
        return ((1.0 - t) / (1.0 - start)).toFloat().coerceIn(0.0f, 1.0f)
    }

    /**
     * Folds the mode and the style values renderBox reads into one Int, so a change in any of them
     * usually changes the result; the pulse and cornerCount are not included.
     */
    fun settingsHash(mode: RenderMode): Int {
        var h = mode.ordinal
        h = h * 31 + lineWidth.toBits()
        h = h * 31 + cornerLength.toBits()
        h = h * 31 + fillAlpha.toBits()
        h = h * 31 + outlineAlpha.toBits()
        h = h * 31 + cornerAlpha.toBits()
        h = h * 31 + inset.hashCode()
        // The flags add 1 and 2, so each of the four combinations contributes a different amount.
        h = h * 31 + (if (isShowFill) 1 else 0) + (if (isDoubleLayer) 2 else 0)
        return h
    }

    val isDepthTest: Boolean get() = clientModule?.growIn?.value ?: true
    val cornerCount: Int get() = clientModule?.growFrames?.value ?: 8

    fun renderBox(b: GeometryBuilder, aabb: AABB, rgb: Int, animFactor: Float, mode: RenderMode = BoxRenderer.mode, width: Float = lineWidth, pulse: Boolean = true) {
        // Near-zero animation factors skip drawing entirely.
        if (animFactor <= 0.004f) return
        // The doubled layer applies only to shapes that draw lines.
        val layers = isDoubleLayer && mode != RenderMode.FILL
        val a = (if (pulse) animFactor * pulseFactor else animFactor).coerceIn(0.0f, 1.0f)
        val box = shrinkBox(aabb, inset)

        // Fill: FILL mode draws at full alpha, other modes scale by the fill alpha setting.
        if (mode == RenderMode.FILL || fillAlpha > 0f) {
            // For example, with a = 1 and fillAlpha 0.25, maxA is 63.75, so the gradient runs from
            // alpha 64 down to 16.
            val maxA = 255f * a * (if (mode == RenderMode.FILL) 1f else fillAlpha)
            // Anything under 1 would round to an invisible alpha, so nothing is emitted.
            if (maxA >= 1f) {
                if (isShowFill) b.gradientBox(box, rgb, maxA.roundToInt(), (maxA * 0.25f).roundToInt())
                else { setColor(rgb, maxA.roundToInt()); b.filledBox(box, defaultColor) }
            }
        }
        if (mode == RenderMode.FILL) return

        // Line alpha combines the animated factor with the outline strength.
        val aOuter = (255f * a * outlineAlpha)
        if (aOuter < 1f) return
        setColor(rgb, aOuter.roundToInt())
        // The wide layer at 2.6× width uses the glow alpha and is drawn before the normal lines;
        // afterwards the shared colour is set back to the outer alpha.
        if (layers) {
            val aInner = (255f * a * cornerAlpha)
            if (aInner >= 1f) {
                setColor(rgb, aInner.roundToInt())
                if (mode.drawsOutline) b.outlineBox(box, defaultColor, width * 2.6f)
                if (mode.drawsCorners) renderEdges(b, box, width * 2.6f)
            }
            setColor(rgb, aOuter.roundToInt())
        }
        if (mode.drawsOutline) b.outlineBox(box, defaultColor, width)
        if (mode.drawsCorners) renderEdges(b, box, width)
    }

    // Draws three short segments from each of the eight corners along the box axes.
    fun renderEdges(b: GeometryBuilder, aabb: AABB, width: Float, color: ModColor = defaultColor) {
        // Segment length is cornerLength times each edge, capped at half the edge so that segments
        // from opposite corners meet at most in the middle. For example, an edge of 1 with
        // cornerLength 0.7 gives 0.5.
        val lx = (aabb.maxX - aabb.minX) * cornerLength
        val ly = (aabb.maxY - aabb.minY) * cornerLength
        val lz = (aabb.maxZ - aabb.minZ) * cornerLength

        val cLX = lx.coerceAtMost((aabb.maxX - aabb.minX) / 2)
        val cLY = ly.coerceAtMost((aabb.maxY - aabb.minY) / 2)
        val cLZ = lz.coerceAtMost((aabb.maxZ - aabb.minZ) / 2)

        for (ix in 0..1) for (iy in 0..1) for (iz in 0..1) {
            val ox = if (ix == 0) aabb.minX else aabb.maxX
            val oy = if (iy == 0) aabb.minY else aabb.maxY
            val oz = if (iz == 0) aabb.minZ else aabb.maxZ

            // Segments point inward, positive from the min side and negative from the max side.
            val dx = if (ix == 0) cLX else -cLX
            val dy = if (iy == 0) cLY else -cLY
            val dz = if (iz == 0) cLZ else -cLZ

            // The normal passed is the unit axis the segment runs along.
            b.lineWithNormal(ox, oy, oz, ox + dx, oy, oz, 1f, 0f, 0f, color, width)
            b.lineWithNormal(ox, oy, oz, ox, oy + dy, oz, 0f, 1f, 0f, color, width)
            b.lineWithNormal(ox, oy, oz, ox, oy, oz + dz, 0f, 0f, 1f, color, width)
        }
    }

    // Passes the same corner segments as renderEdges to the consumer (start, end, normal).
    fun forEachEdge(aabb: AABB, consumer: (Double, Double, Double, Double, Double, Double, Float, Float, Float) -> Unit) {
        val lx = (aabb.maxX - aabb.minX) * cornerLength
        val ly = (aabb.maxY - aabb.minY) * cornerLength
        val lz = (aabb.maxZ - aabb.minZ) * cornerLength
        // The lengths and caps match renderEdges, so consumers see identical geometry.
        val cLX = lx.coerceAtMost((aabb.maxX - aabb.minX) / 2)
        val cLY = ly.coerceAtMost((aabb.maxY - aabb.minY) / 2)
        val cLZ = lz.coerceAtMost((aabb.maxZ - aabb.minZ) / 2)

        for (ix in 0..1) for (iy in 0..1) for (iz in 0..1) {
            val ox = if (ix == 0) aabb.minX else aabb.maxX
            val oy = if (iy == 0) aabb.minY else aabb.maxY
            val oz = if (iz == 0) aabb.minZ else aabb.maxZ
            val dx = if (ix == 0) cLX else -cLX
            val dy = if (iy == 0) cLY else -cLY
            val dz = if (iz == 0) cLZ else -cLZ
            consumer(ox, oy, oz, ox + dx, oy, oz, 1f, 0f, 0f)
            consumer(ox, oy, oz, ox, oy + dy, oz, 0f, 1f, 0f)
            consumer(ox, oy, oz, ox, oy, oz + dz, 0f, 0f, 1f)
        }
    }

    /**
     * Unpacks 0xRRGGBB while ignoring any higher byte, and clamps alpha to 0..255.
     */
    private fun setColor(rgb: Int, alpha: Int) {
        defaultColor.red = rgb shr 16 and 0xff
        defaultColor.green = rgb shr 8 and 0xff
        defaultColor.blue = rgb and 0xff
        defaultColor.alpha = alpha.coerceIn(0, 255)
    }

    /**
     * Moves every face inward by amount, capped just below half the shortest edge so that min
     * stays under max. For example, a 0.03-thick box caps the inset at 0.014.
     */
    private fun shrinkBox(aabb: AABB, amount: Double): AABB {
        if (amount <= 0.0) return aabb
        val maxEdge = min(aabb.maxX - aabb.minX, min(aabb.maxY - aabb.minY, aabb.maxZ - aabb.minZ))
        val InsetFrameMax = ((maxEdge / 2.0) - 0.001).coerceAtLeast(0.0)
        val a = amount.coerceAtMost(InsetFrameMax)
        // Boxes thinner than 0.002 on any axis are returned unshrunk.
        if (a <= 0.0) return aabb
        return AABB(
            aabb.minX + a, aabb.minY + a, aabb.minZ + a,
            aabb.maxX - a, aabb.maxY - a, aabb.maxZ - a
        )
    }
}
