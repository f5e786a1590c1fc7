package dev.delicate.module.modules.combat

import com.mojang.blaze3d.platform.InputConstants
import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.ElytraBoostModule
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.RenderPhase
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.combat.CameraLock
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.CombatMovement
import dev.delicate.util.combat.EntityMotionTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.LungeHelper
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.input.KeyMapper
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3
import java.util.concurrent.atomic.AtomicReference

class AutoSpearModule : Module(
    "AutoSpear",
    "Holds a spear's charge while you close in fast on a target, and aims it",
    ModuleCategory.COMBAT
) {

    /** "Targets" / "Attack" setting pages. */
    val targetCategory = pageSetting("Targets", "Attack")

    // 1. Targets
    val targetPlayers = boolSetting("Players", "Charge at players", true).visibleIfSetting(targetCategory, TARGETS_GROUP_NAME)
    val targetMobs = boolSetting("Mobs", "Charge at hostile mobs", false).visibleIfSetting(targetCategory, TARGETS_GROUP_NAME)
    val targetAnimals = boolSetting("Animals", "Charge at passive mobs", false).visibleIfSetting(targetCategory, TARGETS_GROUP_NAME)
    val targetFakePlayers = boolSetting("Fake Players", "Also charge at practice targets", false).visibleIfSetting(targetCategory, TARGETS_GROUP_NAME)
    val range = floatSetting("Range", "How far away a target is picked up", 10.0f, 4.0f, 48.0f).visibleIfSetting(targetCategory, TARGETS_GROUP_NAME)
    val fov = floatSetting("FOV", "How far off your heading a target may be, in degrees", 90.0f, 10.0f, 180.0f).visibleIfSetting(targetCategory, TARGETS_GROUP_NAME)

    // 2. Attack
    val jab = boolSetting("Jab", "Jab the target whenever the jab can land, 2 to 4.5 blocks along your aim", true).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME)
    val lunge = boolSetting("Lunge", "With a Lunge spear, jab to throw yourself at a target that is out of reach; needs 7 food", true).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME)
    val charge = boolSetting("Charge", "Hold the spear's charge while you close in fast, for the big hit", true).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME)
    val minSpeed = floatSetting("Min Speed", "How fast you must be closing on the target, in blocks a second, to start. A hit needs 4.6; a sprint is about 5.6", 5.0f, 0.0f, 30.0f).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME) { charge.value }
    val rotate = boolSetting("Rotate", "Aim at the target; the server aims jabs, lunges and the charge along the look it holds", true).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME)
    val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 180.0f, 20.0f, 180.0f).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME) { rotate.value }
    val swap = enumSetting("Swap", SWAP_OPTIONS, SWAP_HOTBAR, "Hotbar: switch to your spear when a target is near. Off: only while you hold one").visibleIfSetting(targetCategory, ATTACK_GROUP_NAME)
    val releaseOnHit = boolSetting("Release On Hit", "Let go once the charge lands, ready for the next pass", true).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME) { charge.value }
    val recharge = boolSetting("Recharge", "Start over when the charge stops dealing damage (9 to 15 seconds in, by spear)", true).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME) { charge.value }
    val notify = boolSetting("Notify", "Say in chat when a charge lands", false).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME)
    /** Plans ElytraFly's moves toward the target while forward is held. [lockView] keeps your view on the target. */
    val chase = boolSetting("Chase", "Gliding with ElytraFly in Control or Packet mode: hold forward and it flies the passes at the locked target. Let go, or hold back, to fly yourself", false).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME)
    /** Keeps the view on the target while [chase] has a plan. */
    val lockView = boolSetting("Lock View", "While chasing, your view stays on the target, turning smoothly; the mouse waits until you let go", false).visibleIfSetting(targetCategory, ATTACK_GROUP_NAME) { chase.value }

    /** While a charge runs. */
    private var charging = false
    /** The charge's right-click is due in the tick handler. */
    private var useHeld = false
    private var idleTicks = 0
    /** Ticks to wait after a release before attacking or charging again. */
    private var cooldownTicks = 0
    // The locked target
    private var target: LivingEntity? = null
    /** Tracks the target's motion. */
    private val targetTracker = EntityMotionTracker()
    /** Plans the chase moves; reset when the target changes. */
    private val chargePlanner = CombatMovement()
    /** The chase camera. */
    private val cameraLock = CameraLock()
    /** The chase has a plan and Lock View is on; the camera follows the target. */
    private var chasing = false
    /** An attack went out this update; the charge's right-click waits. */
    private var attackSent = false
    /** Tick of the last reported hit; the chase plan counts the contact cooldown from it. */
    private var lastHitTick = Int.MIN_VALUE / 2

    private companion object {
        private const val TARGETS_GROUP_NAME = "Targets"
        private const val ATTACK_GROUP_NAME = "Attack"
        private const val SPEAR_REACH = 4.5f
        private const val SWAP_HOTBAR = 0
        private const val SWAP_OFF = 1
        private val SWAP_OPTIONS = listOf("Hotbar", "Off")
        /** Entity event id that reports the charge's hit. */
        private const val ATTACK_EVENT_ID: Byte = 2
        /** Ticks without a target before letting go. */
        private const val MAX_IDLE_TICKS = 20
        private const val TICKS_PER_SECOND = 20.0
        private const val REACH_MULTIPLIER = 1.5f
        private const val MAX_LOCK_RANGE = 96.0f
        private const val MAX_REACH = 16.0f
    }
    /** The last hit event from the server, taken on the next update. */
    private val pendingHitPacket = AtomicReference<ClientboundEntityEventPacket>()

    override fun onEnable() {
        reset()
        EventBus.register(this, PacketSendEvent::class) { e: PacketSendEvent ->
            val packet = e.packet as? ClientboundEntityEventPacket ?: return@register
            if (packet.eventId == ATTACK_EVENT_ID) pendingHitPacket.set(packet)
        }
        EventBus.register(this, MinecraftUpdateEvent::class) { e: MinecraftUpdateEvent ->
            val player = e.client.player ?: return@register
            tickCharge(e.client, player)
        }
        EventBus.register(this, TickEvent::class) { _ ->
            val mc = Minecraft.getInstance()
            val player = mc.player ?: return@register
            finishCharge(player)
        }
        EventBus.register(this, WorldRenderEvent::class) { e -> onWorldRenderEvent(e) }
    }

    fun isChasing(): Boolean = isEnabled && chasing

    override fun onDisable() { reset() }

    override fun handleEvent(e: GameEventType) {
        reset()
    }

    /** Steers and attacks, then starts or ends the charge. */
    private fun tickCharge(mc: Minecraft, player: LocalPlayer) {
        val wasCooling = cooldownTicks > 0
        if (wasCooling) cooldownTicks--
        attackSent = false
        chasing = false
        val slot = findSpearSlot(player)
        if (slot < 0) {
            reset()
            return
        }

        // A hit the server reported since the last update
        var landed = false
        takeHitTarget(mc, player)?.let { hit ->
            lastHitTick = player.tickCount
            if (notify.value) {
                CommandManager.instance.sendChatMessage("§5[AutoSpear] §rcharge landed on §f${hit.name.string}")
            }
            if (releaseOnHit.value && charging) {
                stopCharge(mc)
                landed = true
            }
        }

        val target = findTarget(player)
        if (target == null) {
            RotationManager.removeTarget(this)
            idleTicks++
            if (idleTicks > MAX_IDLE_TICKS) reset()
            return
        }
        idleTicks = 0
        if (target !== this.target) chargePlanner.reset()
        this.target = target
        targetTracker.update(target, player.tickCount)
        LastAttacker.instance.recordAttacker(target)

        if (slot != player.inventory.selectedSlot) {
            HotbarSwitcher.instance.requestSlot(this, slot, 70)
        }

        val spear = player.mainHandItem.takeIf { it.has(DataComponents.PIERCING_WEAPON) }
        val attackRange = spear?.get(DataComponents.ATTACK_RANGE)
        val reach = if (spear != null && attackRange != null) {
            attackRange.effectiveMaxRange(player) + attackRange.hitboxMargin()
        } else SPEAR_REACH
        val closingIn = spear == null
            || sqrt(target.boundingBox.distanceToSqr(player.position().add(0.0, eyeHeight(player), 0.0))) > reach
        val planned = if (chase.value && spear != null) planCharge(mc, player, target) else null

        chasing = planned != null && lockView.value
        if (rotate.value) aimAt(player, target, closingIn, planned?.position ?: aimVector(player), planned?.fallback)

        if (spear != null && !landed && !wasCooling) tryAttack(player, spear, target, closingIn)

        if (charge.value && !landed && !wasCooling) {
            if (!charging) {
                // While flying the charge starts regardless of the closing speed.
                if (!isFlyingLike(player) && closingSpeed(player, target) < minSpeed.value) return
                beginCharge()
            }
            if (player.isUsingItem) {
                holdUseKey(mc)
            } else if (player.mainHandItem.has(DataComponents.KINETIC_WEAPON)) {
                if (!isAttackKeyHeld(mc)) mc.options.keyUse.isDown = false
                useHeld = true
            }
            val duration = player.useItem.get(DataComponents.KINETIC_WEAPON)
            if (recharge.value && player.isUsingItem && duration != null
                && player.ticksUsingItem > duration.computeDamageUseDuration()
            ) {
                stopCharge(mc)
            }
        }
    }

    /** The locked target while it stays valid, or a new one. */
    private fun findTarget(player: LocalPlayer): LivingEntity? {
        val filter = TargetFinder.TargetFilter(
            range = range.value,
            players = targetPlayers.value,
            mobs = targetMobs.value,
            animals = targetAnimals.value,
            fakePlayers = targetFakePlayers.value,
            fov = fov.value,
        )
        // A locked target stays valid further out, and in any direction.
        val lockRange = (range.value * REACH_MULTIPLIER).coerceAtMost(MAX_LOCK_RANGE)
        val kept = target?.takeIf {
            TargetFinder.instance.isValidTarget(it, filter.copy(range = lockRange, fov = 360f))
        }
        val fresh = TargetFinder.instance.findTarget(filter)
        return when {
            // Switch only to a target much closer than the locked one.
            kept != null && fresh != null && fresh != kept
                && player.distanceTo(fresh) + MAX_REACH < player.distanceTo(kept) -> fresh
            kept != null -> kept
            else -> fresh
        }
    }

    /** Plans the chase with ElytraFly while forward is held and back is not; `null` when there is no plan. */
    private fun planCharge(mc: Minecraft, player: LocalPlayer, target: LivingEntity): CombatMovement.MoveResult? {
        if (!mc.options.keyUp.isDown || mc.options.keyDown.isDown) return null
        val elytra = ModuleRegistry.findModuleByClass(ElytraBoostModule::class.java) ?: return null
        val (speed, drag) = elytra.boostPair(player) ?: return null
        val spear = player.mainHandItem.get(DataComponents.KINETIC_WEAPON)
        val ping = (CombatLatencyTracker.estimatedLatency / CombatLatencyTracker.getTickDuration()).toInt()
        // The ticks before the next hit registers: the contact cooldown running out, less the latency.
        val registerDelay = ((spear?.contactCooldownTicks() ?: 0) - (player.tickCount - lastHitTick) - ping).coerceAtLeast(0)
        // The ticks before the charge's delay runs out.
        val chargeDelay = if (spear == null || !charge.value) 0
            else if (player.isUsingItem) (spear.delayTicks() - player.ticksUsingItem).coerceAtLeast(0)
            else cooldownTicks + 1 + spear.delayTicks()
        val baseDamage = player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE)
        val chargeMultiplier = spear?.damageMultiplier()?.toDouble() ?: 1.0
        val health = (target.health + target.absorptionAmount).toDouble()
        val planned = chargePlanner.planMove(
            player, target, targetTracker, targetTracker.getLatencyOffset(player.tickCount),
            maxOf(registerDelay, chargeDelay), speed, drag, eyeHeight(player),
        ) { delayTicks -> damageEstimate(baseDamage, chargeMultiplier, target, health, delayTicks) }
        elytra.applyPosition(planned.position)
        return planned
    }

    /** The player's motion: ElytraFly's while it is enabled and has one, else the vehicle's or the player's own. */
    private fun aimVector(player: LocalPlayer): Vec3 {
        val flying = ModuleRegistry.findModuleByClass(ElytraBoostModule::class.java)
            ?.takeIf { it.isEnabled }
        flying?.boostVector(player)?.let { return it }
        val mover = player.vehicle ?: player
        return mover.deltaMovement
    }

    /** The hotbar slot to hold: the best spear in the hotbar, or the selected slot with Swap off. `-1` with nothing to hold. */
    private fun findSpearSlot(player: LocalPlayer): Int {
        val inv = player.inventory
        if (swap.value == SWAP_OFF) {
            val slot = inv.selectedSlot
            return if (inv.getItem(slot).has(DataComponents.KINETIC_WEAPON)) slot else -1
        }
        return (0..8)
            .filter { inv.getItem(it).has(DataComponents.KINETIC_WEAPON) }
            .maxByOrNull { spearScore(player, inv.getItem(it)) } ?: -1
    }

    /** A spear's worth: its Lunge level first, then its damage multiplier. */
    private fun spearScore(player: LocalPlayer, stack: ItemStack): Float {
        val lunging = if (lunge.value) LungeHelper.getLungeLevel(player, stack) * 10f else 0f
        return lunging + (stack.get(DataComponents.KINETIC_WEAPON)?.damageMultiplier() ?: 0f)
    }

    private fun beginCharge() {
        charging = true
        idleTicks = 0
    }

    /**
     * Jabs the target in reach, or lunges when it is out of reach, once the aim is stable.
     */
    private fun tryAttack(player: LocalPlayer, spear: ItemStack, target: LivingEntity, closingIn: Boolean) {
        if (player.cannotAttackWithItem(spear, 0)) return
        if (rotate.value && !RotationManager.isStableFor(this)) return
        val jabbing = jab.value && !closingIn && AttackHelper.isInAttackRange(player, spear, target)
        val lunging = lunge.value && closingIn && LungeHelper.getLungeLevel(player, spear) > 0 && LungeHelper.canLunge(player)
        if (!jabbing && !lunging) return
        if (!PacketStateTracker.instance.canPerformAction(PacketStateTracker.ActionCategory.ATTACK)
            || !PacketStateTracker.instance.isSlotAllowed(target.id)) return
        AttackHelper.performPiercingAttack(player, spear)
        attackSent = true
    }

    /**
     * Right-clicks the spear for the charge requested during the update, unless an attack went out then.
     */
    private fun finishCharge(player: LocalPlayer) {
        if (!useHeld || attackSent) return
        useHeld = false
        val gameMode = Minecraft.getInstance().gameMode ?: return
        if (!charging || player.isUsingItem || !player.mainHandItem.has(DataComponents.KINETIC_WEAPON)) return
        gameMode.useItem(player, InteractionHand.MAIN_HAND)
        if (player.isUsingItem) holdUseKey(Minecraft.getInstance())
    }

    private fun stopCharge(mc: Minecraft) {
        mc.options.keyUse.isDown = false
        charging = false
        cooldownTicks = 1 + (CombatLatencyTracker.estimatedLatency / CombatLatencyTracker.getTickDuration()).roundToInt()
    }

    private fun reset() {
        val mc = Minecraft.getInstance()
        // Hand the use key back to its physical state.
        if (charging) mc.options.keyUse.isDown = isAttackKeyHeld(mc)
        charging = false
        useHeld = false
        idleTicks = 0
        cooldownTicks = 0
        target = null
        chasing = false
        cameraLock.stop()
        targetTracker.reset()
        chargePlanner.reset()
        pendingHitPacket.set(null)
        RotationManager.removeTarget(this)
        HotbarSwitcher.instance.removeRequest(this)
    }

    /** Holds the use key unless a screen is open. */
    private fun holdUseKey(mc: Minecraft) {
        if (mc.gui.screen() == null) mc.options.keyUse.isDown = true
    }

    /** The locked target when the pending hit event is about the player; the pending event is cleared. */
    private fun takeHitTarget(mc: Minecraft, player: LocalPlayer): Entity? {
        val packet = pendingHitPacket.getAndSet(null) ?: return null
        val level = mc.level ?: return null
        return target.takeIf { packet.getEntity(level) === player }
    }

    /**
     * Aims at [target], or along [fallback] when the chase plan gives one.
     */
    private fun aimAt(player: LocalPlayer, target: LivingEntity, closingIn: Boolean, aim: Vec3, fallback: Vec3?) {
        val eye = player.position().add(aim).add(0.0, eyeHeight(player), 0.0)
        val (yaw, pitch) = if (fallback != null) RotationMath.getAngleTo(Vec3.ZERO, fallback)
            else targetTracker.computeAimRotation(eye, aim, target.bbHeight.toDouble(), targetTracker.getLatencyOffset(player.tickCount))
        val flying = isFlyingLike(player)
        // A grounded lunge keeps the pitch level.
        val lunging = closingIn && lunge.value && !flying
        val priority = if (flying) 71 else 70
        RotationManager.updateTarget(
            this, yaw, if (lunging) 0f else pitch, priority,
            rotateSpeed.value,
        )
    }

    /** Eye height, by the sneak pose while ElytraFly's boost is active. */
    private fun eyeHeight(player: LocalPlayer): Double {
        val flying = ModuleRegistry.findModuleByClass(ElytraBoostModule::class.java)
        if (flying == null || !flying.isBoostActive(player)) return player.eyeHeight.toDouble()
        val pose = if (player.isShiftKeyDown) Pose.CROUCHING else Pose.STANDING
        return player.getEyeHeight(pose).toDouble()
    }

    /** Gliding, or boosted by ElytraFly. */
    private fun isFlyingLike(player: LocalPlayer): Boolean {
        if (player.isFallFlying) return true
        return ModuleRegistry.findModuleByClass(ElytraBoostModule::class.java)?.isBoostActive(player) == true
    }

    /** How fast the player, or its vehicle, is closing on the target, in blocks a second. */
    private fun closingSpeed(player: LocalPlayer, target: LivingEntity): Double {
        val toward = target.boundingBox.center.subtract(player.getEyePosition(1f)).normalize()
        val mover = player.vehicle ?: player
        val ours = Vec3(mover.x - mover.xo, mover.y - mover.yo, mover.z - mover.zo)
        val theirs = Vec3(target.x - target.xo, target.y - target.yo, target.z - target.zo)
        return ours.subtract(theirs).dot(toward) * TICKS_PER_SECOND
    }

    private fun isAttackKeyHeld(mc: Minecraft): Boolean {
        if (mc.gui.screen() != null) return false
        val key = KeyMappingHelper.getBoundKeyOf(mc.options.keyUse)
        return when (key.type) {
            InputConstants.Type.MOUSE -> when (key.value) {
                1 -> mc.mouseHandler.isLeftPressed
                3 -> mc.mouseHandler.isRightPressed
                2 -> mc.mouseHandler.isMiddlePressed
                else -> false
            }
            InputConstants.Type.KEYBOARD -> KeyMapper.isKeyPressed(key.value)
        }
    }

    /** Turns the view toward the target while chasing with Lock View. */
    private fun onWorldRenderEvent(e: WorldRenderEvent) {
        if (e.pipeline != RenderPhase.END_MAIN) return
        val player = mc.player
        val current = target
        if (!chasing || player == null || current == null || mc.gui.screen() != null) {
            cameraLock.stop()
            return
        }
        cameraLock.update(player, current, mc.deltaTracker.getGameTimeDeltaPartialTick(true))
    }

    /** Estimated damage of the charge hit, capped at the target's remaining health. */
    private fun damageEstimate(baseDamage: Double, chargeMultiplier: Double, target: LivingEntity, health: Double, delayTicks: Double): Double {
        val charged = baseDamage + floor(delayTicks * TICKS_PER_SECOND * chargeMultiplier)
        return min(ExplosionCalculator.getReducedDamageFast(target, charged.toFloat()).toDouble(), health)
    }
}
