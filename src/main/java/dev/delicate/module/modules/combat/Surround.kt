package dev.delicate.module.modules.combat

import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockBreakEvent
import dev.delicate.event.events.BlockUpdateEvent
import dev.delicate.event.events.EntityEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.combat.crystal.CrystalTracker2
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.NeighborSelector
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.item.BlockItem
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Keeps obsidian around your feet.
 */
class Surround : Module(
    "Surround",
    "Places obsidian around your feet and keeps every block in, until you leave the block you turned it on in",
    ModuleCategory.COMBAT
) {

    private companion object {
        const val PAGE_SHAPE = "Shape"
        const val PAGE_PLACE = "Place"
        const val PAGE_OPTIONS = "Options"

        const val ROTATION_PRIORITY = 60
        const val SLOT_PRIORITY = 60

        // Range within which a player counts as the threat that placements are ordered by.
        const val THREAT_RANGE = 12f

        // Crystals on top of the ring before Smart Face adds the ring at head height.
        const val SMART_FACE_HITS = 3

        // How close an enemy has to be for the Enemy ignore to apply.
        const val ENEMY_REACH = 4f

        const val IGNORE_NONE = "None"
        const val IGNORE_MINING = "Mining"
        const val IGNORE_ENEMY = "Enemy"
        const val IGNORE_BOTH = "Both"

        // Idle ticks before the rotation and slot are given up.
        const val STALL_TICKS = 40

        // How long a report of someone mining a block is remembered.
        const val CITY_MEMORY_MS = 3000L

        // How long a placement stays highlighted.
        const val HIGHLIGHT_MS = 450L

        const val MAX_HIGHLIGHTS = 32

        // Distance from the centre that already counts as centred.
        const val CENTRE_EPSILON = 0.08

        // Inset on the hitbox so touching a cell edge does not count as standing in that cell.
        const val FEET_INSET = 0.001

        val SIDES = listOf(
            BlockPos(1, 0, 0), BlockPos(-1, 0, 0),
            BlockPos(0, 0, 1), BlockPos(0, 0, -1)
        )

        val CORNERS = listOf(
            BlockPos(1, 0, 1), BlockPos(1, 0, -1),
            BlockPos(-1, 0, 1), BlockPos(-1, 0, -1)
        )
    }

    val page = pageSetting(PAGE_SHAPE, PAGE_PLACE, PAGE_OPTIONS)

    private val floor = boolSetting("Floor", "Also place the block underneath you", true).visibleIfSetting(page, PAGE_SHAPE)

    private val coverage = enumSetting(
        "Coverage",
        listOf("Basic", "Diagonals", "Full", "Sealed"),
        0,
        "Basic: 4 cardinals. Diagonals: + the 4 corners. Full: + the whole ring at head height. Sealed: + the block above you"
    ).visibleIfSetting(page, PAGE_SHAPE)

    private val extend = boolSetting("Extend", "When a player stands in a cell of your ring, ring their cell in as well, so no crystal can stand beside the gap they leave", false).visibleIfSetting(page, PAGE_SHAPE)

    private val smartFace = boolSetting("Smart Face", "Add the ring at head height once more than three crystals have gone on top of your surround since you turned it on: the fight has moved to your face", false).visibleIfSetting(page, PAGE_SHAPE)

    private val blockIgnore = enumSetting(
        "Block Ignore",
        listOf("None", "Mining", "Enemy", "Both"),
        0,
        "Leave out ring blocks that help someone else. Mining: the one your SpeedMine is set to break again. Enemy: one that also walls in an enemy standing next to you"
    ).visibleIfSetting(page, PAGE_SHAPE)

    private val silent = boolSetting("Silent", "Swap slots by packet only, leaving your visible hand unchanged", true).visibleIfSetting(page, PAGE_PLACE)
    private val mode = enumSetting(
        "Mode", listOf("Packet", "Strict", "None"), 0,
        "Packet: a look packet before each placement, several per tick. Strict: rotation queue, one per tick. None: no rotation"
    ).visibleIfSetting(page, PAGE_PLACE)
    private val instant = boolSetting("Instant", "Refill a gap the moment the server says its block broke, and pop a crystal the moment it lands in one, instead of waiting for the next tick. Grim's Post check flags actions sent between ticks", false).visibleIfSetting(page, PAGE_PLACE)

    private val blocksPerTick = intSetting("Blocks", "Placements per tick in Packet/None mode", 12, 1, 24).visibleIfSetting(page, PAGE_PLACE)
    private val delay = intSetting("Delay", "Ticks between placement bursts", 0, 0, 20).visibleIfSetting(page, PAGE_PLACE)
    private val rotationSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming in Strict mode", 180f, 5f, 180f).visibleIfSetting(page, PAGE_PLACE)

    private val center = boolSetting("Center", "Ease onto the centre of your block", true).visibleIfSetting(page, PAGE_OPTIONS)
    private val useEnderChest = boolSetting("Ender Chest", "Accept ender chests as well as obsidian", true).visibleIfSetting(page, PAGE_OPTIONS)
    private val dynamic = boolSetting("Dynamic", "Standing across two or four blocks, surround all of them instead of pulling you to one. Turns Center off while you straddle", false).visibleIfSetting(page, PAGE_OPTIONS)
    private val onlyOnGround = boolSetting("Only On Ground", "Wait until you land before placing", true).visibleIfSetting(page, PAGE_OPTIONS)
    private val autoDisable = leaveDetector(true) { page.selected == PAGE_OPTIONS }
    private val antiCity = boolSetting("Anti City", "When someone starts mining a block of your ring, block the space above it. A crystal needs that space to stand in once the block breaks, so the city is useless", true).visibleIfSetting(page, PAGE_OPTIONS)

    private val attackCrystals = boolSetting("Attack", "Pop a crystal standing in a gap of your ring: it blocks the block from going in, and it is usually there to hit you", true).visibleIfSetting(page, PAGE_OPTIONS)
    private val render = boolSetting("Render", "Highlight each block as it goes in", true).visibleIfSetting(page, PAGE_OPTIONS)
    private val renderColor = colorSetting("Render Color", default = ModColor(189, 153, 255, 140)).visibleIfSetting(page, PAGE_OPTIONS) { render.value }

    // Ring blocks still to place, and every ring position considered this tick.
    private val missing = ArrayList<BlockPos>(12)
    private val ring = HashSet<BlockPos>(32)

    // A recent placement and when it went in, for the highlight.
    private class Placed(val pos: BlockPos, val time: Long)

    private val placements = ArrayDeque<Placed>()
    private val claimed = ArrayList<BlockPos>(16)

    private var threatX = 0.0
    private var threatZ = 0.0

    private var tickCounter = 0

    override fun onEnable() {
        centreGoal = null
        tickCounter = 0
        idleTicks = 0
        missing.clear()
        ring.clear()
        placedThisTick.clear()
        faceHits = 0
        autoDisable.reset()
        beingMined.clear()

        // Tracks blocks other players are mining; our own breaking is skipped.
        onEvent<BlockBreakEvent> { ev ->
            val me = mc.player
            if (me != null && ev.entityId == me.id) return@onEvent
            val pos = ev.pos.immutable()
            if (ev.stage in 0..9) beingMined[pos] = System.currentTimeMillis()
            else beingMined.remove(pos)
        }

        onEvent<MinecraftUpdateEvent>(0, ::onTick)
        onEvent<MovementInputEvent>(0, ::steerToCentre)

        // With Instant on, a ring block turning replaceable is refilled straight away.
        onEvent<BlockUpdateEvent> { ev ->
            if (!instant.value || ev.pos !in ring || !ev.state.canBeReplaced()) return@onEvent
            refillNow()
        }

        onEvent<EntityEvent> { ev ->
            val crystal = ev.entity as? EndCrystal ?: return@onEvent

            // A crystal standing on a cardinal ring block counts towards Smart Face.
            if (smartFace.value) {
                val base = crystal.blockPosition().below()
                if (onFeetRing(base)) {
                    faceHits++
                }
            }

            if (!instant.value || !attackCrystals.value) return@onEvent

            // Only react to crystals that sit in a ring position.
            val box = crystal.boundingBox
            if (ring.none { box.intersects(AABB(it)) }) return@onEvent
            refillNow()
        }

        onEvent<WorldRenderEvent> RenderPlaced@{ ev ->
            if (ev.pipeline != RenderPhase.END_MAIN || !render.value) return@RenderPlaced
            val now = System.currentTimeMillis()
            while (placements.isNotEmpty() && now - placements.first().time > HIGHLIGHT_MS) {
                placements.removeFirst()
            }
            if (placements.isEmpty()) return@RenderPlaced
            val c = renderColor.computeColor()
            val rgb = c.rgb
            val baseAlpha = c.a / 255f
            ev.context.submit { builder ->
                for (p in placements) {
                    // Fades out over the highlight's lifetime.
                    val fade = 1f - (now - p.time).toFloat() / HIGHLIGHT_MS
                    BoxRenderer.renderBox(builder, AABB(p.pos), rgb, baseAlpha * fade)
                }
            }
        }
    }

    private fun highlight(pos: BlockPos) {
        if (!render.value) return
        if (placements.size >= MAX_HIGHLIGHTS) placements.removeFirst()
        placements.addLast(Placed(pos.immutable(), System.currentTimeMillis()))
    }

    /** Refill immediately, outside the tick. */
    private fun refillNow() {
        val player = mc.player ?: return
        val level = mc.level ?: return
        if (player.isDeadOrDying) return
        if (onlyOnGround.value && !player.onGround()) return

        val blockSlot = findBlockSlot(player) ?: return
        collectFeet(player, ringBase(player))
        collectMissing(level, player)
        if (missing.isEmpty()) return

        orderByThreat(player)
        val packetMode = mode.selected != "None"
        var sentLook = false

        if (attackCrystals.value) {
            for (pos in missing) {
                for (crystal in level.getEntitiesOfClass(EndCrystal::class.java, AABB(pos)) { it.isAlive }) {
                    if (!CrystalTracker2.isStanding(crystal.id)) continue
                    if (!player.isWithinEntityInteractionRange(crystal, 0.0)) continue
                    if (packetMode) {
                        val c = crystal.boundingBox.center
                        val (yaw, pitch) = RotationMath.getAngleTo(Vec3(player.x, player.eyeY, player.z), c)
                        player.connection.send(ServerboundMovePlayerPacket.Rot(yaw, pitch, player.onGround(), player.horizontalCollision))
                        sentLook = true
                    }
                    if (AttackHelper.attackEntity(player, crystal)) {
                        CrystalTracker2.markBreakSent(crystal)
                    }
                }
            }
        }

        placedThisTick.clear()
        var done = 0
        withBlock(blockSlot) {
            for (pos in missing) {
                if (done >= blocksPerTick.value) break
                val target = BlockPlacer.findPlacementAvoiding(level, player, pos, placedThisTick) ?: continue
                BlockPlacer.place(
                    this, target, rotationMode = if (packetMode) RotationMode.PACKET else RotationMode.NONE,
                    switchSlot = blockSlot, silentSwitch = silent.value, onPlaced = { highlight(target.pos) },
                )
                placedThisTick.add(target.pos)
                done++
                if (packetMode) sentLook = true
            }
        }

        // Put the held look back after sending our own.
        if (sentLook) BlockPlacer.sendCurrentRotation()

        if (done > 0) idleTicks = 0
    }

    /** Targets placed so far in the current burst. */
    private val placedThisTick = HashSet<BlockPos>(8)

    private fun onTick(e: MinecraftUpdateEvent) {
        val player = e.client.player ?: return
        val level = e.client.level ?: return

        if (autoDisable.detect(player) != null) {
            toggle()
            return
        }

        // The ring is built around the same spot the disable triggers watch.
        val base = ringBase(player)

        if (player.isDeadOrDying) return
        if (onlyOnGround.value && !player.onGround()) return

        collectFeet(player, base)

        // Only centre while standing in a single cell.
        centreGoal = if (center.value && feet.size == 1) Vec3(base.x + 0.5, base.y.toDouble(), base.z + 0.5) else null

        collectMissing(level, player)
        claimRing(level)
        if (missing.isEmpty()) {
            RotationManager.removeTarget(this)
            HotbarSwitcher.removeRequest(this)
            return
        }

        // Ask to defend while there is a gap we could act on.
        if (findBlockSlot(player) != null && idleTicks < STALL_TICKS && canFillAny(level, player)) {
            CombatTracker.recordAttack(this)
        }

        // Popping runs before the delay check.
        if (attackCrystals.value) {
            when (popBlockingCrystal(player)) {
                // Still turning towards it; the blocks wait.
                Pop.AIMING -> return
                Pop.POPPED -> if (mode.selected == "Strict" || AntiCheatConfig.grimCheck) return
                Pop.NONE -> {}
            }
        }

        if (tickCounter < delay.value) {
            tickCounter++
            return
        }
        tickCounter = 0

        val slot = findBlockSlot(player)
        if (slot == null) {
            RotationManager.removeTarget(this)
            HotbarSwitcher.removeRequest(this)
            return
        }

        orderByThreat(player)
        placedThisTick.clear()
        when (mode.selected) {
            "Strict" -> placeStrict(level, player, slot)
            "None" -> placeBurst(level, player, slot, RotationMode.NONE)
            else -> placeBurst(level, player, slot, RotationMode.PACKET)
        }
    }

    /**
     * Reserves the missing blocks plus every cardinal ring block someone is mining.
     */
    private fun claimRing(level: Level) {
        claimed.clear()
        claimed += missing

        for (base in feet) for (s in SIDES) {
            val breaking = base.offset(s.x, 0, s.z)
            if (breaking in beingMined) claimed += breaking
        }

        CombatTracker.track(this, claimed)
    }

    private enum class Pop { NONE, AIMING, POPPED }

    /**
     * Rotate to a crystal standing in a gap of our ring, and hit it once there.
     */
    private fun popBlockingCrystal(player: LocalPlayer): Pop {
        for (pos in missing) {
            val crystal = crystalIn(pos) ?: continue
            if (!CrystalTracker2.isStanding(crystal.id)) continue
            if (!player.isWithinEntityInteractionRange(crystal, 0.0)) continue
            val (yaw, pitch) = RotationMath.getAngleTo(Vec3(player.x, player.eyeY, player.z), crystal.boundingBox.center)
            RotationManager.updateTarget(this, yaw, pitch, ROTATION_PRIORITY, rotationSpeed.value)
            if (AttackHelper.attack(player, crystal) && AttackHelper.attackEntity(player, crystal)) {
                CrystalTracker2.markBreakSent(crystal)
                return Pop.POPPED
            }
            return Pop.AIMING
        }
        return Pop.NONE
    }

    /** Whether any gap can take a block or holds a crystal to pop. */
    private fun canFillAny(level: Level, player: LocalPlayer): Boolean =
        missing.any { pos ->
            BlockPlacer.findPlacementAvoiding(level, player, pos) != null ||
                (attackCrystals.value && crystalIn(pos) != null)
        }

    private fun crystalIn(pos: BlockPos): EndCrystal? {
        val box = AABB(pos)
        return CrystalTracker2.getCrystals().firstOrNull { it.isAlive && it.boundingBox.intersects(box) }
    }

    private fun placeStrict(level: Level, player: LocalPlayer, slot: Int) {
        if (ActionScheduler.isScheduled(this)) return

        // With Silent the placement swaps the slot itself, so no slot is held.
        if (silent.value) HotbarSwitcher.removeRequest(this) else HotbarSwitcher.requestSlot(this, slot, SLOT_PRIORITY)

        for (pos in missing) {
            val target = BlockPlacer.findPlacementAvoiding(level, player, pos) ?: continue
            BlockPlacer.place(
                this, target, InteractionHand.MAIN_HAND, RotationMode.STRICT,
                priority = ROTATION_PRIORITY, turnSpeed = rotationSpeed.value,
                switchSlot = if (silent.value) slot else -1, onPlaced = { highlight(target.pos) },
                silentSwitch = silent.value
            )
            idleTicks = 0
            return
        }

        // Nothing resolvable this tick.
        stalled()
    }

    private fun placeBurst(level: Level, player: LocalPlayer, slot: Int, placeMode: RotationMode) {
        HotbarSwitcher.removeRequest(this)
        RotationManager.removeTarget(this)

        var done = 0
        val limit = blocksPerTick.value
        withBlock(slot) {
            for (pos in missing) {
                if (done >= limit) break
                val target = BlockPlacer.findPlacementAvoiding(level, player, pos, placedThisTick) ?: continue
                BlockPlacer.place(
                    this, target, InteractionHand.MAIN_HAND, placeMode,
                    priority = ROTATION_PRIORITY, turnSpeed = rotationSpeed.value,
                    switchSlot = slot, onPlaced = { highlight(target.pos) },
                    silentSwitch = silent.value
                )
                placedThisTick.add(target.pos)
                done++
            }
            if (done > 0 && placeMode == RotationMode.PACKET) BlockPlacer.sendCurrentRotation()
        }
        if (done > 0) idleTicks = 0 else stalled()
    }

    /** Runs the action with the block slot selected, server-side only when Silent is on. */
    private fun withBlock(slot: Int, action: () -> Unit): Boolean =
        if (silent.value) HotbarSwitcher.runInSlotSilent(slot, action)
        else HotbarSwitcher.runWithSlot(slot, action)

    /** Give up the rotation and slot after enough idle ticks in a row. */
    private fun stalled() {
        if (++idleTicks < STALL_TICKS) return
        RotationManager.removeTarget(this)
        HotbarSwitcher.removeRequest(this)
    }

    /**
     * Where the ring is centred: the spot the disable triggers keep, if they keep one,
     * otherwise the player's own block.
     */
    private fun ringBase(player: LocalPlayer): BlockPos {
        val here = BlockPos.containing(player.x, player.y, player.z)
        if (!autoDisable.watchesLeave()) return here
        return autoDisable.safePos ?: here
    }

    private val feet = ArrayList<BlockPos>(4)
    private val occupied = ArrayList<BlockPos>(4)

    /** Where the ring is centred. One cell, or every cell the player is standing across. */
    private fun collectFeet(player: LocalPlayer, base: BlockPos) {
        feet.clear()
        if (!dynamic.value) {
            feet.add(base)
            return
        }

        val box = player.boundingBox
        val y = base.y
        val x0 = floor(box.minX + FEET_INSET)
        val x1 = floor(box.maxX - FEET_INSET)
        val z0 = floor(box.minZ + FEET_INSET)
        val z1 = floor(box.maxZ - FEET_INSET)
        for (x in x0..x1) for (z in z0..z1) feet.add(BlockPos(x, y, z))
    }

    private fun floor(v: Double): Int = kotlin.math.floor(v).toInt()

    private fun collectMissing(level: Level, player: LocalPlayer) {
        missing.clear()
        ring.clear()
        collectIgnored(level, player)

        val tier = coverage.selected
        val full = tier != "Basic"
        // Full and Sealed both add the ring at head height; Smart Face adds it once enough
        // crystals have gone on top.
        val onTop = tier == "Full" || tier == "Sealed" || smartFace.value && faceHits > SMART_FACE_HITS

        if (antiCity.value) {
            val now = System.currentTimeMillis()
            // Drop mining reports that have gone stale.
            beingMined.entries.removeIf { now - it.value > CITY_MEMORY_MS }

            // Block the space above each ring block being mined.
            for (base in feet) for (s in SIDES) {
                val mined = base.offset(s.x, 0, s.z)
                if (mined !in beingMined) continue
                addIfNeeded(level, player, mined.above())
            }
        }

        for (base in feet) {
            for (s in SIDES) addIfNeeded(level, player, base.offset(s.x, 0, s.z))
            if (floor.value) addIfNeeded(level, player, base.below())
            if (full) for (c in CORNERS) addIfNeeded(level, player, base.offset(c.x, 0, c.z))

            if (onTop) {
                val head = base.above()
                for (s in SIDES) addIfNeeded(level, player, head.offset(s.x, 0, s.z))
                for (c in CORNERS) addIfNeeded(level, player, head.offset(c.x, 0, c.z))
            }

            // Sealed also covers the block above your head.
            if (tier == "Sealed") addIfNeeded(level, player, base.above(2))
        }

        if (extend.value) extendAroundPlayers(level, player)
    }

    private fun addIfNeeded(level: Level, player: LocalPlayer, pos: BlockPos) {
        if (pos in feet || pos in missing || pos in ignored || mining?.isTargetingPos(pos) == true) return
        ring.add(pos)
        if (!level.getBlockState(pos).canBeReplaced()) return
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return
        missing.add(pos)
    }

    /** Rings in the cells of other players who stand in a cardinal cell of our ring. */
    private fun extendAroundPlayers(level: Level, player: LocalPlayer) {
        occupied.clear()
        for (base in feet) for (s in SIDES) {
            val at = base.offset(s.x, 0, s.z)
            val box = AABB(at)
            val held = level.getEntitiesOfClass(Player::class.java, box) {
                it != player && it.isAlive && it.boundingBox.intersects(box)
            }
            if (held.isNotEmpty()) occupied.add(at)
        }

        for (cell in occupied) {
            for (s in SIDES) addIfNeeded(level, player, cell.offset(s.x, 0, s.z))
            if (floor.value) addIfNeeded(level, player, cell.below())
        }
    }

    /** Orders the missing blocks nearest the closest threat first, or nearest us without one. */
    private fun orderByThreat(player: LocalPlayer) {
        val threat = TargetFinder.findTarget(TargetFinder.TargetFilter(THREAT_RANGE))
        if (threat != null) {
            threatX = threat.x
            threatZ = threat.z
        } else {
            threatX = player.x
            threatZ = player.z
        }
        missing.sortWith(byThreat)
    }

    /** Horizontal distance of a block's centre to the threat. */
    private val byThreat = java.util.Comparator<BlockPos> { a, b ->
        val da = (a.x + 0.5 - threatX).let { x -> (a.z + 0.5 - threatZ).let { z -> x * x + z * z } }
        val db = (b.x + 0.5 - threatX).let { x -> (b.z + 0.5 - threatZ).let { z -> x * x + z * z } }
        da.compareTo(db)
    }

    /** Centre of the block to steer onto, or null when not centring. */
    private var centreGoal: Vec3? = null

    /**
     * Steers the movement input towards [centreGoal] while on the ground and not moving.
     */
    private fun steerToCentre(e: MovementInputEvent) {
        val goal = centreGoal ?: return
        val player = mc.player ?: return
        if (!player.onGround()) return

        // Never override the player's own movement or jump.
        if (e.hasMovement() || e.isJumping) return

        val dx = goal.x - player.x
        val dz = goal.z - player.z
        val distance = sqrt(dx * dx + dz * dz)

        // Close enough given the speed still being carried.
        if (distance <= CENTRE_EPSILON + player.deltaMovement.horizontalDistance() * 1.5) return

        // Turn the world offset into input relative to the camera.
        val yaw = player.yRot
        val rad = Math.toRadians(yaw.toDouble())
        val sin = sin(rad)
        val cos = cos(rad)

        val forward = ((dz * cos - dx * sin) / distance).toFloat()
        val strafe = ((dx * cos + dz * sin) / distance).toFloat()

        val keys = NeighborSelector.INSTANCE.nearest(strafe, forward, yaw, yaw) ?: return
        val move = Vec2(keys.dx.toFloat(), keys.dz.toFloat()).normalized()

        e.moveStrafe = move.x
        e.moveForward = move.y
        e.isSprinting = false
    }

    /** Ticks since the ring last accepted a block, for backing off when we cannot. */
    private var idleTicks = 0

    private fun findBlockSlot(player: LocalPlayer): Int? {
        val inv = player.inventory
        for (i in 0..8) {
            val block = (inv.getItem(i).item as? BlockItem)?.block ?: continue
            if (block == Blocks.OBSIDIAN) return i
            if (useEnderChest.value && block == Blocks.ENDER_CHEST) return i
        }
        return null
    }

    /** Blocks others are mining, and when each was last reported. */
    private val beingMined = HashMap<BlockPos, Long>()

    /** Ring blocks to leave out this tick. */
    private val ignored = HashSet<BlockPos>(8)

    /** The SpeedMine whose block is left out this tick, if Mining is ignored. */
    private var mining: SpeedMineModule? = null

    /** How many crystals have gone on top of the ring since this surround went on. */
    private var faceHits = 0

    /** Whether a position is one of the cardinal ring blocks around the player's feet. */
    private fun onFeetRing(pos: BlockPos): Boolean =
        feet.any { base -> SIDES.any { s -> pos == base.offset(s.x, 0, s.z) } }

    /**
     * The ring blocks worth leaving: the block SpeedMine will break again, and the blocks that
     * would also wall in a nearby enemy.
     */
    private fun collectIgnored(level: Level, player: LocalPlayer) {
        ignored.clear()
        val choice = blockIgnore.selected

        mining = if (choice == IGNORE_MINING || choice == IGNORE_BOTH) {
            ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.takeIf { it.isEnabled }
        } else null

        if (choice != IGNORE_ENEMY && choice != IGNORE_BOTH) return

        for (e in level.players()) {
            if (e === player || !e.isAlive) continue

            if (FriendRegistry.containsFriend(e.uuid) || e.distanceTo(player) > ENEMY_REACH) continue

            val cell = e.blockPosition()
            if (SafeSpots.isSolid(level, cell)) continue

            for (s in SIDES) ignored.add(cell.offset(s.x, 0, s.z))
        }
    }

    override fun onDisable() {
        centreGoal = null
        missing.clear()
        ring.clear()
        occupied.clear()
        ignored.clear()
        faceHits = 0
        placements.clear()
        placedThisTick.clear()
        tickCounter = 0
        idleTicks = 0
        RotationManager.removeTarget(this)
        HotbarSwitcher.removeRequest(this)

        ActionScheduler.cancel(this)
        CombatTracker.forget(this)
    }

    override fun handleEvent(event: GameEventType) = onDisable()
}
