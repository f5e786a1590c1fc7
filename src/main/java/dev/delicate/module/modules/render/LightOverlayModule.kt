/*
 * Marks block positions where a zombie could spawn and draws a small outline on the floor of each
 * one. Every tenth MinecraftStopEvent runs scanSpawnSpots, which walks a box around the player and
 * keeps the spots that pass the body, head, footing and block-light checks. It stores them as
 * packed longs, with sky-dark spots ahead of night-only ones. On each END_MAIN render pass,
 * drawSpots emits the lines either into a per-frame batch or into the cached BoxMesh, which is
 * rebuilt only when the spots or the drawing settings change. Disabling the module, or any event
 * reaching handleEvent, empties the list and frees the mesh.
 */
package dev.delicate.module.modules.render

import it.unimi.dsi.fastutil.longs.LongArrayList
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxRenderer
import dev.delicate.render.GeometryBuilder
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.render.gpu.BoxMesh
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.NaturalSpawner

class LightOverlayModule : Module("LightOverlay", "Marks where hostile mobs can spawn", ModuleCategory.RENDER) {

    private val radius = intSetting("Radius", "Blocks around you to check, sideways", 16, 4, 32)
    private val height = intSetting("Height", "Blocks above and below you to check", 8, 2, 24)
    private val shape = enumSetting("Shape", listOf("Cross", "Square"), 0, "How each spot is marked")
    private val nightSpots = boolSetting("Night Spots",
        "Also mark spots under open sky, which only spawn at night", true)
    private val throughWalls =
        boolSetting("Through Walls", "Draw over the world rather than behind it", false)
    private val alwaysColor = colorSetting(
        "Always Color", "Dark even at noon",
        ModColor(255, 50, 50, 220)
    )
    private val nightColor = colorSetting(
        "Night Color", "Spawns once the sun is down",
        ModColor(255, 210, 40, 200)
    )

    // Always-dark spots first, then the night-only spots
    private val spots = LongArrayList()

    /**
     * Number of leading entries in spots that are sky-dark; entries from this index on are
     * night-only.
     */
    private var darkSpotCount = 0

    private var tickCounter = 0

    private val renderBatch = BoxMesh("LightOverlay")
    /**
     * Set whenever spots change or the mesh is released, so that the next render on the GPU path
     * rebuilds the mesh.
     */
    private var needsRebuild = true
    private var lastSettingsHash: Int = 0

    override fun onEnable() {
        // Starting at the interval makes the first event after enabling scan at once, because 10
        // becomes 11 and passes the check.
        tickCounter = SCAN_INTERVAL
        onEvent<MinecraftStopEvent> {
            tickCounter++
            if (tickCounter < SCAN_INTERVAL) return@onEvent
            tickCounter = 0
            scanSpawnSpots()
        }
        onEvent<WorldRenderEvent> {
            if (it.pipeline != RenderPhase.END_MAIN || spots.isEmpty()) return@onEvent
            // Without GPU meshes the lines are regenerated every frame and the cached mesh is not
            // used.
            if (!BoxMesh.canUseGpuMeshes()) {
                submit(it.context, !throughWalls.value) { batch -> drawSpots(batch) }
                return@onEvent
            }
            val newHash = settingsHash()
            // A settings change such as a new color or line width alters the hash and forces a
            // rebuild even when the spots are the same.
            if (needsRebuild || newHash != lastSettingsHash) {
                needsRebuild = false
                lastSettingsHash = newHash
                val player = mc.player ?: return@onEvent
                val pos = player.blockPosition() ?: return@onEvent
                renderBatch.build(pos.x, pos.y, pos.z) { batch -> drawSpots(batch) }
            }
            // Gets the same inverted Through Walls flag as the fallback submit.
            renderBatch.queueForDraw(0.0, !throughWalls.value, false)
        }
    }

    private fun drawSpots(geometry: GeometryBuilder) {
        val w = BoxRenderer.lineWidth

        val dim = alwaysColor.computeColor()
        val bright = nightColor.computeColor()

        // Lines span 0.2 to 0.8 of the block, leaving a 0.2 margin on each side; the 0.02 added to
        // y below lifts them off the floor surface.
        val d = 0.2 to 0.8
        for (r in spots.indices) {
            val packed = spots.getLong(r)
            val cx = BlockPos.getX(packed).toDouble()
            val cy = BlockPos.getY(packed) + 0.02
            val cz = BlockPos.getZ(packed).toDouble()

            // Because dark spots come first, comparing the index with darkSpotCount is enough to
            // pick the color.
            val mark = if (r < darkSpotCount) dim else bright

            // Shape 0 draws the two diagonals as a cross; any other value draws the four edges of
            // a square.
            if (shape.value == 0) {

                geometry.line(cx + d.first, cy, cz + d.first, cx + d.second, cy, cz + d.second, mark, w)
                geometry.line(cx + d.second, cy, cz + d.first, cx + d.first, cy, cz + d.second, mark, w)
            } else {

                geometry.line(cx + d.first, cy, cz + d.first, cx + d.second, cy, cz + d.first, mark, w)
                geometry.line(cx + d.second, cy, cz + d.first, cx + d.second, cy, cz + d.second, mark, w)
                geometry.line(cx + d.second, cy, cz + d.second, cx + d.first, cy, cz + d.second, mark, w)
                geometry.line(cx + d.first, cy, cz + d.second, cx + d.first, cy, cz + d.first, mark, w)
            }
        }
    }

    // Hash of the settings that affect the cached mesh
    private fun settingsHash(): Int = 31 * (31 * (31 *
        alwaysColor.computeColor().argb + nightColor.computeColor().argb) +
        shape.value) + java.lang.Float.floatToIntBits(BoxRenderer.lineWidth)

    override fun onDisable() { clearSpots() }
    override fun handleEvent(event: GameEventType) { clearSpots() }

    /**
     * Releasing the mesh and setting needsRebuild make the next scan and render start from an
     * empty state.
     */
    private fun clearSpots() {
        spots.clear()
        darkSpotCount = 0
        renderBatch.release()
        needsRebuild = true
    }

    private fun scanSpawnSpots() {

        val level = mc.level ?: run { clearSpots(); return }
        val pl = mc.player ?: run { clearSpots(); return }

        val gate = level.dimensionType().monsterSpawnBlockLightLimit()

        // Block light never exceeds 15, so a limit of 15 cannot exclude any spot and the light
        // lookup is skipped.
        val enforceGate = gate < 15

        val darkSpots = LongArrayList()

        val willSpawnAtNight = LongArrayList()
        val anchor = pl.blockPosition()
        val span = radius.value
        val band = height.value

        val cursor = BlockPos.MutableBlockPos()
        val legs = BlockPos.MutableBlockPos()
        val head = BlockPos.MutableBlockPos()

        // Scans a (2*radius+1) by (2*radius+1) by (2*height+1) box; the defaults give 33 * 33 * 17
        // = 18,513 positions per scan.
        for (dx in -span..span) {
            for (dz in -span..span) {
                for (dy in -band..band) {
                    cursor.set(anchor.x + dx, anchor.y + dy, anchor.z + dz)
                    legs.set(cursor.x, cursor.y - 1, cursor.z)
                    head.set(cursor.x, cursor.y + 1, cursor.z)

                    // A spot counts only if the body and head blocks are empty enough for a zombie
                    // and the block below accepts a zombie spawn.
                    val bodyState = level.getBlockState(cursor)
                    if (!NaturalSpawner.isValidEmptySpawnBlock(
                            level, cursor, bodyState, bodyState.fluidState, EntityTypes.ZOMBIE,
                        )
                    ) continue

                    val headState = level.getBlockState(head)
                    if (!NaturalSpawner.isValidEmptySpawnBlock(
                            level, head, headState, headState.fluidState, EntityTypes.ZOMBIE,
                        )
                    ) continue

                    val footing = level.getBlockState(legs)
                    if (!footing.isValidSpawn(level, legs, EntityTypes.ZOMBIE)) continue

                    // With a limit of 0, a spot with block light 1 is dropped.
                    if (enforceGate &&
                        level.getBrightness(LightLayer.BLOCK, cursor) > gate
                    ) continue

                    val sky = level.getBrightness(LightLayer.SKY, cursor)
                    when {
                        // Any sky light makes a spot night-only, and such spots are discarded when
                        // Night Spots is off.
                        sky == 0 -> darkSpots.add(cursor.asLong())

                        nightSpots.value -> willSpawnAtNight.add(cursor.asLong())
                    }
                }
            }
        }

        // The scan order is fixed, so an unchanged area yields identical lists; returning here
        // leaves needsRebuild as it was and keeps the cached mesh.
        if (darkSpotCount == darkSpots.size && spots.size ==
            darkSpots.size + willSpawnAtNight.size &&
            spots.subList(0, darkSpots.size) == darkSpots &&
            spots.subList(darkSpots.size, spots.size) == willSpawnAtNight) return

        spots.clear()
        spots.addAll(darkSpots)
        spots.addAll(willSpawnAtNight)
        darkSpotCount = darkSpots.size
        needsRebuild = true
    }

    private companion object {

        const val SCAN_INTERVAL = 10
    }
}
