package dev.delicate.module.modules.combat

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap

import kotlin.math.floor
import kotlin.math.roundToInt

import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.MaceItem
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.util.FloatFormatter.formatTenths
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.combat.mace.MaceCalculator
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.FireworkBoostHelper
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath

/**
 * Elytra target-seeking with a mace.
 *
 * The loop:
 *  - **Climb**: with rockets, at the set pitch, away from a target inside the runway, until `height`
 *    blocks over its head.
 *  - **Cruise** toward the target at a shallow pitch while it is still far off.
 *  - **Dive** on the head, swap the chestplate in near the target and strike with the mace.
 *  - **Repeat**: pick the nearest mark again, preferring enemies if set.
 */
class ElytraTargetModule : Module(
    name = "ElytraTarget",
    description = "Flies at a target on an elytra and smashes them with a mace from a dive, again and again",
    category = ModuleCategory.COMBAT,
    keyCode = 0,
) {

    // ── Settings ────────────────────────────────────────────────────────────────

    private val groups = pageSetting(TARGETS_GROUP, FLIGHT_GROUP, STRIKE_GROUP)

    private val targetPlayers = boolSetting("Players", description = "Go after players", defaultValue = true)
        .visibleIfSetting(groups, TARGETS_GROUP)

    private val targetMobs = boolSetting("Mobs", description = "Go after hostile mobs", defaultValue = false)
        .visibleIfSetting(groups, TARGETS_GROUP)

    private val targetFakePlayers = boolSetting(
        "Fake Players",
        description = "Also go after FakePlayer dummies",
        defaultValue = false,
    ).visibleIfSetting(groups, TARGETS_GROUP)

    private val ignoreNaked = boolSetting(
        "Ignore Naked",
        description = "Leave players wearing no armour alone",
        defaultValue = true,
    ).visibleIfSetting(groups, TARGETS_GROUP)

    /** Players on your `.enemy` list jump the queue: any present are taken before anyone else,
     *  however far away they stand. */
    private val enemiesFirst = boolSetting(
        "Enemies First",
        description = "Go after players on your enemy list (.enemy) before anyone nearer",
        defaultValue = true,
    ).visibleIfSetting(groups, TARGETS_GROUP)

    private val skipCovered = boolSetting(
        "Skip Covered",
        description = "Leave alone anyone with blocks right over their head, where no dive gets in",
        defaultValue = true,
    ).visibleIfSetting(groups, TARGETS_GROUP)

    private val range = floatSetting(
        "Range",
        description = "How far away a target may be",
        defaultValue = 64f, min = 16f, max = 256f,
    ).visibleIfSetting(groups, TARGETS_GROUP)

    private val height = floatSetting(
        "Height",
        description = "How far over their head to climb before the dive",
        defaultValue = 15f, min = 5f, max = 40f,
    ).visibleIfSetting(groups, FLIGHT_GROUP)

    private val climbAngle = floatSetting(
        "Angle",
        description = "How steeply to climb, in degrees",
        defaultValue = 75f, min = 30f, max = 90f,
    ).visibleIfSetting(groups, FLIGHT_GROUP)

    /** Climb away from a target closer than this, so the dive has room to line up. */
    private val runway = floatSetting(
        "Runway",
        description = "Climb away from a target closer than this, so the dive has room to line up",
        defaultValue = 12f, min = 0f, max = 32f,
    ).visibleIfSetting(groups, FLIGHT_GROUP)

    private val rockets = boolSetting(
        "Rockets",
        description = "Fire rockets for the climb and the dive",
        defaultValue = true,
    ).visibleIfSetting(groups, FLIGHT_GROUP)

    private val rocketDelay = intSetting(
        "Rocket Delay",
        description = "Milliseconds between rockets",
        defaultValue = 400, min = 100, max = 3000,
    ).visibleIfSetting(groups, FLIGHT_GROUP) { rockets.value }

    private val rotateSpeed = floatSetting(
        "Rotate Speed",
        description = "Degrees per tick while steering",
        defaultValue = 180f, min = 20f, max = 180f,
    ).visibleIfSetting(groups, FLIGHT_GROUP)

    /**
     * Swap the elytra and the chestplate from the whole inventory rather than only the hotbar.
     */
    private val inventorySwap = boolSetting(
        "Inventory",
        description = "Swap the elytra and the chestplate from anywhere in your inventory, not only the hotbar. Lets go of the movement keys while gliding, which the glide never uses, so the swap clicks are never held back",
        defaultValue = true,
    ).visibleIfSetting(groups, FLIGHT_GROUP)

    // ── Strike ──────────────────────────────────────────────────────────────────

    /** How far the hit may be. */
    private val reach = floatSetting(
        "Reach",
        description = "How far the hit may be. Vanilla reach is 3",
        defaultValue = 3f, min = 2f, max = 4.5f,
    ).visibleIfSetting(groups, STRIKE_GROUP)

    /** Let go of sprint in the dive. Sprinting cancels the critical. */
    private val stopSprint = boolSetting(
        "Stop Sprint",
        description = "Let go of sprint in the dive. Sprinting cancels the critical",
        defaultValue = true,
    ).visibleIfSetting(groups, STRIKE_GROUP)

    /**
     * Fly each dive forward in the [MaceCalculator] simulator: aim where the target will be rather
     * than where it is, put the chestplate back on at the right tick, and circle round anything in
     * the way. Off dives straight at the head.
     */
    private val smart = boolSetting(
        "Smart",
        description = "Fly each dive ahead in simulation: lead a target on the move, put the chestplate on at the right tick, and circle round anything in the way. Off dives straight at them",
        defaultValue = true,
    ).visibleIfSetting(groups, STRIKE_GROUP)

    // ── State ───────────────────────────────────────────────────────────────────

    private var target: LivingEntity? = null

    /** False climbing to altitude, true diving onto the head. */
    private var diving = false
    private var diveTicks = 0

    private var tick = 0

    /** Slot to swap into the chest on the next tick event, or -1. */
    private var pendingChestSlot = -1

    /** Tick of the last chest swap, far in the past until the first one. */
    private var lastSwapTick = Int.MIN_VALUE / 2

    private var rocketPending = false

    /** Time of the last rocket, in milliseconds. */
    private var lastRocketTime = 0L

    /** The take-off jump is held for the tick the elytra deploys. */
    private var jumping = false

    /** The elytra was swapped back on in place of the chestplate; put the chestplate on again once landed. */
    private var smashPending = false

    private val tracker = FireworkBoostHelper.BoostTrigger()
    private val sim = MaceCalculator()
    private val found = ArrayList<LivingEntity>()

    /** Entity ids given up on, mapped to the tick until which they are skipped. */
    private val ignored = Int2IntOpenHashMap()

    /** Ticks spent circling to line up a smash, against the give-up cap. */
    private var aimTicks = 0

    /** Strikes landed since this run started. */
    private var hitCount = 0

    fun getStatistics() = hitCount

    fun isEngaged() = isEnabled && target != null

    override val modeInfo: String? get() {
        val t = target ?: return null
        val player = mc.player ?: return null
        return "%s, %s".format(t.name.string, formatTenths(player.distanceTo(t)))
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────────

    override fun onEnable() {
        resetState()

        EventBus.register<MinecraftUpdateEvent>(this) {
            val player = it.client.player ?: return@register
            val level = it.client.level ?: return@register
            updateCombat(player, level)
        }

        EventBus.register<MovementInputEvent>(this) {
            val player = mc.player ?: return@register
            tracker.onUseEvent(it, player)
            if (jumping) it.isJumping = true
            if (diving && stopSprint.value) it.isSprinting = false
            // The glide never uses the movement keys; letting go keeps the swap clicks from being held back.
            if (inventorySwap.value && target != null && player.isFallFlying) {
                it.moveForward = 0f
                it.moveStrafe = 0f
                it.isSneaking = false
                it.isSprinting = false
            }
        }

        EventBus.register<TickEvent>(this) {
            val player = mc.player ?: return@register
            applyPendingSwap(player)
        }
    }

    override fun onDisable() {
        releaseControls()
        target = null
        val player = mc.player ?: return
        val gc = mc.gameMode
        // The elytra is still on after a smash; put the chestplate back before standing down.
        if (smashPending && gc != null && player.onGround() && FireworkBoostHelper.canGlide(player)) {
            val slot = findChestSlot(player)
            if (slot >= 0) swapIntoSlot(player, gc, slot)
        }
        smashPending = false
    }

    // ── Exclusivity ─────────────────────────────────────────────────────────────

    override fun handleEvent(e: GameEventType) {
        resetState()
    }

    private fun resetState() {
        releaseControls()
        target = null
        hitCount = 0
        smashPending = false
        lastRocketTime = 0L
        ignored.clear()
    }

    private fun releaseControls() {
        RotationManager.removeTarget(this)
        HotbarSwitcher.removeRequest(this)
        tracker.disarm()
        diving = false
        diveTicks = 0
        aimTicks = 0
        pendingChestSlot = -1
        rocketPending = false
        jumping = false
    }

    // ── Combat loop ─────────────────────────────────────────────────────────────

    private fun updateCombat(player: LocalPlayer, level: Level) {
        tick++
        jumping = false

        // No target without a mace on the hotbar, a chest item to swap to, or while in water.
        val maceSlot = HotbarSwitcher.findHotbarSlotWhere { it.item is MaceItem }
        val t = if (maceSlot >= 0 && canSwapChest(player) && !player.isInWater) {
            findTarget(player, level)
        } else null
        if (t !== target) aimTicks = 0
        target = t

        if (t == null) {
            releaseControls()
            // Nothing left to chase: put the chestplate back on once landed.
            if (player.onGround()) queueChestSwap(player)
            return
        }

        LastAttacker.recordAttacker(t)

        if (diving) dive(player, level, t, maceSlot) else engage(player, level, t, maceSlot)
    }

    // ── Targeting ───────────────────────────────────────────────────────────────

    private fun findTarget(player: LocalPlayer, level: Level): LivingEntity? {
        TargetFinder.collectTargets(
            TargetFinder.TargetFilter(
                range = range.value,
                players = targetPlayers.value,
                mobs = targetMobs.value,
                fakePlayers = targetFakePlayers.value,
                ignoreCreative = true,
                ignoreNaked = ignoreNaked.value,
            ), found
        )
        found.removeAll { ignored.get(it.id) > tick || skipCovered.value && isCovered(level, it) }
        if (found.isEmpty()) return null

        val pool = when {
            !enemiesFirst.value || found.none { isEnemy(it) } -> found
            else -> found.filter { isEnemy(it) }
        }
        val nearest = pool.minBy { player.distanceToSqr(it) }
        val current = target ?: return nearest

        // A mark no longer in the pool is dropped at once.
        if (current !in pool) return nearest

        // Keep the current mark while diving, or unless the nearest is clearly closer.
        if (diving || player.distanceTo(current) - player.distanceTo(nearest) <= SWITCH_TARGET_MARGIN) return current
        return nearest
    }

    private fun isEnemy(e: LivingEntity): Boolean =
        e is Player && EnemyRegistry.containsEnemy(e.uuid)

    /**
     * Whether any solid block stands in the few blocks above [target]'s head. A dive comes in over
     * the top of the head, so there is no reaching anyone under a roof.
     */
    private fun isCovered(level: Level, target: LivingEntity): Boolean {
        val box = target.boundingBox
        val roof = floor(box.maxY).toInt()
        val pos = BlockPos.MutableBlockPos()
        for (x in floor(box.minX).toInt()..floor(box.maxX - BOX_EPSILON).toInt()) {
            for (z in floor(box.minZ).toInt()..floor(box.maxZ - BOX_EPSILON).toInt()) {
                for (y in roof until roof + COVER_HEADROOM) {
                    pos.set(x, y, z)
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty) return true
                }
            }
        }
        return false
    }

    // ── Climb ───────────────────────────────────────────────────────────────────

    private fun engage(player: LocalPlayer, level: Level, target: LivingEntity, maceSlot: Int) {
        HotbarSwitcher.removeRequest(this)

        if (!FireworkBoostHelper.canGlide(player)) {
            // No elytra to glide with: queue a swap to one.
            setPendingChestSlot(findGliderSlot(player))
            RotationManager.removeTarget(this)
            return
        }

        if (!player.isFallFlying) {
            // On the ground, jump to deploy the elytra; in the air, arm the boost trigger.
            RotationManager.removeTarget(this)
            if (player.onGround()) jumping = true else tracker.arm()
            return
        }

        // Solid blocks over the player's head end the climb and cruise.
        val roofed = hasRoofAbove(player, level)
        val aboveHead = player.y - target.boundingBox.maxY
        if (aboveHead < height.value && !roofed) {
            val flat = Math.hypot(target.x - player.x, target.z - player.z)
            // Inside the runway, climb facing away from the target.
            val yaw = RotationMath.getAngleTo(player.eyePosition, Vec3(target.x, target.boundingBox.maxY, target.z)).first
            val climbYaw = if (flat < runway.value) yaw + RUN_YAW else yaw
            steer(climbYaw, -climbAngle.value)
            tryRocket(player)
            return
        }

        // ── Cruise ──

        // Still far off: fly toward the target at a shallow pitch before diving.
        if (!roofed && Math.hypot(target.x - player.x, target.z - player.z) > diveDistance()) {
            val yaw = RotationMath.getAngleTo(player.eyePosition, Vec3(target.x, target.boundingBox.maxY, target.z)).first
            steer(yaw, -CRUISE_PITCH)
            tryRocket(player)
            return
        }

        // When the simulated dive is not ready yet, circle instead of diving.
        if (smart.value && !roofed && !planSmash(player, level, target).hasSlot()) {
            aimForSmash(player, target)
        } else {
            diving = true
            diveTicks = 0
            aimTicks = 0
            dive(player, level, target, maceSlot)
        }
    }

    private fun diveDistance(): Float =
        maxOf(runway.value * RUNWAY_SCALE, height.value * HEIGHT_SCALE)

    // ── Aim for the smash ───────────────────────────────────────────────────────

    /**
     * Circle the target, a quarter turn off its bearing, until the simulated dive is ready. Gives the
     * target up for a while if that takes too long.
     */
    private fun aimForSmash(player: LocalPlayer, target: LivingEntity) {
        aimTicks++
        if (aimTicks > AIM_TIMEOUT_TICKS) {
            ignored.put(target.id, tick + IGNORE_HOLD_TICKS)
            releaseControls()
            this.target = null
            return
        }
        val yaw = RotationMath.getAngleTo(player.eyePosition, Vec3(target.x, target.boundingBox.maxY, target.z)).first
        steer(yaw + AIM_YAW_OFFSET, -CRUISE_PITCH)
        tryRocket(player)
    }

    /** Queue a rocket for the next tick, if none is boosting and the delay has passed. */
    private fun tryRocket(player: LocalPlayer) {
        val now = System.currentTimeMillis()
        if (rockets.value && !FireworkBoostHelper.hasAttachedFirework(player) && now - lastRocketTime >= rocketDelay.value) {
            rocketPending = true
        }
    }

    // ── Plan ────────────────────────────────────────────────────────────────────

    private fun planSmash(player: LocalPlayer, level: Level, target: LivingEntity) = sim.simulate(
        player = player,
        level = level,
        target = target,
        reach = reach.value.toDouble(),
        maxBoostTicks = FireworkBoostHelper.getBoostTicksLeft(player),
        maxSlot = 2,
        tickOffset = smashReach(),
        maxTicks = smashLayers(),
    )

    // ── Strike ──────────────────────────────────────────────────────────────────

    /** Reach widened by half the latency in ticks, capped. */
    private fun smashReach() =
        (MIN_SMASH_REACH + CombatLatencyTracker.estimatedLatency / 2 / CombatLatencyTracker.getTickDuration())
            .coerceAtMost(MAX_SMASH_REACH)

    /** One layer plus one per tick of latency, capped. */
    private fun smashLayers() =
        1 + (CombatLatencyTracker.estimatedLatency / CombatLatencyTracker.getTickDuration())
            .roundToInt().coerceIn(0, MAX_EXTRA_LAYERS)

    // ── Dive ────────────────────────────────────────────────────────────────────

    private fun dive(player: LocalPlayer, level: Level, target: LivingEntity, maceSlot: Int) {
        diveTicks++
        val box = target.boundingBox

        // Aim from where the eye will be next tick at where the target will be, extrapolating its last move.
        val eye = player.eyePosition.add(player.deltaMovement)
        val noGlide = !FireworkBoostHelper.canGlide(player)
        // Without an elytra on, aim at the middle of the hitbox, else just below the top of the head.
        val aimY = if (noGlide) (box.minY + box.maxY) / 2 else box.maxY - HEAD_AIM_OFFSET
        val aim = Vec3(target.x * 2 - target.xo, aimY + target.y - target.yo, target.z * 2 - target.zo)
        val (yaw, pitch) = RotationMath.getAngleTo(eye, aim)

        val dv = if (smart.value && player.isFallFlying && !noGlide) planSmash(player, level, target) else null
        if (dv != null) steer(dv.yaw, dv.pitch) else steer(yaw, pitch)

        // Hold the mace on the hotbar for the strike.
        HotbarSwitcher.requestSlot(this, maceSlot, SWAP_TIMEOUT_TICKS)

        // Landed, fallen below the target or dived too long: the dive is over.
        if (player.onGround() || player.eyeY < box.minY || diveTicks > DIVE_TIMEOUT_TICKS) {
            diving = false
            return
        }

        if (player.isFallFlying) {
            if (noGlide) {
                // The elytra is already being swapped off. Wait for it.
            } else if (dv == null) {
                // Swap the chestplate on once the target is within reach of this speed, else keep boosting.
                if (FireworkBoostHelper.canGlide(player) && inDiveReach(player, target)) setPendingChestSlot(findChestSlot(player)) else tryRocket(player)
            } else if (dv.valid && FireworkBoostHelper.canGlide(player)) {
                setPendingChestSlot(findChestSlot(player))
            } else if (!dv.hasSlot()) {
                // The plan wants to line up again first: back to the climb.
                diving = false
            } else if (!dv.swapFirst) {
                tryRocket(player)
            }
            return
        }

        // ── Strike ──
        // Give a fresh chest swap a moment before striking.
        if (tick - lastSwapTick < SWING_COOLDOWN) return
        if (!MaceItem.canSmashAttack(player)) {
            // No smash possible; once no longer falling, climb again.
            if (player.deltaMovement.y >= 0.0) diving = false
            return
        }
        if (!inStrikeReach(player, target)) return

        if (AttackHelper.canAttack(player, target) && trySmashFromSlot(player, target, maceSlot)) {
            hitCount++
            diving = false
        }
    }

    private fun inDiveReach(player: LocalPlayer, target: LivingEntity): Boolean =
        distanceToHitbox(player.eyePosition, target) <= reach.value.toDouble() + player.deltaMovement.length() * 3

    private fun inStrikeReach(player: LocalPlayer, target: LivingEntity): Boolean =
        distanceToHitbox(player.eyePosition, target) <= reach.value

    private fun distanceToHitbox(eye: Vec3, target: LivingEntity): Double {
        val box = target.boundingBox
        return eye.distanceTo(Vec3(
            Mth.clamp(eye.x, box.minX, box.maxX),
            Mth.clamp(eye.y, box.minY, box.maxY),
            Mth.clamp(eye.z, box.minZ, box.maxZ),
        ))
    }

    /**
     * Strike with the mace, switching to its slot just for the hit when it is not already held.
     */
    private fun trySmashFromSlot(player: LocalPlayer, target: LivingEntity, slot: Int): Boolean {
        if (player.inventory.selectedSlot == slot) return AttackHelper.attackEntity(player, target)
        var struck = false
        val swapped = HotbarSwitcher.runWithSlot(slot) {
            struck = AttackHelper.attackEntity(player, target)
        }
        return swapped && struck
    }

    private fun steer(yaw: Float, pitch: Float) =
        RotationManager.updateTarget(
            module = this, yaw = yaw, pitch = pitch,
            priority = 70,
            turnSpeed = rotateSpeed.value, reset = false,
        )

    /**
     * True when more than [COVER_BLOCK_THRESHOLD] of the nine blocks just above the player's head
     * are solid.
     */
    private fun hasRoofAbove(player: LocalPlayer, level: Level): Boolean {
        val head = BlockPos.containing(player.x, player.boundingBox.maxY + 1, player.z)
        var solid = 0
        for (cell in BlockPos.betweenClosed(head.offset(-1, 0, -1), head.offset(1, 0, 1))) {
            if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty) solid++
        }
        return solid > COVER_BLOCK_THRESHOLD
    }

    // ── Elytra and chestplate ───────────────────────────────────────────────────

    /**
     * Queue a swap into [slot], unless none was found, one is already waiting, or a swap happened
     * too recently.
     */
    private fun setPendingChestSlot(slot: Int) {
        if (slot >= 0 && pendingChestSlot < 0 && tick - lastSwapTick >= CHEST_SWAP_COOLDOWN) {
            pendingChestSlot = slot
        }
    }

    /**
     * Carry out a queued chest swap, or else a queued rocket.
     */
    private fun applyPendingSwap(player: LocalPlayer) {
        val gc = mc.gameMode ?: return

        // A queued chest swap goes first and drops any queued rocket.
        val chestSlot = pendingChestSlot
        if (chestSlot >= 0) {
            val wasGlider = isGlider(player.inventory.getItem(chestSlot))
            if (!swapIntoSlot(player, gc, chestSlot)) return

            pendingChestSlot = -1
            rocketPending = false
            lastSwapTick = tick
            if (wasGlider) smashPending = true
            return
        }

        if (!rocketPending) return

        rocketPending = false
        if (player.isFallFlying && FireworkBoostHelper.tryBoost(player, true, true)) {
            lastRocketTime = System.currentTimeMillis()
        }
    }

    /** Puts the item in [slot] on the chest. False when the swap could not be made this tick. */
    private fun swapIntoSlot(player: LocalPlayer, gc: MultiPlayerGameMode, slot: Int): Boolean {
        if (slot < HOTBAR_SIZE) return HotbarSwitcher.runWithSlot(slot) {
            gc.useItem(player, InteractionHand.MAIN_HAND)
        }
        val menu = player.inventoryMenu
        if (player.containerMenu !== menu || !menu.carried.isEmpty) return false
        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.PAUSE)) return false
        // Pick up the item, swap it with the chest slot, and put the old chest item where it was.
        val id = menu.containerId
        gc.handleContainerInput(id, slot, 0, ContainerInput.PICKUP, player)
        gc.handleContainerInput(id, CHEST_MENU_SLOT, 0, ContainerInput.PICKUP, player)
        gc.handleContainerInput(id, slot, 0, ContainerInput.PICKUP, player)
        return true
    }

    // ── Smart dive land ─────────────────────────────────────────────────────────

    /**
     * After a smash left the elytra on, queue the chestplate back on.
     */
    private fun queueChestSwap(player: LocalPlayer) {
        if (!smashPending || !FireworkBoostHelper.canGlide(player)) {
            smashPending = false
            return
        }
        val slot = findChestSlot(player)
        // No chestplate found: try again next tick.
        if (slot < 0) return
        smashPending = false
        setPendingChestSlot(slot)
    }

    /** True when the chest holds an elytra or a chestplate and the other one is there to swap to. */
    private fun canSwapChest(player: LocalPlayer): Boolean {
        val chest = player.getItemBySlot(EquipmentSlot.CHEST)
        return when {
            isGlider(chest) -> findChestSlot(player) >= 0
            isChestPiece(chest) -> findGliderSlot(player) >= 0
            else -> false
        }
    }

    private fun findGliderSlot(player: LocalPlayer) = findSlot(player, ::isGlider)
    private fun findChestSlot(player: LocalPlayer) = findSlot(player, ::isChestPiece)

    private fun findSlot(player: LocalPlayer, match: (ItemStack) -> Boolean): Int {
        val end = if (inventorySwap.value) INVENTORY_SIZE else HOTBAR_SIZE
        for (i in 0 until end) {
            if (match(player.inventory.getItem(i))) return i
        }
        return -1
    }

    private fun isGlider(stack: ItemStack): Boolean =
        !stack.isEmpty && stack.has(DataComponents.GLIDER)
            && !stack.nextDamageWillBreak()
            && stack.get(DataComponents.EQUIPPABLE)?.slot() == EquipmentSlot.CHEST

    private fun isChestPiece(stack: ItemStack): Boolean =
        !stack.isEmpty && !stack.has(DataComponents.GLIDER)
            && stack.get(DataComponents.EQUIPPABLE)?.slot() == EquipmentSlot.CHEST

    private companion object {
        const val TARGETS_GROUP = "Targets"
        const val FLIGHT_GROUP = "Flight"
        const val STRIKE_GROUP = "Strike"

        /** How much nearer, in blocks, another target must be before the mark switches. */
        const val SWITCH_TARGET_MARGIN = 4.0

        /** Yaw turn applied to the climb when the target is inside the runway. */
        const val RUN_YAW = 180f

        /** How far below the top of the hitbox the dive aims. */
        const val HEAD_AIM_OFFSET = 0.2

        /** Ticks between chest swaps. */
        const val CHEST_SWAP_COOLDOWN = 3

        /** Yaw offset from the target's bearing while circling. */
        const val AIM_YAW_OFFSET = 90f

        /** Ticks after a chest swap before a strike. */
        const val SWING_COOLDOWN = 2

        /** Ticks of circling for a smash before giving the target up. */
        const val AIM_TIMEOUT_TICKS = 100

        /** Blocks above a target's head checked for cover. */
        const val COVER_HEADROOM = 3

        /** Solid blocks above the player's head, out of nine, tolerated before it counts as a roof. */
        const val COVER_BLOCK_THRESHOLD = 3
        const val SWAP_TIMEOUT_TICKS = 60

        const val BOX_EPSILON = 1e-4
        const val DIVE_TIMEOUT_TICKS = 100

        /** Ticks a given-up target is skipped. */
        const val IGNORE_HOLD_TICKS = 200

        /** Pitch, upward, for cruising and circling. */
        const val CRUISE_PITCH = 10f

        /** Scale on the runway for the distance at which the cruise ends. */
        const val RUNWAY_SCALE = 2.0f

        /** Scale on the height for the distance at which the cruise ends. */
        const val HEIGHT_SCALE = 1.5f

        /** Base smash reach given to the simulator. */
        const val MIN_SMASH_REACH = 2.0

        /** Cap on the latency-widened smash reach. */
        const val MAX_SMASH_REACH = 10.0

        /** Cap on the extra reach layers added for latency. */
        const val MAX_EXTRA_LAYERS = 6

        const val HOTBAR_SIZE = 9
        const val INVENTORY_SIZE = 36

        /** The chest armour slot of the player's own menu. */
        const val CHEST_MENU_SLOT = 6
    }
}
