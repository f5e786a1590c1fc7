package dev.delicate.module.modules.render

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.BlockUpdateEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.ChunkUnloadEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EntityListSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.BoxStyle
import dev.delicate.render.FrustumState
import dev.delicate.render.LineBufferCache
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.render.drawNoBob
import dev.delicate.render.search.SearchChunk
import dev.delicate.render.search.SearchOutline

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet

import java.util.Arrays

import kotlin.math.sqrt

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.ChestBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.ChestType
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

import org.joml.Vector3f

/**
 * Highlights the chosen blocks in loaded chunks with merged outline segments, culled per chunk
 * by distance and against the view frustum.
 * Chunks are scanned as they load and kept up to date from block updates; scanning and outline
 * rebuilding are spread over ticks within a time budget (see [dev.delicate.render.search.SearchChunk]).
 */
class Search : Module(
    "Search",
    "Highlights specific blocks in render distance",
    Category.RENDER,
    0
) {

    val page: EnumSetting = pages(arrayOf(PAGE_GENERAL, PAGE_STRUCTURES))

    val outlineColor: ColorSetting = color("Color", defaultValue = ModColor(255, 0, 255, 200)).on(page, PAGE_GENERAL)
    val range: IntSetting = int_("Range", "Max distance to highlight", 1024, 16, 8192).on(page, PAGE_GENERAL)
    val maxBoxes: IntSetting = int_("Max Boxes", "Cap on blocks drawn per frame", 80000, 500, 160000).on(page, PAGE_GENERAL)

    private val tracers = bool(
        "Tracers",
        "Lines from the crosshair to the nearest clusters of found blocks, one per chunk",
        false
    ).on(page, PAGE_GENERAL)
    private val maxTracers = int_("Max Tracers", "How many clusters get a line, nearest first", 8, 1, 64).on(page, PAGE_GENERAL) { tracers.value }
    private val tracerColor = color("Tracer Color", defaultValue = ModColor(255, 0, 255, 160))
        .on(page, PAGE_GENERAL) { tracers.value }

    private val notify = bool(
        "Notify",
        "Say in chat when a newly loaded chunk holds a searched block",
        false
    ).on(page, PAGE_GENERAL)
    private val sound = bool("Sound", "Play a chime with each notification", true)
        .on(page, PAGE_GENERAL) { notify.value || announce.value }

    /**
     * Keeps the result clean of structure loot: single chests sitting where the game
     * generates them (on or beside mossy cobblestone, fortress and bastion blocks,
     * trial chambers, ancient cities and end cities) are not recorded at all.
     * Only single chests are considered.
     */
    private val ignoreNatural = bool(
        "Ignore Natural",
        "Skip single chests sitting where structures generate them: fortresses, bastions, dungeons, trial chambers, ancient cities and end cities. For finding stashes",
        false
    ).on(page, PAGE_STRUCTURES.let { PAGE_GENERAL })

    /**
     * One toggle per known structure. Enabling one adds its signature blocks to the search
     * on top of [blocks], and each structure is noted (and announced) where it first turns up.
     */
    private val presets = STRUCTURES.map {
        bool(it.name, it.description, false).on(page, PAGE_STRUCTURES)
    }
    private val announce = bool(
        "Announce",
        "Say in chat where each structure is the first time it turns up",
        true
    ).on(page, PAGE_STRUCTURES)

    /**
     * The search list. Each entry is a block id like `minecraft:diamond_ore`.
     */
    val blocks: EntityListSetting = blocks("Blocks", "The blocks to find").on(page, PAGE_GENERAL)

    /**
     * Searched blocks per chunk, with the merged outline segments built from them (see
     * [dev.delicate.render.search.SearchChunk] and [dev.delicate.render.search.SearchOutline]).
     */
    private val foundByChunk = Long2ObjectOpenHashMap<SearchChunk>()
    /**
     * The outline reads and rebuilds entries in the same map this module fills.
     */
    private val outline = SearchOutline(foundByChunk)

    // Scratch collections reused every frame so the render hot path allocates nothing.
    private val visibleChunks = LongArrayList(256)
    private val visibleScratch = LongArrayList(256)
    private val sortScratch = LongArrayList(256)

    /** Chunks seen loading but not yet scanned. Scanning trails loading time-sliced, not in-step, so scanning the chunks a freshly cached world streams in cannot stall the thread that loads them. */
    private val scanQueue = LongArrayList(512)
    private val scanQueued = LongOpenHashSet(512)
    private var scanIndex = 0

    /** Camera position of the last render pass, handed to the cached draw. */
    private var bufferedCamPos: Vec3 = Vec3.ZERO
    private var buffersActive = false
    private var uploadedColor = -1

    /** Chunks whose next scan stays out of chat: the ones queued by [rescanAll]. */
    private val silentScans = LongOpenHashSet()
    private var lastNotify = 0L
    private var pendingBlocks = 0
    private var pendingChunks = 0
    private var pendingNearest: BlockPos? = null
    /**
     * Double.MAX_VALUE means nothing is pending, so the first chunk always becomes the nearest.
     */
    private var pendingNearestSq = Double.MAX_VALUE
    private val tracerOrder = LongArrayList()
    private val tracerKeys = LongArrayList()

    private var cachedTargets: Set<Block> = emptySet()
    private var cachedTargetsKey = 0
    private var cachedTargetsValid = false
    private var presetMask = 0

    /**
     * Searched linearly by noteStructure. It is cleared only on reset.
     */
    private val announced = ArrayList<Pair<Structure, BlockPos>>()

    override fun onRegister() {
        // Any change to the block list clears the results and scans everything again.
        watch(blocks) { rescanAll() }
    }

    override fun onEnable() {
        EventBus.on<ChunkLoadEvent>(this) { event ->
            if (hasTargets()) enqueueScan(SearchChunk.key(event.chunk.pos.x(), event.chunk.pos.z()))
        }

        EventBus.on<BlockUpdateEvent>(this) { event -> onBlockUpdate(event.pos, event.state) }

        EventBus.on<ChunkUnloadEvent>(this) { event ->
            val pos = event.chunk.pos
            val key = SearchChunk.key(pos.x(), pos.z())
            // Dropping the entry, the queued flag and the cached buffer together keeps the three
            // in step. Neighbours are marked dirty because their border segments were built while
            // this chunk's blocks were present.
            foundByChunk.remove(key)
            scanQueued.remove(key)
            LineBufferCache.free(key)
            markNeighboursDirty(pos.x(), pos.z())
        }

        EventBus.on<TickEvent>(this) {
            // A preset switch changes the target set, so everything is scanned again.
            val mask = currentPresetMask()
            if (mask != presetMask) {
                presetMask = mask
                rescanAll()
            }
            // Order matters. syncBufferState marks chunks dirty before rebuildDirty runs, and
            // scanning marks neighbours dirty before it, so both are rebuilt in the same tick.
            syncBufferState()
            drainScans()
            rebuildDirty()
            flushNotifications()
        }

        EventBus.on<RenderWorldEvent>(this) { event ->
            // Only the after-entities pass.
            if (event.phase != RenderPhase.AFTER_ENTITIES) return@on
            if (foundByChunk.isEmpty()) return@on
            val world = mc.level ?: return@on

            val camera = event.ctx.gameRenderer().mainCamera()
            val camPos = camera.position()
            val maxDist = range.value.toDouble()
            val maxDistSq = maxDist * maxDist
            val color = outlineColor.value
            // A segment can be in range while its chunk's centre is not, so the chunk test is widened by about half the chunk's diagonal.
            val chunkCullDist = maxDist + CHUNK_DIAGONAL
            val chunkCullDistSq = chunkCullDist * chunkCullDist
            // Found blocks sit inside their chunk's column range, so the chunk's height span stands in for every block: one frustum test per chunk then keeps all of them or none.
            val minHeight = world.minY.toDouble()
            val maxHeight = minHeight + world.height

            // The budget is counted per drawn segment, not per block.
            var budget = maxBoxes.value

            visibleScratch.clear()
            val chunkIter = foundByChunk.long2ObjectEntrySet().fastIterator()
            while (chunkIter.hasNext()) {
                val chunkEntry = chunkIter.next()
                val data = chunkEntry.value
                // Chunks without built segments have nothing to draw.
                if (data.segCount == 0) continue
                val chunkKey = chunkEntry.longKey
                // Chunk key layout as read here: chunk x in the high 32 bits, chunk z in the low
                // 32 bits (toInt() keeps the low half).
                val cx = (chunkKey shr 32).toInt()
                val cz = chunkKey.toInt()

                // Chunk centre in block coordinates is cx * 16 + 8. For example, cx = -2 gives -32
                // + 8 = -24.
                val dx = (cx shl 4) + 8.0 - camPos.x
                val dz = (cz shl 4) + 8.0 - camPos.z
                if (dx * dx + dz * dz > chunkCullDistSq) continue

                val minBlockX = (cx shl 4).toDouble()
                val minBlockZ = (cz shl 4).toDouble()
                if (!FrustumState.isVisible(
                        AABB(
                            minBlockX, minHeight, minBlockZ,
                            minBlockX + 16, maxHeight, minBlockZ + 16
                        )
                    )
                ) continue
                visibleScratch.add(chunkKey)
            }

            visibleChunks.clear()
            // visibleChunks was cleared just above, before this early return, so drawBuffered sees
            // an empty list instead of the last frame's.
            if (visibleScratch.isEmpty()) return@on

            // Draw closest first so the `maxBoxes` budget cuts off the far chunks rather than the near ones visible over them.
            sortNearestFirst(camPos)

            if (tracers.value) drawTracers(event)

            bufferedCamPos = camPos
            // The cached buffers are drawn through [drawBuffered]; only without them are the segments walked here.
            if (useBuffers()) return@on

            val lineWidth = BoxStyle.lineWidth()
            event.ctx.draw {
                for (i in 0 until visibleChunks.size) {
                    if (budget <= 0) break
                    val chunkData = foundByChunk.get(visibleChunks.getLong(i)) ?: continue
                    val segs = chunkData.segments
                    // Each segment takes four ints: x, y, z and the packed axis/length word.
                    val segEnd = chunkData.segCount * 4
                    var off = 0
                    while (off < segEnd && budget > 0) {
                        val px = segs[off]
                        val py = segs[off + 1]
                        val pz = segs[off + 2]
                        val packed = segs[off + 3]
                        off += 4
                        // Packed segment word: the top 8 bits hold the axis (0 = x, 1 = y, 2 = z,
                        // as the `when` below reads them) and the low 24 bits hold the length in
                        // blocks.
                        val axis = packed ushr 24
                        val len = packed and 0xFFFFFF
                        // Distance is measured from the segment's middle.
                        val half = len * 0.5
                        val mx = px + if (axis == 0) half else 0.0
                        val my = py + if (axis == 1) half else 0.0
                        val mz = pz + if (axis == 2) half else 0.0
                        val sdx = mx - camPos.x
                        val sdy = my - camPos.y
                        val sdz = mz - camPos.z
                        // Out-of-range segments are skipped before `budget--`, so they do not use
                        // up the maxBoxes budget.
                        if (sdx * sdx + sdy * sdy + sdz * sdz > maxDistSq) continue

                        val minX = px.toDouble()
                        val minY = py.toDouble()
                        val minZ = pz.toDouble()
                        val maxX = minX + if (axis == 0) len else 0
                        val maxY = minY + if (axis == 1) len else 0
                        val maxZ = minZ + if (axis == 2) len else 0
                        when (axis) {
                            0 -> lineWithNormal(minX, minY, minZ, maxX, minY, minZ, 1f, 0f, 0f, color, lineWidth)
                            1 -> lineWithNormal(minX, minY, minZ, minX, maxY, minZ, 0f, 1f, 0f, color, lineWidth)
                            else -> lineWithNormal(minX, minY, minZ, minX, minY, maxZ, 0f, 0f, 1f, color, lineWidth)
                        }
                        budget--
                    }
                }
            }
        }

        // presetMask is set before rescanAll because hasTargets and resolveTargets read it.
        // Setting it first also keeps the first tick from seeing a changed mask and rescanning a
        // second time.
        presetMask = currentPresetMask()
        rescanAll()
    }

    /** Bit `i` is set when structure `i` is on; [IGNORE_NATURAL_BIT] marks the loot filter. */
    private fun currentPresetMask(): Int {
        var mask = 0
        // STRUCTURES fills bits 0 to 7. IGNORE_NATURAL_BIT sits far above them.
        presets.forEachIndexed { i, setting -> if (setting.value) mask = mask or (1 shl i) }
        if (ignoreNatural.value) mask = mask or IGNORE_NATURAL_BIT
        return mask
    }

    /**
     * `and` binds tighter than `!=`, so this reads (presetMask without the loot-filter bit) != 0.
     * Ignore Natural on its own never counts as a target; only a block list entry or a structure
     * toggle does.
     */
    private fun hasTargets() = blocks.value.isNotEmpty() || presetMask and IGNORE_NATURAL_BIT.inv() != 0

    /**
     * Whether `pos` is a single chest that looks generated by a structure. The block it
     * sits on and the horizontal blocks beside it are checked against each structure's
     * building blocks, per dimension.
     */
    private fun naturalChest(level: Level, pos: BlockPos, state: net.minecraft.world.level.block.state.BlockState): Boolean {
        if (!state.`is`(Blocks.CHEST) && !state.`is`(Blocks.TRAPPED_CHEST)) return false
        // Double chests are never filtered out.
        if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) return false

        val under = level.getBlockState(pos.below()).block
        val beside = Direction.Plane.HORIZONTAL.map { level.getBlockState(pos.relative(it)).block }
        val key = level.dimension()

        return when (key) {
            Level.NETHER -> under in NETHER_STRUCTURE || beside.any { it in NETHER_STRUCTURE }
            Level.END -> under in END_CITY || beside.any { it in END_CITY }
            else -> {
                // Dungeons: mossy cobblestone under or beside the chest.
                if (under == Blocks.MOSSY_COBBLESTONE || beside.any { it == Blocks.MOSSY_COBBLESTONE }) return true
                // Trial chamber building blocks only count at or below TRIAL_CHAMBER_TOP.
                if (pos.y <= TRIAL_CHAMBER_TOP && (under in TRIAL_CHAMBER || beside.any { it in TRIAL_CHAMBER })) return true
                // Ancient city blocks only count below y = 0.
                pos.y < 0 && (under in ANCIENT_CITY || beside.any { it in ANCIENT_CITY })
            }
        }
    }

    /**
     * Records a structure found at `pos` and announces it, unless the same structure was
     * already noted within [Structure.spacing] blocks of it.
     */
    private fun noteStructure(structure: Structure, pos: BlockPos) {
        // The spacing is compared squared against distSqr. For a fortress that is 160² = 25600.
        if (announced.any { it.first == structure && it.second.distSqr(pos) < structure.spacing * structure.spacing }) return

        announced += structure to pos
        if (!announce.value) return

        val player = mc.player
        // Whole metres, truncated. The suffix is left out when there is no player.
        val where = player?.let { " §7(" + sqrt(it.distanceToSqr(Vec3.atCenterOf(pos))).toInt() + "m)" } ?: ""
        CommandManager.chat("§dSearch §7found §f${structure.label} §7at §f${pos.x} ${pos.y} ${pos.z}$where")
        if (sound.value) player?.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.6f)
    }

    /**
     * One line per cached cluster straight from the camera, capped at [maxTracers] so a
     * wide search cannot turn the view into a web. Each cluster is reduced to the average
     * position of its blocks, from the sums and count the chunk data already keeps.
     */
    private fun drawTracers(event: RenderWorldEvent) {
        val camera = event.ctx.gameRenderer().mainCamera()
        val camPos = camera.position()
        val maxDist = range.value.toDouble()

        // packed key with the distance in the high bits, so a plain sort is distance order
        tracerOrder.clear()
        tracerKeys.clear()
        val chunkIter = foundByChunk.long2ObjectEntrySet().fastIterator()
        while (chunkIter.hasNext()) {
            val chunkEntry = chunkIter.next()
            val data = chunkEntry.value
            if (data.count <= 0) continue
            // The average block corner plus 0.5 gives the centre of the average block position.
            val tx = data.sumX.toDouble() / data.count + 0.5
            val ty = data.sumY.toDouble() / data.count + 0.5
            val tz = data.sumZ.toDouble() / data.count + 0.5
            val dx = tx - camPos.x
            val dy = ty - camPos.y
            val dz = tz - camPos.z
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            if (dist > maxDist) continue
            val index = tracerKeys.size
            tracerKeys.add(chunkEntry.longKey)
            // Sort key: whole-block distance in the high 32 bits, the index into tracerKeys in the
            // low 32. Sorting the raw longs therefore gives nearest first, and clusters at the
            // same truncated distance fall back to index order. The distance is clamped to
            // 0..Int.MAX_VALUE so the shift can never reach the sign bit.
            tracerOrder.add((dist.toLong().coerceIn(0L, Int.MAX_VALUE.toLong()) shl 32) or index.toLong())
        }
        if (tracerOrder.isEmpty()) return

        Arrays.sort(tracerOrder.elements(), 0, tracerOrder.size)

        // Anchor the line on the crosshair: the camera forward direction is the rotated -Z axis.
        val forward = Vector3f(0f, 0f, -0.1f)
        camera.rotation().transform(forward)
        val originX = camPos.x + forward.x
        val originY = camPos.y + forward.y
        val originZ = camPos.z + forward.z
        val color = tracerColor.value
        val drawCount = minOf(maxTracers.value, tracerOrder.size.toInt())

        // Drawn without view bobbing so the lines start at the crosshair.
        drawNoBob(event.ctx) {
            for (i in 0 until drawCount) {
                // toInt() keeps only the low 32 bits, which hold the tracerKeys index stored with
                // the distance.
                val chunkKey = tracerKeys.getLong(tracerOrder.getLong(i).toInt())
                val data = foundByChunk.get(chunkKey) ?: continue
                val tx = data.sumX.toDouble() / data.count + 0.5
                val ty = data.sumY.toDouble() / data.count + 0.5
                val tz = data.sumZ.toDouble() / data.count + 0.5
                line(originX, originY, originZ, tx, ty, tz, color, BoxStyle.lineWidth())
            }
        }
    }

    /**
     * Adds a newly found chunk to the pending chat summary, unless its scan was silent or
     * Notify is off; [flushNotifications] sends the summary at most once a second.
     */
    private fun announce(key: Long, data: SearchChunk) {
        // remove() always runs first, so a silent flag covers exactly one scan and is used up even
        // while Notify is off.
        if (silentScans.remove(key) || !notify.value) return

        // The totals grow even with no player. Only the nearest position needs one.
        pendingBlocks += data.count
        pendingChunks++
        val player = mc.player ?: return
        // data.count is positive here, because scanChunk calls announce only when it found
        // something.
        val cx = data.sumX.toLong() / data.count
        val cy = data.sumY.toLong() / data.count
        val cz = data.sumZ.toLong() / data.count
        val distSq = player.distanceToSqr(cx + 0.5, cy + 0.5, cz + 0.5)
        if (distSq < pendingNearestSq) {
            pendingNearestSq = distSq
            pendingNearest = BlockPos(cx.toInt(), cy.toInt(), cz.toInt())
        }
    }

    private fun flushNotifications() {
        if (pendingChunks == 0) return
        val now = System.currentTimeMillis()
        // Chunks found inside the one-second window keep adding to the pending totals until the
        // next summary is sent.
        if (now - lastNotify < NOTIFY_INTERVAL_MS) return
        lastNotify = now

        val nearest = pendingNearest
        val player = mc.player
        // This is the distance at the moment the chunk was recorded, not the player's current
        // distance.
        val distance = if (player != null && nearest != null) sqrt(pendingNearestSq).toInt() else 0
        val summary = buildString {
            append("§dSearch §7found §f$pendingBlocks §7").append(if (pendingBlocks == 1) "block" else "blocks")
            if (pendingChunks != 1) append(" in §f$pendingChunks §7chunks")
            if (nearest != null) append(", nearest §f${nearest.x} ${nearest.y} ${nearest.z} §7($distance" + "m)")
        }
        CommandManager.chat(summary)
        if (sound.value) player?.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.6f)

        pendingBlocks = 0
        pendingChunks = 0
        pendingNearest = null
        pendingNearestSq = Double.MAX_VALUE
    }

    /** Orders [visibleChunks] nearest-first, packing distance (high 32 bits) with the source index (low 32) into one plain sort and reading back scratch order. */
    private fun sortNearestFirst(camPos: Vec3) {
        sortScratch.clear()
        for (i in 0 until visibleScratch.size) {
            val key = visibleScratch.getLong(i)
            val dx = ((key shr 32).toInt() shl 4) + 8.0 - camPos.x
            val dz = (key.toInt() shl 4) + 8.0 - camPos.z
            // Clamped so the shifted value stays positive. Culled chunks are at most range +
            // CHUNK_DIAGONAL away: 8192 + 11.4 = 8203.4, and 8203.4² ≈ 67.3 million, well under
            // Int.MAX_VALUE (about 2.1 billion). So the clamp does not merge distances that pass
            // the cull.
            val distSq = (dx * dx + dz * dz).toLong().coerceIn(0L, Int.MAX_VALUE.toLong())
            sortScratch.add((distSq shl 32) or i.toLong())
        }
        Arrays.sort(sortScratch.elements(), 0, sortScratch.size)
        for (i in 0 until sortScratch.size) {
            // The low 32 bits are the index into visibleScratch that was packed on line 457.
            visibleChunks.add(visibleScratch.getLong((sortScratch.getLong(i) and 0xFFFFFFFFL).toInt()))
        }
    }

    /**
     * Queues a chunk for a time-sliced scan unless it is already queued.
     */
    private fun enqueueScan(key: Long) {
        if (scanQueued.add(key)) scanQueue.add(key)
    }

    /**
     * Queues a chunk whose scan stays out of chat, for [rescanAll]: a rescan would
     * otherwise report every chunk that was already loaded.
     */
    private fun enqueueSilent(key: Long) {
        silentScans.add(key)
        enqueueScan(key)
    }

    /**
     * Scans queued chunks each tick for up to [SCAN_BUDGET_NANOS], at least one per tick.
     */
    private fun drainScans() {
        // The queue is consumed by advancing scanIndex rather than removing from the front. Keys
        // added while draining are appended and reached in the same pass. The storage is only
        // reset once everything has been read.
        if (scanIndex >= scanQueue.size) {
            scanQueue.clear()
            scanQueued.clear()
            scanIndex = 0
            return
        }
        val level = mc.level ?: return

        val start = System.nanoTime()
        var done = 0
        while (scanIndex < scanQueue.size && (done <= 0 || System.nanoTime() - start <= SCAN_BUDGET_NANOS)) {
            val key = scanQueue.getLong(scanIndex)
            scanIndex++
            scanQueued.remove(key)
            // Always at least one chunk of progress even when a stall already spent the budget, or a long tick would stop the queue from ever draining.
            val chunk = level.chunkSource.getChunk((key shr 32).toInt(), key.toInt(), ChunkStatus.FULL, false)
            if (chunk == null) {
                // Not loaded: its later load is a real scan, so no silent flag may carry over.
                silentScans.remove(key)
                continue
            }
            scanChunk(chunk)
            done++
        }
    }

    /**
     * Rebuilds dirty segment tables within a per-tick time budget.
     */
    private fun rebuildDirty() {
        val start = System.nanoTime()
        var processed = 0
        val iter = foundByChunk.long2ObjectEntrySet().fastIterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            val data = entry.value
            if (!data.dirty) continue
            // Same rule as drainScans: at least one rebuild per tick, however long the tick
            // already ran.
            if (processed > 0 && System.nanoTime() - start > REBUILD_BUDGET_NANOS) break
            val chunkKey = entry.longKey
            outline.rebuild(chunkKey, data, mc.level?.minY ?: 0)
            // Upload the rebuilt outline to the cached line buffers.
            if (useBuffers()) {
                // Block coordinates of the chunk's minimum corner, from the x and z halves of the
                // key.
                LineBufferCache.upload(chunkKey, (chunkKey shr 32).toInt() shl 4, chunkKey.toInt() shl 4, data.segments, data.segCount, outlineColor.value)
            }
            processed++
        }
    }

    /** The cached buffer path is used unless the line buffer cache has failed; the per-frame path draws from the same segment tables. */
    private fun useBuffers(): Boolean = !LineBufferCache.failed

    /** Drops the cached buffers once their draw path stops being taken, and marks every chunk for a rebuild when it starts being taken again or the outline colour changes. */
    private fun syncBufferState() {
        val taken = useBuffers()
        val color = outlineColor.value.argb
        // Nothing to do when the path is unchanged and, if buffers are in use, the colour is the
        // same. While buffers are off, colour changes are ignored.
        if (taken == buffersActive && (!taken || color == uploadedColor)) return

        if (taken) {
            // The first upload and a colour change both need every chunk rebuilt.
            for (data in foundByChunk.values) data.dirty = true
        } else {
            LineBufferCache.clear()
        }
        buffersActive = taken
        // The colour is recorded even while buffers are off. Turning them back on still marks
        // every chunk dirty, because `taken != buffersActive`.
        uploadedColor = color
    }

    /**
     * Draws the chunks made visible and sorted nearest-first by the last render pass, from their cached buffers within the shared [maxBoxes] budget. Does nothing while the per-frame path is taken.
     */
    fun drawBuffered() {
        if (!enabled || !useBuffers()) return

        if (visibleChunks.isEmpty()) return
        LineBufferCache.draw(visibleChunks, bufferedCamPos, maxBoxes.value)
        // Cleared after drawing so a frame whose render pass drew nothing cannot redraw the
        // previous frame's chunks.
        visibleChunks.clear()
    }

    override fun onDisable() {
        clearResults()
    }

    override fun onReset(reason: ResetReason) {
        clearResults()
        // Coordinates mean nothing in the next world: forget them with the shapes so the Announce list cannot say "already reported" across a world change.
        announced.clear()
        outline.forget()
        cachedTargetsValid = false
        // A disabled module rescans when it is enabled instead.
        if (enabled) rescanAll()
    }

    private fun clearResults() {
        silentScans.clear()
        pendingBlocks = 0
        pendingChunks = 0
        pendingNearest = null
        pendingNearestSq = Double.MAX_VALUE
        foundByChunk.clear()
        visibleChunks.clear()
        scanQueue.clear()
        scanQueued.clear()
        scanIndex = 0
        LineBufferCache.clear()
        // With this false, the next tick's syncBufferState marks every chunk dirty again for a
        // fresh upload.
        buffersActive = false
    }

    /**
     * Clears the results and queues every chunk within render distance (at most 16 chunks),
     * centre out, for a silent scan. Used when the list or a preset changes.
     */
    fun rescanAll() {
        // Results are cleared even when disabled or without targets, so an emptied list removes
        // everything on screen.
        foundByChunk.clear()
        scanQueue.clear()
        scanQueued.clear()
        scanIndex = 0
        LineBufferCache.clear()
        cachedTargetsValid = false
        if (!enabled || !hasTargets()) return
        if (mc.level == null) return
        val player = mc.player ?: return

        // Rings from radius 0 to 16 cover at most 33 × 33 = 1089 chunks. Ring r queues 8r chunks:
        // 2r + 1 on each of the top and bottom rows and 2r − 1 on each side.
        val view = (mc.options.renderDistance().get() as Number).toInt().coerceAtMost(16)
        val centreX = player.chunkPosition().x()
        val centreZ = player.chunkPosition().z()

        for (radius in 0..view) {
            if (radius == 0) enqueueSilent(SearchChunk.key(centreX, centreZ))
            else for (d in -radius..radius) {
                enqueueSilent(SearchChunk.key(centreX + d, centreZ - radius))
                enqueueSilent(SearchChunk.key(centreX + d, centreZ + radius))
            }
            // The bounds leave out the corners, which the top and bottom rows on lines 609–610
            // already queued.
            if (radius > 0) for (d in -radius + 1..radius - 1) {
                enqueueSilent(SearchChunk.key(centreX - radius, centreZ + d))
                enqueueSilent(SearchChunk.key(centreX + radius, centreZ + d))
            }
        }
    }

    /** Scans a chunk for target blocks, replaces its entry in [foundByChunk] and notes any structure markers found in it. */
    fun scanChunk(chunk: LevelChunk) {
        val targets = resolveTargets()
        if (targets.isEmpty()) return
        val world = chunk.level
        val scratch = BlockPos.MutableBlockPos()
        val key = SearchChunk.key(chunk.pos.x(), chunk.pos.z())
        val minY = chunk.minY
        val sections = chunk.sections
        val baseX = chunk.pos.minBlockX
        val baseZ = chunk.pos.minBlockZ
        // A fresh SearchChunk replaces the old entry entirely rather than being merged with it.
        val data = SearchChunk(minY, sections.size)
        val markers = activeMarkers()
        var foundStructures: HashMap<Structure, BlockPos>? = null

        for (s in sections.indices) {
            val section = sections[s]
            if (section.hasOnlyAir()) continue
            // maybeHas checks the section's palette, so sections that cannot contain a target are
            // skipped without a per-block walk.
            if (!section.maybeHas { it.block in targets }) continue
            // Section s starts 16·s blocks above minY. With minY = −64, section 4 starts at y = 0.
            val baseY = minY + s * 16
            for (x in 0..15) for (y in 0..15) for (z in 0..15) {
                val state = section.getBlockState(x, y, z)
                if (state.block !in targets) continue
                if (ignoreNatural.value && naturalChest(world, scratch.set(baseX + x, baseY + y, baseZ + z), state)) continue
                data.add(baseX + x, baseY + y, baseZ + z)
                val found = markers[state.block]
                if (found != null) {
                    val set = foundStructures ?: HashMap<Structure, BlockPos>().also { foundStructures = it }
                    // putIfAbsent keeps the first marker per structure in walk order: lowest
                    // section first, then x, y, z.
                    set.putIfAbsent(found, BlockPos(baseX + x, baseY + y, baseZ + z))
                }
            }
        }

        // Structures are noted after the walk, so each one is reported at most once per chunk
        // scan.
        foundStructures?.forEach { (structure, pos) -> noteStructure(structure, pos) }

        if (data.count > 0) {
            // Checked before the entry is replaced, so only a chunk that had no results before
            // counts as news.
            val known = foundByChunk.containsKey(key)
            foundByChunk[key] = data
            // Only a chunk that held nothing before is news; scans queued by a rescan stay silent.
            if (!known) {
                announce(key, data)
            } else {
                // Already known: a silent flag left for this chunk is no longer needed.
                silentScans.remove(key)
            }
        } else {
            // Nothing found: drop the chunk's entry.
            silentScans.remove(key)
            foundByChunk.remove(key)
        }
        // Neighbouring segment tables depend on this chunk's border blocks, the same as for block
        // updates.
        markNeighboursDirty(chunk.pos.x(), chunk.pos.z())
    }

    /**
     * Updates the found set for one changed block. Adds or removes the block depending on whether
     * its new state matches the targets, then marks affected chunks dirty.
     */
    fun onBlockUpdate(pos: BlockPos, newState: BlockState) {
        if (!enabled || !hasTargets()) return
        val targets = resolveTargets()
        val cx = pos.x shr 4
        val cz = pos.z shr 4
        val key = SearchChunk.key(cx, cz)

        // With no level loaded, the whole update is dropped. The Ignore Natural check only looks
        // at the chest's surroundings at the moment of its own update.
        if (newState.block in targets && !(ignoreNatural.value && naturalChest(mc.level ?: return, pos, newState))) {
            val world = mc.level ?: return
            // A block update can create an entry for a chunk with no earlier results. This path
            // never sends a chat notification.
            val data = foundByChunk.getOrPut(key) { SearchChunk(world.minY, world.sectionsCount) }
            data.add(pos.x, pos.y, pos.z)
            data.dirty = true
        } else {
            val data = foundByChunk[key] ?: return
            // A block that was never recorded changes nothing, so no neighbours are marked dirty.
            if (!data.remove(pos.x, pos.y, pos.z)) return
            data.dirty = true
        }

        // Border blocks affect adjacent chunks' segment tables (voxel neighbor lookups)
        val lx = pos.x and 0xF
        val lz = pos.z and 0xF
        if (lx == 0 || lx == 15 || lz == 0 || lz == 15) {
            if (lx == 0) markDirty(cx - 1, cz)
            if (lx == 15) markDirty(cx + 1, cz)
            if (lz == 0) markDirty(cx, cz - 1)
            if (lz == 15) markDirty(cx, cz + 1)
            // Corner: dirty diagonal neighbor too
            if (lx == 0 && lz == 0) markDirty(cx - 1, cz - 1)
            if (lx == 0 && lz == 15) markDirty(cx - 1, cz + 1)
            if (lx == 15 && lz == 0) markDirty(cx + 1, cz - 1)
            if (lx == 15 && lz == 15) markDirty(cx + 1, cz + 1)
        }
    }

    private fun markDirty(cx: Int, cz: Int) {
        foundByChunk[SearchChunk.key(cx, cz)]?.dirty = true
    }

    private fun markNeighboursDirty(cx: Int, cz: Int) {
        for (dx in -1..1) for (dz in -1..1) {
            if (dx == 0 && dz == 0) continue
            markDirty(cx + dx, cz + dz)
        }
    }

    /**
     * The blocks that carry structure markers for every enabled preset, with the structure they mean.
     */
    private fun activeMarkers(): Map<Block, Structure> {
        val markers = HashMap<Block, Structure>()
        STRUCTURES.forEachIndexed { i, structure ->
            if (presetMask and (1 shl i) != 0) structure.markers.forEach { markers[it] = structure }
        }
        return markers
    }

    private fun resolveTargets(): Set<Block> {
        // The key combines the list revision and the preset mask, so an edit to either one
        // triggers a rebuild. rescanAll and onReset also clear cachedTargetsValid.
        val key = blocks.revision * PRIME + presetMask
        if (cachedTargetsValid && key == cachedTargetsKey) return cachedTargets
        // Ids that name no block are skipped.
        cachedTargets = blocks.value.mapNotNull {
            BuiltInRegistries.BLOCK.getOptional(Identifier.parse(it)).orElse(null)
        }.toSet() + activeMarkers().keys
        cachedTargetsKey = key
        cachedTargetsValid = true
        return cachedTargets
    }

    /**
     * One structure the search can name when one of its marker blocks turns up.
     *
     * @param spacing how far apart two findings of this structure must be to count as
     * two, sized to the expected distance between one structure's marker blocks.
     */
    private class Structure(
        val name: String,
        val label: String,
        val description: String,
        val spacing: Int,
        val markers: List<Block>
    )

    companion object {
        /** Over-permissive chunk-distance slack: a chunk that fails the camera test can still hold a segment that passes, and about this far is the most a point inside a chunk can sit horizontally from its centre. */
        private const val CHUNK_DIAGONAL = 11.4

        private const val PAGE_GENERAL = "General"
        private const val PAGE_STRUCTURES = "Structures"

        private const val PRIME = 31

        /** Flag bit on the preset mask for Ignore Natural, so toggling it triggers a rescan like the structure toggles. */
        private const val IGNORE_NATURAL_BIT = 1 shl 30

        /** Highest chest height at which a tuff floor or wall counts as a trial chamber. */
        private const val TRIAL_CHAMBER_TOP = 34

        private val NETHER_STRUCTURE = setOf(
            Blocks.NETHER_BRICKS,
            Blocks.BLACKSTONE,
            Blocks.POLISHED_BLACKSTONE,
            Blocks.POLISHED_BLACKSTONE_BRICKS,
            Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS,
            Blocks.CHISELED_POLISHED_BLACKSTONE,
            Blocks.GILDED_BLACKSTONE,
            Blocks.BASALT
        )
        private val END_CITY = setOf(Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR, Blocks.END_STONE_BRICKS)
        private val TRIAL_CHAMBER = setOf(
            Blocks.TUFF_BRICKS,
            Blocks.CHISELED_TUFF_BRICKS,
            Blocks.POLISHED_TUFF,
            Blocks.CHISELED_TUFF
        )
        private val ANCIENT_CITY = setOf(
            Blocks.DEEPSLATE_TILES,
            Blocks.CRACKED_DEEPSLATE_TILES,
            Blocks.DEEPSLATE_BRICKS,
            Blocks.CRACKED_DEEPSLATE_BRICKS,
            Blocks.POLISHED_DEEPSLATE,
            Blocks.REINFORCED_DEEPSLATE,
            Blocks.SCULK
        )

        private val STRUCTURES = listOf(
            Structure(
                "Spawners", "spawner",
                "Mob spawners: dungeons, mineshafts, fortresses and mansions",
                6, listOf(Blocks.SPAWNER)
            ),
            Structure(
                "Fortress", "a nether fortress",
                "Nether fortresses, by their nether brick fences",
                160, listOf(Blocks.NETHER_BRICK_FENCE)
            ),
            Structure(
                "Bastion", "a bastion", "Bastion remnants, by their gilded blackstone",
                96, listOf(Blocks.GILDED_BLACKSTONE)
            ),
            Structure(
                "Ancient City", "an ancient city",
                "Ancient cities, by their reinforced deepslate",
                160, listOf(Blocks.REINFORCED_DEEPSLATE)
            ),
            Structure(
                "Trial Chambers", "trial chambers",
                "Trial chambers, by their trial spawners and vaults",
                96, listOf(Blocks.TRIAL_SPAWNER, Blocks.VAULT)
            ),
            Structure(
                "Stronghold", "a stronghold portal",
                "Stronghold portal rooms, by their end portal frames",
                64, listOf(Blocks.END_PORTAL_FRAME)
            ),
            Structure(
                "Monument", "an ocean monument",
                "Ocean monuments, by their sea lanterns",
                96, listOf(Blocks.SEA_LANTERN)
            ),
            Structure(
                "End City", "an end city",
                "End cities, by their purpur",
                128, listOf(Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR)
            )
        )
        /**
         * Each budget is 2 ms, so scanning and rebuilding together take about 4 ms of a 50 ms tick
         * at 20 ticks per second.
         */
        private const val SCAN_BUDGET_NANOS = 2_000_000L
        private const val NOTIFY_INTERVAL_MS = 1_000L
        private const val REBUILD_BUDGET_NANOS = 2_000_000L
    }
}
