/*
 * Scans loaded chunks for a chosen set of blocks, keeps each matching chunk's positions in a
 * per-chunk index, and draws the resulting edges as lines, either submitted every frame or
 * uploaded once per chunk to LineBufferRenderer. Chunk keys are queued by a ring-ordered rescan or
 * by chunk-load events, then drained under a time budget by the MinecraftStopEvent handler, which
 * also rebuilds dirty meshes and flushes throttled chat notifications. Block-change events edit
 * the index directly and mark neighbouring chunks dirty, because blocks on a chunk edge also shape
 * the neighbours' meshes. Optional structure detection maps marker blocks to structure types and
 * announces the first sighting of each, while an ignore mark on rescanned chunks keeps a rescan
 * from producing "new chunk" notifications.
 */
package dev.delicate.module.modules.render

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import java.util.Arrays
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
import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockStateChangeEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.ChunkUnloadEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.onChange
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.LineBufferRenderer
import dev.delicate.render.submit
import dev.delicate.render.submitLines
import dev.delicate.render.search.MeshBuilder
import dev.delicate.render.search.PositionSet

class SearchModule : Module(
    "Search",
    "Highlights specific blocks in render distance",
    ModuleCategory.RENDER,
    0
) {
    /**
     * Two pages of settings. Every setting below passes this group and one page name to
     * visibleIfSetting, so it appears on that page only.
     */
    val settingGroup = pageSetting(GENERAL_GROUP, STRUCTURES_GROUP)

    val colorSetting: ColorSetting = colorSetting("Color", color = ModColor(255, 0, 255, 200))
        .visibleIfSetting(settingGroup, GENERAL_GROUP)

    /**
     * Measured in blocks. The immediate render path compares it with the camera's distance to each
     * edge midpoint. Tracers compare it with the distance to a chunk's mean position.
     */
    val rangeSetting: IntSetting = intSetting("Range", "Max distance to highlight", 1024, 16, 8192)
        .visibleIfSetting(settingGroup, GENERAL_GROUP)

    /**
     * The cap counts line edges, not blocks. Each drawn edge uses up one unit, and chunks are
     * spent nearest first, so the farthest chunks lose their edges first. The same value is passed
     * to LineBufferRenderer.drawBuffered.
     */
    val maxBoxesSetting: IntSetting = intSetting("Max Boxes", "Cap on blocks drawn per frame", 80000, 500, 160000)
        .visibleIfSetting(settingGroup, GENERAL_GROUP)

    private val tracersSetting: BooleanSetting = boolSetting(
        "Tracers",
        "Lines from the crosshair to the nearest clusters of found blocks, one per chunk",
        false
    ).visibleIfSetting(settingGroup, GENERAL_GROUP)

    /**
     * Shown only while Tracers is on. It limits how many entries are taken from the
     * distance-sorted tracer list.
     */
    private val maxTracersSetting: IntSetting = intSetting(
        "Max Tracers",
        "How many clusters get a line, nearest first",
        8,
        1,
        64
    ).visibleIfSetting(settingGroup, GENERAL_GROUP) { tracersSetting.value }

    private val tracerColorSetting: ColorSetting = colorSetting("Tracer Color", color = ModColor(255, 0, 255, 160))
        .visibleIfSetting(settingGroup, GENERAL_GROUP) { tracersSetting.value }

    private val notifySetting: BooleanSetting = boolSetting(
        "Notify",
        "Say in chat when a newly loaded chunk holds a searched block",
        false
    ).visibleIfSetting(settingGroup, GENERAL_GROUP)

    private val soundSetting: BooleanSetting = boolSetting("Sound", "Play a chime with each notification", true)
        .visibleIfSetting(settingGroup, GENERAL_GROUP) { notifySetting.value || announceSetting.value }

    private val ignoreNaturalSetting: BooleanSetting = boolSetting(
        "Ignore Natural",
        "Skip single chests sitting where structures generate them: fortresses, bastions, dungeons, trial chambers, ancient cities and end cities. For finding stashes",
        false
    ).visibleIfSetting(settingGroup, GENERAL_GROUP)

    /**
     * One toggle per STRUCTURE_TYPES entry, in the same order. A toggle's list index is its bit
     * position in enabledFlags, as computeFlags and structureTypeMap both assume.
     */
    private val structureSettings: List<BooleanSetting> = STRUCTURE_TYPES.map { type ->
        boolSetting(type.title, type.description, false).visibleIfSetting(settingGroup, STRUCTURES_GROUP)
    }

    private val announceSetting: BooleanSetting = boolSetting(
        "Announce",
        "Say in chat where each structure is the first time it turns up",
        true
    ).visibleIfSetting(settingGroup, STRUCTURES_GROUP)

    val blocksSetting: RegistryFilterSetting = blocksSetting("Blocks", "The blocks to find")
        .visibleIfSetting(settingGroup, GENERAL_GROUP)

    /**
     * Maps a packed chunk key to the PositionSet of matches in that chunk. scanChunk never stores
     * an empty set, but a removal in onBlockChanged can leave a set whose count is zero, and
     * drawTracers skips those.
     */
    private val chunkIndex = Long2ObjectOpenHashMap<PositionSet>()
    /**
     * Builds meshes from the same map that scanning and block updates write to.
     */
    private val chunkUpdater = MeshBuilder(chunkIndex)
    /**
     * Chunk keys for the current frame, nearest first. sortVisibleChunks fills it, and either the
     * submit path in onRenderWorld or drawBoxes reads it.
     */
    private val renderQueue = LongArrayList(256)
    private val visibleChunks = LongArrayList(256)
    private val sortedDistances = LongArrayList(256)

    /**
     * Chunks waiting to be scanned, in queue order. The set beside it stops a key from being
     * queued twice while it waits.
     */
    private val pendingChunks = LongArrayList(512)
    private val pendingChunkSet = LongOpenHashSet(512)
    /**
     * Read cursor into pendingChunks. The list is only cleared once the cursor reaches its end,
     * which avoids shifting elements on each dequeue.
     */
    private var pendingIndex = 0
    /**
     * Camera position captured by the last onRenderWorld, used by drawBoxes for the buffered path.
     */
    private var lastCameraPos: Vec3 = Vec3.ZERO

    override fun onLoad() {
        // Any change to the block list throws away the index and queues every loaded chunk again.
        blocksSetting.onChange { rescanLoadedChunks() }
    }

    override fun onEnable() {
        EventBus.register(this, ChunkLoadEvent::class, 0) { onChunkEvent(this, it) }
        EventBus.register(this, BlockStateChangeEvent::class, 0) { onBlockUpdateEvent(this, it) }
        EventBus.register(this, ChunkUnloadEvent::class, 0) { onChunkUnloadEvent(this, it) }
        EventBus.register(this, MinecraftStopEvent::class, 0) { onTickEvent(this, it) }
        EventBus.register(this, WorldRenderEvent::class, 0) { onRenderWorld(it) }
        // Flags must be set before the rescan, because isSearching and currentBlocks read them to
        // decide what to scan for.
        enabledFlags = computeFlags()
        rescanLoadedChunks()
    }

    override fun onDisable() {
        resetState()
    }

    /**
     * A full reset. Unlike onDisable, it also forgets announced structure sightings and the cached
     * block set, then requeues loaded chunks if the module is on.
     */
    override fun handleEvent(e: GameEventType) {
        resetState()
        foundPositions.clear()
        chunkUpdater.invalidateCache()
        searchBlocksValid = false
        if (isEnabled) rescanLoadedChunks()
    }

    /**
     * Packs the structure toggles into bits 0 upward and Ignore Natural into bit 30. For example,
     * Spawners and Fortress on with Ignore Natural gives 0b11 or (1 shl 30).
     */
    private fun computeFlags(): Int {
        var flags = 0
        structureSettings.forEachIndexed { index, setting -> if (setting.value) flags = flags or (1 shl index) }
        if (ignoreNaturalSetting.value) flags = flags or IGNORE_NATURAL_FLAG
        return flags
    }

    /**
     * The infix and binds tighter than !=, so bit 30 is masked out first. Ignore Natural on its
     * own, with no blocks and no structures, therefore does not count as searching.
     */
    private fun isSearching(): Boolean =
        blocksSetting.value.isNotEmpty() || enabledFlags and IGNORE_NATURAL_FLAG.inv() != 0

    // A single chest standing on or beside blocks typical of a generated structure
    private fun isStructureChest(level: Level, pos: BlockPos, state: BlockState): Boolean {
        // Only plain or trapped chests that are single can match. Double chests are always kept.
        if (!state.`is`(Blocks.CHEST) && !state.`is`(Blocks.TRAPPED_CHEST)) return false
        if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) return false
        val block = level.getBlockState(pos.below()).block
        val neighbours = Direction.Plane.HORIZONTAL.map { level.getBlockState(pos.relative(it)).block }
        // Looks at the block below and the four horizontal neighbours. For example, a single chest
        // at y -20 beside deepslate tiles in the overworld matches and is skipped. The same chest
        // at y 10 does not match, because the deepslate rule needs y below 0 and tuff blocks only
        // count up to TUFF_MAX_Y.
        return when (level.dimension()) {
            Level.NETHER -> block in NETHER_BLOCKS || neighbours.any { it in NETHER_BLOCKS }
            Level.END -> block in END_BLOCKS || neighbours.any { it in END_BLOCKS }
            else -> block == Blocks.MOSSY_COBBLESTONE || neighbours.any { it == Blocks.MOSSY_COBBLESTONE } ||
                pos.y <= TUFF_MAX_Y && (block in TUFF_BLOCKS || neighbours.any { it in TUFF_BLOCKS }) ||
                pos.y < 0 && (block in DEEPSLATE_BLOCKS || neighbours.any { it in DEEPSLATE_BLOCKS })
        }
    }

    /**
     * Drops a sighting that lies within the type's radius of one already recorded for that type.
     * For Spawners, with radius 6, a second spawner 5 blocks away is ignored and one 7 blocks away
     * is recorded. Sightings are recorded even when Announce is off, so turning it on later does
     * not repeat old ones.
     */
    private fun recordStructure(type: StructureType, pos: BlockPos) {
        val near = foundPositions.any { (kind, existing) ->
            kind === type && existing.distSqr(pos) < type.radius * type.radius
        }
        if (near) return
        foundPositions.add(type to pos)
        if (!announceSetting.value) return
        val player = mc.player
        // The distance suffix is left empty when there is no player. It is measured from the
        // player to the block centre and truncated to whole metres.
        val distance = player?.let { " \u00a77(${kotlin.math.sqrt(it.distanceToSqr(Vec3.atCenterOf(pos))).toInt()}m)" } ?: ""
        CommandManager.sendChatMessage("\u00a7dSearch \u00a77found \u00a7f${type.label} \u00a77at \u00a7f${pos.x} ${pos.y} ${pos.z}$distance")
        if (soundSetting.value && player != null) player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.6f)
    }

    /**
     * Keys queued by a rescan through ignoreChunk. countNewChunk consumes the mark so that
     * rescanned chunks are indexed without being reported as newly found.
     */
    private val ignoredChunks = LongOpenHashSet()

    /**
     * Notification accumulators. countNewChunk adds to them and announceResults reports and resets
     * them.
     */
    private var lastNotifyMillis = 0L
    private var foundBlocks = 0
    private var foundChunks = 0

    /**
     * Nearest newly found chunk centre seen since the last announcement, with its squared distance
     * from the player at the moment it was counted.
     */
    private var nearestPos: BlockPos? = null
    private var nearestDistSqr = Double.MAX_VALUE

    /**
     * Takes every indexed chunk within Range, sorts by distance, and draws lines to the nearest
     * Max Tracers of them. It reads all of chunkIndex, with no frustum test.
     */
    private fun drawTracers(event: WorldRenderEvent) {
        val camera = event.context.gameRenderer().mainCamera()
        val camPos = camera.position()
        val range = rangeSetting.value.toDouble()
        tracerOrder.clear()
        tracerChunks.clear()
        val iterator = chunkIndex.long2ObjectEntrySet().fastIterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val set = entry.value
            if (set.count <= 0) continue
            // The mean of the chunk's found positions plus 0.5, giving the middle of a block. For
            // example, sumX 30 over count 2 gives 15.5.
            val dx = set.sumX.toDouble() / set.count + 0.5 - camPos.x
            val dy = set.sumY.toDouble() / set.count + 0.5 - camPos.y
            val dz = set.sumZ.toDouble() / set.count + 0.5 - camPos.z
            val dist = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
            if (dist > range) continue
            // Distance in the high 32 bits, index into tracerChunks in the low 32 bits
            tracerOrder.add(dist.toLong().coerceIn(0, Int.MAX_VALUE.toLong()) shl 32 or tracerChunks.size.toLong())
            tracerChunks.add(entry.longKey)
        }
        if (tracerOrder.isEmpty()) return
        // Sorting the raw longs orders by whole-block distance. Equal distances keep their
        // insertion order, because the index sits in the low bits.
        Arrays.sort(tracerOrder.elements(), 0, tracerOrder.size)
        // The start point is a point 0.1 blocks along the camera's local negative Z, rotated into
        // world space by the camera's rotation, so lines begin near the view centre rather than at
        // the eye itself.
        val offset = Vector3f(0f, 0f, -0.1f)
        camera.rotation().transform(offset)
        val ox = camPos.x + offset.x
        val oy = camPos.y + offset.y
        val oz = camPos.z + offset.z
        val color = tracerColorSetting.value
        val count = minOf(maxTracersSetting.value, tracerOrder.size)
        event.context.submitLines { batch ->
            for (i in 0 until count) {
                // Recovers the chunk key from the index in the low 32 bits, then fetches its set
                // again to get the mean position.
                val chunk = tracerChunks.getLong((tracerOrder.getLong(i) and 0xFFFFFFFFL).toInt())
                val set = chunkIndex[chunk] ?: continue
                batch.line(ox, oy, oz, set.sumX.toDouble() / set.count + 0.5, set.sumY.toDouble() / set.count + 0.5, set.sumZ.toDouble() / set.count + 0.5, color, BoxRenderer.lineWidth)
            }
        }
    }

    /**
     * Only chunks that were not already in the index reach here. A rescan-queued chunk just loses
     * its ignore mark. Otherwise, when Notify is on, the block count is added to the totals and
     * the nearest mean position is tracked.
     */
    private fun countNewChunk(chunkKey: Long, set: PositionSet) {
        if (ignoredChunks.remove(chunkKey)) return
        if (!notifySetting.value) return
        foundBlocks += set.count
        foundChunks++
        val player = mc.player ?: return
        val cx = set.sumX / set.count
        val cy = set.sumY / set.count
        val cz = set.sumZ / set.count
        // Uses the player's position at scan time. announceResults reports this stored value, not
        // a fresh distance.
        val distSq = player.distanceToSqr(cx + 0.5, cy + 0.5, cz + 0.5)
        if (distSq < nearestDistSqr) {
            nearestDistSqr = distSq
            nearestPos = BlockPos(cx.toInt(), cy.toInt(), cz.toInt())
        }
    }

    /**
     * Reports the accumulated totals at most once per NOTIFY_COOLDOWN_MILLIS. Chunks found during
     * the cooldown keep adding up and are reported together on the next call after it ends.
     */
    private fun announceResults() {
        if (foundChunks == 0) return
        val now = System.currentTimeMillis()
        if (now - lastNotifyMillis < NOTIFY_COOLDOWN_MILLIS) return
        lastNotifyMillis = now

        val pos = nearestPos
        val player = mc.player
        // The distance reads as 0m when there is no player, even if a nearest position is known.
        val dist = if (player != null && pos != null) kotlin.math.sqrt(nearestDistSqr).toInt() else 0

        // A single chunk gets no chunk phrase. For example, 7 blocks in 3 chunks reads "found 7
        // blocks in 3 chunks".
        val chDesc = if (foundChunks == 1) "" else " in \u00a7f$foundChunks \u00a77chunks"
        val suffix = if (pos != null) ", nearest \u00a7f${pos.x} ${pos.y} ${pos.z} \u00a77(${dist}m)" else ""
        CommandManager.sendChatMessage("\u00a7dSearch \u00a77found \u00a7f$foundBlocks \u00a77${if (foundBlocks == 1) "block" else "blocks"}$chDesc$suffix")
        if (soundSetting.value && player != null) player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.6f)
        foundBlocks = 0
        foundChunks = 0
        nearestPos = null
        nearestDistSqr = Double.MAX_VALUE
    }

    /**
     * Orders visibleChunks by horizontal squared distance from vec to each chunk centre, then
     * appends them to renderQueue. onRenderWorld clears renderQueue just before this.
     */
    private fun sortVisibleChunks(vec: Vec3) {
        sortedDistances.clear()
        val size = visibleChunks.size
        var i = 0
        while (i < size) {
            val key = visibleChunks.getLong(i)
            val dx = ((key shr 32).toInt() shl 4) + CHUNK_ORIGIN_OFFSET - vec.x
            val dz = (key.toInt() shl 4) + CHUNK_ORIGIN_OFFSET - vec.z
            // Example: chunk (2, -1) with the camera at x 0, z 0 gives dx 40 and dz -8, so the key
            // is 1664. It is clamped to Int.MAX_VALUE so that shifting it left 32 bits stays
            // positive and sorts correctly.
            val distForSort = (dx * dx + dz * dz).toLong().coerceIn(0L, Int.MAX_VALUE.toLong())
            // Squared distance in the high 32 bits, index into visibleChunks in the low 32 bits
            sortedDistances.add((distForSort shl 32) or i.toLong())
            i++
        }
        Arrays.sort(sortedDistances.elements(), 0, sortedDistances.size)

        val renderMax = sortedDistances.size
        var j = 0
        while (j < renderMax) {
            renderQueue.add(visibleChunks.getLong((sortedDistances.getLong(j) and 0xFFFFFFFFL).toInt()))
            j++
        }
    }

    private fun enqueueChunk(chunkKey: Long) {
        // A key already waiting is not added again. A key is dropped from the set when it is
        // dequeued, so a chunk that loads again later can be queued once more.
        if (pendingChunkSet.add(chunkKey)) pendingChunks.add(chunkKey)
    }

    /**
     * Marks the chunk as a rescan so that scanning it does not count as a new find, then queues
     * it.
     */
    private fun ignoreChunk(chunkKey: Long) {
        ignoredChunks.add(chunkKey)
        enqueueChunk(chunkKey)
    }

    /**
     * Scans queued chunks until about 2 ms have passed, always scanning at least one when any are
     * left. When the cursor has passed the end, it resets the list, the set and the cursor
     * instead.
     */
    private fun processPendingChunks() {
        if (pendingIndex >= pendingChunks.size) {
            pendingChunks.clear()
            pendingChunkSet.clear()
            pendingIndex = 0
            return
        }
        // With no level loaded, it returns without moving the cursor, so the queue is kept for a
        // later call.
        val level = mc.level ?: return
        val start = System.nanoTime()
        var count = 0
        // The count <= 0 test lets the first chunk through even if the clock already reads over
        // budget.
        while (pendingIndex < pendingChunks.size && (count <= 0 || System.nanoTime() - start <= CHUNK_BUDGET_NANOS)) {
            val chunkKey = pendingChunks.getLong(pendingIndex)
            pendingIndex++
            pendingChunkSet.remove(chunkKey)
            // With load set to false this returns null for a chunk that is not loaded at FULL
            // status, and that chunk is skipped. Its later load is a real scan, so no ignore mark
            // may carry over.
            val chunk = level.chunkSource.getChunk((chunkKey shr 32).toInt(), chunkKey.toInt(), ChunkStatus.FULL, false)
            if (chunk == null) {
                ignoredChunks.remove(chunkKey)
                continue
            }
            scanChunk(chunk)
            count++
        }
    }

    /**
     * Rebuilds the meshes of dirty sets, at least one per call, stopping once about 2 ms have
     * passed. In direct mode each rebuilt mesh is uploaded with the chunk's block origin and the
     * current color.
     */
    private fun updateChunkData() {
        val start = System.nanoTime()
        var built = 0
        val iterator = chunkIndex.long2ObjectEntrySet().fastIterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val set = entry.value
            if (!set.dirty) continue
            if (built > 0 && System.nanoTime() - start > SCAN_BUDGET_NANOS) break

            val key = entry.longKey
            // Falls back to a minimum Y of 0 when no level is loaded.
            chunkUpdater.buildMesh(key, set, mc.level?.minY ?: 0)
            if (usesDirectRendering()) {
                LineBufferRenderer.uploadLines(
                    key,
                    (key shr 32).toInt() shl 4,
                    key.toInt() shl 4,
                    set.quads,
                    set.quadCount,
                    colorSetting.value
                )
            }
            built++
        }
    }

    /**
     * Direct mode means drawing from per-chunk buffers owned by LineBufferRenderer rather than
     * submitting lines every frame.
     */
    private fun usesDirectRendering(): Boolean = !LineBufferRenderer.isDisabled

    private var lastRenderDirect = false
    private var lastColor = -1

    /**
     * Reacts to a switch between direct and submit modes, or to a color change while in direct
     * mode. Uploads bake in the color, so entering direct mode or changing its color marks every
     * set dirty for re-upload. Leaving direct mode closes all buffers.
     */
    private fun updateRenderMode() {
        val direct = usesDirectRendering()
        val colorArgb = colorSetting.value.argb
        // In submit mode a color change needs no work, because the color is read each frame.
        if (direct == lastRenderDirect && (!direct || colorArgb == lastColor)) return
        if (direct) {
            for (set in chunkIndex.values) set.dirty = true
        } else {
            LineBufferRenderer.closeAll()
        }
        lastRenderDirect = direct
        lastColor = colorArgb
    }

    /**
     * Draws the keys that the last onRenderWorld queued from the uploaded buffers, then clears the
     * queue so the same frame's list is not drawn twice.
     */
    fun drawBoxes() {
        if (!isEnabled || !usesDirectRendering()) return
        if (renderQueue.isEmpty()) return
        LineBufferRenderer.drawBuffered(renderQueue, lastCameraPos, maxBoxesSetting.value)
        renderQueue.clear()
    }

    /**
     * Clears the index, queues, notification totals and all GPU buffers. Structure sightings and
     * the cached block set survive here. Setting lastRenderDirect to false makes the next
     * updateRenderMode in direct mode mark everything dirty.
     */
    private fun resetState() {
        ignoredChunks.clear()
        foundBlocks = 0
        foundChunks = 0
        nearestPos = null
        nearestDistSqr = Double.MAX_VALUE
        chunkIndex.clear()
        renderQueue.clear()
        pendingChunks.clear()
        pendingChunkSet.clear()
        pendingIndex = 0
        LineBufferRenderer.closeAll()
        lastRenderDirect = false
    }

    /**
     * Always clears the index, queue and buffers. It queues chunks only when the module is on,
     * something is being searched for, and a level and player exist.
     */
    fun rescanLoadedChunks() {
        chunkIndex.clear()
        pendingChunks.clear()
        pendingChunkSet.clear()
        pendingIndex = 0
        LineBufferRenderer.closeAll()
        searchBlocksValid = false
        if (!isEnabled || !isSearching()) return
        mc.level ?: return
        val player = mc.player ?: return
        val renderDistance = mc.options.renderDistance().get()
        // Rings are capped at 16 chunks out from the player's chunk. Ring r holds 8r chunks and
        // ring 0 holds one, so a radius of 2 queues 1 + 8 + 16 = 25 chunks.
        val radius = renderDistance.coerceAtMost(MAX_CHUNK_RADIUS)
        val cx = player.chunkPosition().x
        val cz = player.chunkPosition().z

        // Queue chunks ring by ring, nearest to the player first
        for (ring in 0..radius) {
            if (ring == 0) {
                enqueueChunkKey(cx, cz)
                continue
            }
            // Top and bottom rows, corners included.
            for (offset in -ring..ring) {
                enqueueChunkKey(cx + offset, cz - ring)
                enqueueChunkKey(cx + offset, cz + ring)
            }
            // Left and right columns without the corners, which the rows already covered.
            for (offset in (-ring + 1) until ring) {
                enqueueChunkKey(cx - ring, cz + offset)
                enqueueChunkKey(cx + ring, cz + offset)
            }
            if (ring == radius) return
        }
    }

    /**
     * PositionSet.pack puts x in the high 32 bits and z in the low 32 bits, matching the shr 32
     * and toInt unpacking used throughout this class.
     */
    private fun enqueueChunkKey(x: Int, z: Int) = ignoreChunk(PositionSet.pack(x, z))

    /**
     * Builds a fresh PositionSet for the chunk and replaces any previous entry, so a rescan does
     * not keep stale matches. With an empty block set it returns before touching the index.
     */
    fun scanChunk(chunk: LevelChunk) {
        val set = currentBlocks()
        if (set.isEmpty()) return
        val level = chunk.level
        val mutablePos = BlockPos.MutableBlockPos()
        val key = PositionSet.pack(chunk.pos.x, chunk.pos.z)
        val minY = chunk.minY
        val sections = chunk.sections
        val minBlockX = chunk.pos.minBlockX
        val minBlockZ = chunk.pos.minBlockZ
        val positionSet = PositionSet(minY, sections.size)

        val typeMap = structureTypeMap()
        var found: HashMap<StructureType, BlockPos>? = null

        for (sectionIndex in sections.indices) {
            val section = sections[sectionIndex]
            // Skips sections that are all air, and sections where maybeHas reports that no
            // matching state can be present.
            if (section.hasOnlyAir() || !section.maybeHas { matchesPredicate(set, it) }) continue
            val sectionY = minY + sectionIndex * 16
            for (lx in 0..15) {
                for (ly in 0..15) {
                    for (lz in 0..15) {
                        val state = section.getBlockState(lx, ly, lz)
                        if (state.block !in set) continue
                        // The chest check runs only on blocks that already match, and uses level
                        // lookups that can reach outside this chunk.
                        if (ignoreNaturalSetting.value) {
                            val p = mutablePos.set(minBlockX + lx, sectionY + ly, minBlockZ + lz)
                            if (isStructureChest(level, p, state)) continue
                        }
                        positionSet.add(minBlockX + lx, sectionY + ly, minBlockZ + lz)
                        // Keeps the first position of each structure type found in this chunk.
                        // recordStructure then filters these against earlier sightings.
                        typeMap[state.block]?.let { type ->
                            val map = found ?: HashMap<StructureType, BlockPos>().also { found = it }
                            map.putIfAbsent(type, BlockPos(minBlockX + lx, sectionY + ly, minBlockZ + lz))
                        }
                    }
                }
            }
        }
        found?.forEach { (type, pos) -> recordStructure(type, pos) }

        // A chunk already in the index was rescanned, so it is not counted as new and only loses
        // its ignore mark. A chunk with no matches is dropped from the index along with its mark.
        if (positionSet.count > 0) {
            val containsKey = chunkIndex.containsKey(key)
            chunkIndex[key] = positionSet
            if (!containsKey) countNewChunk(key, positionSet) else ignoredChunks.remove(key)
        } else {
            ignoredChunks.remove(key)
            chunkIndex.remove(key)
        }
        // Rebuilding this chunk can change its neighbours' edge meshes, so all eight are marked
        // dirty.
        markNeighborsDirty(chunk.pos.x, chunk.pos.z)
    }

    /**
     * Runs only in the AFTER_ENTITIES phase. It chooses visible chunks, sorts them, draws tracers,
     * and in submit mode emits edges under the Max Boxes budget. In direct mode it stops after
     * queueing, and drawBoxes does the drawing.
     */
    private fun onRenderWorld(event: WorldRenderEvent) {
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) return
        if (chunkIndex.isEmpty()) return

        val level = mc.level ?: return
        val vec = event.context.gameRenderer().mainCamera().position()
        val range = rangeSetting.value.toDouble()
        val rangeSq = range * range
        val color = colorSetting.value
        // A coarse test on chunk centres using Range plus EXTRA_RANGE. Edges are checked against
        // the exact Range further down.
        val paddedSq = (range + EXTRA_RANGE) * (range + EXTRA_RANGE)
        val minY = level.minY.toDouble()
        val maxY = minY + level.height

        var budget = maxBoxesSetting.value

        visibleChunks.clear()
        val iterator = chunkIndex.long2ObjectEntrySet().fastIterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val set = entry.value
            // A quad count of zero means there is nothing to draw yet, for example before the
            // first mesh build.
            if (set.quadCount == 0) continue

            val chunkKey = entry.longKey
            val chunkX = (chunkKey shr 32).toInt()
            val chunkZ = chunkKey.toInt()
            val dx = (chunkX shl 4) + CHUNK_ORIGIN_OFFSET - vec.x
            val dz = (chunkZ shl 4) + CHUNK_ORIGIN_OFFSET - vec.z
            // The frustum box covers the chunk's full column, from the level's minimum Y up
            // through its whole height.
            if (dx * dx + dz * dz <= paddedSq && FrustumHolder.isBoxVisible(AABB((chunkX shl 4).toDouble(), minY, (chunkZ shl 4).toDouble(), (chunkX shl 4) + 16.0, maxY, (chunkZ shl 4) + 16.0))) {
                visibleChunks.add(chunkKey)
            }
        }

        renderQueue.clear()
        if (visibleChunks.isEmpty()) return

        sortVisibleChunks(vec)

        // Tracers are drawn only when at least one chunk passed the visibility filter above.
        if (tracersSetting.value) drawTracers(event)

        lastCameraPos = vec
        if (usesDirectRendering()) return

        val width = BoxRenderer.lineWidth
        event.context.submit { batch ->
            var i = 0
            val size = renderQueue.size
            // The budget is shared across chunks in nearest-first order. Edges beyond range are
            // skipped without using it.
            while (i < size && budget > 0) {
                val set = chunkIndex[renderQueue.getLong(i)]
                if (set != null) {
                    val quads = set.quads
                    var index = 0
                    val end = set.quadCount * 4
                    // Each edge takes four ints: x, y, z, then the packed axis and length.
                    while (index < end && budget > 0) {
                        val x = quads[index]
                        val y = quads[index + 1]
                        val z = quads[index + 2]
                        val packed = quads[index + 3]
                        index += 4

                        // Axis in the top byte, edge length in the low 24 bits
                        val axis = packed ushr 24
                        val length = packed and 0xFFFFFF
                        // Example: packed 0x01000003 gives axis 1 and length 3, so the range test
                        // uses the point 1.5 blocks up the edge from its start.
                        val half = length * 0.5
                        val dx = x + (if (axis == 0) half else 0.0) - vec.x
                        val dy = y + (if (axis == 1) half else 0.0) - vec.y
                        val dz = z + (if (axis == 2) half else 0.0) - vec.z
                        if (dx * dx + dy * dy + dz * dz > rangeSq) continue

                        val x0 = x.toDouble()
                        val y0 = y.toDouble()
                        val z0 = z.toDouble()
                        val len = length.toDouble()
                        // Axis 0 runs along +X, axis 1 along +Y, and any other value along +Z. The
                        // normal passed with each line is that same unit direction.
                        when (axis) {
                            0 -> batch.lineWithNormal(x0, y0, z0, x0 + len, y0, z0, 1.0f, 0.0f, 0.0f, color, width)
                            1 -> batch.lineWithNormal(x0, y0, z0, x0, y0 + len, z0, 0.0f, 1.0f, 0.0f, color, width)
                            else -> batch.lineWithNormal(x0, y0, z0, x0, y0, z0 + len, 0.0f, 0.0f, 1.0f, color, width)
                        }
                        budget--
                    }
                }
                i++
            }
        }
    }

    /**
     * Keeps the index in step with a single block change without rescanning the chunk. A match
     * adds the position, creating the chunk's set if needed; otherwise the position is removed.
     * Either way the set is marked for a mesh rebuild.
     */
    fun onBlockChanged(pos: BlockPos, state: BlockState) {
        if (!isEnabled || !isSearching()) return
        val set = currentBlocks()
        val cx = pos.x shr 4
        val cz = pos.z shr 4
        val key = PositionSet.pack(cx, cz)
        // With Ignore Natural on and no level loaded, the let yields null, and null != false is
        // true, so the block still matches.
        val matched = state.block in set && (!ignoreNaturalSetting.value || mc.level?.let { !isStructureChest(it, pos, state) } != false)
        if (matched) {
            val level = mc.level ?: return
            // A new set is sized from the level's minimum Y and section count, the same shape
            // scanChunk gets from the chunk.
            val existing = chunkIndex.getOrPut(key) { PositionSet(level.minY, level.sectionsCount) }
            existing.add(pos.x, pos.y, pos.z)
            existing.dirty = true
        } else {
            val existing = chunkIndex[key] ?: return
            // Nothing changes when the block was not in the set, so neighbours are not dirtied
            // either.
            if (!existing.remove(pos.x, pos.y, pos.z)) return
            existing.dirty = true
        }
        // Blocks on a chunk edge also change the meshes of the neighbouring chunks
        val lx = pos.x and 0xF
        val lz = pos.z and 0xF
        // Example: x = -1 gives chunk x -1 and local x 15, so the chunk at x 0 is marked. A corner
        // block also marks the diagonal chunk.
        if (lx != 0 && lx != 15 && lz != 0 && lz != 15) return
        if (lx == 0) markChunkDirty(cx - 1, cz)
        if (lx == 15) markChunkDirty(cx + 1, cz)
        if (lz == 0) markChunkDirty(cx, cz - 1)
        if (lz == 15) markChunkDirty(cx, cz + 1)
        if (lx == 0 && lz == 0) markChunkDirty(cx - 1, cz - 1)
        if (lx == 0 && lz == 15) markChunkDirty(cx - 1, cz + 1)
        if (lx == 15 && lz == 0) markChunkDirty(cx + 1, cz - 1)
        if (lx == 15 && lz == 15) markChunkDirty(cx + 1, cz + 1)
    }

    /**
     * Does nothing for chunks that have no entry in the index.
     */
    private fun markChunkDirty(x: Int, z: Int) {
        chunkIndex[PositionSet.pack(x, z)]?.dirty = true
    }

    private fun markNeighborsDirty(x: Int, z: Int) {
        for (dx in -1..1) {
            for (dz in -1..1) {
                if (dx != 0 || dz != 0) markChunkDirty(x + dx, z + dz)
            }
        }
    }

    /**
     * Bits 0 upward hold structure toggles in STRUCTURE_TYPES order, and IGNORE_NATURAL_FLAG holds
     * Ignore Natural. The MinecraftStopEvent handler recomputes it and triggers a rescan when it
     * differs.
     */
    private var enabledFlags = 0
    /**
     * Every recorded structure sighting, used by recordStructure to suppress repeats within a
     * type's radius. Only handleEvent clears it.
     */
    private val foundPositions = ArrayList<Pair<StructureType, BlockPos>>()

    /**
     * Scratch lists reused by drawTracers: packed distance and index pairs, and the chunk keys
     * those indexes refer to.
     */
    private val tracerOrder = LongArrayList()
    private val tracerChunks = LongArrayList()

    /**
     * Maps each marker block of each enabled structure type to its type. A block listed by two
     * enabled types would keep the later one.
     */
    private fun structureTypeMap(): Map<Block, StructureType> {
        val map = HashMap<Block, StructureType>()
        for ((index, type) in STRUCTURE_TYPES.withIndex()) {
            if (enabledFlags and (1 shl index) == 0) continue
            type.blocks.forEach { map[it] = type }
        }
        return map
    }

    /**
     * Cache of the blocks to find: the parsed Blocks setting joined with every enabled structure
     * marker.
     */
    private var searchBlocks: Set<Block> = emptySet()
    private var lastSearchHash = 0
    private var searchBlocksValid = false

    private fun currentBlocks(): Set<Block> {
        // The cache is rebuilt when the list's hash or the flags change, or when searchBlocksValid
        // has been cleared by a rescan or a reset.
        val hash = blocksSetting.value.hashCode() * 31 + enabledFlags
        if (searchBlocksValid && hash == lastSearchHash) return searchBlocks

        val collected = ArrayList<Block>()
        for (s in blocksSetting.value) {
            // Identifiers with no registered block are skipped instead of failing the whole list.
            BuiltInRegistries.BLOCK.getOptional(Identifier.parse(s)).orElse(null)?.let(collected::add)
        }
        searchBlocks = collected.toSet() + structureTypeMap().keys
        lastSearchHash = hash
        searchBlocksValid = true
        return searchBlocks
    }

    companion object {
        private const val GENERAL_GROUP = "General"
        private const val STRUCTURES_GROUP = "Structures"

        /**
         * Shifting a chunk coordinate left by 4 gives its block origin, and adding 8 moves to the
         * column's centre. For example, chunk x 3 gives 48 + 8 = 56.
         */
        private const val CHUNK_ORIGIN_OFFSET = 8.0
        /**
         * Added to Range only for the coarse chunk-centre test, so a chunk whose centre lies just
         * outside Range can still have its edges tested one by one.
         */
        private const val EXTRA_RANGE = 11.4

        /**
         * Nearby blocks that mark a single chest as structure-placed in the Nether. END_BLOCKS and
         * the tuff and deepslate sets play the same role in their dimensions or depths.
         */
        private val NETHER_BLOCKS = setOf(
            Blocks.NETHER_BRICKS,
            Blocks.BLACKSTONE,
            Blocks.POLISHED_BLACKSTONE,
            Blocks.POLISHED_BLACKSTONE_BRICKS,
            Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS,
            Blocks.CHISELED_POLISHED_BLACKSTONE,
            Blocks.GILDED_BLACKSTONE,
            Blocks.BASALT
        )
        private val END_BLOCKS = setOf(Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR, Blocks.END_STONE_BRICKS)
        private val TUFF_BLOCKS =
            setOf(Blocks.TUFF_BRICKS, Blocks.CHISELED_TUFF_BRICKS, Blocks.POLISHED_TUFF, Blocks.CHISELED_TUFF)
        private val DEEPSLATE_BLOCKS = setOf(
            Blocks.DEEPSLATE_TILES,
            Blocks.CRACKED_DEEPSLATE_TILES,
            Blocks.DEEPSLATE_BRICKS,
            Blocks.CRACKED_DEEPSLATE_BRICKS,
            Blocks.POLISHED_DEEPSLATE,
            Blocks.REINFORCED_DEEPSLATE,
            Blocks.SCULK
        )

        /**
         * The order here fixes each type's bit in enabledFlags and its toggle's position in the
         * Structures page. The number in each entry is the radius used to suppress repeats.
         */
        private val STRUCTURE_TYPES = listOf(
            StructureType(
                "Spawners",
                "spawner",
                "Mob spawners: dungeons, mineshafts, fortresses and mansions",
                6,
                listOf(Blocks.SPAWNER)
            ),
            StructureType(
                "Fortress",
                "a nether fortress",
                "Nether fortresses, by their nether brick fences",
                160,
                listOf(Blocks.NETHER_BRICK_FENCE)
            ),
            StructureType(
                "Bastion",
                "a bastion",
                "Bastion remnants, by their gilded blackstone",
                96,
                listOf(Blocks.GILDED_BLACKSTONE)
            ),
            StructureType(
                "Ancient City",
                "an ancient city",
                "Ancient cities, by their reinforced deepslate",
                160,
                listOf(Blocks.REINFORCED_DEEPSLATE)
            ),
            StructureType(
                "Trial Chambers",
                "trial chambers",
                "Trial chambers, by their trial spawners and vaults",
                96,
                listOf(Blocks.TRIAL_SPAWNER, Blocks.VAULT)
            ),
            StructureType(
                "Stronghold",
                "a stronghold portal",
                "Stronghold portal rooms, by their end portal frames",
                64,
                listOf(Blocks.END_PORTAL_FRAME)
            ),
            StructureType(
                "Monument",
                "an ocean monument",
                "Ocean monuments, by their sea lanterns",
                96,
                listOf(Blocks.SEA_LANTERN)
            ),
            StructureType("End City", "an end city", "End cities, by their purpur", 128, listOf(Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR))
        )

        /**
         * Bit 30 sits well above the structure bits, which start at bit 0.
         */
        private const val IGNORE_NATURAL_FLAG = 1 shl 30

        private const val TUFF_MAX_Y = 34

        /**
         * Two milliseconds, in nanoseconds, for chunk scanning and for mesh building per call.
         */
        private const val CHUNK_BUDGET_NANOS = 2_000_000L
        private const val SCAN_BUDGET_NANOS = 2_000_000L
        private const val MAX_CHUNK_RADIUS = 16
        private const val NOTIFY_COOLDOWN_MILLIS = 1_000L

        /**
         * Used as the maybeHas test in scanChunk, so the palette check and the per-block check
         * agree.
         */
        private fun matchesPredicate(set: Set<Block>, state: BlockState): Boolean {
            return state.block in set
        }

        /**
         * Chunks queued here get no ignore mark, so their matches count as new finds for Notify.
         */
        private fun onChunkEvent(module: SearchModule, event: ChunkLoadEvent) {
            if (module.isSearching()) module.enqueueChunk(PositionSet.pack(event.chunk.pos.x, event.chunk.pos.z))
        }

        private fun onBlockUpdateEvent(module: SearchModule, event: BlockStateChangeEvent) = module.onBlockChanged(event.pos, event.state)

        /**
         * Drops the chunk's data, its pending mark and its GPU buffer, then dirties the neighbours
         * whose meshes bordered it. A key still in pendingChunks is skipped later, because
         * getChunk finds nothing loaded.
         */
        private fun onChunkUnloadEvent(module: SearchModule, event: ChunkUnloadEvent) {
            val pos = event.chunk.pos
            val key = PositionSet.pack(pos.x, pos.z)
            module.chunkIndex.remove(key)
            module.pendingChunkSet.remove(key)
            LineBufferRenderer.closeBuffer(key)
            module.markNeighborsDirty(pos.x, pos.z)
        }

        /**
         * The order matters. Flags come first, so a rescan uses current toggles. The render mode
         * is checked before meshes are built, so re-uploads use the right mode and color. Scanning
         * comes before mesh building, so new sets can be built in the same call, and announcing
         * comes last, after this call's finds.
         */
        private fun onTickEvent(module: SearchModule, event: MinecraftStopEvent) {
            val flags = module.computeFlags()
            if (flags != module.enabledFlags) {
                module.enabledFlags = flags
                module.rescanLoadedChunks()
            }
            module.updateRenderMode()
            module.processPendingChunks()
            module.updateChunkData()
            module.announceResults()
        }
    }

    /**
     * title names the toggle, label is used in announcements, description is the toggle's help
     * text, radius is the repeat-suppression distance in blocks, and blocks are the markers that
     * identify the type.
     */
    private class StructureType(
        val title: String,
        val label: String,
        val description: String,
        val radius: Int,
        val blocks: List<Block>
    )
}
