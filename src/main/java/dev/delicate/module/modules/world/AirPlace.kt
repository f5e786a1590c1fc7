package dev.delicate.module.modules.world

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.BoxStyle
import dev.delicate.render.ColorMath
import dev.delicate.render.DrawScope
import dev.delicate.render.FrameClock
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.PacketLedger
import dev.delicate.util.player.AirClick
import dev.delicate.util.player.AirTrial
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.Interactions
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlacementTarget
import dev.delicate.util.rotation.RotationManager

import java.awt.Color

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.BlockItem
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.FallingBlock
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.shapes.Shapes

/**
 * Places blocks in mid-air where the player looks, and lets SelfTrap,
 * AutoTrap and AutoWither place in the air through [clickFor] and
 * [airClickFor].
 *
 * Air clicks go one of two ways: Swap moves the block to the offhand for the
 * click and back, Direct clicks with the block in the hand. Auto starts from
 * BlockPlacer's default and moves to the other way when the server refuses it.
 */
class AirPlace : Module("AirPlace", "Places blocks in mid-air where you look, and lets SelfTrap, AutoTrap and AutoWither work in the air (not Grim: AirLiquidPlace)", Category.WORLD, 0) {

    private companion object {
        const val PAGE_GENERAL = "General"
        const val PAGE_RENDER = "Render"

        const val MODE_SWAP = "Swap"
        const val MODE_DIRECT = "Direct"
        const val MODE_AUTO = "Auto"

        /** Taken off the reach so the aimed point stays inside it. */
        const val EDGE_MARGIN = 0.001

        /** Ticks to wait, on top of the ping, after a swap before the offhand is read again. */
        const val SWAP_SETTLE = 5

        val COLOR_MODES = listOf("Static", "Rainbow", "Gradient")
        const val COLOR_STATIC = 0
        const val COLOR_RAINBOW = 1
        const val COLOR_GRADIENT = 2

        /** Pieces each edge is split into, so the colour can change along it. */
        const val EDGE_PIECES = 8
        /** Pieces each corner stroke is split into, for the same reason. */
        const val CORNER_PIECES = 2
        const val RISE = 0.25
        /** Squared distance past which the box snaps rather than sliding. */
        const val SLIDE_LIMIT_SQ = 6.0 * 6.0
        /** Below this the slide counts as finished. */
        const val SNAP = 0.01
        /** Share of the remaining gap closed at 60 fps. */
        const val SLIDE_FRACTION = 0.45
        const val REFERENCE_FPS = 60.0
        const val FADE_OUT_RATE = 17.3f
        const val FADE_IN_RATE = 25.8f
    }

    val page: EnumSetting = pages(PAGE_GENERAL, PAGE_RENDER)

    private val mode = enum(
        "Mode",
        listOf(MODE_SWAP, MODE_DIRECT, MODE_AUTO),
        0,
        "Swap hands the block to your offhand for the click and takes it back, as 2b2t clients do; stock Grim still cancels it. Direct clicks with the block in your hand, for servers that don't check. Auto follows the AntiCheat module's Placements and turns to the other way if the server refuses it. A block already in your offhand is clicked from there either way. Nothing is placed while the AntiCheat module's NoCheatPlus is on, since its Against check cancels every block placed on air",
    ).on(page, PAGE_GENERAL)

    private val distance = float(
        "Distance",
        "How far from your eyes the block goes. Your reach still caps it",
        4.5f,
        1f,
        5f,
    ).on(page, PAGE_GENERAL)

    private val delay = int(
        "Delay",
        "Ticks between blocks while you hold use. Vanilla repeats every 4",
        4,
        0,
        20,
    ).on(page, PAGE_GENERAL)

    private val render = bool(
        "Render",
        "Outline where the block will go",
        true,
    ).on(page, PAGE_RENDER)

    private val shapeOverride = enum(
        "Shape",
        BoxStyle.SHAPE_OPTIONS,
        0,
        "Shape for this box, or the client's own",
    ).on(page, PAGE_RENDER) { render.value }

    private val lineWidth = float(
        "Line Width",
        "Thickness of the edges",
        2f,
        1f,
        6f,
    ).on(page, PAGE_RENDER) { render.value && !fillOnly() }

    private val fill = int(
        "Fill",
        "How solid the inside of the box is, as a percentage",
        25,
        0,
        100,
    ).on(page, PAGE_RENDER) { render.value && !fillOnly() }

    private val colorMode = enum(
        "Color Mode",
        COLOR_MODES,
        0,
        "One colour, a rainbow running around the box, or a fade into a second colour",
    ).on(page, PAGE_RENDER) { render.value }

    private val renderColor = color(
        "Color",
        default = ModColor(119, 68, 255, 140),
    ).on(page, PAGE_RENDER) { render.value && colorMode.value != COLOR_RAINBOW }

    private val secondColor = color(
        "Second Color",
        "Colour the gradient fades into",
        ModColor(60, 220, 200, 140),
    ).on(page, PAGE_RENDER) { render.value && colorMode.value == 2 }

    private val speed = float(
        "Speed",
        "Turns around the box per second. Negative runs the other way",
        0.5f,
        -2f,
        2f,
    ).on(page, PAGE_RENDER) { render.value && colorMode.value != COLOR_STATIC }

    private val spread = int(
        "Spread",
        "How many times the colours go around the box. 0 changes the whole box at once",
        1,
        0,
        4,
    ).on(page, PAGE_RENDER) { render.value && colorMode.value != COLOR_STATIC }

    private val saturation = float(
        "Saturation",
        "How vivid the rainbow is",
        0.85f,
        0f,
        1f,
    ).on(page, PAGE_RENDER) { render.value && colorMode.value == COLOR_RAINBOW }

    private val pulse = int(
        "Pulse",
        "How much the brightness breathes, as a percentage. 0 keeps it steady",
        0,
        0,
        100,
    ).on(page, PAGE_RENDER) { render.value }

    private val smooth = bool(
        "Smooth",
        "Slide the outline from one spot to the next",
        true,
    ).on(page, PAGE_RENDER) { render.value }

    private class Click(val hit: BlockHitResult, val hand: InteractionHand)

    private var target: Click? = null
    /** Ticks until another place is allowed. */
    private var cooldown = 0

    private val trial = AirTrial()
    /** Tick after which the offhand is read again following a swap. */
    private var swapSettlesAt = -1

    private var shown: AABB? = null
    private var shownPos: BlockPos? = null
    private var alpha = 0f
    private val clock = FrameClock()

    /** Colour offset for this frame, from wall-clock time and Speed. */
    private var phase = 0.0

    /** Reused for every draw. */
    private val scratch = ModColor()

    override fun onEnable() {
        target = null
        cooldown = 0
        forgetServer()

        onEvent<PreTickEvent> { event ->
            if (cooldown > 0) cooldown--

            val player = event.mc.player
            val level = event.mc.level
            // Let the trial grade earlier air clicks every tick.
            if (player != null && level != null) trial.judge(level, player, ::refused)

            val hit = player?.let { findTarget(it) }
            target = hit
            if (player != null && hit != null && event.mc.options.keyUse.isDown && cooldown <= 0) {
                if (place(player, hit)) cooldown = delay.value
            }
        }

        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.AFTER_ENTITIES) return@onEvent
            if (!render.value) {
                resetOutline()
                return@onEvent
            }
            val box = box() ?: return@onEvent
            val fade = alpha * modePulse()
            event.ctx.draw { paint(this, box, fade) }
        }
    }

    override fun onDisable() {
        target = null
        resetOutline()
        forgetServer()
    }

    override fun onReset(reason: ResetReason) {
        target = null
        resetOutline()
        forgetServer()
    }

    /** Drop per-server state. */
    private fun forgetServer() {
        trial.forgetCells()
        trial.forgetServer()
        swapSettlesAt = -1
    }


    /**
     * Whether the other placers may use air clicks: the module is on,
     * NoCheatPlus is off and the chosen way has not been refused.
     */
    fun available(): Boolean =
        enabled && !AntiCheatConfig.ncp && trial.usable(way()) != null

    /**
     * Where to put [pos] on behalf of another module, honouring the picked mode.
     * Null when it cannot be placed.
     */
    fun clickFor(level: Level, player: LocalPlayer, pos: BlockPos): PlacementTarget? {
        val mode = if (available()) trial.usable(way()) else null
        if (mode == null) return BlockPlacer.resolveOrSupport(level, player, pos)
        BlockPlacer.resolve(level, player, pos)?.let { return it }
        if (!trial.mayClick(pos, mode, player)) return null
        return BlockPlacer.resolveAir(level, player, pos, mode, refusable = !trial.kept(mode))
            ?: BlockPlacer.resolveOrSupport(level, player, pos)
    }

    /** Records an air placement another module made, for the trial. */
    fun sent(level: Level, player: LocalPlayer, target: PlacementTarget) {
        val mode = target.air ?: return
        trial.sent(
            target.pos, mode, player.tickCount,
            // Whether a block now stands in the cell.
            !level.getBlockState(target.pos).canBeReplaced(),
        )
    }

    /** Tells the trial that [pos] was dug out. */
    fun cleared(pos: BlockPos) {
        trial.dug(pos)
    }

    /** Whether the chosen way has been seen to keep its blocks on this server. */
    fun proven(): Boolean = available() &&
        trial.usable(way())?.let { trial.kept(it) } == true

    /**
     * An air placement for [pos] on behalf of another module, or null when air
     * clicks are not available or not allowed there.
     */
    fun airClickFor(level: Level, player: LocalPlayer, pos: BlockPos): PlacementTarget? {
        val mode = (if (available()) trial.usable(way()) else null) ?: return null
        if (!trial.mayClick(pos, mode, player)) return null
        return BlockPlacer.resolveAir(level, player, pos, mode, refusable = !trial.kept(mode))
    }

    /** The way the Mode setting asks for; Auto takes BlockPlacer's default. */
    private fun way(): AirClick = when (mode.current) {
        MODE_DIRECT -> AirClick.DIRECT
        MODE_AUTO -> BlockPlacer.defaultAirClick()
        else -> AirClick.SWAP
    }

    /** The way this module's own clicks use: under Auto, the one the trial still allows. */
    private fun ownWay(): AirClick {
        val asked = way()
        return if (mode.current == MODE_AUTO) trial.usable(asked) ?: asked else asked
    }

    private fun findTarget(player: LocalPlayer): Click? {
        val level = mc.level ?: return null
        if (mc.gui.screen() != null || player.isSpectator || player.isUsingItem) return null
        val hand = handFor(player) ?: return null
        // Skip while another module controls the rotation.
        if (RotationManager.isActive || RotationManager.spoofing) return null

        // Only when the crosshair hits nothing; anything else is ordinary placing.
        val hit = mc.hitResult
        if (hit?.type != HitResult.Type.MISS) return null

        val eyes = player.getEyePosition(1f)
        val look = player.getViewVector(1f)
        // Stay just inside the reach.
        val want = min(distance.value.toDouble(), player.blockInteractionRange()) - EDGE_MARGIN
        val end = eyes.add(look.scale(want))
        val pos = BlockPos.containing(end)
        if (level.isOutsideBuildHeight(pos) || !level.worldBorder.isWithinBounds(pos)) return null
        if (!BlockPlacer.canOccupy(level, pos)) return null

        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return null

        if (!trial.mayClick(pos, ownWay(), player)) return null

        val blockItem = player.getItemInHand(hand).item as BlockItem
        if (!blockItem.block.defaultBlockState().canSurvive(level, pos)) return null

        // Find the face the look ray enters the cell through.
        val face = Shapes.block().clip(eyes, end.add(look), pos) ?: return null
        return Click(face, hand)
    }


    /**
     * The hand holding a block to place, main hand first. The offhand is only
     * read once a swap has settled.
     */
    private fun handFor(player: LocalPlayer): InteractionHand? {
        if (player.mainHandItem.item is BlockItem) return InteractionHand.MAIN_HAND
        if (player.tickCount <= swapSettlesAt) return null
        val offhand = player.offhandItem
        return InteractionHand.OFF_HAND.takeIf { offhand.item is BlockItem }
    }

    private fun place(player: LocalPlayer, hit: Click): Boolean {
        val gameMode = mc.gameMode ?: return false
        val level = mc.level ?: return false
        // NoCheatPlus cancels every block placed against air.
        if (AntiCheatConfig.ncp) return false
        if (!PacketLedger.canPlace()) return false

        val way = ownWay()
        // The swap needs room for extra action packets.
        val withSwap = way == AirClick.SWAP && hit.hand == InteractionHand.MAIN_HAND
        if (withSwap && !PacketLedger.canSend(PacketLedger.Category.ACTION, 2)) return false

        // A click that may still be refused waits until the selected slot has settled.
        val refusable = !trial.kept(way)
        if (refusable && !withSwap && hit.hand == InteractionHand.MAIN_HAND &&
            !InventoryManager.settled(this, player.inventory.selectedSlot, true)
        ) return false

        val result = BlockPlacer.clickAir(gameMode, player, hit.hand, hit.hit, way, refusable)
        if (withSwap) swapSettlesAt = player.tickCount + SWAP_SETTLE + AirTrial.pingTicks(player)
        if (result.consumesAction()) Interactions.swingUse(player, hit.hand)
        val cell = hit.hit.blockPos
        val landed = level.getBlockState(cell)
        // Counted as kept only if a solid block that cannot fall now stands there.
        trial.sent(cell, way, player.tickCount, result.consumesAction() && !landed.canBeReplaced() && landed.block !is FallingBlock)
        return true
    }

    /** Tells the player the server has refused air placements made one way. */
    private fun refused(used: AirClick) {
        val other = when (used) {
            AirClick.DIRECT -> MODE_SWAP
            else -> MODE_DIRECT
        }
        val both = trial.usable(way()) == null
        when {
            both ->
                say("The server takes back blocks placed in mid-air either way, so it does not allow AirPlace. Traps and AutoWither go back to building against blocks.")

            mode.current == MODE_AUTO ->
                say("The server keeps taking back blocks placed in mid-air this way, so Auto is trying $other.")

            else ->
                say("The server keeps taking back blocks placed in mid-air, so it may not allow AirPlace. Mode $other might work, and traps and AutoWither will try it.")
        }
    }

    private fun say(message: String) {
        mc.player?.sendSystemMessage(
            Component.literal("§8[§5AirPlace§8] §r$message")
        )
    }

    /** Whether the chosen shape is fill only, with no edges to draw. */
    private fun fillOnly(): Boolean =
        BoxStyle.shapeFor(shapeOverride.value) == BoxStyle.Shape.FILL

    private fun resetOutline() {
        shown = null
        shownPos = null
        alpha = 0f
        clock.reset()
    }

    /**
     * The box to draw this frame, smoothed and faded: it follows the target as
     * it moves and fades out with it rather than vanishing or jumping.
     */
    private fun box(): AABB? {
        clock.tick()
        val pos = target?.hit?.blockPos
        if (pos == null) {
            alpha = clock.approach(alpha, 0f, FADE_OUT_RATE)
            shownPos = null
            if (alpha <= 0.01f) shown = null
            return shown
        }
        alpha = clock.approach(alpha, 1f, FADE_IN_RATE)

        val target = AABB(pos)
        val last = shown
        shown = when {
            last == null || shownPos == null -> target
            !smooth.value -> target
            shownPos!!.distSqr(pos) > SLIDE_LIMIT_SQ -> target
            else -> slide(last, target)
        }
        shownPos = pos
        return shown
    }

    /** Close [SLIDE_FRACTION] of the remaining gap per frame at 60 fps, scaled to the real frame time. */
    private fun slide(from: AABB, to: AABB): AABB {
        val remaining =
            abs(from.minX - to.minX) + abs(from.minY - to.minY) + abs(from.minZ - to.minZ)
        if (remaining < SNAP) return to

        val keep = 1.0 - SLIDE_FRACTION
        val closing = 1.0 - keep.pow(clock.delta * REFERENCE_FPS)
        fun step(a: Double, b: Double) = a + (b - a) * closing
        return AABB(
            step(from.minX, to.minX), step(from.minY, to.minY), step(from.minZ, to.minZ),
            step(from.maxX, to.maxX), step(from.maxY, to.maxY), step(from.maxZ, to.maxZ),
        )
    }

    private fun modePulse(): Float {
        val depth = pulse.value / 100f
        if (depth <= 0f) return 1f
        val t = System.nanoTime() % 4_000_000_000L / 1_000_000_000.0
        return 1f - depth * (0.5f - 0.5f * sin(t * PI).toFloat())
    }

    /** Draws [box] in the chosen shape and colours, faded by [fade]. */
    private fun paint(scope: DrawScope, box: AABB, fade: Float) {
        if (fade <= 0.004f) return
        val shape = BoxStyle.shapeFor(shapeOverride.value)
        val drawn = box.deflate(BoxStyle.inset())
        phase = System.nanoTime() / 1_000_000_000.0 * speed.value

        val fillShare = if (shape == BoxStyle.Shape.FILL) 1f else fill.value / 100f
        if (fillShare > 0f && shade(0.0, fade * fillShare)) scope.filledBox(drawn, scratch)

        if (shape == BoxStyle.Shape.FILL) return

        val line = fade * BoxStyle.outlineStrength()
        val width = lineWidth.value
        if (colorMode.value == COLOR_STATIC) {
            if (!shade(0.0, line)) return
            if (shape.drawsOutline) scope.outlineBox(drawn, scratch, width)
            if (shape.drawsCorners) BoxStyle.corners(scope, drawn, width, scratch)
            return
        }

        if (shape.drawsOutline) edges(scope, drawn, width, line)
        if (shape.drawsCorners) corners(scope, drawn, width, line)
    }

    /** The twelve edges, each split into pieces so the colour can change along it. */
    private fun edges(scope: DrawScope, box: AABB, width: Float, line: Float) {
        val x1 = box.minX
        val y1 = box.minY
        val z1 = box.minZ
        val x2 = box.maxX
        val y2 = box.maxY
        val z2 = box.maxZ
        for (y in doubleArrayOf(y1, y2)) {
            stroke(scope, box, x1, y, z1, x2, y, z1, 1f, 0f, 0f, EDGE_PIECES, width, line)
            stroke(scope, box, x2, y, z1, x2, y, z2, 0f, 0f, 1f, EDGE_PIECES, width, line)
            stroke(scope, box, x2, y, z2, x1, y, z2, 1f, 0f, 0f, EDGE_PIECES, width, line)
            stroke(scope, box, x1, y, z2, x1, y, z1, 0f, 0f, 1f, EDGE_PIECES, width, line)
        }
        stroke(scope, box, x1, y1, z1, x1, y2, z1, 0f, 1f, 0f, EDGE_PIECES, width, line)
        stroke(scope, box, x2, y1, z1, x2, y2, z1, 0f, 1f, 0f, EDGE_PIECES, width, line)
        stroke(scope, box, x2, y1, z2, x2, y2, z2, 0f, 1f, 0f, EDGE_PIECES, width, line)
        stroke(scope, box, x1, y1, z2, x1, y2, z2, 0f, 1f, 0f, EDGE_PIECES, width, line)
    }

    /** Three short strokes at each of the eight corners, each coloured on its own. */
    private fun corners(scope: DrawScope, box: AABB, width: Float, line: Float) {
        val fraction = BoxStyle.cornerSize()
        val dx = ((box.maxX - box.minX) * fraction).coerceAtMost((box.maxX - box.minX) / 2)
        val dy = ((box.maxY - box.minY) * fraction).coerceAtMost((box.maxY - box.minY) / 2)
        val dz = ((box.maxZ - box.minZ) * fraction).coerceAtMost((box.maxZ - box.minZ) / 2)
        for (ix in 0..1) for (iy in 0..1) for (iz in 0..1) {
            val x = if (ix == 0) box.minX else box.maxX
            val y = if (iy == 0) box.minY else box.maxY
            val z = if (iz == 0) box.minZ else box.maxZ
            val ex = if (ix == 0) dx else -dx
            val ey = if (iy == 0) dy else -dy
            val ez = if (iz == 0) dz else -dz
            stroke(scope, box, x, y, z, x + ex, y, z, 1f, 0f, 0f, CORNER_PIECES, width, line)
            stroke(scope, box, x, y, z, x, y + ey, z, 0f, 1f, 0f, CORNER_PIECES, width, line)
            stroke(scope, box, x, y, z, x, y, z + ez, 0f, 0f, 1f, CORNER_PIECES, width, line)
        }
    }

    /** A segment drawn as [pieces] parts, each coloured by its midpoint. */
    private fun stroke(scope: DrawScope, box: AABB, ax: Double, ay: Double, az: Double, bx: Double, by: Double, bz: Double, nx: Float, ny: Float, nz: Float, pieces: Int, width: Float, line: Float) {
        for (i in 0 until pieces) {
            val p0 = i.toDouble() / pieces
            val p1 = (i + 1).toDouble() / pieces

            val mid = (p0 + p1) / 2
            if (!shade(around(box, ax + (bx - ax) * mid, ay + (by - ay) * mid, az + (bz - az) * mid), line)) continue

            scope.lineWithNormal(
                ax + (bx - ax) * p0, ay + (by - ay) * p0, az + (bz - az) * p0,
                ax + (bx - ax) * p1, ay + (by - ay) * p1, az + (bz - az) * p1,
                nx, ny, nz, scratch, width
            )
        }
    }

    /** How far round the box, in turns, this point sits, rising a quarter turn from base to top. */
    private fun around(box: AABB, x: Double, y: Double, z: Double): Double {
        val spin = atan2(z - (box.minZ + box.maxZ) / 2, x - (box.minX + box.maxX) / 2)
        val turns = spin / (2 * PI) + 0.5
        val rise = (y - box.minY) / (box.maxY - box.minY).coerceAtLeast(1e-6)
        return turns + rise * 0.25
    }

    /**
     * Sets [scratch] for a point that sits [turns] of the way round the box,
     * with its alpha scaled by [line].
     *
     * Returns false when the result would be invisible.
     */
    private fun shade(turns: Double, line: Float): Boolean {
        val a = when (colorMode.value) {
            COLOR_RAINBOW -> {
                val hue = wrap(turns * spread.value - phase).toFloat()
                val rgb = Color.HSBtoRGB(hue, saturation.value, 1f)
                scratch.r = rgb shr 16 and 0xFF
                scratch.g = rgb shr 8 and 0xFF
                scratch.b = rgb and 0xFF
                255
            }

            2 -> {
                // A triangle wave, so the far end is the near one and the fade
                // closes on itself rather than snapping back at the seam.
                val t = (1.0 - abs(2.0 * wrap(turns * spread.value - phase) - 1.0)).toFloat()
                val from = renderColor.value
                val to = secondColor.value
                scratch.r = ColorMath.channel(from.r, to.r, t)
                scratch.g = ColorMath.channel(from.g, to.g, t)
                scratch.b = ColorMath.channel(from.b, to.b, t)
                ColorMath.channel(from.a, to.a, t)
            }

            else -> renderColor.value.let {
                scratch.r = it.r; scratch.g = it.g; scratch.b = it.b
                it.a
            }
        }
        scratch.a = (a * line).roundToInt().coerceIn(0, 255)
        return scratch.a >= 1
    }

    /** Into [0, 1), negative values included. */
    private fun wrap(value: Double): Double =
        ((value % 1.0) + 1.0) % 1.0
}
