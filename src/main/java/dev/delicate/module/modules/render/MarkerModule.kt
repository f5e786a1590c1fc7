package dev.delicate.module.modules.render

import dev.delicate.command.CommandManager
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.FrustumHolder
import dev.delicate.render.GeometryBuilder
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Outlines a region between two corners, or a flat ring round a centre.
 * The keybinds set each corner to the block under the crosshair, or to
 * your feet when you are not looking at a block; the text settings can be
 * edited directly too.
 */
internal class MarkerModule : Module(
    "Marker",
    "Outlines a box between two corners, or a circle round a centre, for planning builds and digs",
    ModuleCategory.RENDER
) {

    private companion object {
        const val SHAPE_BOX = "Box"
        const val SHAPE_CIRCLE = "Circle"
        const val DEFAULT_COLOR = 0xFFFFFF // RGB bits without alpha
        const val MAX_ALPHA = 255f
        const val RING_TOLERANCE = 0.5 // How close to the radius a block must be to count as on the ring
        const val PLANE_HEIGHT = 0.1 // Thickness of each flat face box that makes up the ring outline
    }

    private val shapeSetting = enumSetting(
        "Shape", listOf(SHAPE_BOX, SHAPE_CIRCLE), 0,
        "Box spans corner A to corner B; Circle rings corner A"
    )
    private val radiusSetting = intSetting(
        "Radius", "Circle radius in blocks", 16, 1, 128
    ).visibleIf { shapeSetting.selected == SHAPE_CIRCLE }
    private val cornerAKey = keybindSetting(
        "Corner A Key",
        "Press to set corner A to the block you look at, or your feet"
    )
    private val cornerBKey = keybindSetting(
        "Corner B Key", "Press to set corner B the same way"
    ).visibleIf { shapeSetting.selected == SHAPE_BOX }
    private val cornerASetting = textSetting(
        "Corner A", "x,y,z of corner A, or the circle's centre", "", 48
    )
    private val cornerBSetting = textSetting(
        "Corner B", "x,y,z of corner B", "", 48
    ).visibleIf { shapeSetting.selected == SHAPE_BOX }
    private val colorSetting = colorSetting(
        "Color",
        default = ModColor(90, 200, 255, 150)
    )

    // Keys held since their last press, so a corner is set once per press
    private val pendingKeys = HashSet<KeybindSetting>()

    override fun onEnable() {
        // A key still in the set from before disabling would swallow the first press after
        // enabling.
        pendingKeys.clear()
        onEvent<MinecraftStopEvent> { onTick() }
        onEvent<WorldRenderEvent> { onRender(it) }
    }

    private fun updateCorner(key: KeybindSetting, name: StringSetting) {
        // An open screen counts as a release, so a key still held when the screen closes sets the
        // corner again.
        val down = mc.gui.screen() == null && key.isPhysicallyDown
        if (!down) {
            pendingKeys.remove(key)
            return
        }
        if (!pendingKeys.add(key)) return // Still the same press
        val player = mc.player ?: return
        val hit = mc.hitResult
        // A miss also comes back as a hit result, so its type is checked before falling back to
        // the feet.
        val pos = if (hit is BlockHitResult && hit.type == HitResult.Type.BLOCK) {
            hit.blockPos
        } else {
            player.blockPosition()
        }
        name.value = "${pos.x},${pos.y},${pos.z}"
        CommandManager.instance.sendChatMessage(
            "§dMarker §7${name.name.lowercase()} set to §f${pos.x} ${pos.y} ${pos.z}" +
                describeSelection()
        )
    }

    /** Size summary appended to the chat message when a corner is set. */
    private fun describeSelection(): String {
        val a = parseBlockPos(cornerASetting.value) ?: return ""
        if (shapeSetting.selected == SHAPE_CIRCLE) {
            return " §7(${circlePositions(a).size} blocks round)"
        }
        val b = parseBlockPos(cornerBSetting.value) ?: return ""
        // Corners are inclusive, so corners at x 0 and x 4 give a width of 5.
        val w = abs(a.x - b.x) + 1
        val h = abs(a.y - b.y) + 1
        val l = abs(a.z - b.z) + 1
        // Widening the first factor makes the whole product Long, so large selections do not
        // overflow Int.
        return " §7($w x $h x $l, ${w.toLong() * h * l} blocks)"
    }

    /** Blocks within half a block of the radius, in the centre's horizontal plane. */
    private fun circlePositions(centre: BlockPos): List<BlockPos> {
        val radius = radiusSetting.value
        val positions = ArrayList<BlockPos>()
        // This scans (2r+1)² offsets on every call, 66049 at radius 128, and rendering calls it
        // every frame.
        for (dx in -radius..radius) {
            for (dz in -radius..radius) {
                val distance = sqrt((dx * dx + dz * dz).toDouble())
                // At radius 16, offset (11, 11) is about 15.56 away, within 0.5, so it is kept.
                // The comparison is strict.
                if (abs(distance - radius) < RING_TOLERANCE) {
                    positions.add(centre.offset(dx, 0, dz))
                }
            }
        }
        return positions
    }

    private fun onTick() {
        updateCorner(cornerAKey, cornerASetting)
        updateCorner(cornerBKey, cornerBSetting)
    }

    private fun onRender(event: WorldRenderEvent) {
        // Other phases are ignored so the shape is submitted in one phase only.
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) return
        val cornerA = parseBlockPos(cornerASetting.value) ?: return
        // Alpha is removed here and passed separately as 0..1, so alpha 150 gives about 0.59.
        val color = colorSetting.computeColor().argb and 0xFFFFFF
        val alpha = colorSetting.computeColor().alpha / MAX_ALPHA
        event.context.submit { bufferBuilder ->
            val builder = bufferBuilder as GeometryBuilder
            if (shapeSetting.selected == SHAPE_BOX) {
                // Without a valid corner B the box shrinks to the single block at A.
                val cornerB = parseBlockPos(cornerBSetting.value) ?: cornerA
                // Both corner blocks are included whichever way round the corners are given.
                val box = AABB.encapsulatingFullBlocks(cornerA, cornerB)
                BoxRenderer.renderBox(
                    builder, box, color, alpha, BoxRenderer.RenderMode.OUTLINE
                )
            } else {
                for (block in circlePositions(cornerA)) {
                    // A full block cube flattened to the bottom 0.1 of the block.
                    val box = AABB(block).setMaxY(block.y + PLANE_HEIGHT)
                    // Ring blocks are culled one by one, while the box is drawn whole.
                    if (FrustumHolder.isBoxVisible(box)) {
                        BoxRenderer.renderBox(
                            builder, box, color, alpha, BoxRenderer.RenderMode.BOTH
                        )
                    }
                }
            }
        }
    }

    /** Three comma-separated integers. */
    private fun parseBlockPos(raw: String): BlockPos? {
        // "1, 64 ,-3" parses, while "1,2", "1,2,x" and an empty string give null.
        val parts = raw.split(',').map { it.trim().toIntOrNull() }
        if (parts.size != 3 || parts.any { it == null }) return null
        return BlockPos(parts[0]!!, parts[1]!!, parts[2]!!)
    }
}
