package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.AutoNameTag
import dev.delicate.module.modules.render.FreecamModule
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.GeometryBuilder
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.AntiCheatMonitor
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlaceTracker
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.PredictionTracker
import dev.delicate.util.player.RotationMode
import dev.delicate.util.player.SwapMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.world.wither.PlaceAnchor
import dev.delicate.util.world.wither.PlacementMode
import dev.delicate.util.world.wither.WitherBlastArea
import dev.delicate.util.world.wither.WitherLayout
import dev.delicate.util.world.wither.WitherPlacer
import dev.delicate.util.world.wither.WitherPlacer2
import dev.delicate.util.world.wither.WitherResources
import dev.delicate.util.world.wither.WitherTracker

import kotlin.random.Random

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.Difficulty
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class AutoWither : Module(
    name = "AutoWither",
    description = "Builds withers where you look, in mid-air with AirPlace, and lets AutoNameTag name each one",
    category = ModuleCategory.WORLD
) {
    /**
     * Phases of the automation loop.
     *
     * ```
     *  IDLE -> BUILD -> SPAWN -> NAME -> COOL -> IDLE
     *                      |
     *                      +--> (nothing to name) ---------> COOL -> IDLE
     * ```
     *
     * With Disable When Done on, the module switches off where it would
     * enter [COOL].
     */
    private enum class WitherPhase {
        /** Picking a spot. */
        IDLE,

        /** Placing the blocks. */
        BUILD,

        /** Waiting for the wither to spawn. */
        SPAWN,

        /** Waiting for AutoNameTag to name the wither. */
        NAME,

        /** The delay between withers. */
        COOL
    }

    val categories = pageSetting(GENERAL_CATEGORY, RENDER_CATEGORY)

    // General

    private val orientation = enumSetting(
        name = "Orientation",
        options = WitherPlacer2.Orientation.labels,
        default = DEFAULT_INDEX,
        description = ORIENTATION_HELP
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val priority = enumSetting(
        name = "Priority",
        options = WitherPlacer2.TargetMode.labels,
        default = DEFAULT_INDEX,
        description = PRIORITY_HELP
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val range = floatSetting(
        name = "Range",
        description = "How far from your eyes the wither may go. Your reach caps it, as it caps AirPlace, and so does AutoNameTag's Range while it names withers",
        default = 6f,
        min = 1f,
        max = 6f
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val minRange = floatSetting(
        name = "Min Range",
        description = "Keep every block at least this far from your eyes",
        default = 0f,
        min = 0f,
        max = 4f
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val mode = enumSetting(
        name = "Mode",
        options = MODES,
        default = DEFAULT_INDEX,
        description = "Strict waits for the turn, Packet does not"
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val rotateSpeed = floatSetting(
        name = "Rotate Speed",
        description = "Degrees per tick while aiming",
        default = 120f,
        min = 20f,
        max = 180f
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val silent = boolSetting(
        name = "Silent",
        description = "Swap slots by packet only, leaving your visible hand unchanged",
        default = true
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val placeDelay = intSetting(
        name = "Place Delay",
        description = "Ticks between blocks. 0 places as fast as the AntiCheat module allows",
        default = 0,
        min = 0,
        max = 10
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val disableWhenDone = boolSetting(
        name = "Disable When Done",
        description = "Turn off after one wither. Off keeps building until you run out",
        default = true
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    private val witherDelay = intSetting(
        name = "Wither Delay",
        description = "Ticks to wait before starting the next wither",
        default = 0,
        min = 0,
        max = 100
    ).visibleIfSetting(categories, GENERAL_CATEGORY) { !disableWhenDone.value }

    private val refillHotbar = boolSetting(
        name = "Refill Hotbar",
        description = "Bring soul sand, soul soil, skulls and renamed name tags down from your inventory when the hotbar runs out",
        default = true
    ).visibleIfSetting(categories, GENERAL_CATEGORY)

    // Render

    private val renderBoxes = boolSetting(
        name = "Render",
        description = "Show where the wither will go",
        default = true
    ).visibleIfSetting(categories, RENDER_CATEGORY)

    private val shape = enumSetting(
        name = "Shape",
        options = BoxRenderer.modeOptions,
        default = DEFAULT_INDEX,
        description = "Shape for these boxes, or the client's own"
    ).visibleIfSetting(categories, RENDER_CATEGORY) { renderBoxes.value }

    private val color = colorSetting(
        "Color",
        "Where blocks still have to go",
        ModColor(119, 68, 255, 160)
    ).visibleIfSetting(categories, RENDER_CATEGORY) { renderBoxes.value }

    // State ----------------------------------------------

    /** The current step of the loop. */
    private var phase = WitherPhase.IDLE

    /** The wither being built and spawned, null while none is. */
    private var build: WitherTracker? = null

    /** The level the module started in. */
    private var level: Level? = null
    /**
     * Kept to tell when the player changes, which ends the session.
     */
    private var player: LocalPlayer? = null

    /** Ticks spent in the current phase. */
    private var phaseTicks = 0

    /** Ticks in a row the build found no way to go on. */
    private var blockedTicks = 0

    /** Ticks in a row the build placed nothing. */
    private var stallTicks = 0

    /** Ticks until the next block after a place delay. */
    private var placeCooldown = 0

    /** Ticks until the next pick. */
    private var retryCooldown = 0

    /** This session's wither count. */
    private var witherCount = 0

    /** Withers in a row that couldn't be finished. */
    private var failStreak = 0

    /** Blocks placed, to tell whether a tick placed any. */
    private var placedCount = 0

    /** The player tick until which a swap is left to settle. */
    private var swapTick = -1

    /**
     * Whether this module asked HotbarSwitcher to hold heldSlot. heldSlot is -1 when none is held.
     */
    private var slotHeld = false
    private var heldSlot = -1

    /** The wither being named, null outside [WitherPhase.NAME]. */
    private var currentWither: WitherBoss? = null

    /** Withers spawned this session, until they die or are removed. */
    private val spawnedWithers = ArrayList<WitherBoss>()

    /** The withers already told about their break out. */
    private val announcedIds = HashSet<Int>()

    /** Spots that could not be finished, never retried. */
    private val failedSpots = HashSet<WitherLayout>()

    /** Spots left unfinished, newest first, to go back to. */
    private val recentSpots = ArrayDeque<WitherLayout>()

    /** Whether a placed block has passed the tracker's support check. */
    private var anchored = false

    /** Whether a wither was handed to AutoNameTag this session. */
    private var namedAny = false

    /** Whether the range warning already came. */
    private var warnedFar = false

    /** Whether the not-named warning already came. */
    private var warnedUnnamed = false

    /** Warnings already told this session, so they come once. */
    private val warnedMessages = HashSet<String>()

    /**
     * Shown through getMode, and null in Creative.
     */
    private var status: String? = null

    /** Dice for the Random priority. */
    private val random: Random = Random.Default

    private var retryMessage = ""

    // One status per tick, only when it changes

    private var pendingStatus: String? = null
    /**
     * The last pending status and how many ticks in a row it has lasted, for flushStatus.
     */
    private var lastStatus: String? = null
    private var statusRepeats = 0

    override val modeInfo: String? get() = status

    // Lifecycle ----------------------------------------------

    override fun onEnable() {
        // Runs first so nothing from the last session carries in, including when the checks below
        // disable the module.
        reset()
        val player = mc.player
        val level = mc.level

        // On failure the listeners are never registered.
        if (player == null || level == null || !canStartBuild(level, player)) {
            disable()
            return
        }

        this.level = level
        this.player = player
        warnConflicts(level, player)

        EventBus.register<MinecraftUpdateEvent>(this) { onTick(it) }
        EventBus.register<WorldRenderEvent>(this) { onRender(it) }
    }

    override fun onDisable() {
        // Clears AutoNameTag's target so it stops going after this session's wither.
        ModuleRegistry.findModuleByClass(AutoNameTag::class.java)?.setTarget(null)
        reset()
    }

    /**
     * Clears the per-world state that reset() keeps, then either disables, which resets through
     * onDisable, or resets directly.
     */
    override fun handleEvent(event: GameEventType) {
        recentSpots.clear()
        anchored = false
        warnedFar = false
        warnedUnnamed = false
        warnedMessages.clear()
        namedAny = false

        if (isEnabled) disable() else reset()
    }

    private fun reset() {
        phase = WitherPhase.IDLE
        build = null
        level = null
        player = null
        currentWither = null
        phaseTicks = 0
        blockedTicks = 0
        stallTicks = 0
        placeCooldown = 0
        retryCooldown = 0
        witherCount = 0
        failStreak = 0
        swapTick = -1

        releaseHotbar()
        placedCount = 0
        status = null
        spawnedWithers.clear()
        announcedIds.clear()
        failedSpots.clear()

        pendingStatus = null
        lastStatus = null
        statusRepeats = 0
    }

    /** Rules out the cases where enabling would end before it started. */
    private fun canStartBuild(level: Level, player: LocalPlayer): Boolean {
        if (player.isSpectator || !player.getAbilities().mayBuild) {
            sendMessage("You can't build here.")
            return false
        }

        if (level.difficulty == Difficulty.PEACEFUL) {
            sendMessage(PEACEFUL_MESSAGE)
            return false
        }

        val bodies = WitherResources.countMatching(player, WitherResources::isBody)
        val skulls = WitherResources.countMatching(player, WitherResources::isHead)
        // Creative needs only one of each, since nothing is used up. Survival needs the full 4
        // bodies and 3 skulls of a wither.
        val hasWither = if (player.hasInfiniteMaterials()) {
            bodies > 0 && skulls > 0
        } else {
            bodies >= 4 && skulls >= 3
        }

        if (hasWither) return true

        sendMessage(
            "It needs 4 soul sand or soul soil and " +
                    "3 wither skeleton skulls, and you have " +
                    "$bodies soul sand and $skulls ${if (skulls == 1) "skull" else "skulls"}."
        )
        return false
    }

    /** Warns, once each, when AutoNameTag won't name these withers or may spend the tags elsewhere. */
    private fun warnConflicts(level: Level, player: LocalPlayer) {
        val autoNameTag = ModuleRegistry.findModuleByClass(AutoNameTag::class.java) ?: return
        if (!autoNameTag.isEnabled) return

        val hasTags = WitherResources.countMatching(player, WitherResources::isRenamedTag) > 0
        val searchBox = player.boundingBox.inflate(MOB_SCAN_RANGE)

        val message = when {
            // Without tags nothing would be named anyway, so no warning is given. A when branch
            // that gives null doesn't fall through to the next one.
            !autoNameTag.isTypeEnabled(EntityTypes.WITHER) ->
                if (hasTags) "AutoNameTag isn't set to name withers. Tick Wither in its Entities, or turn " +
                        "All Mobs back on."
                else null

            !hasTags -> "AutoNameTag has no renamed name tag, so these withers won't be named."

            !autoNameTag.isAllMobs() -> null

            // Any nameable mob nearby can use up the tags.
            level.getEntitiesOfClass(LivingEntity::class.java, searchBox) {
                it !is Player && it !is ArmorStand && it !is WitherBoss &&
                        it.isAlive && !it.hasCustomName()
            }.isNotEmpty() ->
                "AutoNameTag names every mob, so the mobs around you will use up name tags too. Turn off its " +
                        "All Mobs and pick Wither to keep them for withers."

            else -> null
        }

        // add returns false for a message already sent, so each warning comes once per world.
        if (message != null && warnedMessages.add(message)) sendMessage(message)
    }

    // The tick -----------------------------------------------

    /**
     * Whether to hold off: dead, using an item, a container open, or
     * Freecam holding back packets.
     */
    private fun shouldWait(player: LocalPlayer): Boolean {
        // An open container shows up as a containerMenu other than the inventory's.
        if (!player.isAlive || player.isUsingItem || player.containerMenu !== player.inventoryMenu) {
            return true
        }

        val cam = ModuleRegistry.findModuleByClass(FreecamModule::class.java) ?: return false
        return cam.isEnabled && cam.isActive && cam.holdPackets.value
    }

    private fun onTick(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return

        // A new level or player ends the session.
        if (level !== this.level || player !== this.player) {
            disable()
            return
        }

        // Cleared every tick, so the first setPendingStatus call of each tick wins.
        pendingStatus = null
        announceBreakouts(player)

        // Only IDLE and BUILD pause. SPAWN, NAME and COOL keep counting so their timeouts still
        // run.
        if ((phase == WitherPhase.IDLE || phase == WitherPhase.BUILD) &&
            (shouldWait(player) || player.tickCount <= swapTick)
        ) {
            releaseControl()
        } else when (phase) {
            WitherPhase.IDLE -> tickIdle(level, player)
            WitherPhase.BUILD -> tickBuild(level, player)
            WitherPhase.SPAWN -> tickSpawn(level, player)
            WitherPhase.NAME -> tickName(player)
            WitherPhase.COOL -> tickCool()
        }

        // Any branch above may have turned the module off.
        if (isEnabled) status = computeStatus(player)
        flushStatus()
    }

    // IDLE: picking a spot ----------------------------------

    private fun tickIdle(level: Level, player: LocalPlayer) {
        if (player.isSpectator || !player.getAbilities().mayBuild) {
            sendMessage("You can't build here.")
            disable()
            return
        }

        val tag = findNameTagModule(player) != null

        // This returns false both when materials ran out, after disabling, and when they are
        // carried but not in the hotbar.
        if (!hasMaterials(player, 4, 3, if (tag) 1 else 0)) {
            return
        }

        // Once withers were being named, running out of tags ends the session.
        val autoNameTag = ModuleRegistry.findModuleByClass(AutoNameTag::class.java)
        // Tags were being used and now none are left, while AutoNameTag would still try to name
        // withers.
        if (namedAny && !tag && autoNameTag != null &&
            autoNameTag.isEnabled && autoNameTag.isTypeEnabled(EntityTypes.WITHER)
        ) {
            sendMessage(
                "Out of renamed name tags" +
                        (if (witherCount > 0) " after $witherCount ${witherWord(witherCount)}" else "") +
                        ". Turn off AutoNameTag to keep building withers unnamed."
            )
            disable()
            return
        }

        if (player.deltaMovement.horizontalDistance() > MAX_IDLE_SPEED) {
            return
        }

        // After a failed pick, the next one comes on the 11th tick, and the same message stays the
        // status in between so flushStatus can count it.
        if (retryCooldown > 0) {
            retryCooldown--
            setPendingStatus(retryMessage)
            return
        }

        val blast = findSpot(level, player, true)

        // For example, with 2 ticks of latency, withers are looked for over the last 76 ticks,
        // within the range plus 7 blocks.
        val eyes = WitherPlacer2.findWitherEyes(
            level, player, range.value + NEARBY_DISTANCE,
            WITHER_WATCH_TICKS + 8 * PlaceTracker.latencyTicks(player)
        )

        // Go back to an unfinished spot first, if no wither is near it
        // and it can still be finished.
        val reusable = recentSpots.firstOrNull { spot ->
            eyes.none { it.distanceTo(spot.getCenter()) < NEARBY_DISTANCE } &&
                    WitherPlacer.planPlacement(level, player, spot, blast).let {
                        it.plan != null && it.reason == null
                    }
        }
        if (reusable != null) {
            recentSpots.remove(reusable)
            // Spots gone back to are built with finishBuild set.
            beginBuild(level, player, reusable, finishBuild = true)
            return
        }

        val found = WitherPlacer2.findPlacement(
            level, player, blast,
            WitherPlacer2.TargetMode.fromLabel(priority.selected),
            WitherPlacer2.Orientation.fromLabel(orientation.selected),
            random, failedSpots, eyes, NEARBY_DISTANCE
        )

        val target = found.candidate
        if (target == null) {
            retryCooldown = RETRY_DELAY_TICKS
            retryMessage = if (found.isBlocked) "Waiting for the wither nearby to break out."
            else describeNoRoom(found.reason)
            setPendingStatus(retryMessage)
            return
        }

        // warnedFar survives reset() and is cleared only on a world change.
        if (found.isTag && !warnedFar && autoNameTag != null) {
            warnedFar = true
            sendMessage(
                "Withers go within ${autoNameTag.getRange().toInt()} blocks so AutoNameTag " +
                        "can name them. Raise its Range to build farther."
            )
        }

        beginBuild(level, player, target.placement)
    }

    private fun beginBuild(
        level: Level, player: LocalPlayer,
        pattern: WitherLayout, finishBuild: Boolean = false
    ) {
        build = WitherTracker(pattern, finishBuild)
        setPhase(WitherPhase.BUILD)
        // Ticked at once so the first block can go on in the same tick the spot was picked.
        tickBuild(level, player)
    }

    // BUILD: placing the blocks --------------------------------

    private fun tickBuild(level: Level, player: LocalPlayer) {
        val build = build ?: run {
            abandonBuild()
            return
        }
        val pattern = build.pattern

        // Once set, anchored stays true until a world change. reset() leaves it alone.
        if (!anchored && build.placed.any { build.canPlaceAt(level, it) }) {
            anchored = true
        }

        if (checkServerStall(level, player, build)) return

        // Without validation there is no range cap here, so an ongoing build is never dropped for
        // the range settings. Being out of reach is reported as REACH instead.
        val plan = WitherPlacer.planPlacement(
            level, player, pattern,
            findSpot(level, player, false)
        )

        val wholePlan = plan.plan

        if (wholePlan == null) {
            handleBlocked(player, level, build, plan.reason)
            return
        }

        blockedTicks = 0

        // While an action is pending, keep holding the slot.
        if (slotHeld && heldSlot >= 0 && ActionScheduler.isScheduled(this)) {
            HotbarSwitcher.holdSlot(this, heldSlot)
        }
        // Without an anchor, a held slot is let go once nothing is pending.
        if (wholePlan.anchor == null && slotHeld && !ActionScheduler.isScheduled(this)) {
            releaseHotbar()
            return
        }

        // Steps are only the blocks still missing, so the needs shrink as the build goes on. For
        // example, 5 steps with 2 in the tail need 3 bodies and 2 skulls.
        val tail = wholePlan.steps.count { pattern.containsTail(it.pos) }
        if (!hasMaterials(
                player,
                soulAllNeeded = wholePlan.steps.size - tail,
                headAllNeeded = tail,
                includeTags = if (findNameTagModule(player) != null) 1 else 0
            )
        ) {
            return
        }

        // Moving means more than 0.03 horizontally, or more than 0.08 vertically while off the
        // ground.
        val moving = player.deltaMovement.horizontalDistance() > MAX_STILL_SPEED ||
                (!player.onGround() && Math.abs(player.deltaMovement.y) > MAX_VERTICAL_SPEED)

        if (AntiCheatConfig.isModeActive() && moving) {
            releaseControl()
            setPendingStatus("Stand still to finish the wither at $pattern.")
            return
        }

        // While an action is pending, no new step is tried this tick. The tick still counts toward
        // the stall timeout below unless a placed block is unconfirmed.
        val yielded = ActionScheduler.isScheduled(this)
        if (yielded && RotationManager.shouldYieldTo(this)) {
            setPendingStatus("Waiting for another module to let go of your aim.")
            return
        }

        // The delay counts down only on ticks that reach this point.
        if (placeCooldown > 0) {
            placeCooldown--
            return
        }

        val airPlace = ModuleRegistry.findModuleByClass(AirPlaceModule::class.java)
        val covered = airPlace != null && airPlace.isPlacementReady

        // Without support, wait while a placed block is still unconfirmed.
        if (wholePlan.anchor == null && !anchored && !covered) {
            if (build.placed.any { build.hasBrokenStamp(level, it) }) return
        }

        val placedBefore = placedCount
        var placed = false
        val steps = if (yielded) emptyList() else wholePlan.steps

        for (step in steps) {
            // With an anchor, only the anchor block is placed.
            if (wholePlan.anchor != null && step.pos != wholePlan.anchor) break

            if (!build.isStepValid(level, step, wholePlan.anchor != null)) continue

            // After 6 taken-back attempts at one position, the spot is marked failed.
            if ((build.counts[step.pos] ?: 0) >= MAX_REJECTED_PLACE_ATTEMPTS) {
                sendMessage(
                    "The server keeps taking back the block at ${formatPos(step.pos)}. The area may be protected."
                )
                markFailed(pattern)
                return
            }

            val hit = buildPlacement(level, player, airPlace, pattern, step) ?: continue
            val isHead = pattern.containsTail(step.pos)
            val slot = WitherResources.findMatchingSlot(
                player, if (isHead) WitherResources::isHead else WitherResources::isBody
            ) ?: return

            // Only anchored placements hold the hotbar slot.
            if (wholePlan.anchor != null && !holdSlot(slot)) {
                setPendingStatus("Waiting for another module to let go of your hotbar.")
                return
            }

            // A head on a finished body is the one that spawns the wither.
            val canSpawn = isHead && build.canSupportFrom(level, step.pos)
            sendPlacement(
                level, player, pattern, hit, slot, airPlace,
                allNeeded = canSpawn,
                silent = wholePlan.anchor != null
            )
            placed = true
            // A scheduled action or a Place Delay ends the loop. With Place Delay 0 and placements
            // done at once, several blocks can go on in one tick.
            if (ActionScheduler.isScheduled(this) || placeCooldown > 0) break
            if (canSpawn || phase != WitherPhase.BUILD) break
        }

        // A block was sent but its success callback hasn't run yet. If another module holds the
        // aim, this tick waits instead of counting toward the stall.
        if (placed && placedCount == placedBefore && RotationManager.shouldYieldTo(this)) {
            setPendingStatus("Waiting for another module to let go of your aim.")
            return
        }

        // Ticks spent waiting on an unconfirmed block don't count as a stall. With 2 ticks of
        // latency, the spot is given up after 89 idle ticks in a row.
        if (placedCount == placedBefore) {
            if (pattern.allPositions.none { build.hasBrokenStamp(level, it) }) {
                stallTicks++
                if (stallTicks > STALL_TIMEOUT_TICKS + 4 * PlaceTracker.latencyTicks(player)) {
                    sendMessage("The wither at $pattern can't be finished from here.")
                    markFailed(pattern)
                }
                return
            }
        }

        stallTicks = 0
    }

    /** Switches off when the server has stopped answering the placements. */
    private fun checkServerStall(level: Level, player: LocalPlayer, build: WitherTracker): Boolean {
        // For example, with 2 ticks of latency, the limit is 108 ticks.
        if (!build.hasExpired(
                level, player.tickCount,
                SERVER_TIMEOUT_TICKS + 4 * PlaceTracker.latencyTicks(player)
            )
        ) {
            return false
        }
        sendMessage("The server stopped answering, so it's switching off.")
        disable()
        return true
    }

    private fun buildPlacement(
        level: Level, player: LocalPlayer, airPlace: AirPlaceModule?,
        pattern: WitherLayout, step: PlaceAnchor
    ): PlacementHit? {
        val support = step.support

        if (support == null) {
            // No block to place against: only AirPlace can place it.
            if (airPlace == null) return null
            // AirPlace's hit is used only when it lands on this exact step.
            val anchored = airPlace.findPlacementWithMode(level, player, step.pos) ?: return null
            return if (anchored.pos == step.pos) anchored else null
        }

        val face = step.face ?: return null
        // In legacy mode, the support block must be visible to the player.
        if (AntiCheatConfig.legacyMode &&
            !AntiCheatMonitor.canSeeBlock(level, player, support)) {
            return null
        }
        // This is the middle of the support's face. For example, a support at 0, 64, 0 hit on UP
        // gives 0.5, 65.0, 0.5.
        val hitVec = Vec3.atCenterOf(support).add(face.unitVec3.scale(0.5))
        return PlacementHit(step.pos, support, face, hitVec, pattern.containsTail(step.pos))
    }

    private fun sendPlacement(
        level: Level, player: LocalPlayer, pattern: WitherLayout,
        hit: PlacementHit, slot: Int, airPlace: AirPlaceModule?,
        allNeeded: Boolean, silent: Boolean
    ) {
        val hand = InteractionHand.MAIN_HAND
        // Index 0 is Strict, as in MODES, and every other index is Packet.
        val rotment = if (mode.value == 0) RotationMode.STRICT else RotationMode.PACKET
        val speed = rotateSpeed.value
        // Placements against an anchor always swap silently.
        val silentSwap = silent || this.silent.value

        BlockPlacer.place(
            module = this,
            placement = hit,
            hand = hand,
            rotationMode = rotment,
            priority = PLACE_PRIORITY,
            turnSpeed = speed,
            switchSlot = slot,
            onPlaced = { onBlockPlaced(level, player, pattern, hit, airPlace, allNeeded) },
            silentSwitch = silentSwap
        )
    }

    private fun onBlockPlaced(
        level: Level, player: LocalPlayer, pattern: WitherLayout,
        hit: PlacementHit, airPlace: AirPlaceModule?, allNeeded: Boolean
    ) {
        val build = build ?: return
        // Ignore callbacks for a build that is no longer running.
        if (build.pattern != pattern || phase != WitherPhase.BUILD) return

        val pos = hit.pos
        val sequence = PredictionTracker.getCurrentSequence(level)
        build.recordStamp(
            pos, sequence,
            player.tickCount, isFinal = hit.previous != null
        )
        placedCount++
        placeCooldown = placeDelay.value

        if (hit.previous != null) {
            airPlace?.applyPlacement(level, player, hit)
            if (hit.previous == SwapMode.SWAP) {
                // Until this tick, IDLE and BUILD do nothing but let go of control, so the swapped
                // slot can settle. For example, a swap at tick 100 with 2 ticks of latency holds
                // them off through tick 107.
                swapTick = player.tickCount + SWAP_SETTLE_TICKS + PlaceTracker.latencyTicks(player)
            }
        }

        if (!allNeeded) return

        // The last head went on: wait for the wither.
        airPlace?.forgetPosition(pos)
        build.target = pos
        // The prediction sequence is kept in cooldown so tickSpawn can wait for the server to
        // acknowledge the head. A phase of -1 means the acknowledgement hasn't been seen yet.
        build.cooldown = sequence
        build.phase = -1
        build.collectBossIds(level)
        setPhase(WitherPhase.SPAWN)
    }

    /** Nothing to build this tick: waits, reports or gives up on the spot. */
    private fun handleBlocked(
        player: LocalPlayer, level: Level,
        build: WitherTracker, reason: PlacementMode?
    ) {
        val pattern = build.pattern
        // A placed block is still unconfirmed, so this tick only lets go and waits.
        if (pattern.allPositions.any { build.hasBrokenStamp(level, it) }) {
            releaseControl()
            return
        }

        // When no block of the pattern can be placed, the spot is dropped without being marked
        // failed, so failStreak is unchanged.
        if (pattern.allPositions.none { build.isPlaceable(level, it) }) {
            abandonBuild()
            return
        }

        when (reason) {
            PlacementMode.REACH -> {
                releaseControl()
                val distance = pattern.getCenter().distanceTo(player.eyePosition)
                // Within 16 blocks the build waits for the player. Farther away, the spot is
                // remembered to go back to and is not marked failed.
                if (distance <= RETURN_RANGE) {
                    setPendingStatus(
                        if (player.isCrouching) "Stand up to finish the wither at $pattern."
                        else "Get back within reach of the wither at $pattern."
                    )
                    return
                }

                rememberSpot(pattern)
                if (disableWhenDone.value) {
                    sendMessage("You moved away from the wither at $pattern, so it's left unfinished and switching off.")
                    disable()
                } else {
                    sendMessage("You moved away from the wither at $pattern, so it's left unfinished.")
                    abandonBuild()
                }
            }

            PlacementMode.SUPPORT, PlacementMode.FACE -> {
                releaseControl()

                val airPlace = ModuleRegistry.findModuleByClass(AirPlaceModule::class.java)

                // When AirPlace is present but off, the wait is not counted toward the timeout.
                if (reason == PlacementMode.SUPPORT && airPlace != null &&
                    !airPlace.isEnabled && !AntiCheatConfig.legacyMode
                ) {
                    setPendingStatus("Turn AirPlace back on to finish the wither at $pattern.")
                    return
                }

                // blockedTicks goes back to 0 on any tick with a plan and on every phase change.
                blockedTicks++
                if (blockedTicks <= BLOCKED_TIMEOUT_TICKS) {
                    setPendingStatus(
                        if (reason == PlacementMode.FACE) "Stand higher to finish the wither at $pattern."
                        else "Waiting for a way to finish the wither at $pattern."
                    )
                    return
                }

                sendMessage(
                    if (reason == PlacementMode.SUPPORT && airPlace != null && airPlace.isEnabled) {
                        "The server takes back blocks placed in mid-air, so the wither at $pattern can't be finished."
                    } else {
                        "The wither at $pattern can't be finished from here."
                    }
                )
                // The spot is both remembered and marked failed.
                rememberSpot(pattern)
                markFailed(pattern)
            }

            else -> {
                releaseControl()
                blockedTicks++
                if (blockedTicks <= BLOCKED_TIMEOUT_TICKS) {
                    setPendingStatus("Waiting for room to finish the wither at $pattern.")
                    return
                }

                sendMessage("Something is in the way of the wither at $pattern.")
                markFailed(pattern)
            }
        }
    }

    // SPAWN and COOL ----------------------------------------------

    private fun tickSpawn(level: Level, player: LocalPlayer) {
        val build = build ?: run {
            abandonBuild()
            return
        }

        val pattern = build.pattern
        val head = build.target
        if (head == null) {
            setPhase(WitherPhase.BUILD)
            return
        }

        phaseTicks++

        val wither = build.findNearbyWither(level)
        if (wither != null) {
            onWitherSpawned(wither)
            return
        }

        val latency = PlaceTracker.latencyTicks(player)

        // Wait for the server to acknowledge the head.
        if (!PredictionTracker.isAcknowledged(level, build.cooldown)) {
            if (phaseTicks > SERVER_TIMEOUT_TICKS + 4 * latency) {
                sendMessage("The server stopped answering, so it's switching off.")
                disable()
            }
            return
        }

        // Time since the head was acknowledged.
        if (build.phase < 0) build.phase = phaseTicks
        val elapsed = phaseTicks - build.phase

        // Most of the pattern turned to air: the wither spawned out of sight.
        val destroyed = pattern.allPositions.count { level.getBlockState(it).isAir }
        if (destroyed >= BLAST_BROKEN_BLOCK_COUNT) {
            if (elapsed >= WITHER_SPAWN_DELAY_TICKS + 2 * latency) {
                onWitherSpawned(null)
            }
            return
        }

        // Give the block updates time to arrive.
        if (elapsed < BLOCK_UPDATE_TICKS + latency) {
            return
        }

        val state = level.getBlockState(head)
        // The head was taken back, so the build goes back to replace it.
        if (!WitherPlacer.isSkull(state)) {
            setPhase(WitherPhase.BUILD)
            return
        }

        // For example, with 3 ticks of latency the skull has 26 ticks after the acknowledgement to
        // turn into a wither before the module switches off.
        if (elapsed >= WITHER_SPAWN_DELAY_TICKS + 2 * latency) {
            sendMessage(
                if (level.difficulty == Difficulty.PEACEFUL) PEACEFUL_MESSAGE
                else "The wither didn't spawn, so the server may not allow it here."
            )
            disable()
        }
    }

    private fun onWitherSpawned(wither: WitherBoss?) {
        // A wither inferred from broken blocks counts too, even with no entity to track.
        witherCount++
        failStreak = 0
        if (wither != null) spawnedWithers.add(wither)

        val player = player
        val nameTag = player?.let { findNameTagModule(it) }

        if (wither == null || nameTag == null || wither.hasCustomName()) {
            // Nothing to name, or it spawned already named.
            finishWither()
            return
        }

        currentWither = wither
        namedAny = true
        nameTag.setTarget(wither)

        // Let go of the aim and hotbar so AutoNameTag can use them.
        releaseControl()
        setPhase(WitherPhase.NAME)
    }

    /**
     * Waits for AutoNameTag to name the wither, up to a timeout, then says
     * once why it wasn't named.
     */
    private fun tickName(player: LocalPlayer) {
        phaseTicks++

        val wither = currentWither
        val autoNameTag = ModuleRegistry.findModuleByClass(AutoNameTag::class.java)

        val witherAlive = wither != null && wither.isAlive && !wither.isRemoved

        // For example, with 2 ticks of latency, AutoNameTag has 44 ticks to name the wither.
        if (witherAlive && autoNameTag != null &&
            !wither!!.hasCustomName() &&
            autoNameTag.isEnabled && autoNameTag.isTypeEnabled(wither.type) &&
            phaseTicks <= NAME_TIMEOUT_TICKS + 2 * PlaceTracker.latencyTicks(player)
        ) {
            if (!autoNameTag.canUseTag()) {
                // No renamed name tag in the hotbar: refill it or say so.
                hasMaterials(player, 0, 0, 1)
            }
            return
        }

        // The target is cleared whether or not the wither was named.
        autoNameTag?.setTarget(null)

        // Said once, with the likeliest reason.
        if (wither != null && witherAlive && autoNameTag != null &&
            !wither.hasCustomName() && !warnedUnnamed) {
            warnedUnnamed = true

            val where = formatPos(wither.blockPosition())
            // Reasons are checked in order, and the first match is the one reported.
            val why = when {
                !autoNameTag.isEnabled ->
                    "AutoNameTag was switched off"

                !autoNameTag.isTypeEnabled(wither.type) ->
                    "AutoNameTag isn't set to name withers"

                autoNameTag.isTagged(wither) ->
                    "the server didn't take the name tag. It may not allow name tags from that far, so try a lower AutoNameTag Range"

                WitherResources.countMatching(player, WitherResources::isRenamedTag) == 0 ->
                    "you're out of renamed name tags"

                !autoNameTag.canUseTag() ->
                    "no renamed name tag was in your hotbar"

                !autoNameTag.isInRange(player, wither.boundingBox) ->
                    "it was out of AutoNameTag's reach"

                else ->
                    "another module held your aim or hotbar until it was too late"
            }
            sendMessage("The wither at $where wasn't named: $why.")
        }

        finishWither()
    }

    private fun finishWither() {
        build = null
        currentWither = null

        if (!disableWhenDone.value) {
            setPhase(WitherPhase.COOL)
            return
        }

        val player = player
        // Only the last wither spawned is reported, and only while it is alive within 10 blocks.
        val alive = spawnedWithers.lastOrNull()
        if (player != null && alive != null && alive.isAlive &&
            alive.distanceTo(player) <= BOSS_WATCH_RANGE) {
            val where = formatPos(alive.blockPosition())
            // This rounds up: 21 ticks gives 2 seconds, 20 gives 1.
            val seconds = (alive.invulnerableTicks + 19) / 20
            sendMessage("The wither at $where breaks out in $seconds seconds.")
        }

        disable()
    }

    /** How long to wait between withers when building repeatedly. */
    private fun tickCool() {
        // With a Wither Delay of 0, IDLE comes back on the first COOL tick.
        phaseTicks++
        if (phaseTicks >= witherDelay.value) setPhase(WitherPhase.IDLE)
    }

    // Shared helpers ----------------------------------------------

    private fun setPhase(phase: WitherPhase) {
        this.phase = phase
        phaseTicks = 0
        blockedTicks = 0
        stallTicks = 0
    }

    private fun abandonBuild() {
        build = null
        releaseControl()
        setPhase(WitherPhase.IDLE)
    }

    /** Gives up on a spot; three in a row switch the module off. */
    private fun markFailed(pattern: WitherLayout) {
        failedSpots.add(pattern)

        failStreak++
        if (failStreak >= MAX_FAILED_WITHERS) {
            sendMessage("$MAX_FAILED_WITHERS withers in a row couldn't be finished, so it's switching off.")
            disable()
            return
        }

        abandonBuild()
    }

    /** Remembers an unfinished spot to go back to, newest first. */
    private fun rememberSpot(pattern: WitherLayout) {
        // Removing first keeps each spot in the list once. Beyond 4, the oldest is dropped.
        recentSpots.remove(pattern)
        recentSpots.addFirst(pattern)
        while (recentSpots.size > MAX_RECENT_SPOTS) recentSpots.removeLast()
    }

    private fun releaseControl() {
        ActionScheduler.cancel(this)
        RotationManager.removeTarget(this)
        if (slotHeld) releaseHotbar()
    }

    private fun releaseHotbar() {
        HotbarSwitcher.releaseSlot(this)
        slotHeld = false
        heldSlot = -1
    }

    /** Keeps the slot until [releaseControl] lets go of it. */
    private fun holdSlot(slot: Int): Boolean {
        // slotHeld is set even when the hold fails, so releaseControl still lets go of the slot.
        slotHeld = true
        heldSlot = slot
        return HotbarSwitcher.tryHoldSlot(this, slot)
    }

    /** Tells once about each of this session's withers close to breaking out. */
    private fun announceBreakouts(player: LocalPlayer) {
        // Dead or removed withers are dropped before announcing, so the list only holds live ones.
        spawnedWithers.removeIf { !it.isAlive || it.isRemoved }
        for (wither in spawnedWithers) {
            val ticks = wither.invulnerableTicks
            // add returns false for an id already told, so each wither is announced once, within
            // its last 60 invulnerable ticks.
            if (ticks in 1..BREAKOUT_WARN_TICKS && wither.distanceTo(player) <= BOSS_WATCH_RANGE &&
                announcedIds.add(wither.id)
            ) {
                // Rounded up: 1 to 20 ticks reads as 1 second.
                sendMessage(
                    "The wither at ${formatPos(wither.blockPosition())} breaks out in ${(ticks + 19) / 20} " +
                            "${if (ticks <= 20) "second" else "seconds"}."
                )
            }
        }
    }

    /** AutoNameTag, when it is on, names withers and a renamed name tag is carried. */
    private fun findNameTagModule(player: LocalPlayer): AutoNameTag? =
        ModuleRegistry.findModuleByClass(AutoNameTag::class.java)?.takeIf {
            it.isEnabled && it.isTypeEnabled(EntityTypes.WITHER) &&
                    WitherResources.countMatching(player, WitherResources::isRenamedTag) > 0
        }

    /**
     * The area the wither may go in. [validating] applies the range
     * settings and AutoNameTag's range, for picking a new spot.
     */
    private fun findSpot(level: Level, player: LocalPlayer, validating: Boolean): WitherBlastArea {
        val airPlace = ModuleRegistry.findModuleByClass(AirPlaceModule::class.java)

        // Without validation there is no reach cap, no minimum, no margin and no AutoNameTag
        // range.
        val reach = if (validating) range.value.toDouble() else Double.MAX_VALUE
        val nearest = if (validating) minRange.value.toDouble() else 0.0
        val margin = if (validating) SPOT_MARGIN else 0.0
        val noKnockback = airPlace?.canAirPlace() ?: false
        val canceled = anchored || (airPlace?.isPlacementReady ?: false)

        val brokenBy = { pos: BlockPos -> build?.hasBrokenStamp(level, pos) ?: false }
        val tagReach = if (validating) findNameTagModule(player)?.getRange() else null
        // For example, with 2 ticks of latency, this is 14 ticks.
        val cooldown = SPOT_COOLDOWN_TICKS + 2 * PlaceTracker.latencyTicks(player)
        return WitherBlastArea.create(
            level, player, reach, nearest, margin, noKnockback, canceled,
            brokenBy, tagReach, cooldown, validating
        )
    }

    /**
     * Checks the materials for the blocks still needed. Switches off when
     * they run out, and waits when they are carried but not in the hotbar.
     */
    private fun hasMaterials(
        player: LocalPlayer,
        soulAllNeeded: Int,
        headAllNeeded: Int,
        includeTags: Int
    ): Boolean {
        val creative = player.hasInfiniteMaterials()
        val bodies = WitherResources.countMatching(player, WitherResources::isBody)
        val skulls = WitherResources.countMatching(player, WitherResources::isHead)

        // Creative needs at least one. Survival needs the full count. A need of 0 skips the check.
        if (soulAllNeeded > 0 && (bodies == 0 || (!creative && bodies < soulAllNeeded))) {
            return reportMissing("soul sand and soul soil")
        }

        if (headAllNeeded > 0 && (skulls == 0 || (!creative && skulls < headAllNeeded))) {
            return reportMissing("wither skeleton skulls")
        }

        // Carried but not in the hotbar.
        val hotbarMissing = when {
            soulAllNeeded > 0 && WitherResources.findMatchingSlot(player, WitherResources::isBody) == null ->
                WitherResources::isBody to "soul sand"

            headAllNeeded > 0 && WitherResources.findMatchingSlot(player, WitherResources::isHead) == null ->
                WitherResources::isHead to "wither skeleton skulls"

            includeTags > 0 && WitherResources.findMatchingSlot(player, WitherResources::isRenamedTag) == null ->
                WitherResources::isRenamedTag to "a renamed name tag"

            else -> return true
        }

        setPendingStatus(
            WitherResources.buildHotbarMessage(
                player, hotbarMissing.first, hotbarMissing.second, refillHotbar.value
            )
        )
        return false
    }

    private fun reportMissing(ingredient: String): Boolean {
        sendMessage(
            if (witherCount > 0) "Out of $ingredient after $witherCount ${witherWord(witherCount)}."
            else "Not enough $ingredient for a wither."
        )
        disable()
        return false
    }

    /** The module's display text: Waiting, or how many withers are left. */
    private fun computeStatus(player: LocalPlayer): String? {
        // Any pending status shows as Waiting, whatever its text.
        if (pendingStatus != null) return "Waiting"

        // Creative never runs out.
        if (player.hasInfiniteMaterials()) return null

        val withTag = findNameTagModule(player) != null

        return WitherResources.countBuildableWithers(player, withTag).toString()
    }

    private fun describeNoRoom(reason: PlacementMode?): String {
        val airPlace = ModuleRegistry.findModuleByClass(AirPlaceModule::class.java)
        // The setting is compared by label.
        val upright = orientation.selected == WitherPlacer2.Orientation.UPRIGHT.label
        return "No room for a wither within reach. " + WitherPlacer2.describeFailure(
            reason, AntiCheatConfig.legacyMode,
            airPlace?.isEnabled ?: false, airPlace?.canAirPlace() ?: false, upright
        )
    }

    // Rendering ----------------------------------------------

    private fun onRender(event: WorldRenderEvent) {
        if (event.pipeline != RenderPhase.AFTER_ENTITIES || !renderBoxes.value) return
        if (phase != WitherPhase.BUILD) return

        val pattern = build?.pattern ?: return
        val level = mc.level ?: return
        val boxShape = BoxRenderer.getModeByIndex(shape.value)
        val boxColor = color.color

        event.context.submit {
            for (pos in pattern.allPositions) {
                // Only the blocks still missing.
                val state = level.getBlockState(pos)
                // Blocks already in place are not drawn.
                if (!WitherPlacer.isValidAt(pattern, pos, state)) {
                    BoxRenderer.renderBox(this as GeometryBuilder, pattern.getBoxAt(pos),
                        boxColor.rgb, boxColor.alpha / 255f, boxShape)
                }
            }
        }
    }

    // Text ----------------------------------------------

    private fun setPendingStatus(message: String) {
        // Only the first status of a tick counts.
        if (pendingStatus == null) pendingStatus = message
    }

    /** Says a lasting status in chat after two seconds, then every twenty. */
    private fun flushStatus() {
        val message = pendingStatus
        if (message != lastStatus) {
            lastStatus = message
            statusRepeats = 0
        }

        if (message == null) return

        // The counter restarts whenever the message changes and is checked before it goes up, so a
        // status that stays the same is sent on its 41st tick in a row and again on its 441st,
        // 841st and so on. A tick with no status sets lastStatus to null, which restarts the
        // count.
        if (statusRepeats++ % STATUS_REPEAT_TICKS == STATUS_DELAY_TICKS) {
            sendMessage(message)
        }
    }

    private fun sendMessage(message: String) {
        // The § formatting codes color the prefix, and §r resets before the message.
        mc.player?.sendSystemMessage(Component.literal("§8[§5AutoWither§8] §r$message"))
    }

    private fun formatPos(pos: BlockPos) = "${pos.x}, ${pos.y}, ${pos.z}"

    private fun witherWord(count: Int) = if (count == 1) "wither" else "withers"

    // Companion ----------------------------------------------

    private companion object {
        const val GENERAL_CATEGORY = "General"
        const val RENDER_CATEGORY = "Render"

        /** The options of the Mode setting. */
        val MODES = listOf("Strict", "Packet")

        const val DEFAULT_INDEX = 0

        /** Priority of the placements with the block placer. */
        const val PLACE_PRIORITY = 2

        /** Extra room kept around a new spot. */
        const val SPOT_MARGIN = 0.05

        /** Ticks between picks when no spot was found. */
        const val RETRY_DELAY_TICKS = 10

        /** Horizontal speed above which no new spot is picked. */
        const val MAX_IDLE_SPEED = 0.4

        /** Horizontal speed that counts as standing still while building. */
        const val MAX_STILL_SPEED = 0.03

        /** Vertical speed that counts as standing still in the air. */
        const val MAX_VERTICAL_SPEED = 0.08

        /** Ticks a blocked build waits before giving up on the spot. */
        const val BLOCKED_TIMEOUT_TICKS = 60

        /** Ticks without a placed block before giving up on the spot. */
        const val STALL_TIMEOUT_TICKS = 80

        /** Ticks without an answer from the server before switching off. */
        const val SERVER_TIMEOUT_TICKS = 100

        /** Times a block may be taken back before the spot counts as protected. */
        const val MAX_REJECTED_PLACE_ATTEMPTS = 6

        /**
         * Spots failed in a row before switching off.
         */
        const val MAX_FAILED_WITHERS = 3

        /**
         * How many unfinished spots are kept to go back to.
         */
        const val MAX_RECENT_SPOTS = 4

        /** Distance within which an unfinished wither is waited for. */
        const val RETURN_RANGE = 16.0

        /** Air blocks in the pattern that mean the wither has spawned. */
        const val BLAST_BROKEN_BLOCK_COUNT = 5

        /** Ticks after the head to wait for the wither. */
        const val WITHER_SPAWN_DELAY_TICKS = 20

        /** Ticks after the head before the block is checked again. */
        const val BLOCK_UPDATE_TICKS = 5

        /** Ticks AutoNameTag is given to name the wither. */
        const val NAME_TIMEOUT_TICKS = 40

        /**
         * Base ticks passed to WitherBlastArea, with twice the latency added.
         */
        const val SPOT_COOLDOWN_TICKS = 10

        /** How close to a wither a spot may be. */
        const val NEARBY_DISTANCE = 7.0

        /**
         * Base ticks over which nearby withers are looked for, with eight times the latency added.
         */
        const val WITHER_WATCH_TICKS = 60

        /** Distance within which a wither's break out is announced. */
        const val BOSS_WATCH_RANGE = 10.0

        /** Invulnerable ticks left at which the break out is announced. */
        const val BREAKOUT_WARN_TICKS = 60

        /** Distance around the player searched for mobs AutoNameTag may name. */
        const val MOB_SCAN_RANGE = 16.0

        /** Ticks a swap is left to settle, on top of the latency. */
        const val SWAP_SETTLE_TICKS = 5

        /**
         * The status is sent once it has lasted 40 ticks in a row, then every 400 ticks.
         */
        const val STATUS_DELAY_TICKS = 40
        const val STATUS_REPEAT_TICKS = 400

        const val PEACEFUL_MESSAGE = "Withers don't spawn on Peaceful."

        const val ORIENTATION_HELP = "Upright stands it up, as you would by hand. Flat lays it down, so every block goes on a face you can see. Any takes whichever needs fewer blocks in mid-air, upright when they tie, so with the AntiCheat module's Strict Direction on (the default) withers on open ground are laid flat"

        const val PRIORITY_HELP = "Where to put the wither. Crosshair builds where you look, or as far as you reach when you look at the sky. Furthest and Closest go by distance from you, and Random picks any spot"
    }
}
