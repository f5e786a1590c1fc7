/*
 * Finds corridors one block wide and two tall, with solid floor, ceiling and side walls, in loaded
 * chunks around the player, and draws a box over each straight run long enough to count. Chunks
 * enter a deduplicated queue when the player changes chunk, when a chunk loads and when a block
 * changes. onPlayerTick drains that queue under a time budget, and scanChunk stores each chunk's
 * runs as a flat int array or marks the chunk empty. onRenderWorld reads only those cached arrays,
 * so drawing never touches blocks. Clearing the caches forces every chunk in range to be scanned
 * again.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockStateChangeEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.ChunkUnloadEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxRenderer
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.AABB

class TunnelMarker : Module("Tunnels", "Marks 1x2 tunnels dug by players", ModuleCategory.RENDER) {
    private val rangeSetting = intSetting("Range", "How far to look, in blocks", 64, 16, 160)
    private val minLengthSetting = intSetting("Min Length", "Shortest straight run that counts as a tunnel", DEFAULT_MIN_LENGTH, 3, 16)
    private val shapeSetting = enumSetting("Shape", BoxRenderer.modeOptions, 0, "Shape for these boxes, or the client's own")
    private val colorSetting = colorSetting("Color", null, ModColor(255, 170, 40, 200))

    /**
     * Scan results keyed by packChunk, five ints per tunnel in the layout given at scanChunk.
     * scanChunk keeps each chunk in at most one of this map and emptyChunks, and being in either
     * means the chunk counts as scanned.
     */
    private val tunnelsByChunk = Long2ObjectOpenHashMap<IntArray>()
    private val emptyChunks = LongOpenHashSet()
    /**
     * Chunk keys waiting to be scanned, in order. pendingIndex is the next entry to read, and read
     * entries stay in the list until processQueue finds it fully read and clears it.
     */
    private val pendingChunks = LongArrayList()
    /**
     * Holds the keys still waiting in pendingChunks, so queueChunk adds a chunk at most once while
     * it waits.
     */
    private val queuedChunks = LongOpenHashSet()
    private var pendingIndex = 0
    /**
     * Player chunk at the last refresh. Int.MIN_VALUE means none yet, so the next onPlayerTick
     * calls refreshAround.
     */
    private var lastChunkX = Int.MIN_VALUE
    private var lastChunkZ = Int.MIN_VALUE

    override fun onLoad() {
        // The block clears the results and resets lastChunkX. The next onPlayerTick then sees a
        // new chunk, and refreshAround queues every chunk in range to be scanned with the current
        // minimum length.
        bindVisibility(minLengthSetting) {
            tunnelsByChunk.clear()
            emptyChunks.clear()
            lastChunkX = Int.MIN_VALUE
        }
    }

    override fun onEnable() {
        clearCaches()
        onEvent<ChunkLoadEvent> { onChunkLoad(it) }
        onEvent<ChunkUnloadEvent> { onChunkUnload(it) }
        onEvent<BlockStateChangeEvent> { onBlockUpdate(it) }
        onEvent<MinecraftStopEvent> { onPlayerTick(it) }
        onEvent<WorldRenderEvent> { onRenderWorld(it) }
    }

    override fun onDisable() {
        clearCaches()
    }

    override fun handleEvent(event: GameEventType) {
        clearCaches()
    }

    private fun clearCaches() {
        tunnelsByChunk.clear()
        emptyChunks.clear()
        queuedChunks.clear()
        pendingChunks.clear()
        pendingIndex = 0
        lastChunkX = Int.MIN_VALUE
        lastChunkZ = Int.MIN_VALUE
        level = null
        chunk = null
    }

    /**
     * The block range divided by 16, plus one. Any point within range of anywhere in the center
     * chunk then falls inside the square. Range 64 gives 5, an 11 by 11 square.
     */
    private fun chunkRadius(): Int = (rangeSetting.value shr 4) + 1

    private fun isNearCenter(chunkX: Int, chunkZ: Int): Boolean {
        val radius = chunkRadius()
        return abs(chunkX - lastChunkX) <= radius && abs(chunkZ - lastChunkZ) <= radius
    }

    /**
     * Drops results more than radius + 1 chunks away. The one-chunk margin keeps a chunk just left
     * cached if the player steps back. It then queues each unscanned chunk in square rings of
     * growing distance, so the nearest go first. Ring d has 8d chunks, so radius 5 ends with a
     * ring of 40.
     */
    private fun refreshAround(centerX: Int, centerZ: Int) {
        val radius = chunkRadius()
        val dropRadius = radius + 1
        val loadedIter = tunnelsByChunk.keys.iterator()
        while (loadedIter.hasNext()) {
            if (isOutsideRadius(loadedIter.nextLong(), centerX, centerZ, dropRadius)) loadedIter.remove()
        }
        val emptyIter = emptyChunks.iterator()
        while (emptyIter.hasNext()) {
            if (isOutsideRadius(emptyIter.nextLong(), centerX, centerZ, dropRadius)) emptyIter.remove()
        }

        for (distance in 0..radius) {
            for (dx in -distance..distance) for (dz in -distance..distance) {
                // Only cells whose larger offset equals distance lie on this ring; the inner cells
                // were handled at smaller distances.
                if (max(abs(dx), abs(dz)) != distance) continue
                val key = packChunk(centerX + dx, centerZ + dz)
                if (tunnelsByChunk.containsKey(key) || emptyChunks.contains(key)) continue
                queueChunk(centerX + dx, centerZ + dz)
            }
        }
    }

    private fun isOutsideRadius(key: Long, centerX: Int, centerZ: Int, radius: Int): Boolean =
        abs(unpackX(key) - centerX) > radius || abs(unpackZ(key) - centerZ) > radius

    private fun queueChunk(chunkX: Int, chunkZ: Int) {
        val key = packChunk(chunkX, chunkZ)
        if (queuedChunks.add(key)) pendingChunks.add(key)
    }

    /**
     * Keeps scanning until the budget runs out, but always completes at least one scan per call so
     * the queue moves forward. Keys out of range, or chunks the client does not hold at FULL
     * status, are skipped without counting as scans. getChunk is passed false, so it never loads a
     * chunk.
     */
    private fun processQueue() {
        // Once every entry has been read, the list and set are reset here instead of being shrunk
        // per entry.
        if (pendingIndex >= pendingChunks.size) {
            pendingChunks.clear()
            queuedChunks.clear()
            pendingIndex = 0
            return
        }

        val currentLevel = mc.level ?: return
        val startNanos = System.nanoTime()
        var scanned = 0
        while (pendingIndex < pendingChunks.size && (scanned <= 0 || System.nanoTime() - startNanos <= BUDGET_NANOS)) {
            val key = pendingChunks.getLong(pendingIndex++)
            // Removed from the set as it is taken, so a later block change can queue the chunk
            // again.
            queuedChunks.remove(key)
            val chunkX = unpackX(key)
            val chunkZ = unpackZ(key)
            if (!isNearCenter(chunkX, chunkZ)) continue
            val loadedChunk = currentLevel.chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) ?: continue
            scanChunk(currentLevel, loadedChunk)
            scanned++
        }
    }

    /**
     * Scratch state for the scan in progress, set at the start of scanChunk and nulled at its end.
     * getBlockStateAt reads level and chunk with !!, so it only works during a scan.
     */
    private var level: Level? = null
    private var chunk: LevelChunk? = null
    private var chunkMinX = 0
    private var chunkMinZ = 0
    private var minY = 0
    /**
     * One mutable position reused for every level lookup in getBlockStateAt.
     */
    private val cursor = BlockPos.MutableBlockPos()
    /**
     * Collects the current chunk's entries. toIntArray copies them into tunnelsByChunk, so
     * clearing the buffer for the next scan leaves stored results intact.
     */
    private val tunnelBuffer = IntArrayList()

    // layout: [x, y, z, onXAxis(0 = X, 1 = Z), runLength] per tunnel
    private fun scanChunk(scanLevel: Level, scanChunk: LevelChunk) {
        level = scanLevel
        chunk = scanChunk
        chunkMinX = scanChunk.pos.minBlockX
        chunkMinZ = scanChunk.pos.minBlockZ
        minY = scanChunk.minY
        tunnelBuffer.clear()

        val sections = scanChunk.sections
        val minLength = minLengthSetting.value
        for (index in sections.indices) {
            // An in-chunk tunnel cell needs at least one side wall inside this chunk at its own
            // height, so an all-air section can hold none.
            if (sections[index].hasOnlyAir()) continue
            val sectionMinY = minY + (index shl 4)
            for (y in sectionMinY until sectionMinY + 16) {
                // Each height scans 16 lines along Z, one per x column, and 16 along X, one per z
                // row. tick is that column or row.
                for (tick in 0 until 16) {
                    scanLine(chunkMinX + tick, y, chunkMinZ, false, minLength)
                    scanLine(chunkMinX, y, chunkMinZ + tick, true, minLength)
                }
            }
        }

        val key = packChunk(scanChunk.pos.x, scanChunk.pos.z)
        // An empty result still marks the chunk as scanned, so refreshAround does not queue it
        // again.
        if (tunnelBuffer.isEmpty()) {
            tunnelsByChunk.remove(key)
            emptyChunks.add(key)
        } else {
            tunnelsByChunk[key] = tunnelBuffer.toIntArray()
            emptyChunks.remove(key)
        }
        level = null
        chunk = null
    }

    /**
     * Tests offsets from -(minLength-1) to 14+minLength, which is minLength-1 cells past each
     * chunk edge. That is enough to tell whether any run touching the chunk reaches minLength. The
     * last offset is never tested, so it closes any run still open at the end.
     */
    private fun scanLine(startX: Int, y: Int, startZ: Int, movingAlongX: Boolean, minLength: Int) {
        var runStart = Int.MIN_VALUE
        for (tick in (-minLength + 1)..(15 + minLength)) {
            if (tick <= 15 + minLength - 1 && isTunnelAt(if (movingAlongX) startX + tick else startX, y, if (movingAlongX) startZ else startZ + tick, movingAlongX)) {
                if (runStart == Int.MIN_VALUE) runStart = tick
                continue
            }
            if (runStart == Int.MIN_VALUE) continue
            val runEnd = tick - 1
            // With minLength 5, a run from -3 to 2 has length 6. It is stored clamped to 0..2,
            // with length 3.
            if (runEnd - runStart + 1 >= minLength) {
                // clamp to the chunk being processed so chunk-boundary tunnels are emitted by exactly one chunk
                val clampedStart = max(runStart, 0)
                val clampedEnd = min(runEnd, 15)
                if (clampedStart <= clampedEnd) {
                    tunnelBuffer.add(if (movingAlongX) startX + clampedStart else startX)
                    tunnelBuffer.add(y)
                    tunnelBuffer.add(if (movingAlongX) startZ else startZ + clampedStart)
                    tunnelBuffer.add(if (movingAlongX) 0 else 1)
                    tunnelBuffer.add(clampedEnd - clampedStart + 1)
                }
            }
            runStart = Int.MIN_VALUE
        }
    }

    /**
     * True when this cell and the one above are air, the cells below and above that pair pass
     * isSolidRender, and so do both side walls at both heights. The walls lie along Z when moving
     * along X, and along X otherwise.
     */
    private fun isTunnelAt(baseX: Int, y: Int, baseZ: Int, movingAlongX: Boolean): Boolean {
        val x = baseX
        val z = baseZ
        if (!getBlockStateAt(x, y, z).isAir) return false
        if (!getBlockStateAt(x, y + 1, z).isAir) return false
        if (!isSolidRenderAt(x, y - 1, z)) return false
        if (!isSolidRenderAt(x, y + 2, z)) return false
        val deltaX = if (movingAlongX) 0 else 1
        val deltaZ = if (movingAlongX) 1 else 0
        if (!isSolidRenderAt(x - deltaX, y, z - deltaZ) || !isSolidRenderAt(x + deltaX, y, z + deltaZ)) return false
        if (!isSolidRenderAt(x - deltaX, y + 1, z - deltaZ) || !isSolidRenderAt(x + deltaX, y + 1, z + deltaZ)) return false
        return true
    }

    private fun isSolidRenderAt(x: Int, y: Int, z: Int): Boolean =
        getBlockStateAt(x, y, z).isSolidRender

    /**
     * Reads straight from the chunk's sections when the position is inside this chunk and its
     * height range, and asks the level otherwise, which covers neighbor chunks. y - minY shr 4
     * means (y - minY) shr 4, because shr binds looser than minus. With minY -64, y -60 maps to
     * section 0 at local height 4.
     */
    private fun getBlockStateAt(x: Int, y: Int, z: Int): BlockState {
        val currentChunk = chunk!!
        val localX = x - chunkMinX
        val localZ = z - chunkMinZ
        if (localX in 0..15 && localZ in 0..15) {
            val sectionY = y - minY shr 4
            val sections = currentChunk.sections
            if (y >= minY && sectionY < sections.size) return sections[sectionY].getBlockState(localX, y and 15, localZ)
        }
        return level!!.getBlockState(cursor.set(x, y, z))
    }

    /**
     * X goes in the high 32 bits and Z in the low 32. Masking Z keeps a negative Z from
     * sign-extending over X, so (-1, -2) comes back whole through unpackX and unpackZ.
     */
    private fun packChunk(chunkX: Int, chunkZ: Int): Long =
        (chunkX.toLong() shl 32) or (chunkZ.toLong() and 0xFFFFFFFFL)

    private fun unpackX(key: Long): Int = (key shr 32).toInt()

    private fun unpackZ(key: Long): Int = key.toInt()

    /**
     * A new chunk in range is queued, along with its cached orthogonal neighbors, because their
     * scans read blocks across the shared border.
     */
    private fun onChunkLoad(event: ChunkLoadEvent) {
        val pos = event.chunk.pos
        if (!isNearCenter(pos.x, pos.z)) return
        queueChunk(pos.x, pos.z)
        for ((dx, dz) in DIRECTIONS) {
            if (tunnelsByChunk.containsKey(packChunk(pos.x + dx, pos.z + dz)) ||
                emptyChunks.contains(packChunk(pos.x + dx, pos.z + dz))
            ) {
                queueChunk(pos.x + dx, pos.z + dz)
            }
        }
    }

    /**
     * Results are dropped without requeueing. A later load queues the chunk again if it is then in
     * range.
     */
    private fun onChunkUnload(event: ChunkUnloadEvent) {
        val key = packChunk(event.chunk.pos.x, event.chunk.pos.z)
        tunnelsByChunk.remove(key)
        emptyChunks.remove(key)
    }

    /**
     * There is no range check here, because processQueue discards keys out of range. shr 4 and
     * "and 15" round down for negatives, so x -1 is chunk -1, local 15. A block in an outermost
     * column or row also queues the chunk on that side.
     */
    private fun onBlockUpdate(event: BlockStateChangeEvent) {
        val chunkX = event.pos.x shr 4
        val chunkZ = event.pos.z shr 4
        queueChunk(chunkX, chunkZ)

        val localX = event.pos.x and 15
        val localZ = event.pos.z and 15
        if (localX == 0) queueChunk(chunkX - 1, chunkZ)
        if (localX == 15) queueChunk(chunkX + 1, chunkZ)
        if (localZ == 0) queueChunk(chunkX, chunkZ - 1)
        if (localZ == 15) queueChunk(chunkX, chunkZ + 1)
    }

    /**
     * refreshAround runs only when the player's chunk changes. processQueue runs on every call.
     */
    private fun onPlayerTick(event: MinecraftStopEvent) {
        val player = mc.player ?: return
        val chunkX = player.chunkPosition().x
        val chunkZ = player.chunkPosition().z
        if (chunkX != lastChunkX || chunkZ != lastChunkZ) {
            lastChunkX = chunkX
            lastChunkZ = chunkZ
            refreshAround(chunkX, chunkZ)
        }
        processQueue()
    }

    /**
     * Each five-int entry becomes a box one block wide and two tall, stretched by its length along
     * its axis. For example, [10, 64, -3, 0, 4] spans (10, 64, -3) to (14, 66, -2). Boxes whose
     * center is farther than the range from the camera, or outside the frustum, are skipped.
     * chunkRadius covers more than the range, so some cached tunnels are dropped here.
     */
    private fun onRenderWorld(event: WorldRenderEvent) {
        if (event.pipeline != RenderPhase.AFTER_ENTITIES || tunnelsByChunk.isEmpty()) return
        val cameraPos = event.context.gameRenderer().mainCamera().position()
        val maxDistance = rangeSetting.value.toDouble()
        val maxDistanceSq = maxDistance * maxDistance
        val shape = BoxRenderer.getModeByIndex(shapeSetting.value)
        val color = colorSetting.computeColor().rgb
        // Alpha is kept separately as 0 to 1 and scaled for each box by
        // BoxRenderer.getDistanceFade.
        val alpha = colorSetting.computeColor().alpha / 255.0f

        event.context.submit {
            for (tunnels in tunnelsByChunk.values) {
                var index = 0
                while (index < tunnels.size) {
                    val x = tunnels[index++]
                    val y = tunnels[index++]
                    val z = tunnels[index++]
                    val onXAxis = tunnels[index++] == 0
                    val length = tunnels[index++]
                    val box = if (onXAxis) {
                        AABB(x.toDouble(), y.toDouble(), z.toDouble(), (x + length).toDouble(), (y + 2).toDouble(), (z + 1).toDouble())
                    } else {
                        AABB(x.toDouble(), y.toDouble(), z.toDouble(), (x + 1).toDouble(), (y + 2).toDouble(), (z + length).toDouble())
                    }
                    val distanceSq = box.center.distanceToSqr(cameraPos)
                    if (distanceSq > maxDistanceSq || !FrustumHolder.isBoxVisible(box)) continue
                    BoxRenderer.renderBox(it, box, color, alpha * BoxRenderer.getDistanceFade(distanceSq, maxDistanceSq), shape)
                }
            }
        }
    }

    private companion object {
        const val DIRECTION_X = 0
        const val DIRECTION_Z = 1
        const val DEFAULT_MIN_LENGTH = 5
        const val BUDGET_NANOS = 3_000_000L // 3ms of scanning per player tick
        /**
         * The four orthogonal chunk offsets used by onChunkLoad.
         */
        val DIRECTIONS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    }
}
