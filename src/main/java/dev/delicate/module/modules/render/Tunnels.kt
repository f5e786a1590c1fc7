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
import dev.delicate.render.BoxStyle
import dev.delicate.render.FrustumState
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw

import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.AABB

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Show straight player-dug tunnels in loaded chunks.
 *
 * Axis runs of at least [minLength] in a two-high, one-wide passage with
 * walls, floor and ceiling intact are marked.
 *
 * Chunks are rescanned when they load or a block in them updates; a
 * background queue works through the chunks around the player across
 * several ticks.
 *
 * Drawn with the shared box style in its own colour, up to [range] blocks out,
 * which alpha-fades as the boxes gain distance.
 */
class Tunnels : Module(
    "Tunnels", "Marks 1x2 tunnels dug by players",
    Category.RENDER,
) {
    private val range = int_("Range", "How far to look, in blocks", 64, minValue = 16, maxValue = 160)
    private val minLength = int_("Min Length", "Shortest straight run that counts as a tunnel", 5, minValue = 3, maxValue = 16)
    private val shapeOverride = enum_("Shape", BoxStyle.SHAPE_OPTIONS, 0, "Shape for these boxes, or the client's own")
    private val tunnelColor = color("Color", default = ModColor(255, 170, 40, 200))

    /**
     * Per chunk, a flat run list: five ints per tunnel, start x/y/z, axis,
     * block length. Keyed so navigating away drops a chunk once out of reach.
     * Only non empty results live here.
     */
    private val runsByChunk = Long2ObjectOpenHashMap<IntArray>()
    /** Chunks that were scanned and proved to hold no tunnel, so the background scan does not queue them again. */
    private val scannedEmpty = LongOpenHashSet()
    /** Chunk keys waiting for a background scan, drained under [SCAN_BUDGET_NANOS] a tick. */
    private val queue = LongArrayList()
    private val queued = LongOpenHashSet()
    private var queueIndex = 0
    private var lastChunkX = Int.MIN_VALUE
    private var lastChunkZ = Int.MIN_VALUE

    // Scan scratch, set by [scan] and read by [state] while the scan runs.
    private var level: Level? = null
    private var chunk: LevelChunk? = null
    private var chunkMinX = 0
    private var chunkMinZ = 0
    private var minY = 0
    private val probe = BlockPos.MutableBlockPos()
    private val found = IntArrayList()

    override fun onRegister() {
        watch(minLength) {
            runsByChunk.clear()
            scannedEmpty.clear()
            // Changing only lastChunkX is enough for the next tick to see a chunk change and run
            // queueAround again.
            lastChunkX = Int.MIN_VALUE
        }
    }

    override fun onEnable() {
        clear()
        onEvent<ChunkLoadEvent> { event ->
            val pos = event.chunk.pos
            if (!inRange(pos.x(), pos.z())) return@onEvent
            enqueue(pos.x(), pos.z())
            // Tunnels can span chunk borders; a neighbour matters once known.
            for ((dx, dz) in NEIGHBOURS) {
                // Only neighbours that were already scanned are queued. Their runs were clamped or
                // cut at the shared border, and they may now see further into this chunk.
                if (key(pos.x() + dx, pos.z() + dz) !in runsByChunk && key(pos.x() + dx, pos.z() + dz) !in scannedEmpty) continue
                enqueue(pos.x() + dx, pos.z() + dz)
            }
        }
        onEvent<ChunkUnloadEvent> { event ->
            val key = key(event.chunk.pos.x(), event.chunk.pos.z())
            runsByChunk.remove(key)
            scannedEmpty.remove(key)
        }
        onEvent<BlockUpdateEvent> { event ->
            val cx = event.pos.x shr 4
            val cz = event.pos.z shr 4
            // Not range-checked here; drain drops chunks that are out of range.
            enqueue(cx, cz)
            // A change on a chunk border can affect a run in the chunk
            // across it.
            val lx = event.pos.x and 15
            val lz = event.pos.z and 15
            if (lx == 0) enqueue(cx - 1, cz)
            if (lx == 15) enqueue(cx + 1, cz)
            if (lz == 0) enqueue(cx, cz - 1)
            if (lz == 15) enqueue(cx, cz + 1)
        }
        onEvent<TickEvent> {
            val player = mc.player ?: return@onEvent
            val chunkX = player.chunkPosition().x()
            val chunkZ = player.chunkPosition().z()
            if (chunkX != lastChunkX || chunkZ != lastChunkZ) {
                lastChunkX = chunkX
                lastChunkZ = chunkZ
                queueAround(chunkX, chunkZ)
            }
            drain()
        }
        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.AFTER_ENTITIES || runsByChunk.isEmpty()) return@onEvent
            val camPos = event.ctx.gameRenderer().mainCamera().position()
            val limit = range.value.toDouble()
            val limitSq = limit * limit
            val shape = BoxStyle.shapeFor(shapeOverride.value)
            val rgb = tunnelColor.value.rgb
            val alpha = tunnelColor.value.a / 255f
            event.ctx.draw {
                for (runs in runsByChunk.values) {
                    var index = 0
                    while (index < runs.size) {
                        val x = runs[index]
                        val y = runs[index + 1]
                        val z = runs[index + 2]
                        val alongX = runs[index + 3] == 0
                        val length = runs[index + 4]
                        index += RUN_INTS
                        // Boxes are two blocks high and one wide, stretched along the run's axis
                        // by its length.
                        val box = if (alongX) {
                            AABB(x.toDouble(), y.toDouble(), z.toDouble(),
                                x + length.toDouble(), y + 2.0, z + 1.0)
                        } else {
                            AABB(x.toDouble(), y.toDouble(), z.toDouble(),
                                x + 1.0, y + 2.0, z + length.toDouble())
                        }
                        // Measured to the box centre, so a long run is kept or dropped as a whole.
                        // Range 64 gives a limit of 4096.
                        val distanceSq = box.center.distanceToSqr(camPos)
                        if (distanceSq > limitSq || !FrustumState.isVisible(box)) continue
                        BoxStyle.draw(
                            this@draw, box, rgb,
                            alpha * BoxStyle.fade(distanceSq, limitSq), shape,
                        )
                    }
                }
            }
        }
    }

    override fun onDisable() = clear()

    override fun onReset(reason: ResetReason) = clear()

    private fun clear() {
        runsByChunk.clear()
        scannedEmpty.clear()
        queue.clear()
        queued.clear()
        queueIndex = 0
        lastChunkX = Int.MIN_VALUE
        lastChunkZ = Int.MIN_VALUE
        level = null
        chunk = null
    }

    /**
     * Converts blocks to chunks with one chunk of slack: Range 64 gives 5, Range 160 gives 11.
     */
    private fun radius(): Int = (range.value shr 4) + 1

    private fun inRange(cx: Int, cz: Int): Boolean {
        val r = radius()
        return abs(cx - lastChunkX) <= r && abs(cz - lastChunkZ) <= r
    }

    private fun queueAround(cx: Int, cz: Int) {
        val r = radius()
        // Anything past a ring of slack is gone: drop it so re-entering
        // range rediscovers it instead of trusting a run from before.
        val keep = r + 1
        val results = runsByChunk.keys.iterator()
        while (results.hasNext()) if (isFar(results.next(), cx, cz, keep)) results.remove()
        val empties = scannedEmpty.iterator()
        while (empties.hasNext()) if (isFar(empties.next(), cx, cz, keep)) empties.remove()
        // Near chunks nothing has touched yet, nearest ring first, so a fresh
        // render distance starts filling in at the player.
        for (ring in 0..r) {
            for (dx in -ring..ring) {
                for (dz in -ring..ring) {
                    // Only the outer square of each ring is visited. With a radius of 5 that is
                    // 121 chunks in all, the player's own chunk first.
                    if (max(abs(dx), abs(dz)) != ring) continue
                    val key = key(cx + dx, cz + dz)
                    if (key in runsByChunk || key in scannedEmpty) continue
                    enqueue(cx + dx, cz + dz)
                }
            }
        }
    }

    private fun isFar(k: Long, cx: Int, cz: Int, keep: Int): Boolean =
        abs(keyX(k) - cx) > keep || abs(keyZ(k) - cz) > keep

    private fun enqueue(cx: Int, cz: Int) {
        if (queued.add(key(cx, cz))) queue.add(key(cx, cz))
    }

    private fun drain() {
        // The list is only emptied once the cursor reaches the end. Until then, entries before the
        // cursor stay in it.
        if (queueIndex >= queue.size) {
            queue.clear()
            queued.clear()
            queueIndex = 0
            return
        }
        val world = mc.level ?: return
        val start = System.nanoTime()
        var scanned = 0
        while (queueIndex < queue.size) {
            // At least one chunk is scanned per tick, however slow it is, so the queue always
            // makes progress.
            if (scanned > 0 && System.nanoTime() - start > SCAN_BUDGET_NANOS) break
            val k = queue.getLong(queueIndex++)
            // Freed here, so a later update can queue this chunk again behind the cursor.
            queued.remove(k)
            val cx = keyX(k)
            val cz = keyZ(k)
            // Followed the player out of range since it was queued.
            if (!inRange(cx, cz)) continue
            // The false flag means an unloaded chunk is skipped, not loaded, and it is not marked
            // as empty.
            val loaded = world.chunkSource.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
            scan(world, loaded)
            scanned++
        }
    }

    /** Rebuild the runs a chunk holds from scratch; empty results clear the chunk out of the map. */
    private fun scan(world: Level, loaded: LevelChunk) {
        level = world
        chunk = loaded
        chunkMinX = loaded.pos.minBlockX
        chunkMinZ = loaded.pos.minBlockZ
        // The section index below counts up from this y.
        minY = loaded.minY
        found.clear()
        val sections = loaded.sections
        val length = minLength.value
        for (index in sections.indices) {
            if (sections[index].hasOnlyAir()) continue
            // Section index times 16 above minY gives the section's lowest block y.
            val baseY = minY + (index shl 4)
            for (y in baseY until baseY + 16) {
                for (local in 0 until 16) {
                    // Each layer is walked as 16 lines along Z, one per local x, and 16 lines
                    // along X, one per local z.
                    scanLine(chunkMinX + local, y, chunkMinZ, alongX = false, length)
                    scanLine(chunkMinX, y, chunkMinZ + local, alongX = true, length)
                }
            }
        }
        val key = key(loaded.pos.x(), loaded.pos.z())
        if (found.isEmpty()) {
            runsByChunk.remove(key)
            scannedEmpty.add(key)
        } else {
            // found is reused for every scan, so its contents are copied out before being stored.
            runsByChunk.put(key, found.toIntArray())
            scannedEmpty.remove(key)
        }
        level = null
        chunk = null
    }

    /**
     * Walk one line of floor positions and cut out the runs that qualify.
     * A run is kept only when its whole length qualifies.
     */
    private fun scanLine(startX: Int, y: Int, startZ: Int, alongX: Boolean, length: Int) {
        // Grow the walk past the chunk by a run, so a line crossing a border
        // is still judged whole instead of truncated to the chunk.
        val reach = length - 1
        var runStart = Int.MIN_VALUE
        // Steps run from one run length before the chunk to one past the same margin after it. The
        // last step is forced closed, so a run still open at the far edge gets recorded. With Min
        // Length 5: steps -4..20, and step 20 is never probed.
        for (step in -reach..15 + reach + 1) {
            val open = step <= 15 + reach && isCorridor(
                if (alongX) startX + step else startX, y,
                if (alongX) startZ else startZ + step, alongX,
            )
            if (open) {
                if (runStart == Int.MIN_VALUE) runStart = step
                continue
            }
            if (runStart != Int.MIN_VALUE) {
                val runEnd = step - 1
                if (runEnd - runStart + 1 >= length) {
                    // Clamp to the chunk: a run shared with a neighbour is
                    // marked once from here and once from next door.
                    val from = max(runStart, 0)
                    val to = min(runEnd, 15)
                    // A run lying wholly next door, such as steps -4..-1, clamps to from 0 and to
                    // -1 and is left to that chunk's own scan.
                    if (from <= to) {
                        found.add(if (alongX) startX + from else startX)
                        found.add(y)
                        found.add(if (alongX) startZ else startZ + from)
                        // 0 marks a run along X and 1 a run along Z; rendering reads it back the
                        // same way.
                        found.add(if (alongX) 0 else 1)
                        found.add(to - from + 1)
                    }
                }
                runStart = Int.MIN_VALUE
            }
        }
    }

    private fun isCorridor(x: Int, y: Int, z: Int, alongX: Boolean): Boolean {
        // An air column with a solid floor and ceiling, walled on the sides.
        if (!state(x, y, z).isAir || !state(x, y + 1, z).isAir) return false
        if (!solid(x, y - 1, z) || !solid(x, y + 2, z)) return false
        // The walls lie across the axis: a run along X is walled at z±1, and a run along Z at x±1.
        val wx = if (alongX) 0 else 1
        val wz = if (alongX) 1 else 0
        return solid(x - wx, y, z - wz) && solid(x + wx, y, z + wz)
            && solid(x - wx, y + 1, z - wz) && solid(x + wx, y + 1, z + wz)
    }

    private fun solid(x: Int, y: Int, z: Int): Boolean = state(x, y, z).isSolidRender

    private fun state(x: Int, y: Int, z: Int): BlockState {
        val current = chunk!!
        val lx = x - chunkMinX
        val lz = z - chunkMinZ
        // Runs cross chunk borders by design, but the interior is the common case.
        if (lx in 0..15 && lz in 0..15) {
            // For y below minY this index goes negative, hence the y check. Anything outside this
            // chunk's columns or sections is read through the level, using the shared probe.
            val index = (y - minY) shr 4
            val sections = current.sections
            if (y >= minY && index < sections.size) return sections[index].getBlockState(lx, y and 15, lz)
        }
        return level!!.getBlockState(probe.set(x, y, z))
    }

    /**
     * Chunk x goes in the high 32 bits and chunk z in the low 32. Masking z keeps a negative z
     * from filling the high half with sign bits: key(1, -2) = 0x00000001_FFFFFFFE.
     */
    private fun key(cx: Int, cz: Int): Long = (cx.toLong() shl 32) or (cz.toLong() and 0xffffffffL)

    private fun keyX(k: Long): Int = (k shr 32).toInt()

    private fun keyZ(k: Long): Int = k.toInt()

    private companion object {
        /** Ints per stored run: start x/y/z, axis, block length. */
        const val RUN_INTS = 5
        const val AXIS_X = 0
        const val AXIS_Z = 1

        /** Time a tick may spend scanning queued chunks once one has been scanned. */
        const val SCAN_BUDGET_NANOS = 3_000_000L

        val NEIGHBOURS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    }
}
