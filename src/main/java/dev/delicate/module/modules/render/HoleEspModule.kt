/*
 * Finds one- and two-block pits whose floor and walls are all bedrock or obsidian, caches them per
 * chunk, and draws them every frame. A handler on MinecraftStopEvent tracks the player's chunk and
 * Y, drops cached chunks that are out of range, and queues chunks nearest first. It then scans
 * queued chunks under a time budget. Block changes and chunk loads queue chunks for another scan,
 * and unloads drop their cache. Each scan writes five ints per hole into holesByChunk, and
 * renderHoles reads that after entities. It filters holes by settings, distance, frustum and the
 * player's own cell, then draws them through the glow or box path.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockStateChangeEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.ChunkUnloadEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.BoxUtils
import dev.delicate.render.FadeCache
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.render.effect.QuadRenderer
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
import kotlin.math.max
import kotlin.math.sin

class HoleEspModule : Module("HoleESP", "Highlights safe holes", ModuleCategory.RENDER) {

    private val groups = pageSetting(GENERAL, RENDER, COLORS)

    val radius = intSetting("Radius", "How far out to scan, in blocks", 32, 1, 512).visibleIfSetting(groups, GENERAL)
    /**
     * A value of 0 makes renderHoles use radius as the draw range. Holes exist only in scanned
     * chunks, so a larger value shows nothing past the scanned square.
     */
    val renderDistance = intSetting("Render Distance", "How far to draw them; 0 follows the scan radius", 0, 0, 512).visibleIfSetting(
        groups,
        GENERAL
    )
    val singles = boolSetting("Singles", "One-block holes", true).visibleIfSetting(groups, GENERAL)
    val doubles = boolSetting("Doubles", "Two-block holes, the ones worth citing into", true).visibleIfSetting(groups, GENERAL)
    val bedrockHoles = boolSetting("Bedrock Holes", "Holes walled entirely in bedrock", true).visibleIfSetting(groups, GENERAL)
    val obsidianHoles = boolSetting("Obsidian Holes", "Holes walled entirely in obsidian", true).visibleIfSetting(groups, GENERAL)
    val mixedHoles = boolSetting("Mixed Holes", "Holes with both", true).visibleIfSetting(groups, GENERAL)
    val hideOwn = boolSetting("Hide Own", "Do not draw the hole you are standing in", true).visibleIfSetting(groups, GENERAL)

    val style = enumSetting(
        "Style",
        listOf("Glow", "Box"),
        0,
        "Glow: a crisp neon outline on the floor with a soft halo, and light fading up the walls. Box: the client's box style"
    ).visibleIfSetting(
        groups,
        RENDER
    )
    val height = floatSetting("Height", "How tall the marker stands in the hole; with Glow, how far the light climbs", 0.3f, 0.05f, 1.0f).visibleIfSetting(
        groups,
        RENDER
    )
    val shape = enumSetting("Shape", BoxRenderer.modeOptions, 0, "Shape for these boxes, or the client's own").visibleIfSetting(
        groups,
        RENDER
    ) { !isGlow }
    val glowWidth = floatSetting("Glow Width", "How far the halo spreads from the outline, in blocks", 0.08f, 0.02f, 0.3f).visibleIfSetting(
        groups,
        RENDER
    ) { isGlow }
    val curtain = floatSetting("Curtain", "How strongly the light climbs the walls", 0.6f, 0.0f, 1.0f).visibleIfSetting(
        groups,
        RENDER
    ) { isGlow }
    val additive = boolSetting("Additive", "Light adds up where it overlaps: brightest on dark ground. Off keeps it readable on snow and sand", true).visibleIfSetting(
        groups,
        RENDER
    ) { isGlow }
    val breathe = boolSetting("Breathe", "A slow pulse through the light", true).visibleIfSetting(groups, RENDER) { isGlow }

    val bedrockColor = colorSetting("Bedrock Color", color = ModColor(80, 255, 120, 190)).visibleIfSetting(groups, COLORS)
    val obsidianColor = colorSetting("Obsidian Color", color = ModColor(255, 85, 85, 190)).visibleIfSetting(groups, COLORS)
    val mixedColor = colorSetting("Mixed Color", color = ModColor(255, 210, 70, 190)).visibleIfSetting(groups, COLORS)

    /**
     * Compares the selected label text, so it must match the "Glow" entry in the option list
     * exactly.
     */
    private val isGlow: Boolean get() = style.selected == "Glow"

    /**
     * Shared by all holes in a frame: drawHole adds quads to it and renderHoles submits them once.
     */
    private val glowEffect = QuadRenderer()

    /**
     * Keyed by each hole's packed origin block. renderHoles ticks it, asks it for a fade factor
     * per drawn hole, and passes the set of drawn keys to prune.
     */
    private val renderBatch = FadeCache()

    /**
     * Maps a packed chunk key (see pack) to a flat array holding HOLE_STRIDE ints per hole. A
     * chunk with no holes maps to EMPTY, so pruneChunks still treats it as scanned.
     */
    private val holesByChunk = Long2ObjectOpenHashMap<IntArray>()
    /**
     * chunkQueue keeps the scan order and queuedChunks rejects duplicates while a chunk waits.
     * queueIndex is the next entry to process; earlier entries are finished but stay until the
     * queue drains.
     */
    private val chunkQueue = LongArrayList()
    private val queuedChunks = LongOpenHashSet()
    private var queueIndex = 0
    /**
     * Reused scratch buffer for the chunk being scanned, copied out at the end of scanChunk.
     */
    private val holeData = IntArrayList(64)
    private val renderedPositions = LongOpenHashSet()
    /**
     * One mutable position reused by every blockAt call; each result is consumed before the next
     * lookup.
     */
    private val cursor = BlockPos.MutableBlockPos()

    /**
     * Int.MIN_VALUE and -1 are "not started" sentinels. They force the first tick to set the
     * centre and make isInRange reject every chunk until then.
     */
    private var centerChunkX = Int.MIN_VALUE
    private var centerChunkZ = Int.MIN_VALUE
    private var chunkRadius = -1
    private var lastRadius = -1
    /**
     * The Y the current band is centred on. Hole cells run from playerY - SCAN_BELOW to playerY +
     * SCAN_ABOVE.
     */
    private var playerY = Int.MIN_VALUE
    /**
     * Palette predicate for chunkHasCandidate. It must agree with materialOf on which blocks count
     * as walls.
     */
    private val solidFilter: (BlockState) -> Boolean = { state -> state.`is`(Blocks.BEDROCK) || state.`is`(Blocks.OBSIDIAN) }

    override fun onEnable() {
        EventBus.register<MinecraftStopEvent>(this) {
            val level = mc.level ?: return@register
            val player = mc.player ?: return@register

            val cx = player.blockX shr 4
            val cz = player.blockZ shr 4
            val renderRadius = radius.value
            // Example: radius 32 gives chunkRadius (32 shr 4) + 1 = 3, which is a 7x7 chunk square
            // around the player.
            if (cx != centerChunkX || cz != centerChunkZ || renderRadius != lastRadius) {
                centerChunkX = cx
                centerChunkZ = cz
                lastRadius = renderRadius
                chunkRadius = (renderRadius shr 4) + 1
                pruneChunks()
            }

            val py = player.blockY
            // Cached holes belong to the old Y band. Moving more than RESCAN_Y_DELTA blocks
            // vertically requeues every chunk in range, and old entries keep being drawn until
            // each chunk is rescanned.
            if (playerY == Int.MIN_VALUE || abs(py - playerY) > RESCAN_Y_DELTA) {
                playerY = py
                rebuildQueue()
            }

            // Runs after the centre and queue updates, so it works from this tick's position.
            processQueue(level)
        }

        EventBus.register<BlockStateChangeEvent>(this) { event ->
            if (playerY == Int.MIN_VALUE) return@register
            // Scans read from one block below the lowest hole cell to one above the highest, so
            // only changes in this widened band can alter a hole.
            val y = event.pos.y
            if (y < playerY - SCAN_BELOW - 1 || y > playerY + SCAN_ABOVE + 1) return@register
            val cx = event.pos.x shr 4
            val cz = event.pos.z shr 4
            if (!isInRange(cx, cz)) return@register
            // Holes in a neighbouring chunk read blocks across the shared border, so a change in
            // an edge column also queues that neighbour. processQueue skips the neighbour if it is
            // out of range.
            queueChunk(pack(cx, cz))
            val lx = event.pos.x and 15
            val lz = event.pos.z and 15
            if (lx == 0) queueChunk(pack(cx - 1, cz))
            if (lx == 15) queueChunk(pack(cx + 1, cz))
            if (lz == 0) queueChunk(pack(cx, cz - 1))
            if (lz == 15) queueChunk(pack(cx, cz + 1))
        }

        EventBus.register<ChunkLoadEvent>(this) { event ->
            val pos = event.chunk.pos
            // Chunks outside the square are ignored here; pruneChunks queues them once the centre
            // moves close enough.
            if (isInRange(pos.x(), pos.z())) queueChunk(pack(pos.x(), pos.z()))
        }

        EventBus.register<ChunkUnloadEvent>(this) { event ->
            val pos = event.chunk.pos
            // Removing the entry stops drawing at once. The chunk is scanned again only if
            // something queues it.
            holesByChunk.remove(pack(pos.x(), pos.z()))
        }

        EventBus.register<WorldRenderEvent>(this) { event ->
            if (event.pipeline != RenderPhase.AFTER_ENTITIES || holesByChunk.isEmpty()) return@register
            // Only the AFTER_ENTITIES phase draws, so each hole is drawn once per frame.
            renderHoles(event)
        }
    }

    override fun onDisable() = reset()

    /**
     * Any event passed here wipes all state, whatever its type; the next tick rebuilds everything
     * from the sentinels.
     */
    override fun handleEvent(event: GameEventType) {
        reset()
    }

    private fun renderHoles(event: WorldRenderEvent) {
        val player = mc.player ?: return
        val range = (if (renderDistance.value > 0) renderDistance.value else radius.value).toDouble()
        val rangeSq = range * range
        val eye = player.eyePosition
        // The player's packed block position, compared against hole cells by matchesPlayerCell.
        val own = player.blockPosition().asLong()
        val mode = BoxRenderer.getModeByIndex(shape.value)
        val drawHeight = height.value.toDouble()
        // Glow falls back to the box path when QuadRenderer reports it is unavailable.
        val glow = isGlow && QuadRenderer.isAvailable()
        val camera = event.context.gameRenderer().mainCamera().position()
        // The pulse ranges from 0.64 to 1.0 at 1.6 rad/s, one cycle about every 3.9 s. It applies
        // only to the glow path.
        val breath = if (breathe.value) (0.82 + 0.18 * sin(System.nanoTime() / 1_000_000_000.0 * 1.6)).toFloat() else 1f
        if (glow) glowEffect.setOrigin(camera.x, camera.y, camera.z)

        // renderedPositions collects this frame's keys, so the prune at the end knows which holes
        // were drawn.
        renderBatch.tick()
        renderedPositions.clear()

        event.context.submit { geometry ->
            for (holes in holesByChunk.values) {
                var i = 0
                while (i < holes.size) {
                    val hx = holes[i]
                    val hy = holes[i + 1]
                    val hz = holes[i + 2]
                    val material = holes[i + 3]
                    val width = holes[i + 4]
                    i += HOLE_STRIDE

                    if (!isHoleTypeEnabled(material, width)) continue
                    // A double along X is 2 blocks wide in x, and along Z 2 blocks in z. The top
                    // is hy + Height. Example: an AXIS_X hole at (10, 64, 5) with Height 0.3 spans
                    // x 10..12, y 64..64.3, z 5..6.
                    val aabb = AABB(
                        hx.toDouble(), hy.toDouble(), hz.toDouble(),
                        hx + (if (width == AXIS_X) 2 else 1).toDouble(), hy + drawHeight, hz + (if (width == AXIS_Z) 2 else 1).toDouble()
                    )
                    // Measured from the box centre, so a double counts from the point between its
                    // two cells.
                    val distanceSq = aabb.center.distanceToSqr(eye)
                    if (distanceSq > rangeSq || !FrustumHolder.isBoxVisible(aabb)) continue
                    if (hideOwn.value && matchesPlayerCell(hx, hy, hz, width, own)) continue

                    val key = BlockPos.asLong(hx, hy, hz)
                    renderedPositions.add(key)
                    val fadeAlpha = renderBatch.fadeFactor(key)
                    val color = getColorSetting(material)
                    // Example: colour alpha 190 gives 0.745, which the distance fade and the fade
                    // factor then scale down.
                    val alpha = color.alpha.toFloat() / 255f * BoxRenderer.getDistanceFade(distanceSq, rangeSq) * fadeAlpha

                    // Both paths shrink the box by the fade factor. Only the glow path multiplies
                    // in the breath pulse.
                    if (glow) drawHole(BoxUtils.scaleBox(aabb, fadeAlpha), color.rgb, alpha * breath)
                    else BoxRenderer.renderBox(geometry, BoxUtils.scaleBox(aabb, fadeAlpha), color.rgb, alpha, mode)
                }
            }
        }

        if (glow) {
            val collector = event.context.submitNodeCollector()
            val poseStack = event.context.poseStack()
            glowEffect.submitGlow(collector, poseStack, additive.value, false)
        }

        // Runs after every hole has been visited, so the set holds exactly this frame's drawn
        // keys.
        renderBatch.prune(renderedPositions)
    }

    /**
     * Draws the floor outline with its halo, then the light up the walls, scaled by Curtain.
     */
    private fun drawHole(renderBox: AABB, color: Int, baseAlpha: Float) {
        // The alpha becomes a byte placed in the top eight bits of the packed colour. Below 2 the
        // hole would be barely visible, so nothing is added.
        val floor = (baseAlpha * 255f).toInt().coerceIn(0, 255)
        if (floor < 2) return
        // The floor quad sits at the box bottom, and the sixth argument is the halo spread.
        glowEffect.addQuad(renderBox.minX, renderBox.minZ, renderBox.maxX, renderBox.maxZ, renderBox.minY, glowWidth.value, (floor shl 24) or color)
        // Example: baseAlpha 0.745 gives floor 189, and Curtain 0.6 gives a wall alpha of 113.
        // Curtain 0 leaves rise at 0, so only the floor is drawn.
        val rise = (floor * curtain.value).toInt()
        if (rise > 1) {
            // Same footprint, but the sixth argument is the box height, so the light climbs as
            // high as the faded Height.
            glowEffect.addQuad(renderBox.minX, renderBox.minZ, renderBox.maxX, renderBox.maxZ, renderBox.minY, renderBox.maxY - renderBox.minY, (rise shl 24) or color)
        }
    }

    private fun isHoleTypeEnabled(material: Int, width: Int): Boolean {
        // Width 0 marks a single hole, and AXIS_X or AXIS_Z marks a double.
        if (width == 0 && !singles.value) return false
        if (width != 0 && !doubles.value) return false
        // Any material other than bedrock or obsidian falls through to Mixed Holes; in practice
        // classifyHole produces TYPE_MIXED.
        return when (material) {
            TYPE_BEDROCK -> bedrockHoles.value
            TYPE_OBSIDIAN -> obsidianHoles.value
            else -> mixedHoles.value
        }
    }

    private fun getColorSetting(material: Int): ModColor = when (material) {
        TYPE_BEDROCK -> bedrockColor.computeColor()
        TYPE_OBSIDIAN -> obsidianColor.computeColor()
        else -> mixedColor.computeColor()
    }

    /**
     * For a double, standing in either of its two cells counts as the player's own hole.
     */
    private fun matchesPlayerCell(x: Int, y: Int, z: Int, width: Int, own: Long): Boolean {
        if (BlockPos.asLong(x, y, z) == own) return true
        return when (width) {
            AXIS_X -> BlockPos.asLong(x + 1, y, z) == own
            AXIS_Z -> BlockPos.asLong(x, y, z + 1) == own
            else -> false
        }
    }

    private fun reset() {
        renderBatch.clear()
        renderedPositions.clear()
        holesByChunk.clear()
        chunkQueue.clear()
        queuedChunks.clear()
        queueIndex = 0
        centerChunkX = Int.MIN_VALUE
        centerChunkZ = Int.MIN_VALUE
        chunkRadius = -1
        lastRadius = -1
        playerY = Int.MIN_VALUE
    }

    private fun isInRange(chunkX: Int, chunkZ: Int): Boolean {
        // Range is a square (Chebyshev distance), matching the rings walked by
        // forEachChunkInRadius.
        if (chunkRadius < 0) return false
        return max(abs(chunkX - centerChunkX), abs(chunkZ - centerChunkZ)) <= chunkRadius
    }

    private fun queueChunk(chunk: Long) {
        // add returns false for a chunk that is already waiting, so each chunk waits at most once
        // at a time.
        if (queuedChunks.add(chunk)) {
            chunkQueue.add(chunk)
        }
    }

    private fun pruneChunks() {
        val iterator = holesByChunk.keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.nextLong()
            // Keys are unpacked with pack's layout: the high half is chunk X and the low half is
            // chunk Z.
            if (!isInRange((key shr 32).toInt(), key.toInt())) {
                iterator.remove()
            }
        }
        // Only chunks with no cache entry are queued. Scanned chunks keep their holes until a
        // block change or Y shift queues them again.
        forEachChunkInRadius { chunk ->
            if (!holesByChunk.containsKey(chunk)) queueChunk(chunk)
        }
    }

    /**
     * Discards pending work, including a half-processed queue, and queues the whole square again.
     */
    private fun rebuildQueue() {
        chunkQueue.clear()
        queuedChunks.clear()
        queueIndex = 0
        forEachChunkInRadius { chunk ->
            queueChunk(chunk)
        }
    }

    /**
     * Walks square rings outward from the centre, so nearer chunks are scanned first. Ring r has
     * 2r+1 chunks in its top and bottom rows and 2r-1 in each side column, 8r in all. Example:
     * chunkRadius 3 gives 1+8+16+24 = 49 = 7x7.
     */
    private inline fun forEachChunkInRadius(action: (Long) -> Unit) {
        for (r in 0..chunkRadius) {
            if (r == 0) {
                action(pack(centerChunkX, centerChunkZ))
                continue
            }
            for (x in -r..r) {
                action(pack(centerChunkX + x, centerChunkZ - r))
                action(pack(centerChunkX + x, centerChunkZ + r))
            }
            for (z in (-r + 1)..<r) {
                action(pack(centerChunkX - r, centerChunkZ + z))
                action(pack(centerChunkX + r, centerChunkZ + z))
            }
        }
    }

    private fun processQueue(level: Level) {
        // Once the queue is drained, the list and set are reset so they do not grow without bound.
        if (queueIndex >= chunkQueue.size) {
            chunkQueue.clear()
            queuedChunks.clear()
            queueIndex = 0
            return
        }
        val start = System.nanoTime()
        var checked = 0
        // Stops when the time budget runs out, but never before one chunk has actually been
        // scanned, unless the queue empties first. Skipped chunks do not count toward that one.
        while (queueIndex < chunkQueue.size && (checked <= 0 || System.nanoTime() - start <= TIME_BUDGET_NANOS)) {
            val chunk = chunkQueue.getLong(queueIndex)
            queueIndex++
            queuedChunks.remove(chunk)
            val cx = (chunk shr 32).toInt()
            val cz = chunk.toInt()
            // Skips chunks that left the square after they were queued.
            if (!isInRange(cx, cz)) continue
            // Reads only chunks already present at FULL status; the false argument stops the call
            // from loading one. A chunk that is not present is dropped from the queue.
            val levelChunk = level.chunkSource.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
            holesByChunk[chunk] = scanChunk(level, levelChunk as LevelChunk)
            checked++
        }
    }

    /** Whether any non-empty section in the scanned band may hold bedrock or obsidian. */
    private fun chunkHasCandidate(level: Level, chunk: LevelChunk): Boolean {
        // Section indices come from the same widened band the scan reads, and indices outside the
        // chunk's sections are skipped. maybeHas checks the palette, so true only means a scan is
        // worthwhile, while false rules out any wall block.
        val sections = chunk.sections
        val minSection = level.getSectionIndex(playerY - SCAN_BELOW - 1)
        val maxSection = level.getSectionIndex(playerY + SCAN_ABOVE + 1)
        for (i in minSection..maxSection) {
            if (i !in sections.indices) continue
            val section = sections[i]
            if (section.hasOnlyAir()) continue
            if (section.maybeHas(solidFilter)) return true
        }
        return false
    }

    /**
     * Scans the chunk in the band around the player's Y and returns the holes found,
     * five ints each: x, y, z, material and width.
     */
    private fun scanChunk(level: Level, chunk: LevelChunk): IntArray {
        // A chunk with no candidates still gets EMPTY, so pruneChunks treats it as scanned.
        if (!chunkHasCandidate(level, chunk)) return EMPTY
        holeData.clear()

        val minX = chunk.pos.minBlockX
        val minZ = chunk.pos.minBlockZ
        // Starting one above the world floor keeps y - 1 inside the world.
        val minY = max(level.minY + 1, playerY - SCAN_BELOW)
        val maxY = playerY + SCAN_ABOVE

        for (x in minX..minX + 15) {
            for (z in minZ..minZ + 15) {
                for (y in minY..maxY) {
                    if (!isOpenColumn(level, chunk, x, y, z)) continue
                    val floor = materialOf(blockAt(level, chunk, x, y - 1, z))
                    if (floor == 0) continue
                    val north = materialOf(blockAt(level, chunk, x, y, z - 1))
                    val south = materialOf(blockAt(level, chunk, x, y, z + 1))
                    val east = materialOf(blockAt(level, chunk, x + 1, y, z))
                    val west = materialOf(blockAt(level, chunk, x - 1, y, z))
                    // Despite its name, this counts the open sides, meaning those that are not
                    // bedrock or obsidian.
                    val blocked = (if (north == 0) 1 else 0) +
                        (if (south == 0) 1 else 0) +
                        (if (east == 0) 1 else 0) +
                        (if (west == 0) 1 else 0)
                    // Doubles start only from a cell whose east or south side is open, so each
                    // pair is recorded once, at its lower-x or lower-z cell. A lone open north or
                    // west side adds nothing here, because the partner cell records that pair
                    // instead.
                    when (blocked) {
                        0 -> addHole(x, y, z, classifyHole(floor, north, south, east, west), 0)
                        1 -> {
                            if (east == 0) addDoubleHole(level, chunk, x, y, z, 1, 0, floor, north, south, west)
                            if (south == 0) addDoubleHole(level, chunk, x, y, z, 0, 1, floor, north, east, west)
                        }
                        // Two or more open sides are skipped.
                    }
                }
            }
        }
        // toIntArray copies the values, so holeData can be cleared for the next chunk.
        return if (holeData.isEmpty()) EMPTY else holeData.toIntArray()
    }

    /**
     * scanned0..2 are the first cell's three closed sides. The partner cell must also be open two
     * blocks high, have a solid floor and have its three outer sides closed. For dx = 1 those
     * sides are north, south and east; for dz = 1 they are west, east and south.
     */
    private fun addDoubleHole(
        level: Level, chunk: LevelChunk,
        x: Int, y: Int, z: Int, dx: Int, dz: Int,
        floor: Int, scanned0: Int, scanned1: Int, scanned2: Int
    ) {
        val otherX = x + dx
        val otherZ = z + dz
        if (!isOpenColumn(level, chunk, otherX, y, otherZ)) return
        val otherFloor = materialOf(blockAt(level, chunk, otherX, y - 1, otherZ))
        if (otherFloor == 0) return
        val others = if (dx == 1) intArrayOf(
            materialOf(blockAt(level, chunk, otherX, y, otherZ - 1)),
            materialOf(blockAt(level, chunk, otherX, y, otherZ + 1)),
            materialOf(blockAt(level, chunk, otherX + 1, y, otherZ)),
        ) else intArrayOf(
            materialOf(blockAt(level, chunk, otherX - 1, y, otherZ)),
            materialOf(blockAt(level, chunk, otherX + 1, y, otherZ)),
            materialOf(blockAt(level, chunk, otherX, y, otherZ + 1)),
        )
        if (others.any { it == 0 }) return
        // Classifies over all eight blocks: two floors and six walls.
        addHole(x, y, z, classifyHole(floor, scanned0, scanned1, scanned2, otherFloor, others[0], others[1], others[2]), if (dx == 1) AXIS_X else AXIS_Z)
    }

    private fun isOpenColumn(level: Level, chunk: LevelChunk, x: Int, y: Int, z: Int): Boolean {
        return blockAt(level, chunk, x, y, z).isAir && blockAt(level, chunk, x, y + 1, z).isAir
    }

    private fun addHole(x: Int, y: Int, z: Int, material: Int, width: Int) {
        holeData.add(x); holeData.add(y); holeData.add(z); holeData.add(material); holeData.add(width)
    }

    /**
     * Materials are bit flags. OR equals TYPE_BEDROCK only if every input is bedrock. AND starts
     * with both bits and stays TYPE_OBSIDIAN only if every input is obsidian. Example: bedrock,
     * obsidian, bedrock gives OR 3 and AND 0, so TYPE_MIXED.
     */
    private fun classifyHole(vararg materials: Int): Int {
        var flags = 0
        var andFlags = TYPE_MIXED
        for (material in materials) {
            flags = flags or material
            andFlags = andFlags and material
        }
        return when {
            flags == TYPE_BEDROCK -> TYPE_BEDROCK
            andFlags == TYPE_OBSIDIAN -> TYPE_OBSIDIAN
            else -> TYPE_MIXED
        }
    }

    private fun blockAt(level: Level, chunk: LevelChunk, x: Int, y: Int, z: Int): BlockState {
        cursor.set(x, y, z)
        // Blocks inside this chunk are read directly; blocks across the border are read through
        // the level.
        return if ((x shr 4) == chunk.pos.x() && (z shr 4) == chunk.pos.z()) chunk.getBlockState(cursor)
        else level.getBlockState(cursor)
    }

    private fun materialOf(state: BlockState): Int {
        return when {
            state.`is`(Blocks.BEDROCK) -> TYPE_BEDROCK
            state.`is`(Blocks.OBSIDIAN) -> TYPE_OBSIDIAN
            else -> TYPE_NONE
        }
    }

    private fun pack(chunkX: Int, chunkZ: Int): Long {
        // Masking Z keeps a negative Z from sign-filling X's half. Example: (-1, 2) packs to
        // 0xFFFFFFFF00000002; shr 32 gives -1 and toInt gives 2.
        return (chunkX.toLong() shl 32) or (chunkZ.toLong() and 0xFFFFFFFFL)
    }

    private companion object {
        const val GENERAL = "General"
        const val RENDER = "Render"
        const val COLORS = "Colors"
        const val GLOW = "Glow"
        const val BOX = "Box"

        /**
         * Hole cells run from 6 below to 4 above the player's Y, and reads reach one block further
         * in each direction.
         */
        const val SCAN_BELOW = 6
        const val SCAN_ABOVE = 4
        const val RESCAN_Y_DELTA = 2

        /**
         * 1.5 ms of scanning per call.
         */
        const val TIME_BUDGET_NANOS = 1_500_000L

        /**
         * Bit flags: mixed has both the bedrock and obsidian bits, which classifyHole relies on.
         */
        const val TYPE_NONE = 0
        const val TYPE_BEDROCK = 1
        const val TYPE_OBSIDIAN = 2
        const val TYPE_MIXED = 3

        const val HOLE_STRIDE = 5

        /**
         * Values of the width field; 0 marks a single hole.
         */
        const val AXIS_X = 1
        const val AXIS_Z = 2

        /**
         * Shared empty result, so chunks without holes allocate nothing.
         */
        val EMPTY = IntArray(0)
    }
}
