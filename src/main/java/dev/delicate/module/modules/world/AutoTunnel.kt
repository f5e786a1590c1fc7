package dev.delicate.module.modules.world

import dev.delicate.event.ResetReason
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.BoxStyle
import dev.delicate.render.draw
import dev.delicate.render.RenderPhase
import dev.delicate.util.player.BlockBreaker
import dev.delicate.util.player.MiningDriver
import dev.delicate.util.player.MiningSettings

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

/**
 * Mines a fixed corridor ahead of the player.
 *
 * The heading is captured once, on the first tick after enabling or a reset,
 * so the corridor does not follow the player's view. Its width and height are
 * measured from that heading.
 *
 * Only the front layer gates walking: it is the one the player steps into next.
 */
class AutoTunnel : Module(
    name = "AutoTunnel",
    description = "Mines a fixed corridor in the direction you were facing",
    category = Category.WORLD,
    0,
) {
    val page = pages(PAGE_TUNNEL, PAGE_MINE, PAGE_SAFETY, PAGE_RENDER)

    // ---- Tunnel ------------------------------------------------------------

    val width = int("Width", "Corridor width in blocks", 1, 1, 5).on(page, PAGE_TUNNEL)
    val height = int("Height", "Corridor height in blocks, measured from your feet", 2, 1, 5).on(page, PAGE_TUNNEL)
    val depth = int("Depth", "How far ahead to clear", 2, 1, 6).on(page, PAGE_TUNNEL)
    val offset = int("Offset", "Shift the corridor up or down relative to your feet", 0, -2, 2).on(page, PAGE_TUNNEL)
    val walk = bool("Walk", "Push forward once the layer in front of you is clear", false).on(page, PAGE_TUNNEL)

    // ---- Mine --------------------------------------------------------------

    val mining = MiningSettings(this, page, PAGE_MINE, PAGE_SAFETY)

    // ---- Render ------------------------------------------------------------

    val render = bool("Render", "Draw the corridor and the block being broken", true).on(page, PAGE_RENDER)
    val corridorColor = color("Corridor", default = ModColor(0x78, 0xC8, 0xFF, 0x3C)).on(page, PAGE_RENDER)
    val targetColor = color("Target", default = ModColor(0xC8, 0x3C, 0xFF, 0x8C)).on(page, PAGE_RENDER)

    private val driver = MiningDriver(this)

    private var heading: Direction = Direction.NORTH
    private var headingLocked = false

    /** Whether the front layer cleared this tick, read back for the walking toggle. */
    private var frontClear = false

    override fun onEnable() {
        headingLocked = false
        frontClear = false

        onEvent<TickEvent>(listener = ::onTick)

        // frontClear starts false, so enabling never pushes forward before the first scan.
        onEvent<MovementInputEvent> { event ->
            if (walk.value && frontClear) {
                // Only forward: the corridor lies straight ahead.
                event.forward = 1f
            }
        }

        onEvent<RenderWorldEvent> { event ->
            if (!render.value || !headingLocked || event.phase != RenderPhase.AFTER_ENTITIES) return@onEvent
            val player = mc.player ?: return@onEvent
            val pos = driver.target
            event.ctx.draw {
                // Alpha is scaled from 0..255 to 0..1, so 0x3C (60) draws at about 0.24.
                BoxStyle.draw(this, corridorBox(player), corridorColor.value.rgb, corridorColor.value.a / 255f)
                if (pos != null) BoxStyle.draw(this, AABB(pos), targetColor.value.rgb, targetColor.value.a / 255f)
            }
        }
    }

    override fun onDisable() {
        driver.stop()
        frontClear = false
    }

    override fun onReset(reason: ResetReason) {
        driver.reset()
        frontClear = false
        // Clearing the lock makes the next tick capture the current facing.
        headingLocked = false
    }

    private fun onTick(event: TickEvent) {
        val player = event.mc.player ?: return
        val world = event.mc.level ?: return

        if (!headingLocked) {
            heading = player.direction
            headingLocked = true
        }

        // The target is cleared here so the render pass drops it. frontClear is cleared so walking
        // stops while paused.
        if (mining.paused(player)) {
            driver.target = null
            driver.idle()
            frontClear = false
            return
        }

        // Settings are applied every tick, so changes take effect on the next tick.
        mining.configure(driver)
        driver.rotationPriority = ROTATION_PRIORITY
        driver.slotPriority = SLOT_PRIORITY
        driver.step(world, player, mining.delay.value) { findTarget(world, player) }
    }

    /**
     * The nearest breakable block in the corridor, or `null` if there is none
     * and the way is clear.
     *
     * Nearest layer first. Also records whether the front layer is already
     * open, which is what lets you walk.
     */
    private fun findTarget(world: Level, player: LocalPlayer): BlockPos? {
        // containing() floors each coordinate, so standing at x = -0.3 puts the feet in block
        // column -1.
        val feet = BlockPos.containing(player.x, player.y, player.z)
        // Built from the captured heading, not `player.direction`, or the front
        // of the corridor would be wherever you happen to be looking.
        val right = heading.clockWise
        // Width 1 or 2 gives 0, 3 or 4 gives 1, 5 gives 2. Columns run from -sideof to width - 1 -
        // sideof, so an even width puts its extra column on the right.
        val sideof = (width.value - 1) / 2 // columns to the left of the centre column

        var frontWalled = false
        var first: BlockPos? = null

        // Layer is the outer loop, so the first accepted block is in the nearest layer, then the
        // lowest rise, then the leftmost column. Later layers are still scanned, but they never
        // replace an earlier hit.
        for (layer in 1..depth.value) {
            for (rise in 0 until height.value) {
                for (column in 0 until width.value) {
                    val pos = feet
                        .relative(heading, layer)
                        .relative(right, column - sideof)
                        .above(rise + offset.value)
                    // Blocks that are out of reach or refused by the mining settings count as
                    // open. Such a block in the front layer does not stop walking.
                    if (!accepts(world, player, pos)) continue
                    // The layer you are about to step into blocks you; the ones
                    // behind it you only have to have cleared before you reach them.
                    if (layer == 1) frontWalled = true
                    if (first == null) first = pos
                }
            }
            // A block in the front layer is taken before looking further ahead.
            if (layer == 1 && first != null) break
        }

        // This is only updated when the driver calls findTarget.
        frontClear = !frontWalled
        return first
    }

    /** Whether [pos] is a block worth breaking in the corridor. */
    private fun accepts(world: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        val state = world.getBlockState(pos)
        if (!BlockBreaker.isBreakable(state, world, pos)) return false
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false
        if (!mining.allows(world, pos, state)) return false
        return true
    }

    /** The corridor you are clearing, for the render pass. */
    private fun corridorBox(player: LocalPlayer): AABB {
        val feet = BlockPos.containing(player.x, player.y, player.z)
        val sideof = (width.value - 1) / 2
        // These corners are the near, left, bottom block and the far, right, top block. With width
        // 3, height 2, depth 2 and offset 0, they sit at layer 1, column -1, rise 0 and at layer
        // 2, column +1, rise 1.
        val first = feet.relative(heading, 1).relative(heading.clockWise, -sideof).above(offset.value)
        val last = feet.relative(heading, depth.value).relative(heading.clockWise, width.value - 1 - sideof)
            .above(height.value - 1 + offset.value)
        // Spans both corner blocks in full.
        return AABB.encapsulatingFullBlocks(first, last)
    }

    private companion object {
        const val PAGE_TUNNEL = "Tunnel"
        const val PAGE_MINE = "Mine"
        const val PAGE_SAFETY = "Safety"
        const val PAGE_RENDER = "Render"

        /** Priority of this module's hotbar slot changes. */
        const val SLOT_PRIORITY = 6

        /** Priority of this module's rotations. */
        const val ROTATION_PRIORITY = 2
    }
}
