package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.mixin.accessor.LivingEntityAccessor
import dev.delicate.mixin.accessor.LocalPlayerAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.ElytraBoostModule
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.module.setting.withTags
import dev.delicate.render.BoxRenderer
import dev.delicate.render.GeometryBuilder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.effect.RenderEffects
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteSettings
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.TpsTracker
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.entity.MotionPredictor
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.Registries
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket
import net.minecraft.tags.ItemTags
import net.minecraft.util.Mth
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.AttackRange
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.phys.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

class KillAura : Module(
    name = "KillAura",
    description = "Attacks entities in reach, timed to the weapon's full charge",
    category = ModuleCategory.COMBAT,
) {

    val categories = pageSetting(
        GROUP_TARGETS, GROUP_ROTATE, GROUP_TIMING, GROUP_MISC, GROUP_RENDER,
    )

    val range = floatSetting("Range", "Distance at which a target is picked up", 4.5f, 1f, 6f)
        .visibleIfSetting(categories, GROUP_TARGETS)
    val vanillaReach = boolSetting(
        "Vanilla Reach",
        "Only attack when the server's own reach check passes. Off will get you rejected",
        true,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    val wallsRange = floatSetting(
        "Walls Range", "How far a target you cannot see may be", 3.5f, 0f, 6f,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val players = boolSetting("Players", "Attack players", true)
        .visibleIfSetting(categories, GROUP_TARGETS)
    private val hostiles = boolSetting("Hostiles", "Attack hostile mobs", false)
        .visibleIfSetting(categories, GROUP_TARGETS)
    private val neutrals = boolSetting(
        "Neutrals",
        "Attack mobs that only fight back: endermen, piglins, wolves, bees",
        false,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val passives = boolSetting("Passives", "Attack animals and other passive mobs", false)
        .visibleIfSetting(categories, GROUP_TARGETS)
    val fakePlayers = boolSetting(
        "Fake Players", "Also target Delicate FakePlayer entities", false,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val ignoreNamed = boolSetting(
        "Ignore Named", "Leave mobs with a name tag alone", true,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val ignoreTamed = boolSetting(
        "Ignore Tamed", "Leave tamed animals alone", true,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val ignoreCreative = boolSetting(
        "Ignore Creative",
        "Skip players in creative mode, who cannot be hurt",
        true,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val ignoreInvisible = boolSetting(
        "Ignore Invisible", "Skip invisible entities", false,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val ignoreShields = boolSetting(
        "Ignore Shields",
        "Leave a player holding up a shield alone, unless Axe Swap has an axe to bring it down",
        false,
    ).visibleIfSetting(categories, GROUP_TARGETS)
    private val priority = enumSetting(
        "Priority",
        listOf("Distance", "Health", "Angle"),
        0,
        "Which target to pick when several are in reach",
    ).visibleIfSetting(categories, GROUP_TARGETS)

    val rotateMode = enumSetting(
        "Rotate",
        listOf("Free", "On Attack", "Lock", "Silent"),
        3,
        "Free never touches your view: you aim, it hits whatever is inside FOV. " +
            "On Attack flicks to the target for the swing then hands your view " +
            "straight back. Lock holds your head on the target. Silent snaps " +
            "your aim to the target for the server alone: your camera stays " +
            "yours, and in third person your model turns",
    ).visibleIfSetting(categories, GROUP_ROTATE)
    /** Cone width around your view within which a target may be picked. */
    val fov = floatSetting(
        "FOV",
        "How far off your crosshair a target may be. Narrower is harder for a server to fault",
        360f,
        10f,
        360f,
    ).visibleIfSetting(categories, GROUP_ROTATE)
    val rotateSpeed = floatSetting(
        "Rotate Speed", "Degrees per tick the head turns when it does", 180f, 5f, 180f,
    ).withTags("RotateSpeed").visibleIfSetting(categories, GROUP_ROTATE) { rotateMode.selected != "Silent" }
    private val preAim = intSetting(
        "Pre Aim",
        "Ticks before the weapon is charged to start turning, so the hit " +
            "goes out the tick it can",
        2,
        0,
        5,
    ).visibleIfSetting(categories, GROUP_ROTATE) { rotateMode.selected == "On Attack" }

    private val timingMode = enumSetting(
        "Timing",
        listOf("Cooldown", "TPS Sync", "Ticks"),
        0,
        "Cooldown waits for the weapon to recharge; TPS Sync waits as long as " +
            "the server's slower clock needs; Ticks hits on a fixed interval. " +
            "Whichever you pick, a sword or axe waits until it is over 90% charged, " +
            "where crits and sweeps start: a weaker swing is mostly wasted",
    ).visibleIfSetting(categories, GROUP_TIMING)
    private val charge = floatSetting(
        "Charge",
        "How charged the weapon must be before a hit (1 is full). A sword or axe " +
            "never goes below 0.9",
        1f,
        0.5f,
        1f,
    ).visibleIfSetting(categories, GROUP_TIMING) { timingMode.value != 2 }
    private val hitTicks = intSetting("Hit Ticks", "Ticks between hits", 10, 1, 20)
        .visibleIfSetting(categories, GROUP_TIMING) { timingMode.value == 2 }
    private val crits = boolSetting(
        "Crits",
        "With Criticals off: hold a charged swing while you rise through a jump " +
            "so it lands as a critical hit on the way down, and drop sprint for " +
            "that hit as vanilla needs. Criticals does this itself when it is on",
        true,
    ).visibleIfSetting(categories, GROUP_TIMING)
    private val critWait = intSetting(
        "Crit Wait",
        "Most ticks a charged swing waits for the fall before it goes anyway",
        12,
        1,
        20,
    ).visibleIfSetting(categories, GROUP_TIMING) { crits.value }

    private val weaponOnly = boolSetting(
        "Weapon Only", "Only attack while holding a sword, axe, mace, trident or spear", false,
    ).visibleIfSetting(categories, GROUP_MISC)
    private val autoWeapon = boolSetting(
        "Auto Weapon",
        "Switch to the hotbar weapon with the most damage a second (damage " +
            "and Sharpness times attack speed) when a target is found, and hold it",
        false,
    ).visibleIfSetting(categories, GROUP_MISC)
    val axeSwap = boolSetting(
        "Axe Swap", "Switch to an axe when the target raises a shield", true,
    ).withTags("AxeSwap").visibleIfSetting(categories, GROUP_MISC)
    private val spearReach = boolSetting(
        "Spear Reach",
        "A target past your weapon's reach but within a spear's (4.5 blocks) " +
            "is jabbed by swapping to a hotbar spear for that one hit: your " +
            "weapon's damage at the spear's reach. Spears with Lunge are " +
            "skipped; set Range to 4.5",
        false,
    ).visibleIfSetting(categories, GROUP_MISC)
    private val pauseUsing = boolSetting(
        "Pause Using", "Hold off while you eat, drink or draw a bow", false,
    ).visibleIfSetting(categories, GROUP_MISC)
    private val pauseMining = boolSetting(
        "Pause Mining", "Hold off while you are breaking a block", true,
    ).visibleIfSetting(categories, GROUP_MISC)
    /** Hold off while the server has stopped ticking. */
    private val pauseOnLag = boolSetting(
        "Pause On Lag",
        "Hold off while the server has stopped ticking, so hits are not spent " +
            "on a frozen world",
        true,
    ).visibleIfSetting(categories, GROUP_MISC)
    /**
     * Hold off for a while after the server moves you back, while you and the
     * server disagree on where you are. 0 never holds.
     */
    private val lagbackPause = intSetting(
        "Lagback Pause",
        "Milliseconds to hold off after the server moves you back, while you and " +
            "it disagree on where you are; 0 never holds",
        350,
        0,
        2000,
    ).visibleIfSetting(categories, GROUP_MISC)
    private val disableOnDeath = boolSetting(
        "Disable On Death", "Switch off when you die", true,
    ).visibleIfSetting(categories, GROUP_MISC)

    private val renderMode = enumSetting(
        "Render",
        RENDER_MODES,
        RENDER_RING,
        "How the target is marked: a sliding ring, a shader glow, or a box",
    ).visibleIfSetting(categories, GROUP_RENDER)
    private val color = colorSetting("Color", default = ModColor(255, 90, 160, 255))
        .visibleIfSetting(categories, GROUP_RENDER) { renderMode.value != RENDER_OFF }
    private val colorMode = enumSetting(
        "Color Mode",
        COLOR_MODES,
        COLOR_GRADIENT,
        "One colour, a gradient into Secondary, or a rainbow",
    ).visibleIfSetting(categories, GROUP_RENDER) { renderMode.value != RENDER_OFF }
    private val secondaryColor = colorSetting("Secondary", default = ModColor(150, 110, 255, 255))
        .visibleIfSetting(categories, GROUP_RENDER) {
            renderMode.value != RENDER_OFF && colorMode.value == COLOR_GRADIENT
        }
    private val ringSpeed = floatSetting(
        "Ring Speed", "Trips up and down the target per second", 0.7f, 0.1f, 3f,
    ).visibleIfSetting(categories, GROUP_RENDER) { renderMode.value == RENDER_RING }
    private val ringRadius = floatSetting(
        "Ring Radius", "Ring size as a share of the target's width", 0.85f, 0.4f, 2f,
    ).visibleIfSetting(categories, GROUP_RENDER) { renderMode.value == RENDER_RING }
    private val ringWidth = floatSetting(
        "Ring Width", "Width of the ring's line, in pixels", 2f, 0.5f, 6f,
    ).visibleIfSetting(categories, GROUP_RENDER) { renderMode.value == RENDER_RING }
    private val trail = floatSetting(
        "Trail", "Height of the fading trail behind the ring, in blocks", 0.45f, 0f, 1.5f,
    ).visibleIfSetting(categories, GROUP_RENDER) { renderMode.value == RENDER_RING }
    private val glowRadius = floatSetting(
        "Glow Radius", "How far the shader glow reaches, in pixels", 10f, 1f, 32f,
    ).visibleIfSetting(categories, GROUP_RENDER) { renderMode.value == RENDER_SHADER }
    private val fillOpacity = intSetting(
        "Fill Opacity", "How strongly the shader tints the target", 50, 0, 255,
    ).visibleIfSetting(categories, GROUP_RENDER) { renderMode.value == RENDER_SHADER }

    private companion object {
        const val GROUP_TARGETS = "Targets"
        const val GROUP_ROTATE = "Rotate"
        const val GROUP_TIMING = "Timing"
        const val GROUP_MISC = "Misc"
        const val GROUP_RENDER = "Render"

        const val MODE_SILENT = "Silent"

        val RENDER_MODES = listOf("Off", "Ring", "Shader", "Box")
        const val RENDER_OFF = 0
        const val RENDER_RING = 1
        const val RENDER_SHADER = 2
        const val RENDER_BOX = 3

        val COLOR_MODES = listOf("Static", "Gradient", "Rainbow")
        const val COLOR_GRADIENT = 1
        const val COLOR_RAINBOW = 2

        const val FADE_SECONDS = 0.18f
        const val RING_SEGMENTS = 48
        const val RING_SIDE_ALPHA = 0.8f
        const val TWO_PI = Math.PI * 2.0

        const val ROTATION_PRIORITY = 10
        const val SLOT_HOLD_TICKS = 10

        const val FOLLOW_RANGE = 1.5f

        /** Seconds without a server tick after which Pause On Lag holds off. */
        const val LAG_PAUSE_SECONDS = 1.5f

        const val SAME_TARGET_LIMIT = 3
        const val PREDICT_TICKS = 1

        /** Share of full charge a sword or axe needs before it is swung. */
        const val CRIT_CHARGE_MIN = 0.9f

        const val BASE_ATTACK_DAMAGE = 1.0
        const val BASE_ATTACK_SPEED = 4.0
    }

    /** The entity drawn on. It fades out before the mark moves to a new target. */
    private var target: LivingEntity? = null

    /** 0 hidden, 1 fully drawn. */
    private var targetProgress = 0f
    private var lastUpdateNanos = 0L

    private val shaderEffect = SilhouetteSettings()

    /** The target the last tick chose. */
    private var lockedTarget: LivingEntity? = null

    private var lastAxeSwapMillis = 0L

    /** Ticks a charged swing has been held for a crit. */
    private var jumpCount = 0

    override fun onEnable() {
        subscribeRender()

        EventBus.register(this, MinecraftStopEvent::class) { event ->
            val minecraft = event.client

            val player = minecraft.player ?: return@register
            val mode = minecraft.gameMode ?: return@register

            if (player.isDeadOrDying) {
                resetState()

                if (disableOnDeath.value) {
                    disable()
                }

                return@register
            }

            val target = selectTarget(
                player,
                TargetFinder.TargetFilter(
                    range = range.value,
                    players = players.value,
                    mobs = hostiles.value,
                    animals = passives.value,
                    fakePlayers = fakePlayers.value,
                    fov = fov.value,
                    sort = TargetFinder.SortMode.entries[priority.value],
                    neutral = neutrals.value,
                    ignoreNamed = ignoreNamed.value,
                    ignoreTamed = ignoreTamed.value,
                    ignoreCreative = ignoreCreative.value,
                    ignoreInvisible = ignoreInvisible.value,
                    wallsRange = wallsRange.value,
                    // Ignore Shields skips blocking players, unless Axe Swap has
                    // an axe to bring the shield down.
                    ignoreBlocking = ignoreShields.value && !(axeSwap.value && findAxeSlot() != -1),
                ),
            )

            if (target == null) {
                resetState()
                return@register
            }

            lockedTarget = target
            LastAttacker.recordAttacker(target)
            swapWeapon(player, target)

            // Whether anything holds the attack off this tick.
            val blocking = (pauseUsing.value && player.isUsingItem) ||
                (pauseMining.value && mode.isDestroying) ||
                isLagbackHolding() ||
                isServerFrozen() ||
                (weaponOnly.value && !isWeapon(player.mainHandItem))

            val rotationYielding = rotateMode.selected != "Free" &&
                RotationManager.shouldYieldTo(this)

            // Let Criticals start its jump ahead of the charged hit.
            if (!blocking && !rotationYielding && inReach(player, target)) {
                val critical =
                    ModuleRegistry.findModuleOfType<Criticals>()
                if (critical != null) {
                    critical.tryJump(player, ticksUntilAttack(player))
                }
            }

            if (!blocking && isCharged(player) && inReach(player, target)) {
                if (tryCritJump(player)) {
                    // Holding the charge for a crit; keep aiming while the jump arcs.
                    aimAt(player, target)
                    return@register
                }

                jumpCount = 0
                aimAt(player, target)
                if (ActionScheduler.isScheduled(this)) return@register

                // The hit goes out through the scheduler and is re-validated when
                // it fires: the target can leave reach or die in between.
                ActionScheduler.schedule(this) {
                    attackIfReady(minecraft, target)
                }

                return@register
            }

            val preAiming = rotateMode.selected == "On Attack" &&
                !blocking &&
                inReach(player, target) &&
                ticksUntilAttack(player) <= preAim.value

            val silent = rotateMode.selected == "Silent" && !blocking

            if (rotateMode.selected != "Lock" && !preAiming && !silent) {
                RotationManager.removeTarget(this)
                return@register
            }

            aimAt(player, target)
        }
    }

    override fun onDisable() {
        resetState()
        ActionScheduler.cancel(this)
    }

    private fun subscribeRender() {
        EventBus.register(this, WorldRenderEvent::class) { event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@register

            val entity = updateTarget() ?: return@register

            // The shader glow is drawn from applyShaderGlow instead.
            if (renderMode.value == RENDER_SHADER) return@register

            val camera = mc.deltaTracker.getGameTimeDeltaPartialTick(true)

            val pos = entity.getPosition(camera)

            when (renderMode.value) {
                RENDER_RING -> event.context.submit { batch -> drawRing(batch, entity, pos) }
                RENDER_BOX -> {
                    val box = entity.boundingBox.move(pos.subtract(entity.position()))

                    val tint = ringColor(0.0)
                    event.context.submit { batch ->
                        BoxRenderer.renderBox(batch, box, tint and 0xFFFFFF, (tint ushr 24) / 255f * targetProgress)
                    }
                }
            }
        }
    }

    /**
     * Fades the mark in on the locked target, or out before moving it to a new
     * one. Returns the entity to draw on, or null while nothing is shown.
     */
    private fun updateTarget(): LivingEntity? {
        val now = System.nanoTime()
        val delta = if (lastUpdateNanos == 0L) 0f else ((now - lastUpdateNanos) / 1e9f).coerceAtMost(0.1f)
        lastUpdateNanos = now

        val wanted = lockedTarget?.takeIf { renderMode.value != RENDER_OFF && it.isAlive }

        if (wanted != null && wanted === target) {
            targetProgress = (targetProgress + delta / FADE_SECONDS).coerceAtMost(1f)
        } else {
            targetProgress -= delta / FADE_SECONDS
            if (targetProgress <= 0f || target?.isAlive != true) {
                target = wanted
                targetProgress = 0f
            }
        }

        return target?.takeIf { targetProgress > 0f }
    }

    /** Whether the module is on and has picked a target. */
    fun hasTarget(): Boolean = this.isEnabled && lockedTarget != null

    /**
     * The opaque tint to draw the marked entity with in shader mode, or null
     * to leave it as it is.
     */
    fun entityTint(entity: Entity): Int? {
        if (!isEnabled || renderMode.value != RENDER_SHADER || entity !== target) return null
        if (targetProgress <= 0f) return null
        return ringColor(0.0) or (0xff shl 24)
    }

    fun applyShaderGlow() {
        if (!isEnabled || renderMode.value != RENDER_SHADER) return

        val ringColor = shaderEffect

        ringColor.pattern = SilhouetteSettings.PatternStyle.FLAT
        ringColor.patternAlpha = (fillOpacity.value / 255f) * targetProgress
        ringColor.thickness = 1.5f
        ringColor.softness = targetProgress
        ringColor.falloff = glowRadius.value
        ringColor.opacity = 0.8f * targetProgress
        ringColor.innerWidth = 4.0f
        ringColor.innerOpacity = 0.5f * targetProgress
        val mode =
            when (colorMode.value) {
                COLOR_GRADIENT -> SilhouetteSettings.ColorMode.WAVE
                COLOR_RAINBOW -> SilhouetteSettings.ColorMode.RAINBOW
                else -> SilhouetteSettings.ColorMode.STATIC
            }
        ringColor.colorMode = mode
        ringColor.primaryColor = secondaryColor.computeColor()
        ringColor.animated = false

        SilhouetteRenderer.renderFromContext(ringColor, RenderEffects.ENTITY_LAYER)
    }

    private fun isLagbackHolding(): Boolean {
        val window = lagbackPause.value
        if (window <= 0) return false
        return System.currentTimeMillis() - CombatLatencyTracker.lastCorrectionTime < window
    }

    private fun isServerFrozen(): Boolean {
        if (!pauseOnLag.value) return false
        if (!TpsTracker.hasTpsSamples()) return false
        return TpsTracker.getTimeSinceLastTick() > LAG_PAUSE_SECONDS
    }

    /** A hotbar axe to break a shield with, or -1 if there is none. */
    private fun findAxeSlot(): Int = HotbarSwitcher.findHotbarSlotWhere { it.`is`(ItemTags.AXES) }

    /**
     * Whether a charged swing should be held back for a crit. Only with Crits
     * on and the Criticals module off, since Criticals does the jump itself.
     */
    private fun shouldWaitForCrit(): Boolean = crits.value && !ModuleRegistry.findModuleOfType<Criticals>()?.isEnabled.let { it == true }

    private fun isFalling(player: Player): Boolean = player.fallDistance > 0.0 && !player.onGround()

    /**
     * Hold a charged swing while rising through a jump so it lands as a crit on
     * the way down. Counts the ticks held so Crit Wait can let it go anyway.
     *
     * Never holds on a ladder, in water, while riding, rooted, gliding, flying,
     * levitating, or while Elytra Boost is driving the player.
     */
    private fun tryCritJump(player: LocalPlayer): Boolean {
        if (!shouldWaitForCrit() || jumpCount >= critWait.value) return false

        if (player.onClimbable() || player.isInWater ||
            player.isPassenger || player.isMobilityRestricted()
        ) {
            return false
        }

        if (player.isFallFlying || player.abilities.flying ||
            player.getEffect(MobEffects.LEVITATION) != null
        ) {
            return false
        }

        if (ModuleRegistry.findModuleOfType<ElytraBoostModule>()?.isBoosting(player) == true) {
            return false
        }

        // Hold while rising through the jump, or on the ground with jump held;
        // once falling, the hit goes out.
        val arcStart = !player.onGround() && player.fallDistance <= 0.0

        if (!arcStart && !player.onGround() ||
            player.onGround() && !mc.options.keyJump.isDown()
        ) {
            return false
        }

        jumpCount++

        return true
    }

    /** Release sprint for the hit: vanilla only crits while not sprinting. */
    private fun stopSprint(player: LocalPlayer) {
        if (!player.isSprinting() || AntiCheatConfig.enabled) return
        player.isSprinting = false
        val accessor = player as LocalPlayerAccessor
        if (!accessor.wasSprinting) return
        player.connection.send(
            ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.STOP_SPRINTING),
        )
        accessor.wasSprinting = false
    }

    /**
     * Ticks until the weapon is charged enough to hit: a cooldown, or the crit
     * charge a sword or axe still has to build before it is worth swinging.
     */
    private fun ticksUntilAttack(player: Player): Int {
        return maxOf(cooldownTicks(player), critTicksLeft(player))
    }

    private fun cooldownTicks(player: Player): Int {
        // Ticks
        if (timingMode.value == 2) {
            return hitTicks.value - (player.tickCount - lastAttackTick)
        }

        val ticker = (player as LivingEntityAccessor).delicateAttackStrengthTicker()

        // TPS Sync stretches the wait by the server's tick rate.
        val sync =
            if (timingMode.value == 1 && TpsTracker.hasTpsSamples()) {
                TpsTracker.getTps().coerceIn(1f, 20f)
            } else {
                20f
            }

        // Round up so a fraction of a tick still counts as waiting.
        val ticks = ((player.currentItemAttackStrengthDelay * charge.value - 0.5f) * 20f / sync) - ticker

        return ceil(ticks).toInt()
    }

    /**
     * Ticks until a sword/axe is past the point where its charge is worth
     * spending. Crits and sweeps need the swing near full, so we wait for it
     * rather than chip away at the target with weak hits.
     */
    private fun critTicksLeft(player: Player): Int {
        if (
            !player.mainHandItem.`is`(ItemTags.SWORDS) &&
            !player.mainHandItem.`is`(ItemTags.AXES)
        ) {
            return 0
        }

        val ticker = (player as LivingEntityAccessor).delicateAttackStrengthTicker()

        val needed = player.currentItemAttackStrengthDelay * CRIT_CHARGE_MIN - 0.5f

        if (ticker > needed) return 0

        return floor(needed - ticker).toInt() + 1
    }

    private fun isCharged(player: Player): Boolean {
        if (critTicksLeft(player) > 0) return false

        return when (timingMode.value) {
            // TPS Sync
            1 -> {
                val ticker = (player as LivingEntityAccessor).delicateAttackStrengthTicker()
                val sync = if (TpsTracker.hasTpsSamples()) TpsTracker.getTps().coerceIn(1f, 20f) else 20f
                val charge = (ticker * sync / 20f + 0.5f) / player.currentItemAttackStrengthDelay
                charge >= this.charge.value
            }

            // Ticks
            2 -> player.tickCount - lastAttackTick >= hitTicks.value
            else -> player.getAttackStrengthScale(0.5f) >= this.charge.value
        }
    }

    private fun resetState() {
        jumpCount = 0
        sameTargetCount = 0
        lockedTarget = null

        HotbarSwitcher.removeRequest(this)
        RotationManager.removeTarget(this)
    }

    /**
     * Consecutive ticks the finder's pick has been attackable. Once it reaches
     * [SAME_TARGET_LIMIT] the held target gives way to it.
     */
    private var sameTargetCount = 0

    /** Far in the past, so Ticks timing lets the first hit through. */
    private var lastAttackTick = -1 shl 30

    /** Every valid target, gathered only when neither the held target nor the pick will do. */
    private val candidates = ArrayList<LivingEntity>()

    /** Ticks ahead that the aim leads both us and the target. */
    private var predictTicks = PREDICT_TICKS
    private val predictedPos = DoubleArray(3)

    /**
     * Pick who to attack this tick.
     *
     * The last target is kept while it is still valid and attackable, until the
     * finder's own pick has been attackable for [SAME_TARGET_LIMIT] ticks in a
     * row. Otherwise the pick is used if it can be hit, and failing that the
     * best other attackable target by the Priority setting.
     */
    private fun selectTarget(player: LocalPlayer, filter: TargetFinder.TargetFilter): LivingEntity? {
        val nearby = TargetFinder.findTarget(filter, lockedTarget, FOLLOW_RANGE) ?: return null
        val reachable = canAcknowledge(player, nearby)

        sameTargetCount = if (reachable) sameTargetCount + 1 else 0

        val current = lockedTarget
        val held = current?.takeIf {
            it !== nearby && it.isAlive &&
                TargetFinder.isValidTarget(it, filter) &&
                canAcknowledge(player, it)
        }

        if (held != null && sameTargetCount < SAME_TARGET_LIMIT) return held

        if (reachable) return nearby

        TargetFinder.collectTargets(filter, candidates)

        val best = candidates
            .filter { it !== nearby && canAcknowledge(player, it) }
            .minByOrNull { targetScore(player, it) }

        return best ?: nearby
    }

    /** In reach and, with Free rotation, passing AttackHelper's aim check. */
    private fun canAcknowledge(player: LocalPlayer, entity: LivingEntity): Boolean =
        inReach(player, entity) &&
            (rotateMode.selected != "Free" || AttackHelper.attack(player, entity))

    /** Lower is better: distance, health or angle off the view, by Priority. */
    private fun targetScore(player: Player, entity: LivingEntity): Double =
        when (priority.value) {
            1 -> (entity.health + entity.absorptionAmount).toDouble()
            2 -> abs(
                Mth.wrapDegrees(player.yRot - RotationMath.getYawBetween(player.x, player.z, entity.x, entity.z)),
            ).toDouble()
            else -> player.distanceToSqr(entity)
        }

    private fun inReach(player: Player, entity: LivingEntity): Boolean {
        // Past Walls Range the target has to be in sight.
        val wall = if (AntiCheatConfig.isLegacyOrExempt()) 0f else wallsRange.value
        if (player.distanceToSqr(entity) > wall * wall &&
            !AttackHelper.isEntityVisible(player, entity)
        ) {
            return false
        }

        val custom = getAttackRange(player)
        if (custom != null && custom.isInRange(player, entity.boundingBox, 0.0)) {
            return true
        }

        // Vanilla Reach asks the interaction-range check the server makes; off,
        // plain distance against Range.
        if (vanillaReach.value) {
            return player.isWithinEntityInteractionRange(entity, 0.0)
        }

        return player.distanceToSqr(entity) <= range.value * range.value
    }

    /**
     * Hotbar slot to jab with a spear instead of the held weapon, else `-1`.
     * Only with Spear Reach on and no spear already in hand, and only when the
     * held weapon cannot reach the target but the hotbar spear can.
     */
    private fun spearSlot(player: LocalPlayer, entity: LivingEntity): Int {
        if (!spearReach.value || player.mainHandItem.has(DataComponents.PIERCING_WEAPON)) return -1
        val reached = AttackHelper.attack(player, entity) &&
            player.isWithinEntityInteractionRange(entity, 0.0)
        if (reached) return -1
        val slot = AttackHelper.findPiercingWeaponSlot(player)
        if (slot < 0) return -1
        val spear = player.inventory.getItem(slot)
        return if (AttackHelper.isInAttackRange(player, spear, entity)) slot else -1
    }

    /**
     * The held weapon's attack range, or with Spear Reach on the hotbar spear's
     * when the held item has none.
     */
    private fun getAttackRange(player: Player): AttackRange? {
        val held = player.mainHandItem.get(DataComponents.ATTACK_RANGE)
        if (held != null) return held

        if (spearReach.value && player is LocalPlayer) {
            val slot = AttackHelper.findPiercingWeaponSlot(player)
            return if (slot < 0) null else player.inventory.getItem(slot).get(DataComponents.ATTACK_RANGE)
        }

        return null
    }

    /**
     * Attack only if still allowed and the target is still in reach. Re-checked
     * when the scheduled hit fires, since either may have changed since.
     */
    private fun attackIfReady(minecraft: Minecraft, target: LivingEntity) {
        // Every mode but Free waits for the head to settle on the target.
        if (rotateMode.selected != "Free" && !RotationManager.isStableFor(this)) return

        val player = minecraft.player ?: return
        if (!target.isAlive) return
        if (isLagbackHolding()) return
        if (!inReach(player, target)) return

        // A jab from beyond the held weapon's reach goes through the spear's slot.
        val spear = spearSlot(player, target)

        if (spear < 0 && !AttackHelper.attack(player, target)) return

        // About to spend the swing on a crit: drop sprint for it.
        if (shouldWaitForCrit() && isFalling(player)) stopSprint(player)

        if (spear >= 0) {
            if (!AttackHelper.attackFromSlot(player, target, spear)) return
        } else if (!AttackHelper.attackEntity(player, target)) {
            return
        }

        lastAttackTick = player.tickCount
        jumpCount = 0

        // On Attack hands the view back once the hit is sent.
        if (rotateMode.selected == "On Attack") RotationManager.removeTarget(this)
    }

    /**
     * Swap to an axe against a raised shield, or with Auto Weapon to the best
     * hotbar weapon.
     */
    private fun swapWeapon(player: Player, target: LivingEntity) {
        if (axeSwap.value && target is Player && target.isBlocking) {
            val now = System.currentTimeMillis()
            if (now - lastAxeSwapMillis <= 150) return

            val axe = findAxeSlot()
            if (axe != -1) {
                HotbarSwitcher.requestSlot(this, axe, SLOT_HOLD_TICKS)
                lastAxeSwapMillis = now
                return
            }
        }

        if (!autoWeapon.value) {
            HotbarSwitcher.removeRequest(this)
            return
        }

        val best = bestWeaponSlot(player)
        if (best == -1) {
            HotbarSwitcher.removeRequest(this)
            return
        }
        HotbarSwitcher.requestSlot(this, best, SLOT_HOLD_TICKS)
    }

    /**
     * Best hotbar weapon by damage a second: attribute damage plus Sharpness,
     * times attack speed.
     */
    private fun bestWeaponSlot(player: Player): Int {
        var bestSlot = -1
        var bestScore = 0.0
        for (slot in 0..8) {
            val stack = player.inventory.getItem(slot)
            if (!isWeapon(stack)) continue
            val score = weaponDamage(player, stack)
            if (score > bestScore) {
                bestScore = score
                bestSlot = slot
            }
        }
        return bestSlot
    }

    private fun weaponDamage(player: Player, stack: ItemStack): Double {
        val modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS) ?: return 0.0
        val damage =
            modifiers.compute(Attributes.ATTACK_DAMAGE, BASE_ATTACK_DAMAGE, EquipmentSlot.MAINHAND) +
                sharpnessBonus(player, stack)
        val speed = modifiers.compute(Attributes.ATTACK_SPEED, BASE_ATTACK_SPEED, EquipmentSlot.MAINHAND)
        return damage * speed
    }

    private fun sharpnessBonus(player: Player, stack: ItemStack): Double {
        val enchantment =
            player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.SHARPNESS)
                .orElse(null) ?: return 0.0
        val level = EnchantmentHelper.getItemEnchantmentLevel(enchantment, stack)
        return if (level > 0) 0.5 * level + 0.5 else 0.0
    }

    private fun isWeapon(stack: ItemStack): Boolean =
        stack.`is`(ItemTags.SWORDS) ||
            stack.`is`(ItemTags.AXES) ||
            stack.`is`(ItemTags.SPEARS) ||
            stack.`is`(Items.MACE) ||
            stack.`is`(Items.TRIDENT)

    private fun aimAt(player: Player, entity: LivingEntity) {
        val mode = rotateMode.selected
        if (mode == "Free") {
            RotationManager.removeTarget(this)
            return
        }

        // Lead both our eye and the target by predictTicks, so a moving target
        // is not trailed.
        val eye = player.position().add(player.deltaMovement.scale(predictTicks.toDouble()))
            .add(0.0, player.eyeHeight.toDouble(), 0.0)

        MotionPredictor.predict(entity, predictTicks, predictedPos)

        // Aim at the middle of the target's hitbox.
        val (yaw, pitch) = RotationMath.getAngleTo(
            eye,
            net.minecraft.world.phys.Vec3(
                predictedPos[0],
                predictedPos[1] + entity.bbHeight / 2.0,
                predictedPos[2],
            ),
        )

        val silent = mode == MODE_SILENT

        RotationManager.updateTarget(
            module = this,
            yaw = yaw,
            pitch = pitch,
            priority = ROTATION_PRIORITY,
            // Silent rotation is instant: only the server's view turns.
            turnSpeed = if (silent) 180f else rotateSpeed.value,
            silent = silent,
            allowJump = mode == "On Attack",
        )
    }

    /**
     * The mark's colour at a point along the ring (`progress` in turns): the
     * primary colour, a wave into Secondary, or a rainbow, with the primary
     * colour's alpha.
     */
    private fun ringColor(progress: Double): Int {
        val base = color.computeColor()

        val rgb =
            when (colorMode.value) {
                COLOR_GRADIENT -> {
                    val blend = (0.5 - 0.5 * cos(progress * TWO_PI)).toFloat()
                    val second = secondaryColor.computeColor()

                    ((base.red + (second.red - base.red) * blend).toInt() shl 16) or
                        ((base.green + (second.green - base.green) * blend).toInt() shl 8) or
                        (base.blue + (second.blue - base.blue) * blend).toInt()
                }

                COLOR_RAINBOW -> {
                    java.awt.Color.HSBtoRGB((progress % 1.0).toFloat(), 0.6f, 1f) and 0xFFFFFF
                }

                else -> base.rgb
            }

        return (base.alpha shl 24) or rgb
    }

    /**
     * A ring sliding up and down the target, with a fading trail hanging behind
     * it and colours that turn round it over time.
     */
    private fun drawRing(garden: dev.delicate.render.GeometryBuilder, entity: LivingEntity, pos: net.minecraft.world.phys.Vec3) {
        val now = System.nanoTime() / 1e9

        val height = entity.bbHeight.toDouble()
        val radius = entity.bbWidth.toDouble() * ringRadius.value

        // 0 at the feet, 1 at the top: `(1 - cos(t)) / 2` eases at each end.
        val phase = now * ringSpeed.value * PI
        val bob = pos.y + height * (0.5 - 0.5 * cos(phase))

        // Which way the ring is moving decides which side the trail hangs on,
        // so it trails behind.
        val rising = Math.sin(phase) >= 0
        val direction = if (rising) -1.0 else 1.0
        val length = trail.value * (0.35 + 0.65 * Math.abs(Math.sin(phase)))
        val lowBob = bob + direction * length

        val fade = targetProgress

        for (i in 0 until RING_SEGMENTS) {
            val fromAngle = i * TWO_PI / RING_SEGMENTS
            val toAngle = (i + 1) * TWO_PI / RING_SEGMENTS

            val x1 = pos.x + cos(fromAngle) * radius
            val z1 = pos.z + sin(fromAngle) * radius
            val x2 = pos.x + cos(toAngle) * radius
            val z2 = pos.z + sin(toAngle) * radius

            // Each end of a segment takes the colour at its own angle, so the
            // gradient runs round the ring and turns with time.
            val color1 = ShapeRenderer.withAlphaScaled(ringColor(fromAngle / TWO_PI + now * 0.15), fade)
            val color2 = ShapeRenderer.withAlphaScaled(ringColor(toAngle / TWO_PI + now * 0.15), fade)

            // The trail: drawn at the ring, fading to nothing at its far edge.
            if (length > 0.01) {
                garden.quad(
                    x1, bob, z1, ShapeRenderer.withAlphaScaled(color1, RING_SIDE_ALPHA),
                    x2, bob, z2, ShapeRenderer.withAlphaScaled(color2, RING_SIDE_ALPHA),
                    x2, lowBob, z2, color2 and 0xFFFFFF,
                    x1, lowBob, z1, color1 and 0xFFFFFF,
                )
            }

            garden.coloredLine(
                x1, bob, z1, color1,
                x2, bob, z2, color2,
                ringWidth.value,
            )
        }
    }

}
