/*
 * Builds a nether portal frame in front of the player and then lights it, one step per client
 * tick. On enable it picks a frame shape with PortalFrameFinder, checks that the player has enough
 * obsidian, and registers tick, movement-input and render handlers. Each tick, tickPortal goes
 * through the stages in a fixed order: handle an already lit portal, finish cleanup, climb, clear
 * obstructions, build the frame, then light it. All progress lives in one mutable PortalState,
 * which resetState replaces. PortalBuilder and PortalFiller read that state and call dig, place
 * and message actions through the callbacks handler. finishTick, failWith and abort end or settle
 * a run.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.BlockInteractor
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.NeighborSelector
import dev.delicate.util.player.PlaceTracker
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.player.SwapMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.world.portal.PortalBuilder
import dev.delicate.util.world.portal.PortalFiller
import dev.delicate.util.world.portal.PortalFrameFinder
import dev.delicate.util.world.portal.PortalFrameModule
import dev.delicate.util.world.portal.PortalHandler
import dev.delicate.util.world.portal.PortalItems
import dev.delicate.util.world.portal.PortalPlacer
import dev.delicate.util.world.portal.PortalShape
import dev.delicate.util.world.portal.PortalState

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.tags.BlockTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.BlockItem
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3

import kotlin.math.cos
import kotlin.math.sin

class AutoPortalModule : Module(
    "AutoPortal", "Builds an obsidian portal frame in front of you and lights it", ModuleCategory.WORLD,
    0
) {
    /**
     * Settings holder that is shared with PortalFiller and PortalBuilder, so one change reaches
     * every stage.
     */
    val portalSettings = PortalFrameModule(this)
    /**
     * The only block breaker. digBlock points it at a target, and stopBuilding halts it.
     */
    private val blockBreaker = BlockBreaker2(this)

    private companion object {
        // Passed as the breaker reach and as the speed argument to BlockPlacer and
        // RotationManager.
        const val SPEED_LEVEL = 2
        const val PLACE_DELAY = 6
        const val BUILD_RANGE = 5
        // digBlock counts calls on the same position and gives up with a message once a position
        // has taken more than 1200 calls.
        const val MAX_DIG_ATTEMPTS = 1200
        // toHand maps only this slot to the off hand, and placement calls then pass -1 instead of
        // a slot.
        const val OFF_HAND_SLOT = 40

        // checkFireCaught aborts once state.width, the count of ignition placements, reaches this.
        const val MAX_FIRE_OUTS = 3
        // Ticks walkIntoPortal may spend walking toward the portal before it fails.
        const val MAX_WALK_TICKS = 300
        // Ticks the player may stand inside the portal before the run ends without a teleport.
        const val MAX_PORTAL_TICKS = 200

        // 32 blocks squared, or 1024. A player 33 blocks from the center gives 1089 and is too
        // far.
        const val MAX_DISTANCE_SQ = 32.0 * 32.0

        // tickWaiting sends an unchanged message when its counter modulo 400 equals 40. That is
        // the 41st tick of the message, then every 400 ticks after it.
        const val MESSAGE_OFFSET = 40
        const val MESSAGE_INTERVAL = 400
    }

    /**
     * An empty status shows no mode text at all.
     */
    override val modeInfo: String?
        get() = state.status.ifEmpty { null }

    /**
     * Several fields are reused as counters. width counts ignition attempts, height counts ticks
     * left to wait after an ignition, cooldown counts walking ticks and textureSyncTicks counts
     * ticks spent inside the portal.
     */
    private var state = PortalState()
    private val placeTracker = PlaceTracker()

    /**
     * Connects the helper classes to this module. logInfo keeps only the first message of a tick,
     * logWarning settles the run through abort, and logError ends it through failWith.
     */
    private val callbacks: PortalHandler = object : PortalHandler {
        override fun getStatus(): PortalState = state
        override fun logInfo(message: String) = setStatusIfEmpty(message)
        override fun logWarning(message: String) = abort(message)
        override fun logError(message: String) = failWith(message)

        override fun enterPortal(level: Level, player: LocalPlayer, target: BlockPos) {
            digBlock(level, player, target)
        }

        override fun cancel() {
            stopBuilding()
        }

        override fun place(
            hit: PlacementHit, slot: Int?, throwaway: Boolean, rotationMode: RotationMode?, onPlaced: (() -> Unit)?
        ) = placeBlock(hit, slot, throwaway, rotationMode ?: getPlaceMode(), onPlaced)
    }

    /**
     * Property initializers run in declaration order, so callbacks must stay above this line and
     * igniter must stay above builder, which receives it.
     */
    private val igniter = PortalFiller(portalSettings, callbacks)
    private val builder = PortalBuilder(this, portalSettings, callbacks, igniter, placeTracker, SPEED_LEVEL)

    /**
     * The breaker is reset and configured before any tick can use it.
     */
    override fun onEnable() {
        resetState()
        blockBreaker.clearState()
        blockBreaker.reach = SPEED_LEVEL
        blockBreaker.switchDelay = PLACE_DELAY
        blockBreaker.continuing = true

        val player = mc.player
        val level = mc.level
        // The shape is chosen only once, here. If there is no player or level, the shape stays
        // null and the first tick disables the module.
        if (player != null && level != null) {
            state.shape = findPortalPlan(level, player)
            state.level = level
            state.player = player
        }

        EventBus.register<MinecraftUpdateEvent>(this) { onTick(it) }
        EventBus.register<MovementInputEvent>(this) { onMotion(it) }
        EventBus.register<WorldRenderEvent>(this) { onRender(it) }
    }

    override fun onDisable() {
        blockBreaker.stop()
        resetState()
    }

    /**
     * Any event type stops an active run, not only a disconnect. Only DISCONNECT also clears the
     * remembered mode results in the place tracker.
     */
    override fun handleEvent(type: GameEventType) {
        if (type == GameEventType.DISCONNECT) {
            placeTracker.clearModeResults()
        }
        if (isEnabled) {
            stopPortal()
        } else {
            resetState()
        }
    }

    private fun resetState() {
        state = PortalState()
        placeTracker.clearPlacements()
    }

    /**
     * Returns null after telling the player why. Every early return leaves state.shape null, so
     * the first tick disables the module.
     */
    private fun findPortalPlan(level: Level, player: LocalPlayer): PortalShape? {
        if (player.isSpectator || !player.abilities.mayBuild) {
            sendMessage("You can't build here.")
            return null
        }
        // A one-element array that findPortal fills with a reason when it finds no shape.
        val reason = arrayOfNulls<String>(1)
        val shape = findPortal(level, player, reason) ?: run {
            sendMessage(reason[0] ?: "There's no room for a portal here.")
            return null
        }
        // For example, a frame of 10 positions with 3 already obsidian gives missing 7. A player
        // holding 5 obsidian then gets the "needs 7" message, unless they have infinite materials.
        val missing = shape.frameBlocks.count { !level.getBlockState(it).`is`(Blocks.OBSIDIAN) }
        val owned = PortalItems.countMatching(player, PortalItems::isObsidian)
        if (!player.hasInfiniteMaterials() && owned < missing) {
            sendMessage("It needs $missing obsidian and you have $owned.")
            return null
        }
        sendMessage("Building a ${shape.width}×${shape.height} portal at ${shape.origin.x}, ${shape.origin.y}, ${shape.origin.z} with $missing obsidian.")
        if (portalSettings.light.value && PortalItems.countMatching(player, igniter::isIgniter) == 0) sendMessage("You have nothing to light it with, so it will only build the frame.")
        if (level.dimension() == Level.END) sendMessage("Portals don't normally open in the End, but it will build the frame and try.")
        return shape
    }

    /**
     * Per-tick flags are cleared before anything else, so each handler this tick sets them fresh.
     * step is a countdown that delays placements.
     */
    private fun onTick(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        state.ignited = false
        state.waiting = false
        state.lookTarget = null
        state.lastMessage = null
        if (state.step > 0) state.step--

        val shape = state.shape
        // done is set by finishTick, so the module disables one tick after the finishing step.
        if (shape == null || state.done) {
            stopPortal()
            return
        }
        // The level and player are compared by identity with those captured on enable, so a new
        // Level or LocalPlayer object stops the run.
        if (level !== state.level || player !== state.player) {
            stopPortal()
            return
        }
        // Pauses without changing state while the player is dead, spectating or has another
        // container open.
        if (!player.isAlive || player.isSpectator || player.containerMenu !== player.inventoryMenu) return
        // Using an item pauses the run only while it is not climbing, which is when origin is
        // null.
        if (portalSettings.pauseOnUse.value && player.isUsingItem && state.origin == null) {
            blockBreaker.resetSlot()
            return
        }
        if (player.distanceToSqr(shape.center) > MAX_DISTANCE_SQ) {
            if (portalSettings.autoDisable.value) failWith("You moved away from the portal, so it stopped.")
            else {
                stopBuilding()
                state.status = "Too far"
            }
            return
        }

        // These settings are copied every tick, so changes take effect during a run.
        blockBreaker.rotationSpeed = portalSettings.rotateSpeed.value.toFloat()
        blockBreaker.swapTools = portalSettings.autoTool.value
        tickPortal(level, player, shape)
        // Skipped when tickPortal disabled the module or finished the run this tick.
        if (isEnabled && !state.done) tickWaiting()
    }

    /**
     * Status is cleared first, so only the stage that acts this tick sets it. Each builder call
     * returns true when it did something, and that ends the tick.
     */
    private fun tickPortal(level: Level, player: LocalPlayer, shape: PortalShape) {
        state.status = ""
        placeTracker.update(level, player) {
            sendMessage("The server won't take blocks placed in mid-air, so it's building against other blocks instead.")
        }

        if (PortalFrameFinder.containsNetherPortal(level, shape)) {
            onPortalLit(level, player, shape)
            return
        }
        // abort sets ready. From then on the run only removes throwaway blocks, and it finishes
        // once cleanUpBlocks has nothing left to dig.
        if (state.ready) {
            if (!cleanUpBlocks(
                    level, player, cleanUp = !portalSettings.cleanUp.value, clear = false
                )
            ) finishTick()
            return
        }
        // The portal was lit before but is no longer found, so the lit-state counters are reset
        // and the frame is rebuilt.
        if (state.active) {
            state.active = false; state.width = 0; state.height = 0; state.cooldown = 0; state.textureSyncTicks = 0
            sendMessage("The portal went out, rebuilding it.")
        }
        if (state.origin != null) {
            builder.climb(level, player, shape); return
        }

        if (builder.clearObstructions(level, player, shape)) return
        if (builder.buildFrame(level, player, shape)) return
        lightFrame(level, player, shape)
    }

    /**
     * Moves on only when every frame position is obsidian, the interior is passable and the place
     * tracker has no result pending.
     */
    private fun lightFrame(level: Level, player: LocalPlayer, shape: PortalShape) {
        if (shape.frameBlocks.any {
                !level.getBlockState(it).`is`(
                    Blocks.OBSIDIAN
                )
            }) return
        if (shape.interiorBlocks.any {
                !PortalFrameFinder.isPassable(
                    level.getBlockState(it)
                )
            }) return
        if (placeTracker.hasTrackedResult()) return

        if (!portalSettings.light.value) when {
            portalSettings.autoDisable.value -> abort("Frame built.")
            !cleanUpBlocks(
                level, player, cleanUp = !portalSettings.cleanUp.value, clear = false
            ) -> {
                state.status = "Built"; aimAtPortal()
            }
        }
        else {
            state.status = "Lighting"
            // After an ignition, height counts down the 40-tick wait. The result is judged only
            // when it reaches zero.
            if (state.height > 0) {
                state.height--; if (state.height == 0) checkFireCaught(level, shape)
                return
            }
            if (state.step > 0 || ActionScheduler.isScheduled(this)) return

            // Fire can only be started at bottom-row positions that are air. If none are air, the
            // first reachable one is dug out.
            val airBlocks = shape.bottomRowBlocks.filter { level.getBlockState(it).isAir() }
            if (airBlocks.isEmpty()) {
                shape.bottomRowBlocks.firstOrNull { BlockInteractor.canInteractWith(level, player, it) }?.let {
                    digBlock(level, player, it)
                } ?: setStatusIfEmpty("Move closer to light the portal.")
                return
            }
            // The breaker is halted before igniting, so digging and placing never run in the same
            // tick.
            stopBuilding()

            val slot = igniter.findIgniterSlot(player)
            // While the igniter cooldown is active, it continues only when the igniter sits in a
            // slot that is neither the off hand nor the selected slot.
            if (igniter.isCooldownActive(player)) {
                if (slot == null || slot == OFF_HAND_SLOT || slot == player.inventory.selectedSlot) return
            }

            if (slot == null) {
                if (PortalItems.countMatching(player, igniter::isIgniter) == 0) abort("The frame is built, but there's nothing to light it with.")
                else igniter.moveToHotbar(player, igniter::isIgniter, "flint and steel or a fire charge")
                return
            }

            val hit = PortalPlacer.findBestAnchor(level, player, shape, airBlocks, portalSettings.raytrace.value)
            // With no anchor, it first digs a throwaway block that blocks the view, then removes
            // its own placed blocks, and only then asks the player to move.
            if (hit == null) {
                if (cleanUpBlocks(
                        level, player, cleanUp = false, clear = true
                    )
                ) return
                if (state.placedPositions.isNotEmpty()) if (cleanUpBlocks(
                        level, player, cleanUp = true, clear = false
                    )
                ) return

                setStatusIfEmpty("Move closer, or to where you can see the bottom of the frame, to light it.")
                return
            }

            // Clearing enabled keeps aimAtPortal from re-aiming until the next dig.
            state.enabled = false
            val hand = toHand(slot)
            BlockPlacer.place(
                this,
                hit,
                hand,
                getPlaceMode(),
                SPEED_LEVEL,
                portalSettings.rotateSpeed.value.toFloat(),
                if (slot != OFF_HAND_SLOT) slot else -1,
                {
                    // Each ignition adds one attempt and starts the 40-tick wait. A third attempt
                    // with no fire reaches MAX_FIRE_OUTS and aborts.
                    state.width++
                    state.height = 40
                }
            )
            state.step = portalSettings.placeDelay.value.toInt()
        }
    }

    /**
     * If no fire is found and fewer than 3 attempts were made, nothing happens, and the next tick
     * tries to ignite again.
     */
    private fun checkFireCaught(level: Level, shape: PortalShape) {
        val fireCaught = shape.interiorBlocks.any { level.getBlockState(it).`is`(BlockTags.FIRE) }
        when {
            fireCaught && level.dimension() == Level.END -> abort("The fire caught, but portals don't open in the End.")

            fireCaught -> abort("The fire caught but no portal opened. The server may not allow portals here.")

            state.width >= MAX_FIRE_OUTS -> abort("The server put the fire out 3 times. The area may be protected.")
        }
    }

    /**
     * The first tick that finds a portal resets every counter. Later ticks only clean up and then
     * walk in or stop.
     */
    private fun onPortalLit(level: Level, player: LocalPlayer, shape: PortalShape) {
        if (!state.active) {
            state.active = true; state.ready = false; state.height = 0; state.width = 0
            state.origin = null; state.positionScores.clear(); state.cooldown = 0; state.textureSyncTicks = 0
            sendMessage("Portal lit.")
        }
        if (cleanUpBlocks(
                level, player, cleanUp = !portalSettings.cleanUp.value, clear = false
            )
        ) return
        if (portalSettings.walkIn.value) walkIntoPortal(level, player, shape)
        else {
            stopBuilding(); if (portalSettings.autoDisable.value) finishTick()
            else {
                state.status = "Lit"; aimAtPortal()
            }
        }
    }

    /**
     * Returns true only when it started a dig this tick. originalBlocks maps each throwaway
     * position to the block placed there.
     */
    private fun cleanUpBlocks(level: Level, player: LocalPlayer, cleanUp: Boolean, clear: Boolean): Boolean {
        // Entries whose block has since changed are dropped, and placedPositions is trimmed to the
        // positions that remain.
        state.originalBlocks.entries.removeIf { !level.getBlockState(it.key).`is`(it.value) }
        state.placedPositions.retainAll(state.originalBlocks.keys)
        if (state.originalBlocks.isEmpty()) return false

        var target: BlockPos? = null
        // When cleanUp is false, it picks the highest reachable throwaway block that is not in
        // placedPositions. With blocks at y 64 and y 66, it digs y 66 first.
        if (!cleanUp) for (pos in state.originalBlocks.keys) {
            if (pos in state.placedPositions) continue
            if (!BlockInteractor.canInteractWith(level, player, pos)) continue
            if (target == null || pos.y > target.y) target = pos
        }
        // Clear mode digs only that kind of target and returns false when there is none.
        if (clear) {
            val clearTarget = target ?: return false
            state.status = "Clearing the view"; digBlock(level, player, clearTarget); return true
        }
        if (target == null) {
            target = state.placedPositions.lastOrNull()
                ?.takeIf { BlockInteractor.canInteractWith(level, player, it) }
        }

        // Nothing is reachable, so it reports how many blocks are left and forgets all of them.
        // Later calls then return false at once.
        if (target == null) {
            val count = if (cleanUp) state.placedPositions.size else state.originalBlocks.size
            if (count > 0) sendMessage("Left $count throwaway ${if (count == 1) "block" else "blocks"} it couldn't reach.")
            state.originalBlocks.clear()
            state.placedPositions.clear()
            return false
        }
        state.status = "Cleaning up"
        digBlock(level, player, target)
        return true
    }

    /**
     * Setting ignited makes onMotion hold all movement while the player overlaps the portal.
     */
    private fun walkIntoPortal(level: Level, player: LocalPlayer, shape: PortalShape) {
        stopBuilding()
        if (PortalFrameFinder.overlapsNetherPortal(level, player)) {
            state.status = "Going through"; state.ignited = true; state.textureSyncTicks++
            if (state.textureSyncTicks > MAX_PORTAL_TICKS) {
                sendMessage("You're in the portal, but it isn't taking you through."); finishTick()
            }
            return
        }
        state.cooldown++
        if (state.cooldown > MAX_WALK_TICKS) {
            failWith("It couldn't walk into the portal. Something may be in the way."); return
        }
        state.status = "Walking in"
        // Steers toward the bottom-center of the bottom-row block closest to the player.
        state.lookTarget = Vec3.atBottomCenterOf(shape.bottomRowBlocks.minBy { it.distToCenterSqr(player.position()) })
    }

    /**
     * Attempts are counted per position. Switching to a new position resets the count to zero.
     */
    private fun digBlock(level: Level, player: LocalPlayer, pos: BlockPos) {
        if (state.lowerCorner != pos) {
            state.lowerCorner = pos; state.index = 0
        }
        if (++state.index > MAX_DIG_ATTEMPTS) {
            failWith("It couldn't dig out the ${level.getBlockState(pos).block.name.string} at ${pos.x}, ${pos.y}, ${pos.z}.")
            return
        }
        placeTracker.removePlacement(pos)
        // Marks that a dig happened, so the next aimAtPortal re-aims and stamps lastAttemptTick.
        state.enabled = true
        blockBreaker.target = pos
        blockBreaker.updateTarget(level, player)
    }

    private fun stopBuilding() {
        state.lowerCorner = null; state.index = 0
        blockBreaker.stop()
        aimAtPortal()
    }

    /**
     * The item is read before placing, so a throwaway block can be recorded even after the stack
     * runs out.
     */
    private fun placeBlock(
        hit: PlacementHit, slot: Int?, throwaway: Boolean, rotationMode: RotationMode, onPlaced: (() -> Unit)?
    ) {
        val player = mc.player ?: return
        val hand = toHand(slot)
        // A null slot or the off-hand slot reads the item in hand. Any other slot reads that
        // inventory slot.
        val stack = if (slot != null && slot != OFF_HAND_SLOT) player.inventory.getItem(slot)
        else player.getItemInHand(hand)
        state.enabled = false

        val block = (stack.item as? BlockItem)?.block
        BlockPlacer.place(
            this,
            hit,
            hand,
            rotationMode,
            SPEED_LEVEL,
            portalSettings.rotateSpeed.value.toFloat(),
            if (slot != null && slot != OFF_HAND_SLOT) slot else -1,
            {
                // Runs once the placement lands. It counts placements per position and records
                // throwaway blocks for cleanup.
                state.positionScores[hit.pos] = state.positionScores.getOrDefault(hit.pos, 0) + 1
                if (throwaway && block != null) state.originalBlocks[hit.pos] = block
                val swapMode = hit.previous
                if (swapMode != null) {
                    val solid = mc.level?.getBlockState(hit.pos)?.let { !it.canBeReplaced() }
                    placeTracker.recordPlacement(hit.pos, swapMode, player.tickCount, solid == true)
                }
                // After a main-hand swap placement, lastUseTick is pushed 5 ticks plus the latency
                // estimate ahead of the current tick.
                if (swapMode == SwapMode.SWAP && hand == InteractionHand.MAIN_HAND) {
                    state.lastUseTick = player.tickCount + 5 +
                            PlaceTracker.latencyTicks(player)
                }
                onPlaced?.invoke()
            }
        )
        state.step = portalSettings.placeDelay.value.toInt()
    }

    /**
     * Any selection other than "Packet" gives STRICT.
     */
    private fun getPlaceMode(): RotationMode = if (portalSettings.placeMode.selected == "Packet") RotationMode.PACKET
    else RotationMode.STRICT

    private fun toHand(slot: Int?): InteractionHand =
        if (slot == null || slot != OFF_HAND_SLOT) InteractionHand.MAIN_HAND else InteractionHand.OFF_HAND

    /**
     * The frame's facing comes from the render yaw. With yaw 0, axis X gives SOUTH because cos is
     * 1, and axis Z gives EAST because -sin is 0. With yaw 180, axis X gives NORTH.
     */
    private fun findPortal(level: Level, player: LocalPlayer, reason: Array<String?>): PortalShape? {
        val yaw = RotationManager.getRenderYaw(player).toDouble()
        var direction: Direction
        val toRadians = Math.toRadians(yaw)
        val axis = portalSettings.axis.selected
        direction = when (axis) {
            "X" -> if (Math.cos(toRadians) >= 0) Direction.SOUTH else Direction.NORTH
            "Z" -> if (-Math.sin(toRadians) >= 0) Direction.EAST else Direction.WEST
            else -> Direction.fromYRot(yaw)
        }

        val options = PortalFrameFinder.SearchOptions(
            portalSettings.width.value.toInt(),
            portalSettings.height.value.toInt(),
            portalSettings.corners.value,
            portalSettings.flush.value,
            portalSettings.distance.value.toInt(),
            portalSettings.findSpot.value,
            portalSettings.clear.value,
            builder.findSupport() != null
        )
        return PortalFrameFinder.findPortal(level, player, direction, options, reason)
    }

    /**
     * While ignited, it cancels all movement, and jump follows state.waiting.
     */
    private fun onMotion(event: MovementInputEvent) {
        val player = mc.player ?: return
        if (state.ignited) {
            event.moveForward = 0.0f; event.moveStrafe = 0.0f
            event.isSneaking = false; event.isSprinting = false; event.isJumping = state.waiting
            return
        }

        val vec = state.lookTarget ?: return
        // Turns the world offset into the player's frame. With yaw 0, dz 3 and dx 0, relZ is 3 and
        // relX is 0, which gives a forward input.
        val toRadians = Math.toRadians(RotationManager.getRenderYaw(player).toDouble())
        val dx = vec.x - player.x
        val dz = vec.z - player.z
        val relZ = (dz * cos(toRadians) - dx * sin(toRadians)).toFloat()
        val relX = (dx * cos(toRadians) + dz * sin(toRadians)).toFloat()
        val input = NeighborSelector.INSTANCE.nearest(relX, relZ, 0f, 0f) ?: return
        // Normalizing gives a diagonal input the same length as a straight one.
        val moveVec = Vec2(input.dx.toFloat(), input.dz.toFloat()).normalized()

        event.moveForward = moveVec.y; event.moveStrafe = moveVec.x
        event.isSneaking = false; event.isSprinting = false
        // Jumps only when standing on the ground and blocked sideways.
        event.isJumping = player.onGround() && player.horizontalCollision
    }

    /**
     * Before the portal is lit, it draws frame positions that are not obsidian: in frameColor when
     * the block can be replaced, in digColor otherwise. It also draws interior blocks that need
     * digging. After lighting, it draws only the leftover throwaway blocks, and only when the
     * cleanUp setting is on.
     */
    private fun onRender(event: WorldRenderEvent) {
        if (event.pipeline == RenderPhase.AFTER_ENTITIES && portalSettings.render.value) {
            val shape = state.shape ?: return
            val level = mc.level ?: return

            val mode = BoxRenderer.getModeByIndex(portalSettings.shape.value.toInt())
            val frameColor = portalSettings.frameColor.value
            val digColor = portalSettings.digColor.value

            event.context.submit { batch ->
                if (!state.active) {
                    for (pos in shape.frameBlocks) {
                        val blockState = level.getBlockState(pos)
                        if (blockState.`is`(Blocks.OBSIDIAN)) continue
                        renderBlock(batch, pos, if (blockState.canBeReplaced()) frameColor else digColor, mode)
                    }
                    for (pos in shape.interiorBlocks) if (!PortalFrameFinder.isPassable(level.getBlockState(pos))) renderBlock(
                        batch, pos, digColor, mode
                    )
                } else if (portalSettings.cleanUp.value) for (pos in state.originalBlocks.keys) renderBlock(
                    batch, pos, digColor, mode
                )
            }
        }
    }

    /**
     * Alpha goes from 0–255 to 0–1, so 128 becomes about 0.502.
     */
    private fun renderBlock(batch: ShapeBatch, pos: BlockPos, color: ModColor, mode: BoxRenderer.RenderMode) =
        BoxRenderer.renderBox(
            batch, AABB(pos), color.rgb, color.alpha.toFloat() / 255.0f, mode
        )

    /**
     * Runs once after a dig. It re-targets rotation to the current server-side yaw and pitch and
     * stamps lastAttemptTick for finishTick.
     */
    private fun aimAtPortal() {
        if (!state.enabled) return
        state.enabled = false
        val player = mc.player ?: return
        state.lastAttemptTick = player.tickCount
        RotationManager.updateTarget(
            this, RotationManager.getRenderYaw(player), RotationManager.getRenderPitch(player),
            SPEED_LEVEL, portalSettings.rotateSpeed.value.toFloat()
        )
    }

    /**
     * lastMessage is cleared every tick, so the first message of a tick wins.
     */
    private fun setStatusIfEmpty(message: String) {
        if (state.lastMessage == null) state.lastMessage = message
    }

    /**
     * A new message restarts the counter, so a changed message waits another 41 ticks before it is
     * shown.
     */
    private fun tickWaiting() {
        val message = state.lastMessage
        if (message != state.pendingMessage) {
            state.pendingMessage = message; state.tickCounter = 0
        }
        if (message == null) return
        if (state.status.isEmpty()) state.status = "Waiting"
        if (state.tickCounter++ % MESSAGE_INTERVAL == MESSAGE_OFFSET) sendMessage(message)
    }

    /**
     * The § codes color the prefix. The message goes only to the local player's chat.
     */
    private fun sendMessage(message: String) {
        mc.player?.sendSystemMessage(Component.literal("§8[§5AutoPortal§8] §r$message"))
    }

    /** Ends the run: turning the module off stops the digging and forgets the build. */
    private fun stopPortal() = disable()

    /**
     * The message is sent before finishing, so it is shown even when the module disables at once.
     */
    private fun failWith(message: String) {
        sendMessage(message); finishTick()
    }

    private fun finishTick() {
        aimAtPortal()
        val player = mc.player
        // aimAtPortal only stamps lastAttemptTick with the current tick when a dig had set
        // state.enabled. In that case the run is marked done and stops on the next tick. Otherwise
        // it stops right away.
        if (player != null && state.lastAttemptTick == player.tickCount) state.done = true
        else stopPortal()
    }

    /**
     * Does not stop the run. Setting ready makes tickPortal only clean up and then finish, and
     * clearing origin and height cancels climbing and any pending ignition wait.
     */
    private fun abort(message: String) {
        sendMessage(message); state.ready = true; state.height = 0; state.origin = null
    }
}
