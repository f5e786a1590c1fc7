package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.FireworkBoostHelper
import dev.delicate.mixin.accessor.FireworkRocketAccessor

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.projectile.FireworkRocketEntity
import net.minecraft.world.item.Items

import kotlin.math.max

class FireworksModule : Module(
    name = "Fireworks",
    description = "Keeps rockets from being wasted, launches the glider with one, and keeps one going while you glide",
    category = ModuleCategory.MOVEMENT
) {

    private val antiWaste = boolSetting(
        name = "Anti Waste",
        description = "While gliding, right-clicking a block with a rocket fires it as a boost instead of setting it off from the block",
        defaultValue = true
    )

    private val oneAtATime = boolSetting(
        name = "One At A Time",
        description = "While gliding, ignore a rocket you use while the last one is still boosting you",
        defaultValue = true
    )

    private val fastLaunch = boolSetting(
        name = "Fast Launch",
        description = "Use a rocket in mid-air with an elytra on and the glider opens first, then the rocket fires",
        defaultValue = true
    )

    private val autoLaunch = boolSetting(
        name = "Auto Launch",
        description = "While you glide by hand, fire the next rocket when the last one burns out. ElytraFly fires its own",
        defaultValue = false
    )

    private val launchDelay = floatSetting(
        name = "Launch Delay",
        description = "Seconds to coast between rockets. 0 fires as one ends",
        defaultValue = 0.0f,
        min = 0.0f,
        max = 10.0f
    ).visibleIf { autoLaunch.value }

    private val onlyFirst = boolSetting(
        name = "Only First",
        description = "Fire one rocket per takeoff, then glide on your own",
        defaultValue = false
    ).visibleIf { autoLaunch.value }

    // Hand of a mid-air rocket use, fired once the glider opens
    private val rocketTracker = FireworkBoostHelper.BoostTrigger()
    private var pendingHand: InteractionHand? = null
    private var ticksSinceLaunch = 0

    // Keeps time between auto launches
    private var lastAutoLaunchTime = 0L
    private var launchedThisTakeoff = false

    override fun onEnable() {
        resetState()
        EventBus.register<MovementInputEvent>(this) { onMotionEvent(it) }
        EventBus.register<MinecraftUpdateEvent>(this) { onTickEvent(it) }
    }

    override fun onDisable() {
        resetState()
    }

    private fun resetState() {
        rocketTracker.disarm()
        pendingHand = null
        lastAutoLaunchTime = 0L
        launchedThisTakeoff = false
    }

    private fun handleRocketLaunch(player: LocalPlayer) {
        val hand = pendingHand ?: return
        if (player.isFallFlying) {
            // The glider opened, so the firework takes the boost
            pendingHand = null
            if (player.getItemInHand(hand).`is`(Items.FIREWORK_ROCKET)) {
                mc.gameMode?.useItem(player, hand)
            }
            return
        }

        ticksSinceLaunch++
        if (ticksSinceLaunch > maxGlideTicks || player.onGround()) {
            // The glider never opened, so drop the stored hand
            pendingHand = null
            rocketTracker.disarm()
        }
    }

    private fun tryAutoLaunch(player: LocalPlayer) {
        if (!player.isFallFlying) {
            launchedThisTakeoff = false
            lastAutoLaunchTime = 0L
            return
        }

        if (!autoLaunch.value) return
        val elytra = ModuleRegistry.findModuleOfType<ElytraBoostModule>()
        if (elytra?.isEnabled == true) return

        val now = System.currentTimeMillis()
        if (hasRocketNearby(player)) {
            // A rocket is still boosting, so the delay starts over
            lastAutoLaunchTime = now
            return
        }
        if (onlyFirst.value && launchedThisTakeoff) return

        val delay = max((launchDelay.value * msPerSecond).toLong(), minLaunchGapMs)
        if (lastAutoLaunchTime != 0L && now - lastAutoLaunchTime < delay) return

        if (FireworkBoostHelper.tryBoost(player, true, true)) {
            launchedThisTakeoff = true
            lastAutoLaunchTime = now
        }
    }

    /**
     * Whether Anti Waste applies to the rocket in [hand] while gliding.
     */
    fun shouldSkipRocketUse(player: LocalPlayer, hand: InteractionHand): Boolean =
        isEnabled &&
            antiWaste.value &&
            player.isFallFlying &&
            player.getItemInHand(hand).`is`(Items.FIREWORK_ROCKET)

    /**
     * @return true when fast launch takes over the use or the rocket should be ignored.
     */
    fun onRocketUse(player: LocalPlayer, hand: InteractionHand): Boolean {
        if (!isEnabled || !player.getItemInHand(hand).`is`(Items.FIREWORK_ROCKET)) return false

        // A mid-air rocket opens the glider, the rocket fires once it is open
        if (fastLaunch.value &&
            !player.isFallFlying &&
            !player.onGround() &&
            FireworkBoostHelper.canGlide(player) &&
            FireworkBoostHelper.canStartFlying(player)
        ) {
            pendingHand = hand
            ticksSinceLaunch = 0
            rocketTracker.arm()
            return true
        }

        return oneAtATime.value && player.isFallFlying && hasRocketNearby(player)
    }

    private fun hasRocketNearby(player: LocalPlayer): Boolean =
        player.level()
            .getEntitiesOfClass(FireworkRocketEntity::class.java, player.boundingBox.inflate(rocketSearchRadius))
            .any { it.isAlive && (it as FireworkRocketAccessor).attachedToEntity === player }

    private fun onMotionEvent(event: MovementInputEvent) {
        val player = mc.player ?: return
        rocketTracker.onUseEvent(event, player)
    }

    private fun onTickEvent(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        handleRocketLaunch(player)
        tryAutoLaunch(player)
    }

    private companion object {
        const val rocketSearchRadius: Double = 3.0
        const val maxGlideTicks: Int = 10
        const val minLaunchGapMs: Long = 500
        const val msPerSecond: Float = 1000f
    }
}
