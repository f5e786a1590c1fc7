package dev.delicate.module.modules.world

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorUtils
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.SmoothValue
import dev.delicate.render.submit
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlaceTracker
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.SwapMode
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
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.Shapes

/**
 * Places blocks in mid-air along the view ray while use is held, and
 * offers the same mid-air placement to traps and AutoWither.
 */
class AirPlaceModule : Module(
    name = "AirPlace",
    description = "Places blocks in mid-air where you look, " +
        "and lets SelfTrap, AutoTrap and AutoWither work in the air " +
        "(not Grim: AirLiquidPlace)",
    category = ModuleCategory.WORLD,
) {

    /** Section, modes and placement values. */
    private val categories = pageSetting(GENERAL_CATEGORY, RENDER_CATEGORY)
    val categoriesSetting: OptionSetting get() = categories
    private val mode = enumSetting(
        "Mode",
        listOf(SWAP_MODE, DIRECT_MODE, AUTO_MODE),
        0,
        "Swap hands the block to your offhand for the click and " +
            "takes it back, as 2b2t clients do; stock Grim still " +
            "cancels it. Direct clicks with the block in your hand, " +
            "for servers that don't check. Auto follows the AntiCheat " +
            "module's Placements and turns to the other way if the " +
            "server refuses it. A block already in your offhand is " +
            "clicked from there either way. Nothing is placed while " +
            "the AntiCheat module's NoCheatPlus is on, since its " +
            "Against check cancels every block placed on air",
    ).visibleIfSetting(categories, GENERAL_CATEGORY)
    private val distance = floatSetting(
        "Distance",
        "How far from your eyes the block goes. Your reach still caps it",
        4.5f,
        1f,
        5f,
    ).visibleIfSetting(categories, GENERAL_CATEGORY)
    private val delay = intSetting(
        "Delay",
        "Ticks between blocks while you hold use. Vanilla repeats every 4",
        4,
        0,
        20,
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    /** Outline values. */
    private val render = boolSetting(
        "Render",
        "Outline where the block will go",
        true,
    ).visibleIfSetting(categories, RENDER_CATEGORY)
    private val shape = enumSetting(
        "Shape",
        BoxRenderer.modeOptions,
        0,
        "Shape for this box, or the client's own",
    ).visibleIfSetting(categories, RENDER_CATEGORY) { isRenderOn(this) }
    private val lineWidth = floatSetting("Line Width", "Thickness of the edges", 2f, 1f, 6f)
        .visibleIfSetting(categories, RENDER_CATEGORY) { isOutlineVisible(this) }
    /** Fill opacity in percent. */
    private val fill = intSetting(
        "Fill",
        "How solid the inside of the box is, as a percentage",
        25, 0, 100,
    ).visibleIfSetting(categories, RENDER_CATEGORY) { isFillVisible(this) }
    private val colorMode = enumSetting(
        "Color Mode", COLOR_MODES, COLOR_STATIC,
        "One colour, a rainbow running around the box, or a fade " +
            "into a second colour",
    ).visibleIfSetting(categories, RENDER_CATEGORY) { isColorModeVisible(this) }
    private val color = colorSetting("Color", ModColor(119, 68, 255, 140))
        .visibleIfSetting(categories, RENDER_CATEGORY) { isColorVisible(this) }
    private val secondColor = colorSetting(
        "Second Color",
        "Colour the gradient fades into",
        ModColor(60, 220, 200, 140),
    ).visibleIfSetting(categories, RENDER_CATEGORY) { isSecondColorVisible(this) }
    /** Laps around the box per second; negative runs backwards. */
    private val speed = floatSetting(
        "Speed",
        "Turns around the box per second. Negative runs the other way",
        0.5f,
        -2f,
        2f,
    ).visibleIfSetting(categories, RENDER_CATEGORY) { isSpeedVisible(this) }
    /** Times the colours repeat around the box. */
    private val spread = intSetting(
        "Spread",
        "How many times the colours go around the box. " +
            "0 changes the whole box at once",
        1, 0, 4,
    ).visibleIfSetting(categories, RENDER_CATEGORY) { isSpreadVisible(this) }
    private val saturation = floatSetting("Saturation", "How vivid the rainbow is", 0.85f, 0f, 1f)
        .visibleIfSetting(categories, RENDER_CATEGORY) { isSaturationVisible(this) }
    /** Brightness swing in percent; zero keeps the colour steady. */
    private val pulse = intSetting(
        "Pulse",
        "How much the brightness breathes, as a percentage. 0 keeps it steady",
        0, 0, 100,
    ).visibleIfSetting(categories, RENDER_CATEGORY) { isPulseVisible(this) }
    private val smooth = boolSetting("Smooth", "Slide the outline from one spot to the next", true)
        .visibleIfSetting(categories, RENDER_CATEGORY) { isSmoothVisible(this) }

    private var target: PlaceTarget? = null
    private var cooldown = 0
    private val placer = PlaceTracker()
    private var cooldownUntil = -1
    private var renderBox: AABB? = null
    private var lastRenderPos: BlockPos? = null
    private var boxScale = 0f
    private val boxSmoother = SmoothValue()
    private var spinAngle = 0.0
    private val currentColor = ModColor()

    override fun onEnable() {
        target = null
        cooldown = 0
        resetPlacer()
        onEvent<MinecraftUpdateEvent> { onClientTick(it) }
        onEvent<WorldRenderEvent> { onRenderEvent(it) }
    }

    override fun onDisable() {
        target = null
        clearRenderState()
        resetPlacer()
    }

    override fun handleEvent(e: GameEventType) {
        target = null
        clearRenderState()
        resetPlacer()
    }

    private fun resetPlacer() {
        placer.clearPlacements()
        placer.clearModeResults()
        cooldownUntil = -1
    }

    /** Whether mid-air placement can be used right now. */
    fun canAirPlace(): Boolean =
        isEnabled &&
            !AntiCheatConfig.legacyMode &&
            placer.findAlternateMode(clickMode) != null

    /** Placement for traps and AutoWither: in mid-air when allowed, else against blocks. */
    fun findPlacement(
        level: Level,
        player: LocalPlayer,
        pos: BlockPos,
    ): PlacementHit? =
        if (!canAirPlace()) {
            BlockPlacer.findPlacement(level, player, pos)
        } else {
            val mode = placer.findAlternateMode(clickMode)
                ?: return BlockPlacer.findPlacement(level, player, pos)
            BlockPlacer.findPlacement(level, player, pos)
                ?: if (!placer.canPlaceAt(pos, mode, player)) {
                    null
                } else {
                    BlockPlacer.findPlacementWithMode(
                        level, player, pos, mode, false, !placer.isModeSuccessful(mode),
                    ) ?: BlockPlacer.findPlacement(level, player, pos)
                }
        }

    /** Records a placement made through [findPlacement] with the mode it used. */
    fun applyPlacement(level: Level, player: LocalPlayer, hit: PlacementHit) {
        val mode = hit.previous ?: return
        placer.recordPlacement(
            hit.pos, mode, player.tickCount, !level.getBlockState(hit.pos).canBeReplaced(),
        )
    }

    /** Drops what is remembered about one cell. */
    fun forgetPosition(pos: BlockPos) {
        placer.removePlacement(pos)
    }

    /** True when the mode in use has already worked on this server. */
    val isPlacementReady: Boolean
        get() = canAirPlace() &&
            (placer.findAlternateMode(clickMode)?.let(placer::isModeSuccessful) == true)

    /** Finds this mode's exact candidate without substituting another mode. */
    fun findPlacementWithMode(
        level: Level,
        player: LocalPlayer,
        pos: BlockPos,
    ): PlacementHit? {
        val mode = (if (canAirPlace()) placer.findAlternateMode(clickMode) else null)
            ?: return null
        if (!placer.canPlaceAt(pos, mode, player)) return null
        return BlockPlacer.findPlacementWithMode(
            level, player, pos, mode, false, !placer.isModeSuccessful(mode),
        )
    }

    /** Click mode chosen by the Mode setting. */
    private val clickMode: SwapMode
        get() = when (mode.mode) {
            DIRECT_MODE -> SwapMode.DIRECT
            AUTO_MODE -> BlockPlacer.chooseMode()
            else -> SwapMode.SWAP
        }

    /** In Auto, the mode the tracker suggests in place of the chosen one. */
    private fun resolveAutoMode(): SwapMode =
        clickMode.let { if (mode.mode == AUTO_MODE) placer.findAlternateMode(it) ?: it else it }

    /** The free cell along the view ray, kept within reach. */
    private fun findTarget(player: LocalPlayer): PlaceTarget? {
        val level = mc.level ?: return null
        if (mc.gui.screen() != null) return null
        if (player.isSpectator || player.isUsingItem) return null
        val hand = pickHand(player) ?: return null
        // Only act when the crosshair hits nothing.
        if (mc.hitResult?.type != HitResult.Type.MISS) return null
        // Skip while the rotation is being steered.
        val hit: Vec3
        val dir: Vec3
        if (RotationManager.canSpoof() || RotationManager.isRotating) {
            return null
        } else {
            hit = player.getEyePosition(1f)
            dir = player.getViewVector(1f)
        }
        val far = min(distance.value.toDouble(), player.blockInteractionRange())
        val end = hit.add(dir.scale(far - EPSILON))
        // The cell at the end of the ray is the target.
        val pos = BlockPos.containing(end)
        if (level.isOutsideBuildHeight(pos) || !level.worldBorder.isWithinBounds(pos)) {
            return null
        }
        if (!BlockPlacer.isSpaceFree(level, pos)) return null
        // Reach is measured to the cell itself.
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return null
        if (!placer.canPlaceAt(pos, resolveAutoMode(), player)) return null
        val item = player.getItemInHand(hand).item as BlockItem
        // The block has to be able to stay at that spot.
        if (!item.block.defaultBlockState().canSurvive(level, pos)) return null
        val hitResult = Shapes.block()
            .clip(hit, end.add(dir), pos) ?: return null
        return PlaceTarget(hitResult, hand)
    }

    /**
     * Main hand first, then offhand. After a Swap from the main hand the
     * offhand is skipped until cooldownUntil has passed.
     */
    private fun pickHand(player: LocalPlayer): InteractionHand? {
        if (player.mainHandItem.item is BlockItem) return InteractionHand.MAIN_HAND
        if (player.tickCount <= cooldownUntil) return null
        val hand = InteractionHand.OFF_HAND
        if (player.offhandItem.item is BlockItem) return hand
        return null
    }

    /**
     * Places one block at the target with the mode in use; false when no
     * placement was attempted.
     */
    private fun tryPlace(player: LocalPlayer, target: PlaceTarget): Boolean {
        val level = mc.level ?: return false
        val gameMode = mc.gameMode ?: return false
        if (
            AntiCheatConfig.legacyMode ||
            !PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.INTERACT)
        ) return false
        val chosenMode = resolveAutoMode()
        val restoresMainHand = chosenMode == SwapMode.SWAP && target.hand == InteractionHand.MAIN_HAND
        if (
            restoresMainHand &&
            !PacketStateTracker.canPerformAction(
                PacketStateTracker.ActionCategory.ACTION, 2,
            )
        ) return false
        val direct = !placer.isModeSuccessful(chosenMode)
        if (
            direct &&
            !restoresMainHand &&
            target.hand == InteractionHand.MAIN_HAND &&
            !HotbarSwitcher.tryHoldSlot(this, player.inventory.selectedSlot, true)
        ) return false
        val result = BlockPlacer.placeWithMode(
            gameMode, player, target.hand, target.hitResult, chosenMode, direct,
        )
        if (restoresMainHand) {
            cooldownUntil = player.tickCount + RESTORE_DELAY_TICKS +
                PlaceTracker.LatencyUtil.latencyTicks(player)
        }
        if (result.consumesAction()) AttackHelper.swingHand(player, target.hand)
        val clickedPos = target.hitResult.blockPos
        val clickedState = level.getBlockState(clickedPos)
        placer.recordPlacement(
            clickedPos, chosenMode, player.tickCount,
            result.consumesAction() && !clickedState.canBeReplaced() && clickedState.block !is FallingBlock,
        )
        return true
    }

    private fun onClientTick(e: MinecraftUpdateEvent) {
        if (cooldown > 0) cooldown--
        val player = e.client.player
        val level = e.client.level
        if (player != null && level != null) {
            placer.update(level, player) { refused(it) }
        }
        // The target is found every tick so the outline can follow it.
        target = player?.let { findTarget(it) }
        val current = target ?: return
        if (player == null) return
        if (!e.client.options.keyUse.isDown) return
        // Held use repeats after the Delay setting.
        if (cooldown > 0) return
        if (tryPlace(player, current)) cooldown = delay.value
    }

    /** Draws the outline each frame. */
    private fun onRenderEvent(e: WorldRenderEvent) {
        // Drawn once, after entities.
        if (e.pipeline != RenderPhase.AFTER_ENTITIES) return
        if (!render.value) {
            clearRenderState()
            return
        }
        val box = updateRenderBox() ?: return
        // Pulse and box alike are fixed before the batch opens, once per
        // frame and not once per shape.
        val scale = boxScale * computePulse()
        e.context.submit {
            drawBox(it, box, scale)
        }
    }

    // --- Mid-air rejection handling --------------------------------------------------------------

    /**
     * Called by the tracker when the server keeps taking back blocks
     * placed in mid-air with [failedMode].
     */
    private fun refused(failedMode: SwapMode) {
        val alternate = placer.findAlternateMode(clickMode)
        val other = if (failedMode == SwapMode.DIRECT) SWAP_MODE
            else DIRECT_MODE
        sendChatMessage(
            when {
                alternate == null ->
                    "The server takes back blocks placed in mid-air either way, so it does not allow AirPlace." +
                        " Traps and AutoWither go back to building against blocks."
                mode.mode == AUTO_MODE ->
                    "The server keeps taking back blocks placed in mid-air this way," +
                        " so Auto is trying $other."
                else ->
                    "The server keeps taking back blocks placed in mid-air," +
                        " so it may not allow AirPlace. Mode $other might work, and traps and AutoWither will try it."
            },
        )
    }

    /** One client-side chat line in the module's own voice. */
    private fun sendChatMessage(message: String) {
        mc.player?.sendSystemMessage(Component.literal("§8[§5AirPlace§8] §r$message"))
    }

    // --- Render state ----------------------------------------------------------------------------

    /** True when the Shape is Fill. */
    private val isFillMode: Boolean get() =
        BoxRenderer.getModeByIndex(shape.value) == BoxRenderer.RenderMode.FILL

    private fun clearRenderState() {
        renderBox = null
        lastRenderPos = null
        boxScale = 0f
        boxSmoother.reset()
    }

    /** Box and scale both slide; a far jump snaps, losing the target fades out. */
    private fun updateRenderBox(): AABB? {
        boxSmoother.update()
        val pos = target?.hitResult?.blockPos
        if (pos == null) {
            boxScale = boxSmoother.smoothTowards(boxScale, 0f, SHRINK_RATE)
            lastRenderPos = null
            if (boxScale <= SNAP_DISTANCE) renderBox = null
            return renderBox
        }
        boxScale = boxSmoother.smoothTowards(boxScale, 1f, GROW_RATE)

        val next = AABB(pos)
        val current = renderBox
        val previousPos = lastRenderPos
        renderBox = if (!smooth.value || current == null || previousPos == null ||
            previousPos.distSqr(pos) > MAX_MOVE_DISTANCE_SQ
        ) {
            next
        } else {
            lerpBox(current, next)
        }
        lastRenderPos = pos
        return renderBox
    }

    private fun lerpBox(current: AABB, target: AABB): AABB {
        val distance = abs(current.minX - target.minX) +
            abs(current.minY - target.minY) +
            abs(current.minZ - target.minZ)
        if (distance < SNAP_DISTANCE) return target
        val t = 1.0 - (1.0 - EDGE_RATIO).pow(boxSmoother.value * SMOOTH_RATE)
        return AABB(
            current.minX + (target.minX - current.minX) * t,
            current.minY + (target.minY - current.minY) * t,
            current.minZ + (target.minZ - current.minZ) * t,
            current.maxX + (target.maxX - current.maxX) * t,
            current.maxY + (target.maxY - current.maxY) * t,
            current.maxZ + (target.maxZ - current.maxZ) * t,
        )
    }

    /** Pulse percent becomes a brightness multiplier for the outline and fill. */
    private fun computePulse(): Float {
        val amount = pulse.value / 100f
        if (amount <= 0f) return 1f
        return 1f - amount * (
            0.5f - 0.5f * sin(System.nanoTime() % 4_000_000_000L / 1e9 *
                PI).toFloat()
            )
    }

    /** One cell: translucent fill plus the edges or corner pieces. */
    private fun drawBox(batch: ShapeBatch, rawBox: AABB, renderScale: Float) {
        if (renderScale <= 0.004f) return
        val mode = BoxRenderer.getModeByIndex(shape.value)
        val box = rawBox.deflate(BoxRenderer.inset)
        spinAngle = System.nanoTime() / 1e9 * speed.value

        // Translucent fill first; the Fill shape draws it at full strength.
        val fillUnits = if (mode == BoxRenderer.RenderMode.FILL) {
            1f
        } else {
            fill.value.toFloat() / 100f
        }
        if (fillUnits > 0f &&
            applyColor(angle = 0.0, alphaRatio = renderScale * fillUnits)
        ) {
            batch.filledBox(box, currentColor)
        }

        // The Fill shape draws no edges.
        if (mode == BoxRenderer.RenderMode.FILL) return

        val isGradient = colorMode.value != COLOR_STATIC
        val lineAlpha = renderScale * BoxRenderer.outlineAlpha
        if (!isGradient) {
            if (!applyColor(angle = 0.0, alphaRatio = lineAlpha)) return
        }
        val effectiveLineWidth = lineWidth.value
        if (isGradient) {
            if (mode.drawsOutline) drawEdges(batch, box, effectiveLineWidth, lineAlpha)
            if (mode.drawsCorners) drawCorners(batch, box, effectiveLineWidth, lineAlpha)
        } else {
            if (mode.drawsOutline) batch.outlineBox(box, currentColor, effectiveLineWidth)
            if (mode.drawsCorners) {
                BoxRenderer.renderEdges(batch, box, effectiveLineWidth, currentColor)
            }
        }
    }

    /** All twelve edges, each split into gradient-coloured pieces. */
    private fun drawEdges(batch: ShapeBatch, b: AABB, width: Float, alphaRatio: Float) {
        val x0 = b.minX
        val y0 = b.minY
        val z0 = b.minZ
        val x1 = b.maxX
        val y1 = b.maxY
        val z1 = b.maxZ
        for (y in doubleArrayOf(y0, y1)) {
            drawSegment(batch, b, x0, y, z0, x1, y, z0, 1f, 0f, 0f, LINE_SEGMENTS, width, alphaRatio)
            drawSegment(batch, b, x1, y, z0, x1, y, z1, 0f, 0f, 1f, LINE_SEGMENTS, width, alphaRatio)
            drawSegment(batch, b, x1, y, z1, x0, y, z1, 1f, 0f, 0f, LINE_SEGMENTS, width, alphaRatio)
            drawSegment(batch, b, x0, y, z1, x0, y, z0, 0f, 0f, 1f, LINE_SEGMENTS, width, alphaRatio)
        }
        drawSegment(batch, b, x0, y0, z0, x0, y1, z0, 0f, 1f, 0f, LINE_SEGMENTS, width, alphaRatio)
        drawSegment(batch, b, x1, y0, z0, x1, y1, z0, 0f, 1f, 0f, LINE_SEGMENTS, width, alphaRatio)
        drawSegment(batch, b, x1, y0, z1, x1, y1, z1, 0f, 1f, 0f, LINE_SEGMENTS, width, alphaRatio)
        drawSegment(batch, b, x0, y0, z1, x0, y1, z1, 0f, 1f, 0f, LINE_SEGMENTS, width, alphaRatio)
    }

    /** Three short gradient pieces at each of the eight corners. */
    private fun drawCorners(batch: ShapeBatch, b: AABB, width: Float, alphaRatio: Float) {
        val lengthFraction = BoxRenderer.cornerLength
        val cx = (b.maxX - b.minX) * lengthFraction
        val cy = (b.maxY - b.minY) * lengthFraction
        val cz = (b.maxZ - b.minZ) * lengthFraction
        val dx = min(cx, (b.maxX - b.minX) / 2)
        val dy = min(cy, (b.maxY - b.minY) / 2)
        val dz = min(cz, (b.maxZ - b.minZ) / 2)
        for (corner in 0 until 2) {
            for (vertex in 0 until 2) {
                for (edgeSector in 0 until 2) {
                    val bx = if (corner == 0) b.minX else b.maxX
                    val by = if (vertex == 0) b.minY else b.maxY
                    val bz = if (edgeSector == 0) b.minZ else b.maxZ
                    val vx = if (corner == 0) dx else -dx
                    val vy = if (vertex == 0) dy else -dy
                    val vz = if (edgeSector == 0) dz else -dz
                    drawSegment(batch, b, bx, by, bz, bx + vx, by, bz, 1f, 0f, 0f, CORNER_SEGMENTS, width, alphaRatio)
                    drawSegment(batch, b, bx, by, bz, bx, by + vy, bz, 0f, 1f, 0f, CORNER_SEGMENTS, width, alphaRatio)
                    drawSegment(batch, b, bx, by, bz, bx, by, bz + vz, 0f, 0f, 1f, CORNER_SEGMENTS, width, alphaRatio)
                }
            }
        }
    }

    /** One gradient-coloured stroke, split so the hue actually flows along it. */
    private fun drawSegment(
        batch: ShapeBatch, box: AABB,
        x0: Double, y0: Double, z0: Double, x1: Double, y1: Double, z1: Double,
        nx: Float, ny: Float, nz: Float,
        pieces: Int, width: Float, alphaRatio: Float,
    ) {
        for (piece in 0 until pieces) {
            val from = piece.toDouble() / pieces
            val to = (piece + 1).toDouble() / pieces
            val midT = (from + to) / 2
            if (!applyColor(angleAt(box, x0 + (x1 - x0) * midT, y0 + (y1 - y0) * midT, z0 + (z1 - z0) * midT), alphaRatio)) continue
            batch.lineWithNormal(
                x0 + (x1 - x0) * from, y0 + (y1 - y0) * from, z0 + (z1 - z0) * from,
                x0 + (x1 - x0) * to, y0 + (y1 - y0) * to, z0 + (z1 - z0) * to,
                nx, ny, nz, currentColor, width,
            )
        }
    }

    /** Rotation around the box's vertical axis plus a small climb with height. */
    private fun angleAt(box: AABB, px: Double, y: Double, pz: Double): Double =
        atan2(pz - (box.minZ + box.maxZ) / 2, px - (box.minX + box.maxX) / 2) /
            (2 * PI) + 0.5 +
            (y - box.minY) / (box.maxY - box.minY).coerceAtLeast(1e-6) * HELICAL_READABILITY_STRENGTH

    /**
     * Sets `currentColor` for the colour mode and position and scales its
     * alpha; false when the result is invisible.
     */
    private fun applyColor(
        angle: Double,
        alphaRatio: Float,
    ): Boolean {
        val base = when (colorMode.value) {
            COLOR_RAINBOW -> {
                val rgb = Color.HSBtoRGB(
                    fract(angle * spread.value - spinAngle).toFloat(),
                    saturation.value, 1f,
                )
                currentColor.red = rgb shr 16 and 0xFF
                currentColor.green = rgb shr 8 and 0xFF
                currentColor.blue = rgb and 0xFF
                255
            }
            COLOR_GRADIENT -> {
                val blend = (1.0 - abs(2.0 * fract(angle * spread.value - spinAngle) - 1.0)).toFloat()
                val colorA = color.computeColor()
                val colorB = secondColor.computeColor()
                currentColor.red = ColorUtils.lerpColor(colorA.red, colorB.red, blend)
                currentColor.green = ColorUtils.lerpColor(colorA.green, colorB.green, blend)
                currentColor.blue = ColorUtils.lerpColor(colorA.blue, colorB.blue, blend)
                ColorUtils.lerpColor(colorA.alpha, colorB.alpha, blend)
            }
            else -> {
                val rgb = color.computeColor()
                currentColor.red = rgb.red
                currentColor.green = rgb.green
                currentColor.blue = rgb.blue
                rgb.alpha
            }
        }
        currentColor.alpha = (base * alphaRatio).roundToInt().coerceIn(0, 255)
        return currentColor.alpha >= 1
    }

    /** A position in one colour cycle, however far apart the positions are. */
    private fun fract(v: Double): Double {
        val r = v % 1.0
        return (r + 1) % 1
    }

    /** Where the block goes and which hand holds it. */
    private class PlaceTarget(
        val hitResult: BlockHitResult,
        val hand: InteractionHand,
    )

    companion object {
        private const val GENERAL_CATEGORY = "General"
        private const val RENDER_CATEGORY = "Render"
        private const val SWAP_MODE = "Swap"
        private const val DIRECT_MODE = "Direct"
        private const val AUTO_MODE = "Auto"
        private const val EPSILON = 0.001
        /** Ticks the offhand waits after a Swap from the main hand, before latency is added. */
        private const val RESTORE_DELAY_TICKS = 5

        val colorModes: List<String> get() = COLOR_MODES
        private const val COLOR_STATIC = 0
        private const val COLOR_RAINBOW = 1
        private const val COLOR_GRADIENT = 2
        /** Segments per edge: the hue flows along the line instead of sitting per-edge. */
        private const val LINE_SEGMENTS = 8
        /** Segments per corner piece. */
        private const val CORNER_SEGMENTS = 2
        /** Share of a colour cycle added from the bottom of the box to its top. */
        private const val HELICAL_READABILITY_STRENGTH = 0.25
        private val COLOR_MODES = listOf("Static", "Rainbow", "Gradient")
        private const val MAX_MOVE_DISTANCE_SQ = 36.0
        private const val SNAP_DISTANCE = 0.01
        private const val EDGE_RATIO = 0.45
        private const val SMOOTH_RATE = 60.0
        private const val SHRINK_RATE = 17.3f
        private const val GROW_RATE = 25.8f

        private fun isRenderOn(s: AirPlaceModule): Boolean = s.render.value
        private fun isOutlineVisible(s: AirPlaceModule): Boolean = s.render.value && !s.isFillMode
        private fun isFillVisible(s: AirPlaceModule): Boolean = s.render.value && !s.isFillMode
        private fun isColorModeVisible(s: AirPlaceModule): Boolean = s.render.value
        private fun isColorVisible(s: AirPlaceModule): Boolean = s.render.value && s.colorMode.value != COLOR_RAINBOW
        private fun isSecondColorVisible(s: AirPlaceModule): Boolean = s.render.value && s.colorMode.value == COLOR_GRADIENT
        private fun isSpeedVisible(s: AirPlaceModule): Boolean = s.render.value && s.colorMode.value != COLOR_STATIC
        private fun isSpreadVisible(s: AirPlaceModule): Boolean = s.render.value && s.colorMode.value != COLOR_STATIC
        private fun isSaturationVisible(s: AirPlaceModule): Boolean = s.render.value && s.colorMode.value == COLOR_RAINBOW
        private fun isPulseVisible(s: AirPlaceModule): Boolean = s.render.value
        private fun isSmoothVisible(s: AirPlaceModule): Boolean = s.render.value
    }
}
