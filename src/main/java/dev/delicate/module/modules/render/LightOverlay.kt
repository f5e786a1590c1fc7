/*
 * Scans a box around the player every SCAN_INTERVAL ticks for positions where a zombie would pass
 * the vanilla spawn-placement and block-light checks, and draws a cross or square on each. Results
 * live in one list of packed block positions, with spots that stay dark in daylight first and
 * sky-lit, night-only spots after, split by alwaysCount. Drawing goes through a cached BoxMesh
 * that is rebuilt only when a scan changed the list or the style signature changed; without
 * BoxMesh, the lines are drawn directly every frame. Disabling, resetting, or a scan with no level
 * or player clears the list and closes the mesh.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.ResetReason
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxStyle
import dev.delicate.render.GeometrySink
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.render.gpu.BoxMesh
import it.unimi.dsi.fastutil.longs.LongArrayList
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.NaturalSpawner

class LightOverlay : Module(
    name = "LightOverlay",
    description = "Marks where hostile mobs can spawn",
    category = Category.RENDER
) {
    private val radius = int("Radius", "Blocks around you to check, sideways", 16, 4, 32)
    private val height = int("Height", "Blocks above and below you to check", 8, 2, 24)
    private val shape = enum("Shape", listOf("Cross", "Square"), 0, "How each spot is marked")
    private val night = bool("Night Spots", "Also mark spots under open sky, which only spawn at night", true)
    private val throughWalls = bool("Through Walls", "Draw over the world rather than behind it", false)
    private val alwaysColor = color("Always Color", "Dark even at noon", ModColor(255, 50, 50, 220))
    private val nightColor = color("Night Color", "Spawns once the sun is down", ModColor(255, 210, 40, 200))

    /**
     * Packed positions ordered always-dark spots first, then night spots; drawSpots relies on this
     * order to pick colours.
     */
    private val spots = LongArrayList()
    private var alwaysCount = 0
    private val mesh = BoxMesh("LightOverlay")
    /**
     * Set whenever the spot list changes so the next render rebuilds the mesh.
     */
    private var dirty = true
    /**
     * Style signature the current mesh was built with, compared each frame to detect setting
     * changes.
     */
    private var builtStyle = 0

    override fun onEnable() {
        // Start at the interval so the first tick scans right away.
        ticks = SCAN_INTERVAL
        onEvent<TickEvent> {
            // Counts ticks up to SCAN_INTERVAL and then resets, so exactly one scan runs every
            // SCAN_INTERVAL ticks.
            ticks++
            if (ticks < SCAN_INTERVAL) return@onEvent
            ticks = 0
            scan()
        }
        onEvent<RenderWorldEvent> { ev ->
            if (ev.phase != RenderPhase.END_MAIN || spots.isEmpty()) return@onEvent
            if (!BoxMesh.available) {
                // Fallback path rebuilds the lines from the spot list on every frame, passing the
                // inverse of the Through Walls setting.
                ev.ctx.draw(!throughWalls.value) { drawSpots(this) }
                return@onEvent
            }
            val style = styleSignature()
            if (dirty || style != builtStyle) {
                dirty = false
                builtStyle = style
                val pos = mc.player?.blockPosition() ?: return@onEvent
                // Builds the mesh relative to the player's current block position.
                mesh.rebuild(pos.x, pos.y, pos.z) { drawSpots(this) }
            }
            // Queues the cached mesh every frame, rebuilt or not.
            mesh.queue(0.0, !throughWalls.value, false)
        }
    }

    private fun drawSpots(sink: GeometrySink) {
        val width = BoxStyle.lineWidth()
        val always = alwaysColor.value
        val dusk = nightColor.value

        for (i in 0 until spots.size) {
            val packed = spots.getLong(i)
            val x = BlockPos.getX(packed).toDouble()
            // Raises the mark 0.02 above the block's bottom face so it sits just over the floor
            // beneath.
            val y = BlockPos.getY(packed) + 0.02
            val z = BlockPos.getZ(packed).toDouble()
            // Entries before alwaysCount came from the always list, so they take the always
            // colour.
            val color = if (i < alwaysCount) always else dusk
            // Marks are inset 0.2 from each block edge, spanning 0.6 of the block.
            val a = 0.2
            val b = 0.8
            // Shape 0 draws two diagonals (a cross); any other value draws the four edges of a
            // square.
            if (shape.value == 0) {
                sink.line(x + a, y, z + a, x + b, y, z + b, color, width)
                sink.line(x + b, y, z + a, x + a, y, z + b, color, width)
            } else {
                sink.line(x + a, y, z + a, x + b, y, z + a, color, width)
                sink.line(x + b, y, z + a, x + b, y, z + b, color, width)
                sink.line(x + b, y, z + b, x + a, y, z + b, color, width)
                sink.line(x + a, y, z + b, x + a, y, z + a, color, width)
            }
        }
    }

    private fun styleSignature(): Int =
        ((alwaysColor.value.argb * 31 + nightColor.value.argb) * 31 + shape.value) * 31 + BoxStyle.lineWidth().toBits()

    override fun onDisable() = clear()

    override fun onReset(reason: ResetReason) = clear()

    private fun clear() {
        spots.clear()
        alwaysCount = 0
        // Closing the mesh and setting dirty means the next render with spots rebuilds it from
        // scratch.
        mesh.close()
        dirty = true
    }

    private var ticks = 0

    private fun scan() {
        // Losing the level or the player clears all marks rather than keeping stale ones.
        val level = mc.level ?: return clear().let {}
        val player = mc.player ?: return clear()
        val limit = level.dimensionType().monsterSpawnBlockLightLimit()
        // A limit of 15 means no block light level can prevent spawning.
        val lightMatters = limit < 15
        val always = LongArrayList()
        val atNight = LongArrayList()
        val origin = player.blockPosition()
        val r = radius.value
        val h = height.value
        val pos = BlockPos.MutableBlockPos()
        val below = BlockPos.MutableBlockPos()
        val above = BlockPos.MutableBlockPos()

        // Checks (2r+1)²·(2h+1) positions; the defaults of 16 and 8 give 33·33·17 = 18,513 per
        // scan.
        for (dx in -r..r) for (dz in -r..r) for (dy in -h..h) {
            pos.set(origin.x + dx, origin.y + dy, origin.z + dz)
            below.set(pos.x, pos.y - 1, pos.z)
            above.set(pos.x, pos.y + 1, pos.z)
            // A zombie stands in for hostile mobs in the vanilla spawn checks.
            val type = EntityTypes.ZOMBIE
            val state = level.getBlockState(pos)
            // The feet block and the block above must both be empty enough for a spawn, and the
            // block below must be a valid spawn floor.
            if (!NaturalSpawner.isValidEmptySpawnBlock(level, pos, state, state.fluidState, type)) continue
            val headState = level.getBlockState(above)
            if (!NaturalSpawner.isValidEmptySpawnBlock(level, above, headState, headState.fluidState, type)) continue
            if (!level.getBlockState(below).isValidSpawn(level, below, type)) continue
            // Spots with block light above the dimension's limit are skipped only when that limit
            // can block spawning.
            if (lightMatters && level.getBrightness(LightLayer.BLOCK, pos) > limit) continue
            // No sky light means darkness at any time of day; other spots are kept only when Night
            // Spots is on.
            if (level.getBrightness(LightLayer.SKY, pos) == 0) always.add(pos.asLong())
            else if (night.value) atNight.add(pos.asLong())
        }

        // Only rebuild the mesh when the marks actually changed.
        if (
            alwaysCount == always.size &&
            spots.size == always.size + atNight.size &&
            spots.subList(0, always.size) == always &&
            spots.subList(always.size, spots.size) == atNight
        ) return

        spots.clear()
        spots.addAll(always)
        spots.addAll(atNight)
        // The spot list is replaced whole and alwaysCount updated together, keeping the colour
        // split in step with the list.
        alwaysCount = always.size
        dirty = true
    }

    private companion object {
        /**
         * Ticks between scans; at the usual 20 ticks a second this is two scans a second.
         */
        const val SCAN_INTERVAL = 10
    }
}
