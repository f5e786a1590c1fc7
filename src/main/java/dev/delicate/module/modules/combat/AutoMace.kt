package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.mixin.accessor.LocalPlayerAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.util.FloatFormatter
import dev.delicate.util.Stopwatch
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.entity.MotionPredictor
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.registries.Registries
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.MaceItem
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Times mace attacks for the fall bonus and the critical, and can launch a fall with a wind
 * charge when there is none.
 */
class AutoMace : Module(
    name = "AutoMace",
    description = "Times mace smashes for the fall bonus and the critical",
    category = ModuleCategory.COMBAT,
    0,
) {

    val categories = pageSetting(GROUP_TARGETS, GROUP_ATTACK, GROUP_SETUP)

    val targetPlayers = visibleIfSetting(
        boolSetting("Players", "Attack players", true),
        categories, GROUP_TARGETS,
    )
    val targetMobs = visibleIfSetting(
        boolSetting("Mobs", "Attack hostile mobs", false),
        categories, GROUP_TARGETS,
    )
    val targetFakePlayers = visibleIfSetting(
        boolSetting("Fake Players", "Also attack practice targets", false),
        categories, GROUP_TARGETS,
    )
    val range = visibleIfSetting(
        floatSetting("Range", "How far a target may be. Vanilla reach is 3", 3f, 2f, 4.5f),
        categories, GROUP_TARGETS,
    )

    val onlySmash = visibleIfSetting(
        boolSetting("Only Smash", "Swing only when the fall bonus applies", true),
        categories, GROUP_ATTACK,
    )
    val minDamage = visibleIfSetting(
        floatSetting("Min Damage", "Skip a swing predicted to do less than this", 0f, 0f, 40f),
        categories, GROUP_ATTACK,
    )
    val holdForPeak = visibleIfSetting(
        boolSetting("Hold For Peak", "Keep falling while the hit still lands, for more damage", true),
        categories, GROUP_ATTACK,
    )
    val holdUntil = visibleIfSetting(
        floatSetting("Hold Until", "Stop waiting once you have fallen this far; past 8 a block is worth 1", 8f, 2f, 30f),
        categories, GROUP_ATTACK,
    ) { holdForPeak.value }
    val stopSprint = visibleIfSetting(
        boolSetting("Stop Sprint", "Release sprint for the swing. Sprinting cancels the 1.5x critical", true),
        categories, GROUP_ATTACK,
    )
    val fullCharge = visibleIfSetting(
        boolSetting("Full Charge", "Wait for the weapon in hand to charge before swinging. " +
            "The mace goes in only for the hit, so the hit keeps that weapon's charge and damage; " +
            "off swings as soon as the smash is ready, since the fall bonus is not scaled", false),
        categories, GROUP_ATTACK,
    )

    val setup = visibleIfSetting(
        enumSetting("Setup", SETUP_MODES, SETUP_OFF,
            "How to build a fall when there is none. A wind charge at your feet is the only " +
            "thing that reaches the threshold on level ground"),
        categories, GROUP_SETUP,
    )
    val windDelay = visibleIfSetting(
        intSetting("Wind Delay", "Milliseconds between wind charges", 1500, 400, 6000),
        categories, GROUP_SETUP,
    ) { setup.value == SETUP_WIND_CHARGE }
    val swap = visibleIfSetting(
        enumSetting("Swap", SWAP_MODES, SWAP_SILENT, "How to get the mace in hand"),
        categories, GROUP_SETUP,
    )
    val rotate = visibleIfSetting(
        boolSetting("Rotate", "Aim at the target before swinging", true),
        categories, GROUP_SETUP,
    )
    val rotateSpeed = visibleIfSetting(
        floatSetting("Rotate Speed", "Degrees per tick while aiming", 180f, 20f, 180f),
        categories, GROUP_SETUP,
    ) { rotate.value }
    val delay = visibleIfSetting(
        intSetting("Delay", "Milliseconds between swings", 60, 0, 1000),
        categories, GROUP_SETUP,
    )
    val notify = visibleIfSetting(
        boolSetting("Notify", "Print what each smash was worth", false),
        categories, GROUP_SETUP,
    )

    private val swingTimer = Stopwatch()
    private val windTimer = Stopwatch()

    /** Whether the last attack tick could smash; movement input drops sprint while it holds. */
    private var smashReady = false

    /**
     * How many ticks the hold has been running, so a circumstance that can never resolve
     * cannot hold the attack back forever.
     */
    private var holdTicks = 0

    /** True while a swing with the mace is in progress. */
    var isSwapping = false
        private set

    /** Scratch buffer for where a target will be, reused every tick. */
    private val targetPos = DoubleArray(3)

    override fun onEnable() {
        swingTimer.reset()
        windTimer.reset()
        smashReady = false
        holdTicks = 0
        EventBus.register(this, MinecraftUpdateEvent::class, 0) { onWorldTick(it) }
        EventBus.register(this, MovementInputEvent::class, 0) { onSprintEvent(it) }
    }

    override fun onDisable() {
        reset()
    }

    override fun handleEvent(e: GameEventType) {
        reset()
    }

    private fun reset() {
        RotationManager.removeTarget(this)
        HotbarSwitcher.removeRequest(this)
        smashReady = false
        holdTicks = 0
    }

    private fun onWorldTick(e: MinecraftUpdateEvent) {
        val player = e.client.player ?: return
        val level = e.client.level ?: return
        tryAttack(player, level)
    }

    private fun onSprintEvent(e: MovementInputEvent) {
        if (smashReady && stopSprint.value) e.isSprinting = false
    }

    private fun tryAttack(player: LocalPlayer, level: Level) {
        val maceSlot = findMaceSlot(player)
        if (maceSlot == NO_SLOT) {
            reset()
            return
        }

        if (ModuleRegistry.findModuleByClass(ElytraTargetModule::class.java)?.isEngaged() == true) {
            reset()
            return
        }

        val target = TargetFinder.findTarget(
            TargetFinder.TargetFilter(
                range = range.value + REACH_BONUS,
                players = targetPlayers.value,
                mobs = targetMobs.value,
                fakePlayers = targetFakePlayers.value,
            ),
        ) ?: run {
            reset()
            return
        }
        LastAttacker.recordAttacker(target)

        val holdingMace = MaceItem.canSmashAttack(player)
        if (!holdingMace && onlySmash.value) {
            smashReady = false
            holdTicks = 0
            setupFall(player, target)
            return
        }
        smashReady = holdingMace

        if (rotate.value) aimAtTarget(player, target)
        if (!isInReach(player, target)) return
        if (!swingTimer.hasElapsed(delay.value)) return

        val attackStrength = player.getAttackStrengthScale(0.5f)
        if (fullCharge.value && attackStrength <= FULL_CHARGE_THRESHOLD) return

        val stack = player.inventory.getItem(maceSlot)
        val predicted = calculateDamage(player, level, target, stack, attackStrength)
        if (predicted < minDamage.value) return

        if (holdForPeak.value && holdingMace
            && !canSmashHit(player, level, target, predicted)
        ) {
            holdTicks++
            return
        }
        if (target is Player && target.isBlocking) return

        if (rotate.value && !AttackHelper.attack(player, target)) return

        if (stopSprint.value) stopSprint(player)
        if (swapAndCheck(player, target, maceSlot)) {
            holdTicks = 0
            smashReady = false
            if (notify.value) notifySmash(predicted, player.fallDistance, holdingMace)
            if (holdingMace) player.resetFallDistance()
        }
    }

    /**
     * Swings with the mace for the duration of one hit, swapping to its slot first when it is
     * not already in hand.
     */
    private fun swapAndCheck(player: LocalPlayer, target: LivingEntity, slot: Int): Boolean {
        var didHit = false
        var landed = false
        isSwapping = true
        try {
            if (slot == player.inventory.selectedSlot) {
                didHit = AttackHelper.attackEntity(player, target)
            } else if (swap.value == SWAP_SILENT) {
                didHit = HotbarSwitcher.runInSlotSafe(slot) { landed = AttackHelper.attackEntity(player, target) } && landed
            } else {
                didHit = HotbarSwitcher.runWithSlot(slot) { landed = AttackHelper.attackEntity(player, target) } && landed
            }
        } finally {
            isSwapping = false
        }
        if (didHit) swingTimer.reset()
        return didHit
    }

    /** True once the swing on hand should go out rather than wait for a longer fall. */
    private fun canSmashHit(
        player: LocalPlayer,
        level: Level,
        target: LivingEntity,
        damage: Float,
    ): Boolean {
        if (holdTicks >= MAX_HOLD_TICKS) return true
        if (player.fallDistance >= holdUntil.value) return true
        if (ExplosionCalculator.isLethal(target, damage)) return true

        val velocity = player.deltaMovement
        if (velocity.y >= 0.0) return false // not falling

        // About to land: swing now.
        if (!level.noCollision(player, player.boundingBox.move(velocity.scale(LOOK_AHEAD)))) return true

        MotionPredictor.predict(target, 1, targetPos)
        val ahead = target.boundingBox.move(
            targetPos[0] - target.x, targetPos[1] - target.y, targetPos[2] - target.z,
        )
        val eyeAhead = player.position().add(velocity)
        return !isWithinRange(eyeAhead, player.eyeHeight.toDouble(), ahead)
    }

    /** Drops sprint on the client and tells the server, so the swing can be a critical. */
    private fun stopSprint(player: LocalPlayer) {
        if (!player.isSprinting || AntiCheatConfig.enabled) return
        player.isSprinting = false
        val accessor = player as LocalPlayerAccessor
        if (!accessor.wasSprinting) return
        player.connection.send(
            ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.STOP_SPRINTING)
        )
        accessor.wasSprinting = false
    }

    /** Builds a fall with a wind charge while standing on the ground in reach of the target. */
    private fun setupFall(player: LocalPlayer, target: LivingEntity) {
        if (setup.value == SETUP_OFF) return
        if (!player.onGround()) return
        if (!isInReach(player, target)) return
        windChargeSetup(player)
    }

    /** Looks straight down and throws a wind charge at your feet to launch upwards. */
    private fun windChargeSetup(player: LocalPlayer) {
        if (!windTimer.hasElapsed(windDelay.value)) return
        val slot = HotbarSwitcher.findHotbarSlot(Items.WIND_CHARGE)
        if (slot < 0) return
        RotationManager.updateTarget(this, player.yRot, 90f, ROTATE_PRIORITY, rotateSpeed.value)
        val look = RotationManager.aimVector ?: return
        if (look.y < PITCH_LIMIT) return
        HotbarSwitcher.runWithSlot(slot) { mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND) }
        windTimer.reset()
    }

    private fun aimAtTarget(player: LocalPlayer, target: LivingEntity) {
        // Aim from next tick's eye position at the predicted centre of the target.
        val eyeNow = player.position().add(player.deltaMovement).add(0.0, player.eyeHeight.toDouble(), 0.0)
        MotionPredictor.predict(target, 1, targetPos)
        val aim = RotationMath.getAngleTo(
            eyeNow,
            Vec3(targetPos[0], targetPos[1] + target.bbHeight / 2.0, targetPos[2]),
        )
        RotationManager.updateTarget(
            this, aim.first, aim.second,
            priority = ROTATE_PRIORITY,
            turnSpeed = rotateSpeed.value,
        )
    }

    /**
     * Whether the target's box is within range of the eyes; some anti-cheat modes also require
     * the hit check to pass.
     */
    private fun isInReach(player: LocalPlayer, target: LivingEntity): Boolean {
        if (AntiCheatConfig.isLegacyOrExempt() && !AttackHelper.canAttack(player, target)) return false
        return isWithinRange(player.position(), player.eyeHeight.toDouble(), target.boundingBox)
    }

    private fun isWithinRange(eye: Vec3, eyeHeight: Double, box: AABB): Boolean {
        val origin = Vec3(eye.x, eye.y + eyeHeight, eye.z)
        val dx = maxOf(box.minX - origin.x, 0.0, origin.x - box.maxX)
        val dy = maxOf(box.minY - origin.y, 0.0, origin.y - box.maxY)
        val dz = maxOf(box.minZ - origin.z, 0.0, origin.z - box.maxZ)
        return dx * dx + dy * dy + dz * dz <= range.value * range.value
    }

    /**
     * The hit as it will land: base damage, fall bonus, Density, then criticals, then the
     * target's reductions.
     */
    private fun calculateDamage(
        player: LocalPlayer,
        level: Level,
        target: LivingEntity,
        stack: ItemStack,
        attackStrength: Float,
    ): Float {
        // The fall only counts when a smash attack is possible.
        val fall = if (MaceItem.canSmashAttack(player)) player.fallDistance else 0.0
        var damage = player.getAttributeValue(Attributes.ATTACK_DAMAGE).toFloat() *
            (0.2f + attackStrength * attackStrength * 0.8f) +
            fallBonus(fall) + enchantBonus(level, stack, fall)
        if (attackStrength > FULL_CHARGE_THRESHOLD && isFalling(player)) damage *= CRIT_MULTIPLIER
        return ExplosionCalculator.getDamageAfterEffects(target, damage)
    }

    /**
     * Vanilla's critical condition: a fall, off the ground, not climbing, swimming or riding,
     * and not sprinting unless Stop Sprint drops it.
     */
    private fun isFalling(player: LocalPlayer): Boolean =
        player.fallDistance > 0.0 &&
            !player.onGround() &&
            !player.onClimbable() &&
            !player.isInWater &&
            !player.isPassenger &&
            (!player.isSprinting || stopSprint.value)

    /** The mace's fall bonus: 4 per block up to 3, 2 per block up to 8, then 1 per block. */
    private fun fallBonus(fall: Double): Float = when {
        fall <= 0.0 -> 0f
        fall <= FIRST_TIER_FALL -> (FIRST_TIER_MULT * fall).toFloat()
        fall <= SECOND_TIER_FALL -> (FIRST_TIER_BASE + SECOND_TIER_MULT * (fall - FIRST_TIER_FALL)).toFloat()
        else -> (THIRD_TIER_BASE + (fall - SECOND_TIER_FALL)).toFloat()
    }

    /** Density's damage term: half a point per level per block fallen. */
    private fun enchantBonus(level: Level, stack: ItemStack, fall: Double): Float {
        if (fall <= 0.0) return 0f
        return (ENCHANT_FACTOR * getDensityLevel(level, stack) * fall).toFloat()
    }

    private fun getDensityLevel(level: Level, stack: ItemStack): Int = runCatching {
        val registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
        val enchant = registry.get(Enchantments.DENSITY).orElse(null) ?: return 0
        EnchantmentHelper.getItemEnchantmentLevel(enchant, stack)
    }.getOrDefault(0)

    private fun findMaceSlot(player: LocalPlayer): Int {
        if (player.mainHandItem.item is MaceItem) return player.inventory.selectedSlot
        if (swap.value == SWAP_OFF) return NO_SLOT
        return HotbarSwitcher.findHotbarSlotWhere { it.item is MaceItem }
    }

    private fun notifySmash(predicted: Float, fall: Double, smash: Boolean) {
        val verb = if (smash) "smash" else "hit"
        CommandManager.sendChatMessage(
            "§5[AutoMace] §r$verb for §f${FloatFormatter.formatTenths(predicted)} §7after " +
                "${FloatFormatter.formatTenths(fall.toFloat())} blocks"
        )
    }

    private companion object {
        const val GROUP_TARGETS = "Targets"
        const val GROUP_ATTACK = "Attack"
        const val GROUP_SETUP = "Setup"

        val SWAP_MODES = listOf("Off", "Silent", "Hotbar")
        const val SWAP_OFF = 0
        const val SWAP_SILENT = 1

        val SETUP_MODES = listOf("Off", "Wind Charge")
        const val SETUP_OFF = 0
        const val SETUP_WIND_CHARGE = 1

        /** Slot value for no mace found. */
        const val NO_SLOT = -1

        const val ROTATE_PRIORITY = 70
        const val FULL_CHARGE_THRESHOLD = 0.9f

        const val CRIT_MULTIPLIER = 1.5f
        const val UNIT_SCALE = 1.0

        /** Extra search range beyond Range when looking for targets. */
        const val REACH_BONUS = 1.5f
        const val PITCH_LIMIT = 88f

        /** Longest the hold may wait for a nicer hit before swinging anyway. */
        const val MAX_HOLD_TICKS = 40

        /** Ticks ahead to probe for walking into a wall on the way down. */
        const val LOOK_AHEAD = 2.0

        /** Breakpoints, slopes and bases of the fall bonus; see [fallBonus]. */
        const val FIRST_TIER_FALL = 3.0
        const val SECOND_TIER_FALL = 8.0
        const val FIRST_TIER_MULT = 4.0
        const val SECOND_TIER_MULT = 2.0
        const val FIRST_TIER_BASE = 12.0
        const val THIRD_TIER_BASE = 22.0

        /** Density's per-level, per-block damage term. */
        const val ENCHANT_FACTOR = 0.5
    }
}
