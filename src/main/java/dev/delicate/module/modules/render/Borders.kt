package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.DrawScope
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import kotlin.math.floor
import kotlin.math.min

/**
 * Draws the border of the chunk you stand in, its neighbours as a grid
 * on the ground, and the region-file boundaries near you.
 *
 * Both are drawn around your feet and reach out from there.
 */
class Borders : Module(
    "Borders",
    "Shows chunk and region-file boundaries",
    Category.RENDER,
) {
    private val chunks = bool("Chunks", "Outline the chunk you stand in", true)

    private val chunkGrid: IntSetting = visibleWhen(
        int("Chunk Grid", "Chunks around you to mark on the ground", 2, 0, 8),
    ) { chunks.value }

    private val regions = bool("Regions", "Mark region-file boundaries, every 512 blocks", true)

    private val regionRange: IntSetting = visibleWhen(
        int("Region Range", "How far to look for a region boundary", 256, 32, 1024),
    ) { regions.value }

    private val height: IntSetting = int("Height", "How far above and below your feet to draw", 8, 1, 64)

    private val width = float("Width", "Line width", 1.5f, 0.5f, 4f)

    private val chunkColor: ColorSetting = visibleWhen(
        color("Chunk Color", default = ModColor(255, 220, 90, 200)),
    ) { chunks.value }

    private val regionColor: ColorSetting = visibleWhen(
        color("Region Color", default = ModColor(255, 80, 80, 230)),
    ) { regions.value }

    override fun onEnable() {
        EventBus.on<RenderWorldEvent>(this, 0) { onRenderWorld(it) }
    }

    /**
     * Every line the region grid crosses within [range] of [at].
     */
    private fun regionLines(
        at: Double,
        range: Int,
    ): List<Int> {
        // Keeps lines above the floor of at - range, up to and including the floor of at + range.
        // floorDiv rounds down, so negative coordinates work. With at = 100 and range = 256,
        // floorDiv(-156, 512) + 1 = 0 and floorDiv(356, 512) = 0, so there is one line, at 0. If
        // no line is in range the list is empty.
        val first = Math.floorDiv(floor(at - range).toInt(), REGION) + 1
        val last = Math.floorDiv(floor(at + range).toInt(), REGION)
        return (first..last).map { it * REGION }
    }

    /**
     * A wall on the line at [at], running from [from] to [to] between
     * [y0] and [y1].
     */
    private fun fence(
        scope: DrawScope,
        at: Double,
        from: Double,
        to: Double,
        y0: Double,
        y1: Double,
        alongZ: Boolean,
        c: ModColor,
        w: Float,
    ) {
        // A rail at the bottom and the top, then an upright every 16 blocks.
        span(scope, at, y0, from, to, alongZ, c, w)
        span(scope, at, y1, from, to, alongZ, c, w)
        // Uprights sit on multiples of 16, starting at the one at or below from, so they line up
        // with chunk borders.
        var s = floor(from / 16) * 16
        while (s <= to) {
            if (alongZ) {
                scope.line(at, y0, s, at, y1, s, c, w)
            } else {
                scope.line(s, y0, at, s, y1, at, c, w)
            }
            s += 16
        }
    }

    /** A horizontal line at height [y] from [from] to [to], drawn in pieces at most 16 blocks long. */
    private fun span(
        scope: DrawScope,
        at: Double,
        y: Double,
        from: Double,
        to: Double,
        alongZ: Boolean,
        c: ModColor,
        w: Float,
    ) {
        // Nothing is drawn when from >= to. From 0 to 40 gives the pieces 0–16, 16–32 and 32–40.
        var a = from
        while (a < to) {
            val b = min(a + 16, to)
            if (alongZ) {
                scope.line(at, y, a, at, y, b, c, w)
            } else {
                scope.line(a, y, at, b, y, at, c, w)
            }
            a = b
        }
    }

    private fun onRenderWorld(event: RenderWorldEvent) {
        if (event.phase != RenderPhase.AFTER_ENTITIES) return
        val player = mc.player ?: return
        val px = player.x
        val pz = player.z
        // Floored so lines sit on whole block heights; the band drawn is 2 * Height blocks tall.
        val feet = floor(player.y)
        val y0 = feet - height.value
        val y1 = feet + height.value
        val w = width.value

        event.ctx.draw {
            if (chunks.value) {
                // Flooring before floorDiv keeps negative coordinates in the right chunk: x = -0.5
                // gives x0 = -16.
                val x0 = Math.floorDiv(floor(px).toInt(), 16) * 16.0
                val z0 = Math.floorDiv(floor(pz).toInt(), 16) * 16.0
                val x1 = x0 + 16
                val z1 = z0 + 16
                val c = chunkColor.value
                // Uprights every 4 blocks along each side, then a ring
                // around the chunk every 4 blocks of height.
                var i = 0.0
                // i = 0, 4, 8, 12 and 16 give five uprights per side, and corner uprights are
                // drawn twice.
                while (i <= 16) {
                    line(x0 + i, y0, z0, x0 + i, y1, z0, c, w)
                    line(x0 + i, y0, z1, x0 + i, y1, z1, c, w)
                    line(x0, y0, z0 + i, x0, y1, z0 + i, c, w)
                    line(x1, y0, z0 + i, x1, y1, z0 + i, c, w)
                    i += 4
                }
                var y = y0
                // Rings start at y0 and repeat every 4 blocks up to y1; with Height 8 that is five
                // rings.
                while (y <= y1) {
                    line(x0, y, z0, x1, y, z0, c, w)
                    line(x0, y, z1, x1, y, z1, c, w)
                    line(x0, y, z0, x0, y, z1, c, w)
                    line(x1, y, z0, x1, y, z1, c, w)
                    y += 4
                }
                // The neighbours, as lines on the ground.
                val n = chunkGrid.value
                if (n > 0) {
                    val gx0 = x0 - n * 16
                    val gx1 = x1 + n * 16
                    val gz0 = z0 - n * 16
                    val gz1 = z1 + n * 16
                    // k = n + 1 lands on x1 + n * 16, so 2n + 2 lines per axis bound 2n + 1
                    // chunks. n = 2 gives 6 lines across 5 by 5 chunks.
                    for (k in -n..n + 1) {
                        span(this, x0 + k * 16, feet, gz0, gz1, alongZ = true, c, w * 0.75f)
                        span(this, z0 + k * 16, feet, gx0, gx1, alongZ = false, c, w * 0.75f)
                    }
                }
            }
            if (regions.value) {
                val r = regionRange.value
                val c = regionColor.value
                // A line at a fixed x is a wall running along Z, reaching r blocks either side of
                // the player.
                for (x in regionLines(px, r)) {
                    fence(this, x.toDouble(), pz - r, pz + r, y0, y1, alongZ = true, c, w * 1.5f)
                }
                for (z in regionLines(pz, r)) {
                    fence(this, z.toDouble(), px - r, px + r, y0, y1, alongZ = false, c, w * 1.5f)
                }
            }
        }
    }

    private companion object {
        /** Blocks a side of a region file spans. */
        const val REGION = 512
    }
}
