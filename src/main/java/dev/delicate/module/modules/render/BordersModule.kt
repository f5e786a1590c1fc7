/*
 * Draws chunk and region-file boundary lines around the player whenever a world render event fires
 * in the after-entities phase. Enabling registers the render handler. The handler reads the
 * player's position, fixes a band of `height` blocks above and below the floored feet level, and
 * submits a drawing callback to the event's context. That callback, drawBorders, outlines the
 * current chunk as a lattice, can lay a flat chunk grid at ground level, and draws a wall at each
 * region edge found in range on either axis. Long flat lines are split by drawLineSpan into pieces
 * no longer than 16 blocks.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.submit
import kotlin.math.floor

/**
 * Shows the edges of the chunk you're in and the 512-block region-file boundaries around you.
 *
 * The chunks around yours can also be drawn down on the ground as a flat grid.
 */
class BordersModule : Module(
    name = "Borders",
    description = "Shows chunk and region-file boundaries",
    category = ModuleCategory.RENDER,
) {
    private val chunks = boolSetting("Chunks", "Outline the chunk you stand in", true)

    /**
     * Zero turns the ground grid off. At 2 the grid covers the current chunk plus two chunks on
     * each side, 80 blocks or 5 chunks square.
     */
    private val chunkGrid = intSetting(
        "Chunk Grid",
        "Chunks around you to mark on the ground",
        2,
        min = 0,
        max = 8,
    ).visibleIf { chunks.value }

    private val regions = boolSetting("Regions", "Mark region-file boundaries, every $REGION_SIZE blocks", true)

    /**
     * This is the half-width of the window searched for region edges on each axis, and also how
     * far each region wall reaches either side of the player along the other axis.
     */
    private val regionRange = intSetting(
        "Region Range",
        "How far to look for a region boundary",
        256,
        min = 32,
        max = 1024,
    ).visibleIf { regions.value }

    /**
     * How far above and below your feet the lines run.
     */
    private val height = intSetting("Height", "How far above and below your feet to draw", 8, min = 1, max = 64)

    private val width = floatSetting("Width", "Line width", 1.5f, min = 0.5f, max = 4f)

    private val chunkColor = colorSetting("Chunk Color", default = ModColor(255, 220, 90, 200))
        .visibleIf { chunks.value }

    private val regionColor = colorSetting("Region Color", default = ModColor(255, 80, 80, 230))
        .visibleIf { regions.value }

    override fun onEnable() {
        onEvent<WorldRenderEvent> { onRenderLevel(it) }
    }

    /**
     * Where each region file's edge lands on one axis, as many as fall inside `centre ± range`.
     */
    private fun regionCoords(centre: Double, range: Int): List<Int> {
        // The +1 picks the first region index strictly above the lower end, so an edge lying
        // exactly at centre - range is left out. For centre 100 and range 256, floor(-156)
        // floorDiv 512 is -1, so first is 0.
        val first = Math.floorDiv(floor(centre - range).toInt(), REGION_SIZE) + 1
        // With the same numbers, last is floorDiv(356, 512) = 0, so the list is [0]. When first
        // exceeds last the range is empty and no wall is drawn on that axis.
        val last = Math.floorDiv(floor(centre + range).toInt(), REGION_SIZE)
        return (first..last).map { it * REGION_SIZE }
    }

    /**
     * A boundary wall at `coord` spanning `min`..`max`: lines along its bottom and top, and an upright line
     * every 16 blocks.
     */
    private fun drawGridLines(
        batch: ShapeBatch,
        coord: Double,
        min: Double,
        max: Double,
        bottom: Double,
        top: Double,
        vertical: Boolean,
        color: ModColor,
        width: Float,
    ) {
        drawLineSpan(batch, coord, bottom, min, max, vertical, color, width)
        drawLineSpan(batch, coord, top, min, max, vertical, color, width)

        // The start is snapped down to a multiple of 16 so the uprights sit on chunk edges. For
        // min = -30 it starts at -32, which lies just outside the span.
        var cell = floor(min / 16) * 16

        while (cell <= max) {
            // When vertical is true the wall sits at a fixed x and cell steps along z. Otherwise
            // coord is a z value and cell steps along x.
            if (vertical) {
                batch.line(coord, bottom, cell, coord, top, cell, color, width)
            } else {
                batch.line(cell, bottom, coord, cell, top, coord, color, width)
            }

            cell += 16
        }
    }

    /**
     * A flat line at `coord` and height `level` from `min` to `max`, drawn in segments of at most 16 blocks.
     */
    private fun drawLineSpan(
        batch: ShapeBatch,
        coord: Double,
        level: Double,
        min: Double,
        max: Double,
        vertical: Boolean,
        color: ModColor,
        width: Float,
    ) {
        // Each piece starts where the last one ended, and nothing is drawn when min >= max. A span
        // of 0..40 gives 0-16, 16-32 and 32-40.
        var from = min
        while (from < max) {
            val to = Math.min(from + 16, max)

            if (vertical) {
                batch.line(coord, level, from, coord, level, to, color, width)
            } else {
                batch.line(from, level, coord, to, level, coord, color, width)
            }

            from = to
        }
    }

    private fun drawBorders(
        x: Double,
        z: Double,
        bottom: Double,
        top: Double,
        width: Float,
        ground: Double,
        batch: ShapeBatch,
    ) {
        if (chunks.value) {
            // floorDiv rounds toward negative infinity, so x = -0.5 puts the chunk start at -16
            // rather than 0.
            val minX = Math.floorDiv(floor(x).toInt(), 16) * 16.0
            val minZ = Math.floorDiv(floor(z).toInt(), 16) * 16.0
            val maxX = minX + 16
            val maxZ = minZ + 16
            val color = chunkColor.computeColor()

            // i steps through 0, 4, 8, 12 and 16, giving five uprights per wall. The corner
            // uprights come out twice, once from each wall that meets there.
            var i = 0.0

            // Upright lines every 4 blocks along each of the chunk's four walls
            while (i <= 16) {
                batch.line(minX + i, bottom, minZ, minX + i, top, minZ, color, width)
                batch.line(minX + i, bottom, maxZ, minX + i, top, maxZ, color, width)
                batch.line(minX, bottom, minZ + i, minX, top, minZ + i, color, width)
                batch.line(maxX, bottom, minZ + i, maxX, top, minZ + i, color, width)
                i += 4f
            }

            // Rings around the chunk every 4 blocks of height
            var y = bottom
            // The band is 2 * height tall and rings start at bottom, so a ring lands on top only
            // when height is even. With height 8 the rings are at ground-8, -4, 0, +4 and +8. With
            // height 3 they are only at ground-3 and ground+1.
            while (y <= top) {
                batch.line(minX, y, minZ, maxX, y, minZ, color, width)
                batch.line(minX, y, maxZ, maxX, y, maxZ, color, width)
                batch.line(minX, y, minZ, minX, y, maxZ, color, width)
                batch.line(maxX, y, minZ, maxX, y, maxZ, color, width)
                y += 4f
            }

            // Flat grid of chunk edges on the ground, `grid` chunks out on every side
            val grid = chunkGrid.value

            if (grid > 0) {
                val side = grid * 16
                val gridMinX = minX - side
                val gridMaxX = maxX + side
                val gridMinZ = minZ - side
                val gridMaxZ = maxZ + side
                val thin = width * 0.75f

                // Offsets -grid through grid+1 give 2*grid+2 edges per axis: the near edge of each
                // of the 2*grid+1 chunks, plus the far edge. With grid 2 that is six lines each
                // way.
                for (offset in -grid..grid + 1) {
                    drawLineSpan(batch, minX + offset * 16, ground, gridMinZ, gridMaxZ, true, color, thin)
                    drawLineSpan(batch, minZ + offset * 16, ground, gridMinX, gridMaxX, false, color, thin)
                }
            }
        }

        if (regions.value) {
            val spread = regionRange.value
            val color = regionColor.computeColor()

            // Region edges found on x become walls running along z across z ± spread. The second
            // loop swaps the axes. Both are drawn at 1.5 times the line width.
            for (boundary in regionCoords(x, spread)) {
                drawGridLines(
                    batch,
                    boundary.toDouble(),
                    z - spread,
                    z + spread,
                    bottom,
                    top,
                    true,
                    color,
                    width * 1.5f,
                )
            }

            for (boundary in regionCoords(z, spread)) {
                drawGridLines(
                    batch,
                    boundary.toDouble(),
                    x - spread,
                    x + spread,
                    bottom,
                    top,
                    false,
                    color,
                    width * 1.5f,
                )
            }
        }
    }

    private fun onRenderLevel(event: WorldRenderEvent) {
        // Other phases of the same event return here, so they add no lines.
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) {
            return
        }

        // With no player there is nothing to centre on, so nothing is drawn.
        val player = mc.player ?: return

        val x = player.x
        val z = player.z
        // Flooring puts the band and the ground grid on whole block heights.
        val ground = floor(player.y)

        val bottom = ground - height.value
        val top = ground + height.value

        val width = width.value
        event.context.submit { batch -> drawBorders(x, z, bottom, top, width, ground, batch) }
    }

    private companion object {
        /**
         * Blocks per region file along each axis.
         */
        const val REGION_SIZE = 512
    }
}
