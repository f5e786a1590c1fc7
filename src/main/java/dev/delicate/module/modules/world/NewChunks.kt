package dev.delicate.module.modules.world

import dev.delicate.command.CommandManager
import dev.delicate.event.ResetReason
import dev.delicate.event.events.BlockUpdateEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.RenderHudEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.DrawScope
import dev.delicate.render.FrustumState
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.ServerQueue
import dev.delicate.util.world.ServerStorage

import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet

import java.io.File
import java.util.Arrays
import java.util.function.Predicate

import net.minecraft.core.Direction
import net.minecraft.util.BitStorage
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.HashMapPalette
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.phys.AABB

/**
 * Marks chunks the server generated fresh instead of loading them from disk.
 *
 * Three judgements, applied in order:
 *   1. Palette scan (arrivals). Sections whose palettes look freshly generated
 *      (air first, surface blocks next, unused hash palette entries) vote the
 *      chunk new.
 *   2. Liquid scan (arrivals). A chunk that already holds flowing liquid is
 *      marked old.
 *   3. Liquid updates (live). Flow appearing next to a matching source inside
 *      an undecided chunk marks it new.
 *
 * A chunk keeps the first verdict it gets. Tracked chunks are saved per server
 * and dimension.
 */
class NewChunks : Module(
    "NewChunks",
    "Marks chunks the server generated fresh instead of loading from disk",
    Category.WORLD,
    0,
) {

    val page = pages(PAGE_DETECT, PAGE_RENDER, PAGE_MISC)

    val paletteScan = bool(
        "Palette Scan",
        "Classify arriving chunks from the palette the server sent",
        true,
    ).on(page, PAGE_DETECT)

    val paletteOld = bool(
        "Palette Old",
        "Also treat every chunk the palette scan rejects as old",
        false,
    ).on(page, PAGE_DETECT)

    val liquidScan = bool(
        "Liquid Old Scan",
        "Mark arriving chunks that already hold settled flow as old",
        true,
    ).on(page, PAGE_DETECT)

    val liquidUpdates = bool(
        "Liquid Updates",
        "Mark a chunk new when flow spreads out of a source inside it",
        true,
    ).on(page, PAGE_DETECT)

    val chunkColor = color("Color", null, ModColor(255, 60, 60, 120)).on(page, PAGE_RENDER)

    val showOld = bool(
        "Show Old",
        "Also draw the chunks detected as loaded from disk",
        false,
    ).on(page, PAGE_RENDER)

    val oldColor = color("Old Color", null, ModColor(60, 255, 90, 60)).on(page, PAGE_RENDER)

    val filled = bool("Filled", "Fill the marker as well as outlining it", true).on(page, PAGE_RENDER)
    val range = int_("Range", "Max distance to render", 512, 32, 4096).on(page, PAGE_RENDER)
    val maxRender = int_("Max Render", "Cap on markers drawn per frame", 4096, 64, 32768).on(page, PAGE_RENDER)

    val yMode = enum_(
        "Y Mode",
        listOf("Bottom", "Player", "Fixed"),
        0,
        "Height the marker is drawn at",
    ).on(page, PAGE_RENDER)

    val fixedY = int_("Fixed Y", "Y used in Fixed mode", 64, -64, 320).on(page, PAGE_RENDER)
    val height = float_("Height", "Marker box height", 1f, 0.1f, 8f).on(page, PAGE_RENDER)

    val keepOnDisable = bool(
        "Keep On Disable",
        "Hold tracked chunks in memory while the module is off",
        true,
    ).on(page, PAGE_MISC)

    val save = bool(
        "Save",
        "Remember tracked chunks per server and dimension, across relogs, dimension changes and restarts",
        true,
    ).on(page, PAGE_MISC)

    val maxSaved = int_(
        "Max Saved",
        "Chunks of each kind kept on disk per dimension, nearest to where you last were",
        1_000_000, 10_000, 5_000_000,
    ).on(page, PAGE_MISC)

    val notify = bool("Notify", "Print new chunk coordinates to chat", false).on(page, PAGE_MISC)
    val debug = bool("Debug", "Show detection counters", false).on(page, PAGE_MISC)

    private var newChunks = LongOpenHashSet()
    private var oldChunks = LongOpenHashSet()

    private var storeKey: String? = null
    private var storeFile: File? = null
    private var storeRead = false
    private var syncedLevel: Level? = null
    private var dirty = false
    private var saveTicks = 0

    private var refreshTicks = 0
    private var visibleStale = true
    private var centerX = 0
    private var centerZ = 0
    private val visibleNew = LongArrayList()
    private val visibleOld = LongArrayList()

    private val frameNew = LongArrayList()
    private val frameOld = LongArrayList()
    private val frameNewBoxes = ArrayList<AABB>()
    private val frameOldBoxes = ArrayList<AABB>()

    private val sortScratch = LongArrayList()
    private val trimScratch = LongArrayList()
    private var usedEntries = BooleanArray(256)

    private var statLoaded = 0
    private var statPaletteNew = 0
    private var statLiquidNew = 0
    private var statFluidOld = 0
    private var statDrawn = 0
    private var statFlow = 0
    private var statVetoed = 0
    private var statNoSource = 0

    override fun onEnable() {
        onEvent<ChunkLoadEvent> {
            val chunk = it.chunk
            // the store binding follows the level even while queued, so it is synced before the
            // queue check
            sync(chunk.level)
            // arrivals while waiting in the server queue are not judged
            if (ServerQueue.inQueue) return@onEvent
            statLoaded++

            val key = chunkKey(chunk.pos.x, chunk.pos.z)
            // a chunk keeps the first verdict it was given
            if (key in newChunks || key in oldChunks) return@onEvent

            // the palette verdict is tried before the liquid scan, so a chunk voted new is never
            // also scanned for flow
            if (paletteScan.value && paletteSaysNew(chunk)) {
                statPaletteNew++
                markNew(key)
                return@onEvent
            }
            if (liquidScan.value && hasSettledFlow(chunk)) {
                statFluidOld++
                markOld(key)
                return@onEvent
            }
            // opt-in only: everything the palette scan rejected counts as old
            if (paletteScan.value && paletteOld.value) markOld(key)
        }

        onEvent<BlockUpdateEvent> {
            if (!liquidUpdates.value) return@onEvent
            sync(mc.level)

            val fluid = it.state.fluidState
            // only flowing liquid is of interest
            if (fluid.isEmpty || fluid.isSource) return@onEvent
            // counted before the chunk checks, so flow covers every flowing update while the
            // setting is on; shr 4 turns block into chunk coordinates, x = -1 giving chunk -1
            statFlow++

            val key = chunkKey(it.pos.x shr 4, it.pos.z shr 4)
            if (key in newChunks) return@onEvent
            // a chunk already judged old is not overruled by live flow
            if (key in oldChunks) {
                statVetoed++
                return@onEvent
            }

            // the flow only counts when a source of the same liquid sits next
            // to it in the live world
            val level = mc.level ?: return@onEvent
            // source and flowing states of one liquid give the same legacy block, so this compares
            // the kind of liquid
            val flowing = fluid.createLegacyBlock().block
            // no downward neighbour is searched
            for (side in SEARCH_DIRS) {
                val source = level.getFluidState(it.pos.relative(side))
                if (source.isSource && source.createLegacyBlock().block === flowing) {
                    statLiquidNew++
                    markNew(key)
                    return@onEvent
                }
            }
            // flow with no matching source beside it leaves the chunk undecided
            statNoSource++
        }

        onEvent<TickEvent> {
            sync(it.mc.level)
            val player = it.mc.player ?: return@onEvent
            // the player's chunk is also the point persist keeps the nearest saved chunks to
            centerX = player.blockX shr 4
            centerZ = player.blockZ shr 4

            // the visible set is rebuilt every few ticks, not every frame
            if (!visibleStale) {
                // a set marked stale is rebuilt on the next tick; otherwise it is rebuilt every
                // REFRESH_TICKS ticks
                refreshTicks++
                if (refreshTicks >= REFRESH_TICKS) {
                    visibleStale = false
                    refreshTicks = 0
                    refreshVisible(player.x, player.z)
                }
            } else {
                visibleStale = false
                refreshTicks = 0
                refreshVisible(player.x, player.z)
            }

            // saveTicks only advances while dirty; persist resets it, so unsaved verdicts are
            // written after SAVE_TICKS ticks
            if (dirty && ++saveTicks >= SAVE_TICKS) persist(false)
        }

        onEvent<RenderWorldEvent> {
            // fills and lines are drawn once, after entities
            if (it.phase !== RenderPhase.AFTER_ENTITIES) return@onEvent

            val drawOld = showOld.value
            if (visibleNew.isEmpty() && (!drawOld || visibleOld.isEmpty())) return@onEvent

            val player = mc.player ?: return@onEvent
            val level = mc.level ?: return@onEvent

            val y1: Double
            val y2: Double
            when (yMode.current) {
                "Player" -> {
                    y1 = player.y
                    y2 = y1 + height.value
                }
                "Fixed" -> {
                    y1 = fixedY.value.toDouble()
                    y2 = y1 + height.value
                }
                // the marker hangs just below the bottom of the world
                else -> {
                    // Bottom mode puts the top of the box at the world's minimum y
                    y2 = level.minY.toDouble()
                    y1 = y2 - height.value
                }
            }

            // culling runs every frame against the current frustum, while the visible lists change
            // only on ticks
            cullToFrustum(visibleNew, frameNew, frameNewBoxes, y1, y2)
            if (drawOld) cullToFrustum(visibleOld, frameOld, frameOldBoxes, y1, y2)
            else clearFrame(frameOld, frameOldBoxes)

            statDrawn = frameNew.size + frameOld.size
            // statDrawn counts markers passing the frustum, before any are drawn
            if (statDrawn == 0) return@onEvent

            val newColor = chunkColor.value
            val oldMarkerColor = oldColor.value

            draw(it.ctx) {
                if (filled.value) {
                    // fills go first, outlines are drawn over them
                    fillMarkers(this, frameNew, frameNewBoxes, newChunks, newColor)
                    fillMarkers(this, frameOld, frameOldBoxes, oldChunks, oldMarkerColor)
                }
                outlineMarkers(this, frameNew, newChunks, newColor, y1, y2)
                outlineMarkers(this, frameOld, oldChunks, oldMarkerColor, y1, y2)
            }
        }

        onEvent<RenderHudEvent> {
            if (!debug.value) return@onEvent
            val font = mc.font
            var y = 120
            for (line in debugLines()) {
                // debug lines start at y 120, one font line plus a pixel apart
                drawFontShadow(it.context, font, line, 4, y, 0xFFFFFFFF.toInt())
                y += font.lineHeight + 1
            }
        }
    }

    private fun refreshVisible(px: Double, pz: Double) {
        // distance is measured to the chunk centre, so the radius is padded by
        // half a chunk diagonal
        val cullR = range.value + CHUNK_DIAGONAL
        // 11.4 is a little over 8 * sqrt(2), about 11.31, so a chunk whose centre lies just
        // outside range but whose corner is within it is kept
        val cullSq = cullR * cullR
        collectInRange(newChunks, visibleNew, px, pz, cullSq)
        if (showOld.value) collectInRange(oldChunks, visibleOld, px, pz, cullSq)
        else visibleOld.clear()

        // new chunks take the budget first, old chunks get what is left;
        // each list is cut down to its nearest entries
        val cap = maxRender.value.toInt()
        trimToNearest(visibleNew, cap, px, pz)
        // e.g. cap 4096 with 4000 new chunks in range leaves 96 slots for old ones; with 4096 or
        // more new ones, old chunks get none
        trimToNearest(visibleOld, (cap - visibleNew.size).coerceAtLeast(0), px, pz)
    }

    private fun collectInRange(
        source: LongOpenHashSet,
        target: LongArrayList,
        px: Double,
        pz: Double,
        cullSq: Double,
    ) {
        target.clear()
        val keys = source.iterator()
        while (keys.hasNext()) {
            val key = keys.nextLong()
            val dx = centerX(key) - px
            val dz = centerZ(key) - pz
            if (dx * dx + dz * dz > cullSq) continue
            target.add(key)
        }
    }

    private fun trimToNearest(keys: LongArrayList, cap: Int, px: Double, pz: Double) {
        // a list already within budget keeps its order, since only an over-budget list is sorted
        if (keys.size <= cap) return
        if (cap == 0) {
            keys.clear()
            return
        }
        sortScratch.clear()
        for (i in 0 until keys.size) {
            val key = keys.getLong(i)
            val dx = centerX(key) - px
            val dz = centerZ(key) - pz
            // distance in the high bits, source index in the low bits: a
            // plain sort is a distance sort, and the key still names the
            // chunk it came from
            val distance = (dx * dx + dz * dz).toLong().coerceIn(0, Int.MAX_VALUE.toLong())
            // the distance is clamped to Int.MAX_VALUE and never negative, so shifting it left by
            // 32 cannot reach the sign bit; e.g. 10000 squared blocks at index 3 packs to 10000
            // shl 32 or 3
            sortScratch.add(distance shl 32 or i.toLong())
        }
        // longs sort ascending by distance, then by source index, because fractional distance was
        // truncated away
        Arrays.sort(sortScratch.elements(), 0, sortScratch.size)
        trimScratch.clear()
        for (i in 0 until cap) {
            // the low 32 bits give back the index into keys, which names the chunk
            trimScratch.add(keys.getLong((sortScratch.getLong(i) and 0xFFFFFFFFL).toInt()))
        }
        keys.clear()
        keys.addAll(trimScratch)
    }

    private fun cullToFrustum(
        keys: LongArrayList,
        target: LongArrayList,
        boxes: ArrayList<AABB>,
        y1: Double,
        y2: Double,
    ) {
        clearFrame(target, boxes)
        for (i in 0 until keys.size) {
            val key = keys.getLong(i)
            val x = (key shr 32).toInt() shl 4
            val z = key.toInt() shl 4
            val box = AABB(x.toDouble(), y1, z.toDouble(), x + 16.0, y2, z + 16.0)
            if (!FrustumState.isVisible(box)) continue
            target.add(key)
            boxes.add(box)
        }
    }

    private fun clearFrame(keys: LongArrayList, boxes: ArrayList<AABB>) {
        keys.clear()
        boxes.clear()
    }

    private fun fillMarkers(
        sink: DrawScope,
        keys: LongArrayList,
        boxes: ArrayList<AABB>,
        marked: LongOpenHashSet,
        color: ModColor,
    ) {
        for (i in 0 until keys.size) {
            val key = keys.getLong(i)
            val cx = (key shr 32).toInt()
            val cz = key.toInt()

            // faces to draw: top and bottom always, a side only where the
            // neighbouring chunk is not marked too
            var faces = 3
            // marked is the whole tracked set, not only the drawn list; bits 0x10, 0x20, 4 and 8
            // go with the cx - 1, cx + 1, cz - 1 and cz + 1 neighbours
            if (chunkKey(cx - 1, cz) !in marked) faces = faces or 0x10
            if (chunkKey(cx + 1, cz) !in marked) faces = faces or 0x20
            if (chunkKey(cx, cz - 1) !in marked) faces = faces or 4
            if (chunkKey(cx, cz + 1) !in marked) faces = faces or 8

            // boxes was filled in step with keys by cullToFrustum, so index i names the same chunk
            // in both
            sink.filledBox(boxes[i], color, faces)
        }
    }

    private fun outlineMarkers(
        sink: DrawScope,
        keys: LongArrayList,
        marked: LongOpenHashSet,
        color: ModColor,
        y1: Double,
        y2: Double,
    ) {
        for (i in 0 until keys.size) {
            val key = keys.getLong(i)
            val cx = (key shr 32).toInt()
            val cz = key.toInt()

            val x1 = (cx shl 4).toDouble()
            val z1 = (cz shl 4).toDouble()
            val x2 = x1 + 16
            val z2 = z1 + 16

            // neighbours are looked up in the whole tracked set, not only the drawn list
            val east = chunkKey(cx + 1, cz) in marked
            val south = chunkKey(cx, cz + 1) in marked
            val southEast = chunkKey(cx + 1, cz + 1) in marked

            // the north and west edges and their corner post always stand
            sink.lineWithNormal(x1, y1, z1, x2, y1, z1, 1f, 0f, 0f, color)
            sink.lineWithNormal(x1, y2, z1, x2, y2, z1, 1f, 0f, 0f, color)
            sink.lineWithNormal(x1, y1, z1, x1, y1, z2, 0f, 0f, 1f, color)
            sink.lineWithNormal(x1, y2, z1, x1, y2, z2, 0f, 0f, 1f, color)
            sink.lineWithNormal(x1, y1, z1, x1, y2, z1, 0f, 1f, 0f, color)

            // south and east edges are left to the neighbouring marked chunk,
            // so a run of marked chunks shares its inner lines
            if (!south) {
                sink.lineWithNormal(x1, y1, z2, x2, y1, z2, 1f, 0f, 0f, color)
                sink.lineWithNormal(x1, y2, z2, x2, y2, z2, 1f, 0f, 0f, color)
                // the post at the south-west corner is otherwise drawn by the south neighbour as
                // its north-west post
                sink.lineWithNormal(x1, y1, z2, x1, y2, z2, 0f, 1f, 0f, color)
            }
            if (!east) {
                sink.lineWithNormal(x2, y1, z1, x2, y1, z2, 0f, 0f, 1f, color)
                sink.lineWithNormal(x2, y2, z1, x2, y2, z2, 0f, 0f, 1f, color)
                sink.lineWithNormal(x2, y1, z1, x2, y2, z1, 0f, 1f, 0f, color)
            }
            if (!southEast) {
                // the south-east post is the north-west post of the diagonal neighbour when that
                // chunk is marked
                sink.lineWithNormal(x2, y1, z2, x2, y2, z2, 0f, 1f, 0f, color)
            }
        }
    }

    private fun paletteSaysNew(chunk: LevelChunk): Boolean {
        val level = mc.level ?: return false
        val dimension = level.dimension()
        val end = dimension === Level.END
        // the block-order checks only apply outside the nether and the end
        val surfaceLike = !end && dimension !== Level.NETHER

        var sections = 0
        var voting = 0
        for (section in chunk.sections) {
            if (section.hasOnlyAir()) continue

            val container = section.states.data
            val palette = container.palette()
            val size = palette.size
            var sectionVotes = 0

            // only the hash palette is checked for unused entries
            if (palette is HashMapPalette<*> && size > 1) {
                // palette entries that no stored block uses weigh double
                val used = countUsedEntries(container.storage(), size)
                // two votes reach the per-section threshold alone; used must exceed 1, so a
                // section made of a single block type never qualifies here
                if (used > 1 && used < size) sectionVotes += 2
            }

            // palette id 0 is the first block the server saw
            if (!end && size > 0 && (palette.valueFor(0) as BlockState).block === Blocks.AIR) {
                // air first in the first non-empty section settles it
                if (sections == 0) return true
                if (surfaceLike) sectionVotes++
            }

            if (surfaceLike) {
                if (size > 1 && (palette.valueFor(1) as BlockState).block in SECOND_ENTRY) sectionVotes++
                if (size > 2 && (palette.valueFor(2) as BlockState).block in THIRD_ENTRY) sectionVotes++
            }

            // a section votes new only with at least two votes
            if (sectionVotes >= 2) voting++
            sections++
        }
        // e.g. with 4 non-empty sections, 2 voting gives 200 < 204 and 3 voting gives 300 >= 204,
        // so three are needed
        if (sections == 0) return false
        // a majority of the non-empty sections has to vote new
        return voting * 100 >= sections * VOTE_PERCENT
    }

    private fun countUsedEntries(storage: BitStorage, size: Int): Int {
        // the scratch array only grows and is reused across sections; only the first size flags
        // are reset
        if (usedEntries.size < size) usedEntries = BooleanArray(size)
        val flags = usedEntries
        flags.fill(false, 0, size)
        // ids outside the palette are ignored, so they never count as used
        storage.getAll { id -> if (id in 0 until size) flags[id] = true }
        var used = 0
        for (i in 0 until size) if (flags[i]) used++
        return used
    }

    private fun hasSettledFlow(chunk: LevelChunk): Boolean {
        // maybeHas screens each section by its palette before the
        // block-by-block walk
        for (section in chunk.sections) {
            // sections that are all air, or whose palette holds no flowing liquid, are skipped
            if (section.hasOnlyAir() || !section.maybeHas(FLOWING_FLUID)) continue
            // walks all 16 * 16 * 16 = 4096 states of a section that may contain flow, stopping at
            // the first flowing one
            for (x in 0 until 16) for (y in 0 until 16) for (z in 0 until 16) {
                val fluid = section.getBlockState(x, y, z).fluidState
                if (!fluid.isEmpty && !fluid.isSource) return true
            }
        }
        return false
    }

    private fun debugLines(): List<String> {
        val store = storeKey ?: "-"
        return listOf(
            "NewChunks  loaded=$statLoaded palette=$statPaletteNew liquid=$statLiquidNew",
            "fluidOld=$statFluidOld  flow=$statFlow  vetoed=$statVetoed  noSource=$statNoSource",
            "new=${newChunks.size}  old=${oldChunks.size}",
            "visible=${visibleNew.size}/${visibleOld.size}  drawn=$statDrawn",
            "saved as $store${if (dirty) " *" else ""}",
        )
    }

    private fun markNew(key: Long) {
        newChunks.add(key)
        dirty = true
        if (notify.value) {
            // the printed coordinates are the chunk's north-west block corner, chunk coordinate
            // times 16
            CommandManager.chat("\u00a7dNew chunk \u00a77at \u00a7f${(key shr 32).toInt() shl 4}\u00a77, \u00a7f${key.toInt() shl 4}")
        }
    }

    private fun markOld(key: Long) {
        oldChunks.add(key)
        dirty = true
    }

    private fun sync(level: Level?) {
        // a repeat call with the same level object returns at once, so events may call this freely
        if (level == null || level === syncedLevel) return
        syncedLevel = level

        val server = ServerStorage.key()
        val dimension = level.dimension().identifier().toString()
        val key = server + "|" + dimension
        // a new level object for the same server and dimension keeps the current sets
        if (key == storeKey) return

        // save the previous place before switching to the new one
        persist(false)
        // forget clears storeFile and dirty, so it has to run after persist or unsaved verdicts
        // for the old place are lost
        forget()

        storeKey = key
        storeFile = NewChunksFile.of(server, dimension)
        // with Save off nothing is read; persist reads the file later if Save is turned on
        if (save.value) readStore()
    }

    private fun readStore() {
        val file = storeFile ?: return
        // set before the read, so a missing file still counts as read and persist does not retry
        storeRead = true
        // let pending writes finish before the file is read
        ServerStorage.flush()
        val data = NewChunksFile.read(file) ?: return

        // verdicts from this session win over the file
        for (key in data.fresh) if (key !in oldChunks) newChunks.add(key)
        for (key in data.old) if (key !in newChunks) oldChunks.add(key)
        // merged keys show up on the next tick rather than after a refresh interval
        visibleStale = true
    }

    private fun persist(wait: Boolean) {
        saveTicks = 0
        val file = storeFile ?: return
        // saveTicks is reset even when nothing is written
        if (!dirty || !save.value) return

        // merge the file first, so writing does not drop what it held
        if (!storeRead) readStore()
        // cleared before the write is submitted, so verdicts made while it runs mark the sets
        // dirty again
        dirty = false

        // toLongArray copies the sets, so the background write does not see later changes
        val fresh = newChunks.toLongArray()
        val old = oldChunks.toLongArray()
        val data = NewChunksFile.Data(fresh, old)
        val cap = maxSaved.value.toInt()
        // centre captured now, because the write runs later on the storage thread
        val px = centerX
        val pz = centerZ

        val task = ServerStorage.submit { NewChunksFile.write(file, data, cap, px, pz) }
        // with wait the caller blocks until this write has finished
        if (wait) ServerStorage.await(task)
    }

    private fun forget() {
        // fresh sets are allocated instead of clearing the old ones
        newChunks = LongOpenHashSet()
        oldChunks = LongOpenHashSet()
        storeKey = null
        storeFile = null
        storeRead = false
        dirty = false
        clearVisible()

        statLoaded = 0
        statPaletteNew = 0
        statLiquidNew = 0
        statFluidOld = 0
        statDrawn = 0
        statFlow = 0
        statVetoed = 0
        statNoSource = 0
    }

    private fun clearVisible() {
        visibleNew.clear()
        visibleOld.clear()
        clearFrame(frameNew, frameNewBoxes)
        clearFrame(frameOld, frameOldBoxes)
        visibleStale = true
    }

    override fun onDisable() {
        persist(false)
        clearVisible()
        // with Keep On Disable the sets and store binding stay for the next enable
        if (keepOnDisable.value) return
        forget()
        // forgetting the level makes the next sync rebind and reload the store
        syncedLevel = null
    }

    override fun onReset(reason: ResetReason) {
        // a respawn keeps tracking the same place
        if (reason === ResetReason.RESPAWN) return

        // on disconnect the write is awaited, since the sets are forgotten right after
        persist(reason === ResetReason.DISCONNECT)
        // the next event resyncs; if server and dimension match, the sets in memory are kept
        syncedLevel = null
        clearVisible()
        if (reason === ResetReason.DISCONNECT) forget()
    }

    /** Number of new chunks tracked for the current server and dimension. */
    fun count(): Int {
        // syncing first makes the count refer to the current server and dimension
        sync(mc.level)
        return newChunks.size
    }

    /** Forget this server dimension's chunks from memory and disk alike. */
    fun clear(): Int {
        sync(mc.level)
        val count = newChunks.size
        val data = storeFile
        val key = storeKey
        forget()
        // forget() drops the store binding; keep it, since the place is the same
        storeKey = key
        storeFile = data
        // marked as read so the next persist does not merge the deleted file's chunks back in
        storeRead = true
        // the deletion runs on the storage thread like the writes; the returned count covers new
        // chunks only
        if (data != null) ServerStorage.submit { data.delete() }
        return count
    }

    /**
     * block coordinate of the chunk's middle, e.g. chunk 3 gives 3 * 16 + 8 = 56.0
     */
    private fun centerX(key: Long) = ((key shr 32).toInt() shl 4) + 8.0
    private fun centerZ(key: Long) = (key.toInt() shl 4) + 8.0

    /**
     * cz is masked to its low 32 bits so a negative cz does not fill the high half with ones; e.g.
     * cx = -1, cz = 2 gives 0xFFFFFFFF_00000002, and shr 32 then toInt() gives back -1
     */
    private fun chunkKey(cx: Int, cz: Int) =
        (cx.toLong() shl 32) or (cz.toLong() and 0xFFFF_FFFFL)

    private companion object {
        const val PAGE_DETECT = "Detect"
        const val PAGE_RENDER = "Render"
        const val PAGE_MISC = "Misc"

        /** Half a chunk's diagonal, rounded up slightly. */
        const val CHUNK_DIAGONAL = 11.4

        /** Ticks between rebuilds of the visible set. */
        const val REFRESH_TICKS = 5

        // ticks a dirty store waits before it is written
        const val SAVE_TICKS = 600

        /** Share of non-empty sections, in percent, that must vote new. */
        const val VOTE_PERCENT = 51

        val SECOND_ENTRY = setOf(Blocks.WATER, Blocks.STONE, Blocks.GRASS_BLOCK, Blocks.SNOW_BLOCK)
        val THIRD_ENTRY = setOf(Blocks.SNOW_BLOCK, Blocks.DIRT, Blocks.POWDER_SNOW)

        // the four horizontal neighbours and the block above, where a source
        // feeding the flow can sit
        val SEARCH_DIRS = arrayOf(
            Direction.EAST, Direction.NORTH, Direction.WEST, Direction.SOUTH, Direction.UP,
        )

        // the same flowing test as the liquid checks above, given to maybeHas so a section's
        // palette can rule it out
        val FLOWING_FLUID = Predicate<BlockState> {
            val fluid = it.fluidState
            !fluid.isEmpty && !fluid.isSource
        }
    }
}
