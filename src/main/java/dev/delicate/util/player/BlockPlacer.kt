package dev.delicate.util.player

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockUpdateEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.modules.world.NoGlitchBlocks
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.player.Input
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3

/**
 * Finds where a block can be placed against a neighbour and places it: at once, or after the
 * aim has turned onto the clicked face (a queued placement per owner, run each tick while the
 * rotation frame is open). Remembers which placed positions the server has echoed back.
 */
object BlockPlacer : EventListener {
    /** Ticks a queued placement waits for the aim before it is dropped. */
    private const val DEFAULT_ROTATION_TICKS = 10
    private const val ROTATION_PRIORITY = 40

    /** Placed positions the server's echo is still awaited for, with the time they were sent. */
    private val awaiting = HashMap<BlockPos, Long>()

    /** Placed positions the server has echoed. */
    private val verified = HashSet<BlockPos>()

    private val queued = LinkedHashMap<Any, PlaceRequest>()

    /** One placement with the options it was asked for with (see [place]). */
    private class PlaceRequest(
        val placement: PlacementHit,
        val hand: InteractionHand,
        val switchSlot: Int,
        val silentSwitch: Boolean,
        val silentSwing: Boolean,
        val instantSwap: Boolean,
        val onPlaced: (() -> Unit)?,
        var ticksLeft: Int = 0,
        val priority: Int = ROTATION_PRIORITY,
        val turnSpeed: Float = 180f,
        val yaw: Float? = null,
        val pitch: Float? = null,
        val aimThreshold: Float? = null,
        val reach: Int? = null,
        val verifyPlacement: Boolean = false,
        val align: Boolean = false,
        val onRotate: (() -> Unit)? = null,
    ) {
        /** The look turned to from [eye]: the one onto the clicked face, unless a yaw or pitch was given. */
        fun look(eye: Vec3): Pair<Float, Float> {
            val (faceYaw, facePitch) = RotationMath.getAngleTo(eye, placement.hitVec)
            return (yaw ?: faceYaw) to (pitch ?: facePitch)
        }
    }

    private val modeTracker = PlaceTracker()

    fun registerListeners() {
        EventBus.register<BlockUpdateEvent> { event ->
            if (awaiting.remove(event.pos) != null) verified += event.pos
        }
        // Low priority: the modules have queued their placements by the time this runs.
        EventBus.register<MinecraftUpdateEvent>(priority = EventBus.Priority.LOW) { runQueued() }
    }

    /** Whether the server has echoed the block placed at [pos]. */
    fun isServerVerified(pos: BlockPos): Boolean = pos in verified

    /** Whether a block placed at [pos] is still waiting for the server's echo. */
    fun awaitingServer(pos: BlockPos): Boolean = pos in awaiting

    /** Whether no entity that blocks building stands in [pos]'s block space. */
    fun isSpaceFree(level: Level, pos: BlockPos): Boolean =
        level.getEntities(null, AABB(pos)).none { it !is ItemEntity }

    /**
     * Whether the player's eyes are on the [face] side of the block at [pos], so a strict
     * anti-cheat sees the face, and that face isn't covered by a full block.
     */
    fun isPlayerOnSide(level: Level, player: LocalPlayer, pos: BlockPos, face: Direction): Boolean {
        val eye = player.getEyePosition()
        val beyond = when (face) {
            Direction.UP -> eye.y > pos.y + 1.0
            Direction.DOWN -> eye.y < pos.y.toDouble()
            Direction.SOUTH -> eye.z > pos.z + 1.0
            Direction.NORTH -> eye.z < pos.z.toDouble()
            Direction.EAST -> eye.x > pos.x + 1.0
            Direction.WEST -> eye.x < pos.x.toDouble()
        }
        if (!beyond) return false
        val cover = pos.relative(face)
        return !level.getBlockState(cover).isCollisionShapeFullBlock(level, cover)
    }

    /**
     * A placement of a block at [pos] against a solid neighbour in reach, clicking the face
     * nearest the eyes; with the anti-cheat workarounds on, only faces the player is on the side of.
     * With [raytrace] the click point must be in sight of the eyes. With [preferFloor] the top of
     * the block below is clicked whenever it can be.
     */
    fun findPlacement(level: Level, player: LocalPlayer, pos: BlockPos, raytrace: Boolean = false, preferFloor: Boolean = false): PlacementHit? {
        if (!level.getBlockState(pos).canBeReplaced()) return null
        val eye = player.getEyePosition()
        var best: PlacementHit? = null
        var bestDistance = Double.MAX_VALUE
        for (side in Direction.entries) {
            val neighbor = pos.relative(side)
            if (level.getBlockState(neighbor).canBeReplaced()) continue
            if (!player.isWithinBlockInteractionRange(neighbor, 0.0)) continue
            val face = side.opposite
            if (AntiCheatConfig.enabled && !isPlayerOnSide(level, player, neighbor, face)) continue
            val hitVec = faceCenter(neighbor, face)
            if (raytrace && !PlacementFinder.hasLineOfSight(level, player, hitVec, neighbor)) continue
            if (preferFloor && side == Direction.DOWN) return PlacementHit(pos, neighbor, face, hitVec)
            val distance = hitVec.distanceToSqr(eye)
            if (distance < bestDistance) {
                bestDistance = distance
                best = PlacementHit(pos, neighbor, face, hitVec)
            }
        }
        return best
    }

    /** Like [findPlacement], but none while an entity that blocks building stands in [pos]. */
    fun findPlacementAvoiding(level: Level, player: LocalPlayer, pos: BlockPos): PlacementHit? =
        if (isSpaceFree(level, pos)) findPlacement(level, player, pos) else null

    /** Like [findPlacementAvoiding], but none for a position in [used], nor one clicking against a position in [used]. */
    fun findPlacementAvoiding(level: Level, player: LocalPlayer, pos: BlockPos, used: Set<BlockPos>): PlacementHit? =
        if (pos in used) null else findPlacementAvoiding(level, player, pos)?.takeIf { it.neighbor !in used }

    /**
     * A placement at [pos] with nothing to click against: the click goes on [pos] itself, from
     * the face toward the eyes, and [mode] says how the server is made to take it. With [raytrace]
     * the click point must be in sight of the eyes. [forced] marks a placement made with a mode the
     * server has not yet been seen to keep.
     */
    fun findPlacementWithMode(level: Level, player: LocalPlayer, pos: BlockPos, mode: SwapMode, raytrace: Boolean = false, forced: Boolean = false): PlacementHit? {
        if (!level.getBlockState(pos).canBeReplaced()) return null
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return null
        val center = Vec3.atCenterOf(pos)
        val toEye = player.getEyePosition().subtract(center)
        val face = Direction.getApproximateNearest(toEye.x, toEye.y, toEye.z)
        if (raytrace && !PlacementFinder.hasLineOfSight(level, player, faceCenter(pos, face), pos)) return null
        return PlacementHit(pos, pos, face, faceCenter(pos, face), allowInside = true, previous = mode, forced = forced)
    }

    /**
     * Clicks [hit], a spot in mid-air, with [mode]: [SwapMode.SWAP] from the main hand moves the block
     * to the off hand for the click and back; otherwise [hand] clicks. A [refusable] click (one the
     * server may still take back) is made with the client's own prediction held off, so a refused
     * block leaves no ghost.
     */
    fun placeWithMode(
        gameMode: MultiPlayerGameMode,
        player: LocalPlayer,
        hand: InteractionHand,
        hit: BlockHitResult,
        mode: SwapMode,
        refusable: Boolean,
    ): InteractionResult {
        val click = {
            if (mode == SwapMode.SWAP && hand == InteractionHand.MAIN_HAND) {
                swapHands(player)
                try { gameMode.useItemOn(player, InteractionHand.OFF_HAND, hit) } finally { swapHands(player) }
            } else {
                gameMode.useItemOn(player, hand, hit)
            }
        }
        return if (refusable) NoGlitchBlocks.suppress(click) else click()
    }

    /** The air-place mode to try: direct unless air placements with it kept failing, then the swap. */
    fun chooseMode(): SwapMode = modeTracker.findAlternateMode(SwapMode.DIRECT) ?: SwapMode.DIRECT

    /**
     * Places [placement] for [module]. With [RotationMode.STRICT] the aim turns onto the face
     * first, asked for with [priority] against other modules' looks, and the block goes down on the
     * tick the aim is there (within [rotationTicks]; with [aimThreshold], once the aim is within that
     * many degrees); [RotationMode.PACKET] sends the look with the click, unless a look above [priority]
     * is being applied; [RotationMode.NONE] just
     * clicks. [switchSlot] is the hotbar slot to place from (the held slot when negative); with
     * [silentSwitch] only the server sees the switch. Without [instantSwap] the switch is held
     * until the server has carried the slot long enough. [turnSpeed] caps the degrees turned per
     * tick; [yaw] and [pitch], when given, are the look turned to instead of the one onto the face
     * (a bed faces it). No click goes out while the face is farther than [reach] blocks from the
     * eyes. With [verifyPlacement] the block shows only once the server has it (the click is made
     * refusable, see [placeWithMode]); with [align] the aimed look is sent just before the click, so
     * the server orients the block (a piston) by it. [onScheduled] runs when the placement is taken
     * on, [onRotate] when the look for it is applied, [onPlaced] once the click is sent.
     */
    fun place(
        module: Any,
        placement: PlacementHit,
        hand: InteractionHand = InteractionHand.MAIN_HAND,
        rotationMode: RotationMode = RotationMode.STRICT,
        priority: Int = ROTATION_PRIORITY,
        turnSpeed: Float = 180f,
        switchSlot: Int = -1,
        onPlaced: (() -> Unit)? = null,
        rotationTicks: Int = DEFAULT_ROTATION_TICKS,
        silentSwitch: Boolean = false,
        silentSwing: Boolean = false,
        instantSwap: Boolean = true,
        yaw: Float? = null,
        pitch: Float? = null,
        aimThreshold: Float? = null,
        reach: Int? = null,
        verifyPlacement: Boolean = false,
        align: Boolean = false,
        onScheduled: (() -> Unit)? = null,
        onRotate: (() -> Unit)? = null,
    ) {
        val player = Minecraft.getInstance().player ?: return
        // A look sent with the click would break a higher-priority look being applied.
        if (rotationMode == RotationMode.PACKET && RotationManager.isOutranked(module, priority)) return
        val request = PlaceRequest(
            placement, hand, switchSlot, silentSwitch, silentSwing, instantSwap, onPlaced, rotationTicks, priority, turnSpeed,
            yaw, pitch, aimThreshold, reach, verifyPlacement, align, onRotate,
        )
        onScheduled?.invoke()
        val (turnYaw, turnPitch) = request.look(player.getEyePosition())
        when (rotationMode) {
            RotationMode.STRICT -> {
                queued[module] = request
                RotationManager.updateTarget(module, turnYaw, turnPitch, priority, turnSpeed)
            }
            RotationMode.PACKET -> {
                player.connection.send(ServerboundMovePlayerPacket.Rot(turnYaw, turnPitch, player.onGround(), false))
                onRotate?.invoke()
                // The look just went out with the click, so it is not sent again.
                if (click(module, player, request, align = false)) onPlaced?.invoke()
            }
            RotationMode.NONE ->
                if (click(module, player, request)) onPlaced?.invoke()
        }
    }

    /** Sends the look the client now shows, so the server's idea of it follows a look sent with a packet placement. */
    fun sendCurrentRotation() {
        val player = Minecraft.getInstance().player ?: return
        player.connection.send(
            ServerboundMovePlayerPacket.Rot(
                RotationManager.getRenderYaw(player), RotationManager.getRenderPitch(player), player.onGround(), player.horizontalCollision,
            ),
        )
    }

    /**
     * Places [placement] now, without turning; [whileSneaking] holds sneak so a usable block is placed
     * against instead of used. Without [replaceShrub] a spot holding anything, even grass, is left
     * alone. [align] and [onPlaced] work as in [place].
     */
    fun placeBlock(
        module: Any,
        placement: PlacementHit,
        whileSneaking: Boolean = false,
        switchSlot: Int = -1,
        silentSwitch: Boolean = false,
        silentSwing: Boolean = false,
        replaceShrub: Boolean = true,
        align: Boolean = false,
        onPlaced: (() -> Unit)? = null,
    ): Boolean {
        val player = Minecraft.getInstance().player ?: return false
        if (!replaceShrub && Minecraft.getInstance().level?.getBlockState(placement.pos)?.isAir == false) return false
        val request = PlaceRequest(placement, InteractionHand.MAIN_HAND, switchSlot, silentSwitch, silentSwing, true, onPlaced, align = align)
        val input = player.getLastSentInput()
        val placed = if (!whileSneaking || input.shift()) {
            click(module, player, request)
        } else {
            val sneaking = Input(input.forward(), input.backward(), input.left(), input.right(), input.jump(), true, input.sprint())
            player.connection.send(ServerboundPlayerInputPacket(sneaking))
            try {
                click(module, player, request)
            } finally {
                player.connection.send(ServerboundPlayerInputPacket(input))
            }
        }
        if (placed) onPlaced?.invoke()
        return placed
    }

    private fun runQueued() {
        val player = Minecraft.getInstance().player ?: return
        val level = Minecraft.getInstance().level ?: return
        modeTracker.update(level, player) {}
        for (module in ArrayList(queued.keys)) {
            val entry = queued[module] ?: continue
            if (!level.getBlockState(entry.placement.pos).canBeReplaced()) {
                drop(module)
                continue
            }
            val (yaw, pitch) = entry.look(player.getEyePosition())
            if (isAimed(module, entry, yaw, pitch)) {
                entry.onRotate?.invoke()
                if (click(module, player, entry)) {
                    drop(module)
                    entry.onPlaced?.invoke()
                    continue
                }
            }
            if (--entry.ticksLeft <= 0) {
                drop(module)
                continue
            }
            RotationManager.updateTarget(module, yaw, pitch, entry.priority, entry.turnSpeed)
        }
    }

    /** Whether [module]'s look is the one applied and on ([yaw], [pitch]): on target, or within the request's aim threshold. */
    private fun isAimed(module: Any, entry: PlaceRequest, yaw: Float, pitch: Float): Boolean {
        val threshold = entry.aimThreshold ?: return RotationManager.isStableFor(module)
        val aim = RotationManager.aimVector ?: return false
        return !RotationManager.shouldYieldTo(module) &&
            abs(RotationMath.wrapDegrees(yaw - aim.x)) <= threshold && abs(pitch - aim.y) <= threshold
    }

    private fun drop(module: Any) {
        queued.remove(module)
        RotationManager.removeTarget(module)
    }

    /**
     * Sends the click from the right slot; false when the slot, the reach or the packet order doesn't
     * allow it yet. With [align] the aimed look goes out first.
     */
    private fun click(module: Any, player: LocalPlayer, request: PlaceRequest, align: Boolean = request.align): Boolean {
        if (!PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.INTERACT)) return false
        val reach = request.reach
        if (reach != null && player.getEyePosition().distanceToSqr(request.placement.hitVec) > reach * reach) return false
        val action = {
            if (align) sendCurrentRotation()
            use(player, request)
        }
        val switchSlot = request.switchSlot
        if (switchSlot < 0 || request.hand == InteractionHand.OFF_HAND) {
            action()
            return true
        }
        if (!request.instantSwap && !HotbarSwitcher.tryHoldSlot(module, switchSlot)) return false
        return if (request.silentSwitch) HotbarSwitcher.runInSlotSafe(switchSlot, action) else HotbarSwitcher.runWithSlot(switchSlot, action)
    }

    /** Clicks the face; an air placement in [SwapMode.SWAP] clicks with the off hand between two hand swaps. */
    private fun use(player: LocalPlayer, request: PlaceRequest) {
        val gameMode = Minecraft.getInstance().gameMode ?: return
        val placement = request.placement
        val hand = request.hand
        val hit = BlockHitResult(placement.hitVec, placement.side, placement.neighbor, placement.allowInside)
        val mode = placement.previous
        placeWithMode(gameMode, player, hand, hit, mode ?: SwapMode.DIRECT, request.verifyPlacement)
        AttackHelper.swingHand(player, hand, request.silentSwing)
        val pos = placement.pos.immutable()
        verified -= pos
        awaiting[pos] = System.currentTimeMillis()
        if (mode != null) modeTracker.recordPlacement(pos, mode, player.tickCount, AntiCheatConfig.enabled)
    }

    private fun swapHands(player: LocalPlayer) {
        player.connection.send(
            ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN),
        )
    }

    private fun faceCenter(pos: BlockPos, face: Direction): Vec3 =
        Vec3.atCenterOf(pos).add(face.stepX * 0.5, face.stepY * 0.5, face.stepZ * 0.5)

    override fun onEvent(event: GameEventType) {
        for (module in ArrayList(queued.keys)) drop(module)
        awaiting.clear()
        verified.clear()
        modeTracker.clearPlacements()
        modeTracker.clearModeResults()
    }
}
