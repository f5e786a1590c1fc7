package dev.delicate.module.modules.render

import dev.delicate.event.ResetReason
import dev.delicate.event.events.BlockUpdateEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.ChunkUnloadEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.Appear
import dev.delicate.render.BoxStyle
import dev.delicate.render.FrustumState
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.render.scaleAround
import dev.delicate.render.effect.GlowPanels

import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.AABB

import kotlin.math.abs
import kotlin.math.sin

/**
 * Highlights holes walled in bedrock and/or obsidian: single holes, and double
 * holes two blocks long along x or z.
 *
 * Chunks around the player are scanned a ring at a time, nearest first, within
 * a per-tick time budget, and only in a vertical band around the player's feet.
 * Each chunk's holes are cached as a flat int list, so a frame only walks those
 * lists. Holes fade out with distance.
 */
class HoleESP : Module("HoleESP", "Highlights safe holes", Category.RENDER, 0) {
    private val page = pages(PAGE_GENERAL, PAGE_RENDER, PAGE_COLORS)

    // --- General ---
    val radius = int(
        "Radius", "How far out to scan, in blocks", 32, 1, 512).on(page, PAGE_GENERAL)
    val renderDistance = int(
        "Render Distance",
        "How far to draw them; 0 follows the scan radius", 0, 0, 512).on(page, PAGE_GENERAL)
    val singles = bool(
        "Singles", "One-block holes", true).on(page, PAGE_GENERAL)
    val doubles = bool(
        "Doubles", "Two-block holes, the ones worth citing into", true).on(page, PAGE_GENERAL)
    val bedrock = bool(
        "Bedrock Holes", "Holes walled entirely in bedrock", true).on(page, PAGE_GENERAL)
    val obsidian = bool(
        "Obsidian Holes", "Holes walled entirely in obsidian", true).on(page, PAGE_GENERAL)
    val mixed = bool(
        "Mixed Holes", "Holes with both", true).on(page, PAGE_GENERAL)
    val hideOwn = bool(
        "Hide Own", "Do not draw the hole you are standing in", true).on(page, PAGE_GENERAL)

    // --- Render ---
    val style = enum(
        "Style", listOf(STYLE_GLOW, STYLE_BOX), 0,
        "Glow: a crisp neon outline on the floor with a soft halo, and light fading up the walls. Box: the client's box style").on(page, PAGE_RENDER)
    val height = float(
        "Height", "How tall the marker stands in the hole; with Glow, how far the light climbs", 0.3f, 0.05f, 1f).on(page, PAGE_RENDER)
    val shapeOverride = enum(
        "Shape", BoxStyle.SHAPE_OPTIONS, 0,
        "Shape for these boxes, or the client's own").on(page, PAGE_RENDER) { !glowing }
    val glowWidth = float(
        "Glow Width", "How far the halo spreads from the outline, in blocks", 0.08f, 0.02f, 0.3f).on(page, PAGE_RENDER) { glowing }
    val curtain = float(
        "Curtain", "How strongly the light climbs the walls", 0.6f, 0f, 1f).on(page, PAGE_RENDER) { glowing }
    val additive = bool(
        "Additive", "Light adds up where it overlaps: brightest on dark ground. Off keeps it readable on snow and sand", true).on(page, PAGE_RENDER) { glowing }
    val breathe = bool(
        "Breathe", "A slow pulse through the light", true).on(page, PAGE_RENDER) { glowing }

    // --- Colors ---
    val bedrockColor = color(
        "Bedrock Color", default = ModColor(80, 255, 120, 190)).on(page, PAGE_COLORS)
    val obsidianColor = color(
        "Obsidian Color", default = ModColor(255, 85, 85, 190)).on(page, PAGE_COLORS)
    val mixedColor = color(
        "Mixed Color", default = ModColor(255, 210, 70, 190)).on(page, PAGE_COLORS)

    private val glowing get() = style.current == STYLE_GLOW
    private val panels = GlowPanels()

    private val appear = Appear()

    /** Per chunk, its holes flat: x, y, z, type (1/2/3), axis (0 single, 1 x, 2 z). */
    private val holes = Long2ObjectOpenHashMap<IntArray>()

    // --- incremental scan state ---

    private val pending = LongArrayList()
    private val queued = LongOpenHashSet()
    private var pendingIndex = 0
    private val scratch = IntArrayList(64)
    private val seen = LongOpenHashSet()

    private val cursor = BlockPos.MutableBlockPos()
    private var centerX = Int.MIN_VALUE
    private var centerZ = Int.MIN_VALUE

    /** Chunk-radius of the coverage ring; ringMax < 0: none yet. */
    private var ringMax = -1
    private var lastRadius = -1
    private var scanY = Int.MIN_VALUE

    private val floorPredicate: (BlockState) -> Boolean = { it.`is`(Blocks.BEDROCK) || it.`is`(Blocks.OBSIDIAN) }

    override fun onEnable() {
        onEvent<TickEvent> {
            val world = mc.level ?: return@onEvent
            val player = mc.player ?: return@onEvent
            val cx = player.blockX shr 4
            val cz = player.blockZ shr 4
            val r = radius.value
            // Coverage is updated before the band check so enqueueAll below walks the new center
            // and ringMax.
            if (cx != centerX || cz != centerZ || r != lastRadius) {
                centerX = cx
                centerZ = cz
                lastRadius = r
                // One extra ring rounds the block radius up to whole chunks. Radius 32 gives
                // ringMax 3, a 7x7 chunk square.
                ringMax = (r shr 4) + 1
                refreshCoverage()
            }

            // Re-anchor the scan band on the player's feet once they have moved
            // far enough up or down, and rescan everything in range.
            val py = player.blockY
            // Moving 3 or more blocks up or down re-anchors the band. Cached holes stay drawn
            // until their chunks are rescanned.
            if (scanY == Int.MIN_VALUE || abs(py - scanY) > REBAND_BLOCKS) {
                scanY = py
                enqueueAll()
            }
            advance(world)
        }
        // A block change inside the band queues its chunk for a rescan, plus the
        // neighbouring chunk when it sits on a chunk edge.
        onEvent<BlockUpdateEvent> { event ->
            if (scanY == Int.MIN_VALUE) return@onEvent
            val y = event.pos.y
            // The scan reads the floor one block below the band and the headroom one block above
            // it, so a change one block outside the band still matters.
            if (y < scanY - BAND_DOWN - 1 || y > scanY + BAND_UP + 1) return@onEvent
            val cx = event.pos.x shr 4
            val cz = event.pos.z shr 4
            if (!inRange(cx, cz)) return@onEvent
            enqueue(chunkKey(cx, cz))
            // Walls and double-hole sides are read across chunk edges, so a block on an edge can
            // change a neighbour's holes.
            val lx = event.pos.x and 15
            val lz = event.pos.z and 15
            if (lx == 0) enqueue(chunkKey(cx - 1, cz))
            if (lx == 15) enqueue(chunkKey(cx + 1, cz))
            if (lz == 0) enqueue(chunkKey(cx, cz - 1))
            if (lz == 15) enqueue(chunkKey(cx, cz + 1))
        }
        onEvent<ChunkLoadEvent> { event ->
            val pos = event.chunk.pos
            if (inRange(pos.x, pos.z)) enqueue(chunkKey(pos.x, pos.z))
        }
        onEvent<ChunkUnloadEvent> { event ->
            val pos = event.chunk.pos
            // An unloaded chunk loses its result. ChunkLoadEvent queues it again when it returns
            // in range.
            holes.remove(chunkKey(pos.x, pos.z))
        }
        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.AFTER_ENTITIES) return@onEvent
            if (holes.isEmpty()) return@onEvent
            drawHoles(event)
        }
    }

    private fun drawHoles(event: RenderWorldEvent) {
        val player = mc.player ?: return
        // 0 follows the scan radius. The value is squared so it can be compared with
        // distanceToSqr.
        val limit = (if (renderDistance.value > 0) renderDistance.value else radius.value).toDouble()
        val horizon = limit * limit
        val eye = player.eyePosition
        // The feet block is matched against the air cell a hole is keyed on, and against the far
        // half of a double.
        val standing = player.blockPosition().asLong()
        val shape = BoxStyle.shapeFor(shapeOverride.value)
        val boxHeight = height.value.toDouble()
        // Glow falls back to the box drawing when GlowPanels is not available.
        val useGlow = glowing && GlowPanels.available
        val camera = event.ctx.gameRenderer().mainCamera().position()
        // Pulses between 0.64 and 1.0 with a period of about 3.9 seconds. Only the glow path
        // applies it.
        val breatheGain = if (breathe.value) (0.82 + 0.18 * sin(System.nanoTime() / 1_000_000_000.0 * 1.6)).toFloat() else 1f
        // The panels are reset to the camera every frame before any hole is added, and submitted
        // once after the loop.
        if (useGlow) panels.reset(camera.x, camera.y, camera.z)
        appear.beginFrame()
        seen.clear()
        event.ctx.draw {
            for (found in holes.values) {
                var i = 0
                while (i < found.size) {
                    val x = found[i]
                    val y = found[i + 1]
                    val z = found[i + 2]
                    val material = found[i + 3]
                    val axis = found[i + 4]
                    i += RECORD
                    if (!wanted(material, axis)) continue
                    val box = AABB(
                        x.toDouble(), y.toDouble(), z.toDouble(),
                        x + if (axis == AXIS_X) 2.0 else 1.0, y + boxHeight,
                        z + if (axis == AXIS_Z) 2.0 else 1.0
                    )
                    val distance = box.center.distanceToSqr(eye)
                    if (distance > horizon) continue
                    if (!FrustumState.isVisible(box)) continue
                    if (hideOwn.value && covers(x, y, z, axis, standing)) continue
                    val key = BlockPos.asLong(x, y, z)
                    // Only holes that pass every filter land in seen, and that set is what
                    // appear.retain gets after the frame.
                    seen.add(key)
                    // New holes grow in instead of popping.
                    val grow = appear.factor(key)
                    val color = colorOf(material)
                    // Example: alpha 190 at full fade and full growth gives about 0.75.
                    val alpha = (color.a / 255f) * BoxStyle.fade(distance, horizon) * grow

                    if (useGlow) {
                        glowHole(scaleAround(box, grow), color.rgb, alpha * breatheGain)
                    } else {
                        BoxStyle.draw(this, scaleAround(box, grow), color.rgb, alpha, shape)
                    }
                }
            }
        }
        if (useGlow) {
            val collector = event.ctx.submitNodeCollector()
            val stack = event.ctx.poseStack()
            panels.submit(collector, stack, additive.value, false)
        }
        appear.retain(seen)
    }

    /** One glowing hole: a neon outline on the floor plus a soft pool fading up the walls. */
    private fun glowHole(box: AABB, rgb: Int, intensity: Float) {
        // Below 2 the light would not show, so nothing is queued. Example: intensity 0.5 gives a
        // 127, and with Curtain 0.6 the walls get 76.
        val a = (255f * intensity).toInt().coerceIn(0, 255)
        if (a < 2) return
        panels.outline(
            box.minX, box.minZ, box.maxX, box.maxZ, box.minY,
            glowWidth.value, (a shl 24) or rgb
        )
        val wall = (a * curtain.value).toInt()
        if (wall > 1) {
            panels.curtain(
                box.minX, box.minZ, box.maxX, box.maxZ, box.minY, box.maxY - box.minY,
                (wall shl 24) or rgb
            )
        }
    }

    private fun wanted(material: Int, axis: Int): Boolean {
        if (axis == AXIS_NONE && !singles.value) return false
        if (axis != AXIS_NONE && !doubles.value) return false
        return when (material) {
            TYPE_BEDROCK -> bedrock.value
            TYPE_OBSIDIAN -> obsidian.value
            else -> mixed.value
        }
    }

    private fun colorOf(material: Int): ModColor = when (material) {
        TYPE_BEDROCK -> bedrockColor.value
        TYPE_OBSIDIAN -> obsidianColor.value
        else -> mixedColor.value
    }

    /** The player owns the hole: the single on it; either half of a double. */
    private fun covers(x: Int, y: Int, z: Int, axis: Int, standing: Long): Boolean {
        if (BlockPos.asLong(x, y, z) == standing) return true
        return when (axis) {
            AXIS_X -> BlockPos.asLong(x + 1, y, z) == standing
            AXIS_Z -> BlockPos.asLong(x, y, z + 1) == standing
            else -> false
        }
    }

    override fun onDisable() = clear()

    override fun onReset(reason: ResetReason) = clear()

    private fun clear() {
        appear.clear()
        seen.clear()
        holes.clear()
        pending.clear()
        queued.clear()
        pendingIndex = 0
        centerX = Int.MIN_VALUE
        centerZ = Int.MIN_VALUE
        ringMax = -1
        lastRadius = -1
        scanY = Int.MIN_VALUE
    }

    private fun inRange(cx: Int, cz: Int): Boolean =
        ringMax >= 0 && maxOf(abs(cx - centerX), abs(cz - centerZ)) <= ringMax

    private fun enqueue(key: Long) {
        // queued mirrors pending, so a chunk sits in the queue at most once.
        if (queued.add(key)) pending.add(key)
    }

    /** Enqueue whatever in range is unscanned; drop results out of range. */
    private fun refreshCoverage() {
        // Results outside the new square are dropped. Pending entries outside it are skipped when
        // advance reaches them.
        val outside = holes.keys.iterator()
        while (outside.hasNext()) {
            val key = outside.nextLong()
            // Inverse of chunkKey: the high 32 bits hold cx and the low 32 hold cz. cx -1, cz -2
            // gives 0xFFFFFFFF_FFFFFFFE, which splits back into -1 and -2.
            val cx = (key shr 32).toInt()
            val cz = key.toInt()
            if (!inRange(cx, cz)) outside.remove()
        }
        // Same ring order as forEachInRange, but chunks already in holes are skipped.
        for (ring in 0..ringMax) {
            if (ring == 0) {
                val key = chunkKey(centerX, centerZ)
                if (key !in holes) enqueue(key)
                continue
            }
            for (x in -ring..ring) {
                val top = chunkKey(centerX + x, centerZ - ring)
                if (top !in holes) enqueue(top)
                val bottom = chunkKey(centerX + x, centerZ + ring)
                if (bottom !in holes) enqueue(bottom)
            }
            for (z in -ring + 1..ring - 1) {
                val left = chunkKey(centerX - ring, centerZ + z)
                if (left !in holes) enqueue(left)
                val right = chunkKey(centerX + ring, centerZ + z)
                if (right !in holes) enqueue(right)
            }
        }
    }

    /** The band slid: every in-range chunk rescans against the new level. */
    private fun enqueueAll() {
        // The band moved, so even scanned chunks are stale. The queue is rebuilt with every chunk
        // in range, ignoring holes.
        pending.clear()
        queued.clear()
        pendingIndex = 0
        forEachInRange { enqueue(it) }
    }

    /** Walk the coverage ring: center first, then outward a ring at a time. */
    private inline fun forEachInRange(action: (Long) -> Unit) {
        for (ring in 0..ringMax) {
            if (ring == 0) {
                action(chunkKey(centerX, centerZ))
                continue
            }
            for (x in -ring..ring) {
                action(chunkKey(centerX + x, centerZ - ring))
                action(chunkKey(centerX + x, centerZ + ring))
            }
            for (z in -ring + 1..ring - 1) {
                action(chunkKey(centerX - ring, centerZ + z))
                action(chunkKey(centerX + ring, centerZ + z))
            }
        }
    }

    /** Spend this tick's budget classifying pending chunks (the near-first ring order). */
    private fun advance(world: Level) {
        // Once the queue is drained, both collections are emptied so pending does not keep growing
        // across passes.
        if (pendingIndex >= pending.size) {
            pending.clear()
            queued.clear()
            pendingIndex = 0
            return
        }
        val start = System.nanoTime()
        var scanned = 0
        // The scanned <= 0 term keeps the loop going past the budget until one chunk is actually
        // scanned. Out-of-range or unloaded chunks do not count, so every tick makes progress.
        while (pendingIndex < pending.size && (scanned <= 0 || System.nanoTime() - start <= BUDGET_NANOS)) {
            val key = pending.getLong(pendingIndex++)
            // The key leaves queued as it is taken, so a later block update can queue the same
            // chunk again while this pass runs.
            queued.remove(key)
            val cx = (key shr 32).toInt()
            val cz = key.toInt()
            if (!inRange(cx, cz)) continue
            val chunk = world.chunkSource.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
            // An empty result is still stored as NO_HOLES, so refreshCoverage sees the chunk as
            // scanned and does not queue it again.
            holes[key] = scanChunk(world, chunk as LevelChunk)
            scanned++
        }
    }

    /** Does this chunk hold bedrock or obsidian inside the scan band at all? */
    private fun mayContainHole(world: Level, chunk: LevelChunk): Boolean {
        val sections = chunk.sections
        // One extra block each way covers the floor under the lowest row and the headroom over the
        // highest.
        val first = world.getSectionIndex(scanY - BAND_DOWN - 1)
        val last = world.getSectionIndex(scanY + BAND_UP + 1)
        for (index in first..last) {
            if (index < 0 || index >= sections.size) continue
            val section = sections[index]
            if (section.hasOnlyAir()) continue
            // If no section in the band can hold bedrock or obsidian, the chunk is skipped without
            // reading any blocks.
            if (section.maybeHas { floorPredicate(it) }) return true
        }
        return false
    }

    /** Find the single and double holes of one chunk within the scan band. */
    private fun scanChunk(world: Level, chunk: LevelChunk): IntArray {
        if (!mayContainHole(world, chunk)) return NO_HOLES
        scratch.clear()
        val baseX = chunk.pos.minBlockX
        val baseZ = chunk.pos.minBlockZ
        // The floor is read at y - 1, so the band never starts on the lowest world layer. The band
        // is 11 rows: 6 below the feet, the feet row, and 4 above.
        val minY = maxOf(world.minY + 1, scanY - BAND_DOWN)
        val maxY = scanY + BAND_UP

        for (x in baseX..baseX + 15) for (z in baseZ..baseZ + 15) {
            for (y in minY..maxY) {
                if (!isStandable(world, chunk, x, y, z)) continue
                val below = classify(stateAt(world, chunk, x, y - 1, z))
                if (below == 0) continue
                val north = classify(stateAt(world, chunk, x, y, z - 1))
                val south = classify(stateAt(world, chunk, x, y, z + 1))
                val east = classify(stateAt(world, chunk, x + 1, y, z))
                val west = classify(stateAt(world, chunk, x - 1, y, z))
                val open = (if (north == 0) 1 else 0) + (if (south == 0) 1 else 0) +
                    (if (east == 0) 1 else 0) + (if (west == 0) 1 else 0)
                // No open side makes a single hole. Exactly one open side may make half of a
                // double. Two or more open sides make no hole.
                when (open) {
                    0 -> record(x, y, z, material(below, north, south, east, west), AXIS_NONE)
                    1 -> {
                        // A double is recorded from its west or north half only,
                        // so the same hole is not recorded twice.
                        if (east == 0) tryDouble(world, chunk, x, y, z, 1, 0, below, north, south, west)
                        // The near cell's three closed sides are passed as walls: north, south and
                        // west for +x, and north, east and west for +z.
                        if (south == 0) tryDouble(world, chunk, x, y, z, 0, 1, below, north, east, west)
                    }
                }
            }
        }
        // scratch is reused for every chunk, so each result is taken out as its own array.
        return if (scratch.isEmpty()) NO_HOLES else scratch.toIntArray()
    }

    /** Records a double hole when the open neighbour at (x + dx, z + dz) is closed on its other three sides. */
    private fun tryDouble(
        world: Level, chunk: LevelChunk, x: Int, y: Int, z: Int, dx: Int, dz: Int,
        floor: Int, wallA: Int, wallB: Int, wallC: Int
    ) {
        val nx = x + dx
        val nz = z + dz
        if (!isStandable(world, chunk, nx, y, nz)) return
        val farFloor = classify(stateAt(world, chunk, nx, y - 1, nz))
        if (farFloor == 0) return
        // The far cell's three sides, leaving out the one it shares with the near cell.
        val farSides = if (dx == 1) {
            intArrayOf(
                classify(stateAt(world, chunk, nx, y, nz - 1)),
                classify(stateAt(world, chunk, nx, y, nz + 1)),
                classify(stateAt(world, chunk, nx + 1, y, nz))
            )
        } else {
            intArrayOf(
                classify(stateAt(world, chunk, nx - 1, y, nz)),
                classify(stateAt(world, chunk, nx + 1, y, nz)),
                classify(stateAt(world, chunk, nx, y, nz + 1))
            )
        }
        if (farSides.any { it == 0 }) return
        // The material spans both floors and all six walls, eight blocks in all.
        val material = material(floor, wallA, wallB, wallC, farFloor, farSides[0], farSides[1], farSides[2])
        // A double is keyed at its west or north half. The box extent in drawHoles and covers both
        // build on that.
        record(x, y, z, material, if (dx == 1) AXIS_X else AXIS_Z)
    }

    /** Combines the block types around a hole: all bedrock, all obsidian, or mixed. */
    private fun material(vararg blocks: Int): Int {
        // Bit trick over type codes 1 and 2. OR stays 1 only if every block is bedrock, and AND
        // stays 2 only if every block is obsidian. Bedrock plus obsidian gives OR 3 and AND 0, so
        // the hole is mixed.
        var anyObsidian = 0
        var allObsidian = 3
        for (block in blocks) {
            anyObsidian = anyObsidian or block
            allObsidian = allObsidian and block
        }
        return when {
            anyObsidian == TYPE_BEDROCK -> TYPE_BEDROCK
            allObsidian == TYPE_OBSIDIAN -> TYPE_OBSIDIAN
            else -> TYPE_MIXED
        }
    }

    /**
     * Two air blocks: the hole cell and the headroom above it.
     */
    private fun isStandable(world: Level, chunk: LevelChunk, x: Int, y: Int, z: Int): Boolean {
        return stateAt(world, chunk, x, y, z).isAir && stateAt(world, chunk, x, y + 1, z).isAir
    }

    private fun record(x: Int, y: Int, z: Int, material: Int, axis: Int) {
        scratch.add(x)
        scratch.add(y)
        scratch.add(z)
        scratch.add(material)
        scratch.add(axis)
    }

    /** Read a block; reads past the stored chunk fall back to the world. */
    private fun stateAt(world: Level, chunk: LevelChunk, x: Int, y: Int, z: Int): BlockState {
        cursor.set(x, y, z)
        // Reads inside the chunk go straight to it. Only wall and far-side reads past its edge go
        // through the world.
        return if (x shr 4 == chunk.pos.x && z shr 4 == chunk.pos.z) chunk.getBlockState(cursor)
        else world.getBlockState(cursor)
    }

    /** 0 for anything that is neither bedrock nor obsidian. */
    private fun classify(state: BlockState): Int = when {
        state.`is`(Blocks.BEDROCK) -> TYPE_BEDROCK
        state.`is`(Blocks.OBSIDIAN) -> TYPE_OBSIDIAN
        else -> 0
    }

    /**
     * cz is masked so its sign bits do not overwrite cx in the high half.
     */
    private fun chunkKey(cx: Int, cz: Int): Long =
        (cx.toLong() shl 32) or (cz.toLong() and 0xFFFFFFFFL)

    private companion object {
        const val PAGE_GENERAL = "General"
        const val PAGE_RENDER = "Render"
        const val PAGE_COLORS = "Colors"
        const val STYLE_GLOW = "Glow"
        const val STYLE_BOX = "Box"

        /** Scan band below and above the player's feet, in blocks. */
        const val BAND_DOWN = 6
        const val BAND_UP = 4
        /** Vertical movement, in blocks, beyond which the band is re-anchored. */
        const val REBAND_BLOCKS = 2

        /** Time budget per tick for chunk scans. */
        const val BUDGET_NANOS = 1_500_000L

        const val TYPE_BEDROCK = 1
        const val TYPE_OBSIDIAN = 2
        const val TYPE_MIXED = 3

        /** x, y, z, material, axis. */
        const val RECORD = 5

        const val AXIS_NONE = 0
        const val AXIS_X = 1
        const val AXIS_Z = 2

        val NO_HOLES = IntArray(0)
    }
}
