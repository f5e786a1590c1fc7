package dev.delicate.module.modules.render

import it.unimi.dsi.fastutil.longs.LongArrayList
import net.minecraft.core.BlockPos
import net.minecraft.world.level.chunk.status.ChunkStatus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxRenderer
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.submit

/**
 * Marks columns whose lowest layers, starting at the world's minimum Y,
 * are all air.
 *
 * The scan is chunk-based and cached: it reruns when the player moves into a
 * new chunk or once [SCAN_INTERVAL] updates have passed. The boxes are drawn
 * with the shared [BoxRenderer] in the shape chosen by the Shape setting.
 */
class VoidEsp : Module(
    name = "VoidESP",
    description = "Marks columns that fall through the bedrock into the void",
    category = ModuleCategory.RENDER,
) {
    /** Horizontal distance from the player to scan and draw. */
    val range = intSetting("Range", "How far to look, in blocks", 64, 16, 128)

    /** Number of layers from the bottom of the world that must all be air. */
    val depth = intSetting("Depth", "Layers of the bedrock band that must all be clear", 5, 1, 8)

    /** Shape for these boxes, or the client's own. */
    val shape = enumSetting(
        "Shape", BoxRenderer.modeOptions, 0,
        "Shape for these boxes, or the client's own",
    )

    /** How tall to draw the marker. */
    val height = floatSetting("Height", "How tall to draw the marker", 2.0f, 0.25f, 8.0f)

    val color = colorSetting("Color", ModColor(255, 70, 120, 255))

    /** Packed BlockPos longs of the void columns found by the last scan. */
    private val voidPositions = LongArrayList()

    private var ticksSinceScan = 0
    private var lastChunkX = Int.MIN_VALUE
    private var lastChunkZ = Int.MIN_VALUE

    override fun onEnable() {
        // Starting at SCAN_INTERVAL makes the first check scan at once, even if the chunk
        // sentinels were not reset.
        ticksSinceScan = SCAN_INTERVAL
        // Each MinecraftStopEvent runs one check, so SCAN_INTERVAL counts these events.
        onEvent<MinecraftStopEvent> { checkPlayerChunk() }
        // Draws the cached columns in the after-entities phase.
        onEvent<WorldRenderEvent> on@{ event -> with(event) {
            // Render events fire in several phases, so drawing in only one keeps each box from
            // being drawn more than once per frame.
            if (pipeline != RenderPhase.AFTER_ENTITIES) return@on
            if (voidPositions.isEmpty()) return@on

            val cameraPos = context.gameRenderer().mainCamera().position()
            val maxRange = range.value.toDouble()
            val maxRangeSq = maxRange * maxRange
            val renderMode = BoxRenderer.getModeByIndex(shape.value)
            val boxColor = color.computeColor().rgb
            val baseAlpha = color.computeColor().alpha / 255f
            val boxHeight = height.value.toDouble()
            context.submit { batch: ShapeBatch ->
                for (i in voidPositions.indices) {
                    val pos = BlockPos.of(voidPositions.getLong(i))
                    // AABB(pos) is one block tall; setMaxY replaces its top, so a Height of 0.25
                    // gives a thin slab starting at pos.y.
                    val box = net.minecraft.world.phys.AABB(pos).setMaxY(pos.y + boxHeight)
                    // Squared distances are compared against maxRangeSq, so no square root is
                    // needed.
                    val distSq = box.center.distanceToSqr(cameraPos)
                    if (distSq > maxRangeSq) continue
                    if (!FrustumHolder.isBoxVisible(box)) continue
                    BoxRenderer.renderBox(
                        batch,
                        box,
                        boxColor,
                        baseAlpha * BoxRenderer.getDistanceFade(distSq, maxRangeSq),
                        renderMode,
                    )
                }
            }
        } }
    }

    override fun onDisable() {
        resetState()
    }

    /** Clears the cached scan on a game event. */
    override fun handleEvent(event: GameEventType) = resetState()

    /**
     * Int.MIN_VALUE works as a sentinel that no player chunk matches, so the next check always
     * rescans.
     */
    private fun resetState() {
        voidPositions.clear()
        lastChunkX = Int.MIN_VALUE
        lastChunkZ = Int.MIN_VALUE
        ticksSinceScan = 0
    }

    /**
     * Keeps the scan current by rescanning when the player moves to a new
     * chunk or when the periodic timer expires.
     */
    private fun checkPlayerChunk() {
        val player = mc.player ?: return
        val chunkX = player.chunkPosition().x
        val chunkZ = player.chunkPosition().z

        // The counter is raised before the test, so an idle player rescans on every
        // SCAN_INTERVAL-th check.
        ticksSinceScan++
        if (chunkX != lastChunkX || chunkZ != lastChunkZ || ticksSinceScan >= SCAN_INTERVAL) {
            lastChunkX = chunkX
            lastChunkZ = chunkZ
            ticksSinceScan = 0
            scanVoidColumns()
        }
    }

    /**
     * Scans the loaded chunks around the player, within the range setting,
     * for void columns.
     */
    private fun scanVoidColumns() {
        val world = mc.level ?: return
        val player = mc.player ?: return

        // Clearing first drops columns that have since been filled. A missing level or player
        // returns earlier and keeps the old list.
        voidPositions.clear()

        // Blocks become chunks, plus one for a partial chunk: range 64 gives 5, and range 128
        // gives 9, which is capped to 8, so at most 17x17 chunks are scanned.
        val viewRadius = ((range.value shr 4) + 1).coerceAtMost(MAX_CHUNK_RADIUS)
        val currentChunkX = player.chunkPosition().x
        val currentChunkZ = player.chunkPosition().z
        val bottomY = world.minY
        val requiredDepth = depth.value

        for (chunkX in (currentChunkX - viewRadius)..(currentChunkX + viewRadius)) {
            for (chunkZ in (currentChunkZ - viewRadius)..(currentChunkZ + viewRadius)) {
                // Passing false skips chunks that are not loaded instead of loading them.
                val chunk = world.chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false)
                    ?: continue

                val blockStartX = chunkX shl 4
                val blockStartZ = chunkZ shl 4

                for (localX in 0 until 16) {
                    for (localZ in 0 until 16) {
                        val x = blockStartX + localX
                        val z = blockStartZ + localZ

                        if (!chunk.getBlockState(BlockPos(x, bottomY, z)).isAir) continue

                        var isVoid = true
                        // With Depth 1 only the bottom layer is tested.
                        for (yOffset in 1 until requiredDepth) {
                            if (!chunk.getBlockState(BlockPos(x, bottomY + yOffset, z)).isAir) {
                                isVoid = false
                                break
                            }
                        }
                        if (!isVoid) continue

                        // The marker sits on the top layer of the band: with minY -64 and Depth 5
                        // it is at y -60.
                        voidPositions.add(BlockPos.asLong(x, bottomY + requiredDepth - 1, z))
                    }
                }
            }
        }
    }

    private companion object {
        const val SCAN_INTERVAL: Int = 40
        const val MAX_CHUNK_RADIUS: Int = 8
    }
}
