package dev.delicate.module.modules.render

import dev.delicate.command.CommandManager
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BoxStyle
import dev.delicate.render.FrustumState
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import kotlin.math.abs
import kotlin.math.sqrt
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult

/** A planning marker: a box between two free corners, or a circle round a centre.
 *
 * Aim at a block and hit a keybind to plant corner A or corner B there (or your feet, when you
 * are not pointing at a block), or type the coordinates into the settings directly. The shape is
 * drawn in the world while the module is on.
 *
 * The circle rings corner A as its centre and uses [radius], one thin ring at corner A's height.
 */
public class Marker : Module(
    name = "Marker",
    description = "Outlines a box between two corners, or a circle round a centre, for planning builds and digs",
    category = Category.RENDER,
) {

    private companion object {
        const val SHAPE_BOX = "Box"
        const val SHAPE_CIRCLE = "Circle"

        /** Mask for the RGB bits of the colour setting, dropping its alpha. */
        const val RGB = 0x00ff_ffff

        /** The colour setting's alpha runs 0..255; geometry wants 0..1. */
        const val ALPHA_MAX = 255f

        /** How far a column may sit from the exact radius and still count as ring, in blocks. */
        const val RING_WIDTH = 0.5

        /** Height of each ring slab, in blocks. */
        const val RING_HEIGHT = 0.1
    }

    private val shape = enum("Shape", listOf(SHAPE_BOX, SHAPE_CIRCLE), 0,
        "Box spans corner A to corner B; Circle rings corner A")
    private val radius = int("Radius", "Circle radius in blocks", 16, 1, 128)
        .visibleWhen { shape.current == SHAPE_CIRCLE }

    private val cornerAKey = keybind("Corner A Key", "Press to set corner A to the block you look at, or your feet")
    private val cornerBKey = keybind("Corner B Key", "Press to set corner B the same way")
        .visibleWhen { shape.current == SHAPE_BOX }

    private val cornerA = text("Corner A", "x,y,z of corner A, or the circle's centre", "", max = 48)
    private val cornerB = text("Corner B", "x,y,z of corner B", "", max = 48)
        .visibleWhen { shape.current == SHAPE_BOX }

    private val color = color("Color", default = ModColor(90, 200, 255, 150))

    /** Keybinds already swallowed this press, so a held key plants one corner, not one per tick. */
    private val held = HashSet<KeybindSetting>()

    override fun onEnable() {
        // Keys released while the module was off stay in the set, which would swallow the first
        // press after enabling.
        held.clear()

        onEvent<TickEvent> {
            poll(cornerAKey, cornerA)
            poll(cornerBKey, cornerB)
        }

        onEvent<RenderWorldEvent> {
            // Only the after-entities phase draws, so the shape is drawn once however many phases
            // the event fires for.
            if (it.phase != RenderPhase.AFTER_ENTITIES) return@onEvent
            val a = parse(cornerA.value) ?: return@onEvent
            val rgb = color.value.argb and RGB
            // The default alpha of 150 gives 150 / 255 ≈ 0.59.
            val strength = color.value.a / ALPHA_MAX

            it.ctx.draw {
                if (shape.current == SHAPE_BOX) {
                    // With corner B unset or half-typed the box shrinks to the single block at
                    // corner A.
                    val b = parse(cornerB.value) ?: a
                    val box = AABB.encapsulatingFullBlocks(a, b)
                    BoxStyle.draw(this, box, rgb, strength, BoxStyle.Shape.OUTLINE)
                } else {
                    for (pos in ring(a)) {
                        // A full block's footprint but only RING_HEIGHT tall, sitting on the
                        // block's floor.
                        val slab = AABB(pos).setMaxY(pos.y + RING_HEIGHT)
                        // The ring is rebuilt every frame, so slabs outside the view are skipped
                        // rather than drawn.
                        if (FrustumState.isVisible(slab)) {
                            BoxStyle.draw(this, slab, rgb, strength, BoxStyle.Shape.BOTH)
                        }
                    }
                }
            }
        }
    }

    /**
     * Plants a corner when its key goes down with no screen open. A held key plants once, not every tick.
     */
    private fun poll(key: KeybindSetting, corner: StringSetting) {
        // An open screen counts as released, so typing in chat or a menu never plants a corner.
        val down = mc.gui.screen() == null && key.isDown()
        if (!down) {
            held.remove(key)
            return
        }
        // add returns false while the key is still marked from an earlier tick.
        if (!held.add(key)) return

        val player = mc.player ?: return
        val hit = mc.hitResult
        val pos = if (hit is BlockHitResult && hit.type == HitResult.Type.BLOCK) hit.blockPos
                  else player.blockPosition()

        corner.value = "${pos.x},${pos.y},${pos.z}"
        CommandManager.chat("§dMarker §7${corner.name.lowercase()} set to §f${pos.x} ${pos.y} ${pos.z}${size()}")
    }

    private fun size(): String {
        val a = parse(cornerA.value) ?: return ""
        // Corner B plays no part in a circle's count.
        if (shape.current == SHAPE_CIRCLE) return " §7(${ring(a).size} blocks round)"
        val b = parse(cornerB.value) ?: return ""
        // Inclusive of both corners: x from 0 to 3 is 4 blocks wide.
        val w = abs(a.x - b.x) + 1
        val h = abs(a.y - b.y) + 1
        val d = abs(a.z - b.z) + 1
        // Long, because a span of tens of millions of blocks per axis overflows Int when
        // multiplied.
        return " §7(${w} x ${h} x $d, ${w.toLong() * h * d} blocks)"
    }

    /** The flat ring of positions around [center] whose distance from it rounds to the radius. */
    private fun ring(center: BlockPos): List<BlockPos> {
        val r = radius.value
        val out = ArrayList<BlockPos>()
        for (dx in -r..r) for (dz in -r..r) {
            // With radius 16, (16, 0) is exactly 16 away and (11, 11) is about 15.56, both within
            // RING_WIDTH.
            if (abs(sqrt((dx * dx + dz * dz).toDouble()) - r) < RING_WIDTH) {
                out += center.offset(dx, 0, dz)
            }
        }
        return out
    }

    /**
     * A block position from an `x,y,z` string. `null` when it is not exactly three whole numbers,
     * so a half-typed corner draws nothing.
     */
    private fun parse(text: String): BlockPos? {
        // Spaces round each number are allowed; "1,2" or "1,2,3,4" fail the size check.
        val parts = text.split(',').map { it.trim().toIntOrNull() }
        if (parts.size != 3 || parts.any { it == null }) return null
        return BlockPos(parts[0]!!, parts[1]!!, parts[2]!!)
    }
}
