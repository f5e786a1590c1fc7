package dev.delicate.module.modules.world

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockStateChangeEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.submit
import dev.delicate.util.TwoB2tQueueTracker
import dev.delicate.util.world.ServerStorage
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import java.io.File
import java.util.function.Predicate
import net.minecraft.core.Direction
import net.minecraft.util.BitStorage
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.HashMapPalette
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.phys.AABB

class NewChunksModule :
    Module(
        name = "NewChunks",
        description = "Marks chunks the server generated fresh instead of loading from disk",
        category = ModuleCategory.WORLD,
        0
    ) {
    /** Setting pages: Detect, Render and Misc. */
    val groups: OptionSetting = pageSetting(CATEGORY_DETECT, CATEGORY_RENDER, CATEGORY_MISC)

    val paletteScan: BooleanSetting =
        boolSetting("Palette Scan", "Classify arriving chunks from the palette the server sent", true)
            .visibleIfSetting(groups, CATEGORY_DETECT)
    val paletteOld: BooleanSetting =
        boolSetting("Palette Old", "Also treat every chunk the palette scan rejects as old", false)
            .visibleIfSetting(groups, CATEGORY_DETECT)
    val liquidOldScan: BooleanSetting =
        boolSetting("Liquid Old Scan", "Mark arriving chunks that already hold settled flow as old", true)
            .visibleIfSetting(groups, CATEGORY_DETECT)
    val liquidUpdates: BooleanSetting =
        boolSetting("Liquid Updates", "Mark a chunk new when flow spreads out of a source inside it", true)
            .visibleIfSetting(groups, CATEGORY_DETECT)

    val color: ColorSetting =
        colorSetting("Color", color = ModColor(255, 60, 60, 120)).visibleIfSetting(groups, CATEGORY_RENDER)
    val showOld: BooleanSetting =
        boolSetting("Show Old", "Also draw the chunks detected as loaded from disk", false)
            .visibleIfSetting(groups, CATEGORY_RENDER)
    val oldColor: ColorSetting =
        colorSetting("Old Color", color = ModColor(60, 255, 90, 60)).visibleIfSetting(groups, CATEGORY_RENDER)
    val filled: BooleanSetting =
        boolSetting("Filled", "Fill the marker as well as outlining it", true).visibleIfSetting(groups, CATEGORY_RENDER)
    val range: IntSetting =
        intSetting("Range", "Max distance to render", 512, 32, 4096).visibleIfSetting(groups, CATEGORY_RENDER)
    val maxRender: IntSetting =
        intSetting("Max Render", "Cap on markers drawn per frame", 4096, 64, 32768)
            .visibleIfSetting(groups, CATEGORY_RENDER)
    /**
     * The modes are matched by name when rendering. Any name other than Player or Fixed draws at
     * the bottom.
     */
    val yMode: OptionSetting =
        enumSetting("Y Mode", listOf("Bottom", "Player", "Fixed"), 0, description = "Height the marker is drawn at")
            .visibleIfSetting(groups, CATEGORY_RENDER)
    val fixedY: IntSetting =
        intSetting("Fixed Y", "Y used in Fixed mode", 64, -64, 320).visibleIfSetting(groups, CATEGORY_RENDER)
    val height: FloatSetting =
        floatSetting("Height", "Marker box height", 1f, 0.1f, 8f).visibleIfSetting(groups, CATEGORY_RENDER)

    /** When off, disabling the module drops the tracked chunks. */
    val keepOnDisable: BooleanSetting =
        boolSetting(
            "Keep On Disable",
            "Hold tracked chunks in memory while the module is off",
            true
        ).visibleIfSetting(groups, CATEGORY_MISC)
    /**
     * Persists tracked chunks per server + dimension, across relogs, dimension changes and game
     * restarts.
     */
    val save: BooleanSetting =
        boolSetting(
            "Save",
            "Remember tracked chunks per server and dimension, across relogs, dimension changes and restarts",
            true
        ).visibleIfSetting(groups, CATEGORY_MISC)
    val maxSaved: IntSetting =
        intSetting(
            "Max Saved",
            "Chunks of each kind kept on disk per dimension, nearest to where you last were",
            1_000_000,
            10_000,
            5_000_000
        ).visibleIfSetting(groups, CATEGORY_MISC)
    val notify: BooleanSetting =
        boolSetting("Notify", "Print new chunk coordinates to chat", false).visibleIfSetting(groups, CATEGORY_MISC)
    val debug: BooleanSetting =
        boolSetting("Debug", "Show detection counters", false).visibleIfSetting(groups, CATEGORY_MISC)

    private var newChunks = LongOpenHashSet()
    private var oldChunks = LongOpenHashSet()
    private var saveKey: String? = null
    private var saveFile: File? = null

    /** False until the save file has been merged into memory. */
    private var diskLoaded = false
    private var lastLevel: Level? = null
    private var dirty = false
    private var saveTicks = 0
    private var idleTicks = 0
    private var refreshPending = true

    private var playerChunkX = 0
    private var playerChunkZ = 0

    private val visibleNew = LongArrayList()
    private val visibleOld = LongArrayList()
    private val cullNew = LongArrayList()
    private val cullOld = LongArrayList()
    private val newBoxes = ArrayList<AABB>()
    private val oldBoxes = ArrayList<AABB>()
    private val sortScratch = LongArrayList()
    private val sortResult = LongArrayList()

    private var drawnCount = 0

    /** Scratch flags for the palette ids in use, grown to the largest palette seen. */
    private var scratchFlags = BooleanArray(256)

    /** Every arriving chunk that reached detection, however it was classified or dropped. */
    private var scannedChunks = 0

    private var palettedCount = 0
    private var liquidCount = 0
    private var fluidOldCount = 0
    private var flowCount = 0

    /** Flow updates in chunks already marked old. */
    private var vetoedCount = 0

    /** Flow updates with no source of the same fluid beside them. */
    private var noSourceCount = 0

    override fun onEnable() {
        EventBus.register<ChunkLoadEvent>(this) { onChunkLoad(it) }
        EventBus.register<BlockStateChangeEvent>(this) { onFluidUpdate(it) }
        EventBus.register<MinecraftStopEvent>(this) { onPlayerTick(it) }
        EventBus.register<WorldRenderEvent>(this) { onRenderWorld(it) }
        EventBus.register<HudRenderEvent>(this) { onOverlay(it) }
    }

    /**
     * Collects the tracked chunks within render range and caps them to the render budget, keeping
     * the nearest. Runs from the tick handler, not per frame.
     */
    private fun collectVisible(
        camX: Double,
        camZ: Double
    ) {
        // The reach is measured from chunk centres in blocks. With Range 512 the limit is 523.4.
        val reach = range.value + RANGE_PADDING
        val rangeSq = reach * reach
        filterInRange(newChunks, visibleNew, camX, camZ, rangeSq)
        if (showOld.value) filterInRange(oldChunks, visibleOld, camX, camZ, rangeSq) else visibleOld.clear()
        val cap = maxRender.value
        keepNearest(visibleNew, cap, camX, camZ)
        // New chunks take the budget first, and old chunks only get what is left. With a cap of
        // 4096 and 4000 new chunks, at most 96 old chunks remain.
        keepNearest(visibleOld, (cap - visibleNew.size).coerceAtLeast(0), camX, camZ)
    }

    private fun filterInRange(
        source: LongOpenHashSet,
        into: LongArrayList,
        camX: Double,
        camZ: Double,
        rangeSq: Double
    ) {
        into.clear()
        val iterator = source.iterator()
        while (iterator.hasNext()) {
            val key = iterator.nextLong()
            val dx = chunkCenterX(key) - camX
            val dz = chunkCenterZ(key) - camZ
            if (dx * dx + dz * dz > rangeSq) continue
            into.add(key)
        }
    }

    /** Trims the list to the nearest [budget] entries by sorting longs packed from distance and index. */
    private fun keepNearest(
        list: LongArrayList,
        budget: Int,
        camX: Double,
        camZ: Double
    ) {
        if (list.size <= budget) return
        if (budget == 0) {
            list.clear()
            return
        }
        sortScratch.clear()
        for (i in 0 until list.size) {
            val key = list.getLong(i)
            val dx = chunkCenterX(key) - camX
            val dz = chunkCenterZ(key) - camZ
            // The squared distance is clamped to the Int range, so it fills the high 32 bits and
            // never reaches the sign bit. Chunks past the clamp tie and are then ordered by index.
            val distance = (dx * dx + dz * dz).toLong().coerceIn(0L, Int.MAX_VALUE.toLong())
            // For example, distance 300 at index 5 packs to (300 shl 32) or 5. Sorting the raw
            // longs orders by distance first and index second.
            sortScratch.add((distance shl 32) or i.toLong())
        }
        java.util.Arrays.sort(sortScratch.elements(), 0, sortScratch.size)
        sortResult.clear()
        // The low 32 bits recover the original index. Getting here needs 0 < budget < size, so
        // every index read exists.
        for (i in 0 until budget) sortResult.add(list.getLong((sortScratch.getLong(i) and 0xFFFF_FFFFL).toInt()))
        list.clear()
        list.addAll(sortResult)
    }

    /** Refills the target lists with the chunks of [source] whose boxes are inside the view frustum. */
    private fun cullInRange(
        source: LongArrayList,
        targetList: LongArrayList,
        targetBoxes: ArrayList<AABB>,
        bottom: Double,
        top: Double
    ) {
        clearLists(targetList, targetBoxes)
        for (i in 0 until source.size) {
            val key = source.getLong(i)
            // Shifting the chunk coordinate by 4 gives the block coordinate of the chunk's west or
            // north edge.
            val chunkX = ((key shr 32).toInt() shl 4).toDouble()
            val chunkZ = (key.toInt() shl 4).toDouble()
            val box = AABB(chunkX, bottom, chunkZ, chunkX + 16, top, chunkZ + 16)
            if (!FrustumHolder.isBoxVisible(box)) continue
            targetList.add(key)
            targetBoxes.add(box)
        }
    }

    /** Empties a key list together with its boxes. */
    private fun clearLists(
        list: LongArrayList,
        boxes: ArrayList<AABB>
    ) {
        list.clear()
        boxes.clear()
    }

    /**
     * Draws a filled box for each chunk. The face mask always holds bits 1 and 2 and adds a side
     * bit for every side whose neighbouring chunk is not tracked.
     */
    private fun drawBorders(
        batch: ShapeBatch,
        keys: LongArrayList,
        compiledBoxes: ArrayList<AABB>,
        neighbors: LongOpenHashSet,
        colorSetting: ModColor
    ) {
        for (i in 0 until keys.size) {
            val key = keys.getLong(i)
            val chunkX = (key shr 32).toInt()
            val chunkZ = key.toInt()
            // The side bits are 0x10 west, 0x20 east, 4 north and 8 south.
            val mask = 3 or
                (if (neighbors.contains(packChunkKey(chunkX - 1, chunkZ))) 0 else 0x10) or
                (if (neighbors.contains(packChunkKey(chunkX + 1, chunkZ))) 0 else 0x20) or
                (if (neighbors.contains(packChunkKey(chunkX, chunkZ - 1))) 0 else 4) or
                (if (neighbors.contains(packChunkKey(chunkX, chunkZ + 1))) 0 else 8)
            batch.filledBox(compiledBoxes[i], colorSetting, mask)
        }
    }

    /**
     * Draws the outline of each chunk. The west and north edges are always drawn; the south and
     * east edges only where that neighbour is not tracked, and the south-east vertical only where
     * the diagonal neighbour is not tracked, so shared edges are not drawn twice.
     */
    private fun drawGridEdges(
        batch: ShapeBatch,
        keys: LongArrayList,
        neighbors: LongOpenHashSet,
        colorSetting: ModColor,
        bottom: Double,
        top: Double
    ) {
        val floorY = bottom
        val ceilY = top
        for (i in 0 until keys.size) {
            val key = keys.getLong(i)
            val chunkX = (key shr 32).toInt()
            val chunkZ = key.toInt()
            val x0 = (chunkX shl 4).toDouble()
            val z0 = (chunkZ shl 4).toDouble()
            val x1 = x0 + 16.0
            val z1 = z0 + 16.0
            // Neighbours are looked up in the whole tracked set, not the culled list. An edge
            // beside a tracked neighbour is therefore skipped even when that neighbour is culled
            // or over the render cap.
            val hasEast = neighbors.contains(packChunkKey(chunkX + 1, chunkZ))
            val hasSouth = neighbors.contains(packChunkKey(chunkX, chunkZ + 1))
            val hasDiagonal = neighbors.contains(packChunkKey(chunkX + 1, chunkZ + 1))

            // North edges, floor and ceiling.
            batch.lineWithNormal(x0, floorY, z0, x1, floorY, z0, 1f, 0f, 0f, colorSetting)
            batch.lineWithNormal(x0, ceilY, z0, x1, ceilY, z0, 1f, 0f, 0f, colorSetting)
            // West edges, floor and ceiling.
            batch.lineWithNormal(x0, floorY, z0, x0, floorY, z1, 0f, 0f, 1f, colorSetting)
            batch.lineWithNormal(x0, ceilY, z0, x0, ceilY, z1, 0f, 0f, 1f, colorSetting)
            // Verticals.
            batch.lineWithNormal(x0, floorY, z0, x0, ceilY, z0, 0f, 1f, 0f, colorSetting)
            if (!hasSouth) batch.lineWithNormal(x0, floorY, z1, x1, floorY, z1, 1f, 0f, 0f, colorSetting)
            if (!hasSouth) batch.lineWithNormal(x0, ceilY, z1, x1, ceilY, z1, 1f, 0f, 0f, colorSetting)
            if (!hasSouth) batch.lineWithNormal(x0, floorY, z1, x0, ceilY, z1, 0f, 1f, 0f, colorSetting)
            if (!hasEast) batch.lineWithNormal(x1, floorY, z0, x1, floorY, z1, 0f, 0f, 1f, colorSetting)
            if (!hasEast) batch.lineWithNormal(x1, ceilY, z0, x1, ceilY, z1, 0f, 0f, 1f, colorSetting)
            if (!hasEast) batch.lineWithNormal(x1, floorY, z0, x1, ceilY, z0, 0f, 1f, 0f, colorSetting)
            if (!hasDiagonal) {
                batch.lineWithNormal(x1, floorY, z1, x1, ceilY, z1, 0f, 1f, 0f, colorSetting)
            }
        }
    }

    /**
     * Scores each non-empty section by its palette: a hash palette only partly used, air at id 0
     * (which in the first section decides at once), and typical blocks at ids 1 and 2 in the
     * overworld. Returns true, meaning freshly generated, when at least [OLD_PERCENT] percent of the
     * sections score two or more.
     */
    private fun isOldByPalette(chunk: LevelChunk): Boolean {
        val dimension = mc.level?.dimension() ?: return false
        val isEnd = dimension === Level.END
        val isOverworld = !isEnd && dimension !== Level.NETHER
        var samples = 0
        // A chunk whose sections are all air is never marked new by this scan, because it takes at
        // least one sampled section.
        var artificial = 0
        for (section in chunk.sections) {
            if (section.hasOnlyAir()) continue
            val data = section.states.data
            val palette = data.palette
            val size = palette.size
            var score = 0
            // This counts only when the palette holds at least two ids that the storage references
            // but not all of them. A palette of one entry never scores here.
            if (palette is HashMapPalette<BlockState> && size > 1) {
                val used = countUsedPalette(data.storage, size)
                if (used in 2..<size) score += 2
            }
            if (!isEnd) {
                if (size > 0 && palette.valueFor(0).block === Blocks.AIR) {
                    // This applies to the first section that is not all air, not necessarily the
                    // lowest one. It decides in the nether too, where air at id 0 adds no score.
                    if (samples == 0) return true
                    if (isOverworld) score++
                }
            }
            if (isOverworld) {
                if (size > 1 && palette.valueFor(1).block in freshBlocks) score++
                if (size > 2 && palette.valueFor(2).block in settledBlocks) score++
            }
            if (score >= 2) artificial++
            samples++
        }
        // For example, 3 of 5 sections give 300 >= 255, which is new. 2 of 4 give 200 >= 204,
        // which is not.
        return samples > 0 && artificial * 100 >= samples * OLD_PERCENT
    }

    private fun countUsedPalette(
        storage: BitStorage,
        size: Int
    ): Int {
        // The buffer only grows, so a large palette keeps the larger array. Ids outside 0..<size
        // are ignored rather than indexed.
        if (scratchFlags.size < size) scratchFlags = BooleanArray(size)
        val flags = scratchFlags
        flags.fill(false, 0, size)
        storage.getAll { id -> if (id in 0..<size) flags[id] = true }
        var used = 0
        for (id in 0..<size) if (flags[id]) used++
        return used
    }

    /** True when any section of the chunk holds a flowing, non-source fluid. */
    private fun hasSettledFlow(chunk: LevelChunk): Boolean {
        for (section in chunk.sections) {
            if (section.hasOnlyAir()) continue
            // This cheap palette check skips sections that cannot hold any non-source fluid before
            // the 4096-block walk.
            if (!section.maybeHas(flowingFluid)) continue
            for (y in 0 until 16) {
                for (z in 0 until 16) {
                    for (x in 0 until 16) {
                        val fluid = section.getBlockState(x, y, z).fluidState
                        if (!fluid.isEmpty && !fluid.isSource) return true
                    }
                }
            }
        }
        return false
    }

    private fun debugLines(): List<String> =
        listOf(
            "NewChunks  loaded=$scannedChunks palette=$palettedCount liquid=$liquidCount",
            "fluidOld=$fluidOldCount  flow=$flowCount  vetoed=$vetoedCount  noSource=$noSourceCount",
            "new=${newChunks.size}  old=${oldChunks.size}",
            "visible=${visibleNew.size}/${visibleOld.size}  drawn=$drawnCount",
            "saved as ${saveKey ?: "-"}${if (dirty) " *" else ""}"
        )

    private fun chunkCenterX(key: Long): Double = ((key shr 32).toInt() shl 4) + 8.0

    private fun chunkCenterZ(key: Long): Double = ((key.toInt() shl 4) + 8.0)

    private fun packChunkKey(
        chunkX: Int,
        chunkZ: Int
    ): Long = (chunkX.toLong() shl 32) or (chunkZ.toLong() and 0xFFFF_FFFFL)

    private fun markNewChunk(key: Long) {
        newChunks.add(key)
        dirty = true
        if (notify.value) {
            val x = (key shr 32).toInt() shl 4
            val z = key.toInt() shl 4
            // The coordinates shown are block coordinates of the chunk's north-west corner.
            CommandManager.instance.sendChatMessage("§dNew chunk §7at §f$x§7, §f$z")
        }
    }

    private fun markOldChunk(key: Long) {
        oldChunks.add(key)
        dirty = true
    }

    private fun onChunkLoad(event: ChunkLoadEvent) {
        val chunk = event.chunk
        // The level is switched before the queue check, so a dimension or server change is
        // followed even while queued.
        switchLevel(chunk.level)
        if (TwoB2tQueueTracker.inQueue) return

        // This is counted before the duplicate check, so reloads of known chunks are included.
        scannedChunks++
        val key = packChunkKey(chunk.pos.x, chunk.pos.z)
        // A chunk is classified only once.
        if (key in newChunks || key in oldChunks) return
        // The palette scan runs first, so a chunk it marks new is never marked old by the flow
        // scan.
        if (paletteScan.value && isOldByPalette(chunk)) {
            palettedCount++
            markNewChunk(key)
            return
        }
        if (liquidOldScan.value && hasSettledFlow(chunk)) {
            fluidOldCount++
            markOldChunk(key)
            return
        }
        // Everything the palette scan did not mark new counts as old when Palette Old is on.
        if (paletteScan.value && paletteOld.value) markOldChunk(key)
    }

    /**
     * Marks a chunk new when flowing fluid appears in it right beside a source of the same fluid.
     */
    private fun onFluidUpdate(event: BlockStateChangeEvent) {
        if (!liquidUpdates.value) return
        switchLevel(mc.level)
        val fluid = event.state.fluidState
        if (fluid.isEmpty || fluid.isSource) return
        flowCount++
        val key = packChunkKey(event.pos.x shr 4, event.pos.z shr 4)
        // An already classified chunk keeps its classification.
        if (key in newChunks) return
        if (key in oldChunks) {
            vetoedCount++
            return
        }
        val current = mc.level ?: return
        // Comparing legacy blocks keeps water flow from counting a lava source, and lava flow from
        // counting a water source.
        val liquid = fluid.createLegacyBlock().block
        // There is no DOWN in the list, so a source counts only beside or above the flow.
        for (direction in neighborFaces) {
            val source = current.getFluidState(event.pos.relative(direction))
            if (!source.isSource || source.createLegacyBlock().block !== liquid) continue
            liquidCount++
            markNewChunk(key)
            return
        }
        noSourceCount++
    }

    private fun onPlayerTick(event: MinecraftStopEvent) {
        switchLevel(event.client.level)
        val player = event.client.player ?: return
        playerChunkX = player.blockX shr 4
        playerChunkZ = player.blockZ shr 4

        // Refresh the visible lists at once when requested, otherwise every IDLE_LIMIT ticks.
        if (refreshPending) {
            refreshPending = false
            idleTicks = 0
            collectVisible(player.x, player.z)
        } else {
            idleTicks++
            if (idleTicks >= IDLE_LIMIT) {
                refreshPending = false
                idleTicks = 0
                collectVisible(player.x, player.z)
            }
        }
        if (dirty) {
            // Ticks accumulate only while there are unsaved changes. saveChunks resets the counter
            // every time it is called, even when it writes nothing.
            saveTicks++
            if (saveTicks >= SAVE_INTERVAL_TICKS) saveChunks()
        }
    }

    private fun onRenderWorld(event: WorldRenderEvent) {
        // Markers are drawn only in this one phase, so they are submitted once per frame.
        if (event.pipeline !== RenderPhase.AFTER_ENTITIES) return
        val renderOld = showOld.value

        // Nothing to draw.
        if (visibleNew.isEmpty() && !(renderOld && visibleOld.isNotEmpty())) return

        // Frustum-cull the cached visible chunks each frame; the visible lists themselves are
        // refreshed from the tick handler.
        val player = mc.player ?: return
        val current = mc.level ?: return
        val bottom: Double
        val top: Double
        when (yMode.selected) {
            "Player" -> {
                bottom = player.y
                top = player.y + height.value
            }

            "Fixed" -> {
                bottom = fixedY.value.toDouble()
                top = bottom + height.value
            }

            else -> {
                // In Bottom mode the box hangs below the level's minimum Y, with its top at minY.
                top = current.minY.toDouble()
                bottom = top - height.value
            }
        }
        cullInRange(visibleNew, cullNew, newBoxes, bottom, top)
        if (renderOld) {
            cullInRange(visibleOld, cullOld, oldBoxes, bottom, top)
        } else {
            clearLists(cullOld, oldBoxes)
        }
        drawnCount = cullNew.size + cullOld.size
        if (drawnCount == 0) return

        // Colors are read once here, so the deferred batch draws with the values of this frame.
        val colorNew = color.value
        val colorOld = oldColor.value
        event.context.submit { batch ->
            if (filled.value) {
                // Fills are submitted before outlines. Each kind is bordered against its own set
                // only.
                drawBorders(batch, cullNew, newBoxes, newChunks, colorNew)
                drawBorders(batch, cullOld, oldBoxes, oldChunks, colorOld)
            }
            drawGridEdges(batch, cullNew, newChunks, colorNew, bottom, top)
            drawGridEdges(batch, cullOld, oldChunks, colorOld, bottom, top)
        }
    }

    private fun onOverlay(event: HudRenderEvent) {
        if (!debug.value) return
        val font = mc.font
        var y = 120
        for (line in debugLines()) {
            drawGuiText(event.graphics, font, line, 4, y, 0xFFFFFFFF.toInt())
            y += font.lineHeight + 1
        }
    }

    /**
     * Follows moves between servers, dimensions and worlds: saves the previous state, resets, and
     * loads the new server and dimension's file when saving is on.
     */
    private fun switchLevel(level: Level?) {
        // The identity check is the fast path. A new Level object with the same server and
        // dimension still reaches the key comparison below and keeps its state.
        if (level == null || level === lastLevel) return
        lastLevel = level
        val internalKey = ServerStorage.currentServerKey()
        val dimensionKey = level.dimension().identifier().toString()
        val fullKey = "$internalKey|$dimensionKey"
        if (fullKey == saveKey) return
        // The save must come before resetState, which clears saveFile and the sets that saveChunks
        // writes out.
        saveChunks()
        resetState()
        saveKey = fullKey
        saveFile = NewChunkFiles.chunkFile(internalKey, dimensionKey)
        if (save.value) loadSaved()
    }

    /**
     * Merges the file in rather than replacing, so a chunk already classified the other way keeps
     * its classification and the two sets stay disjoint.
     */
    private fun loadSaved() {
        val file = saveFile ?: return
        // This is set before reading, so a missing or unreadable file is not read again.
        // saveChunks also cannot loop back into loading.
        diskLoaded = true

        // Let queued writes finish before the file is read.
        ServerStorage.flushSave()
        val data = NewChunkFiles.read(file) ?: return
        // The in-memory old set is checked first, and new entries from the file are added before
        // old ones are filtered. A key that the file lists in both sets ends up new.
        for (key in data.keys) if (key !in oldChunks) newChunks.add(key)
        for (key in data.values) if (key !in newChunks) oldChunks.add(key)
        refreshPending = true
    }

    /**
     * An unloaded file is loaded first, because rewriting from memory alone would erase it.
     * The write runs in the background; the snapshot is captured here because the sets keep
     * changing while the task waits in the queue.
     */
    private fun saveChunks(blocking: Boolean = false) {
        saveTicks = 0
        val file = saveFile ?: return
        if (!dirty || !save.value) return
        // Loading merges the file's chunks into the sets, so the snapshot taken below includes
        // them.
        if (!diskLoaded) loadSaved()
        // Changes made after this point set dirty again and are written by a later save.
        dirty = false
        val snapshot = NewChunkFiles.ChunkData(newChunks.toLongArray(), oldChunks.toLongArray())
        val cap = maxSaved.value
        // The anchor is copied now, because the player chunk keeps moving while the write waits in
        // the queue.
        val anchorX = playerChunkX
        val anchorZ = playerChunkZ
        val future = ServerStorage.submitSave { NewChunkFiles.write(file, snapshot, cap, anchorX, anchorZ) }
        // Only a disconnect blocks, so the file is written before the session state is dropped.
        if (blocking) ServerStorage.awaitSave(future)
    }

    /** Drops all tracked chunks, the save target and the counters. */
    private fun resetState() {
        newChunks = LongOpenHashSet()
        oldChunks = LongOpenHashSet()
        saveKey = null
        saveFile = null
        diskLoaded = false
        dirty = false
        clearRender()
        scannedChunks = 0
        palettedCount = 0
        liquidCount = 0
        fluidOldCount = 0
        flowCount = 0
        vetoedCount = 0
        noSourceCount = 0
    }

    private fun clearRender() {
        visibleNew.clear()
        visibleOld.clear()
        clearLists(cullNew, newBoxes)
        clearLists(cullOld, oldBoxes)
        refreshPending = true
    }

    /**
     * Forgets every detected chunk of the current server and dimension and deletes its file.
     * Returns how many new chunks were in memory.
     */
    fun clearSaved(): Int {
        // This first switches to the current server and dimension, so the file cleared is the one
        // for where the player is now.
        switchLevel(mc.level)
        val count = newChunks.size
        val savedKey = saveKey
        val file = saveFile
        // resetState also clears dirty, so unsaved chunks from before the clear are not written
        // back.
        resetState()

        // Keep the save target, but mark the file as merged so the next save does not read the
        // deleted entries back.
        saveKey = savedKey
        saveFile = file
        diskLoaded = true
        // The delete goes through the same save submission as the writes, not straight to disk.
        if (file != null) ServerStorage.submitSave { file.delete() }
        return count
    }

    /** Loads the save for the current server and dimension and reports the new-chunk count. */
    fun countNewChunks(): Int {
        switchLevel(mc.level)
        return newChunks.size
    }

    override fun onDisable() {
        // The save runs before any reset, so chunks found while enabled reach the file even when
        // they are dropped from memory.
        saveChunks()
        clearRender()
        if (keepOnDisable.value) return
        resetState()
        // Clearing lastLevel makes the next event run switchLevel again. Because resetState also
        // cleared saveKey, that reloads the file.
        lastLevel = null
    }

    override fun handleEvent(type: GameEventType) {
        // A respawn keeps all tracked state and the visible lists.
        if (type === GameEventType.RESPAWN) return
        saveChunks(blocking = type === GameEventType.DISCONNECT)
        // This forces the next event through switchLevel. If the server and dimension are
        // unchanged, the key comparison keeps the sets.
        lastLevel = null
        clearRender()
        // The world, the view and the player are gone with the connection.
        if (type === GameEventType.DISCONNECT) resetState()
    }

    companion object BlockSets {
        private const val CATEGORY_DETECT = "Detect"
        private const val CATEGORY_RENDER = "Render"
        private const val CATEGORY_MISC = "Misc"

        /** Slack around the configured range so chunks straddling the boundary are not culled early. */
        private const val RANGE_PADDING = 11.4

        /** Ticks between refreshes of the visible chunk lists. */
        private const val IDLE_LIMIT = 5

        /**
         * This counts handler calls with unsaved changes between background saves.
         */
        private const val SAVE_INTERVAL_TICKS = 600

        /** A chunk must read as artificial in this share of its sampled sections before it is flagged. */
        private const val OLD_PERCENT = 51

        /** Blocks at palette id 1 that add to a section's score in the overworld. */
        private val freshBlocks: Set<Block> =
            setOf(Blocks.WATER, Blocks.STONE, Blocks.GRASS_BLOCK, Blocks.SNOW_BLOCK)

        /** Blocks at palette id 2 that add to a section's score in the overworld. */
        private val settledBlocks: Set<Block> =
            setOf(Blocks.SNOW_BLOCK, Blocks.DIRT, Blocks.POWDER_SNOW)

        /**
         * The order only decides which source is found first. Any single match marks the chunk.
         */
        private val neighborFaces: Array<Direction> =
            arrayOf(Direction.EAST, Direction.NORTH, Direction.WEST, Direction.SOUTH, Direction.UP)

        private val flowingFluid: Predicate<BlockState> = Predicate {
            val fluid = it.fluidState
            !fluid.isEmpty && !fluid.isSource
        }
    }
}
