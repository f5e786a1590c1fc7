/*
 * On each client update, while the helper reports the player can glide, this checks elytra
 * durability, arms a takeoff when not yet fall-flying, and fires a rocket when flight is too slow
 * or too low. The takeoff itself happens in the movement-input handler, which shares the
 * BoostTrigger's armed state with the update handler. Timestamps throttle takeoffs and rockets,
 * and a counter of rockets fired is reported when the module is disabled. resetState clears all of
 * this on enable, on disable and on any handled game event.
 */
package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.withTags
import dev.delicate.util.player.FireworkBoostHelper
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.Component
import net.minecraft.world.effect.MobEffects
import kotlin.math.sqrt

/**
 * Starts elytra gliding automatically once airborne and fires rockets when
 * horizontal speed or altitude drops too low. Can disable itself before the
 * elytra breaks.
 */
class ElytraBoost : Module(
    name = "ElytraBoost",
    description = "Automatic elytra takeoff and firework boosts, without faking any movement",
    category = ModuleCategory.MOVEMENT,
    0,
) {
    companion object {
        /**
         * Takeoff is armed at most once every 250 ms, so no more than four times a second.
         */
        private const val TAKEOFF_INTERVAL_MS = 250L
    }

    val autoTakeoff =
        boolSetting(
            "Auto Takeoff",
            "Start gliding automatically once airborne with an elytra",
            true,
        )
    val autoRocket = boolSetting("Auto Rocket", "Use fireworks to keep your speed up", true)
    val minSpeed =
        floatSetting(
            "Min Speed",
            "Boost when horizontal speed drops below this (blocks/tick)",
            1.0f,
            0.1f,
            3.0f,
        )
    val altitudeFloor =
        intSetting("Altitude Floor", "Always boost below this Y (0 = off)", 0, 0, 320)
    val rocketDelay = intSetting("Rocket Delay", "Minimum ms between rockets", 1500, 250, 8000)
    val preferOffhand = boolSetting("Prefer Offhand", "Use a rocket from the offhand when there is one", true)
    val silent =
        boolSetting(
            "Silent",
            "Swap slots by packet only when using a hotbar rocket",
            true,
        )
    val guard = boolSetting("Guard", "Stop when the elytra is nearly broken", true)
    val guardAt =
        intSetting(
            "Guard At",
            "Durability remaining to bail out at",
            10,
            1,
            100,
        ).withTags("GuardAt")
    val warnEmpty = boolSetting("Warn Empty", "Tell you when you run out of rockets", true)

    /**
     * Starting at 0 makes the first delay check pass at once, because now minus 0 is far above any
     * rocketDelay.
     */
    private var lastRocketTime = 0L
    private var lastTakeoffTime = 0L
    private var rocketsUsed = 0
    /**
     * Keeps the out-of-fireworks message to one per run of failures; a successful rocket clears
     * it.
     */
    private var warnedEmpty = false
    private val elytraHelper = FireworkBoostHelper.BoostTrigger()

    override fun onEnable() {
        resetState()

        onEvent<MovementInputEvent> { event ->
            val player = mc.player ?: return@onEvent
            elytraHelper.onUseEvent(event, player)
        }

        onEvent<MinecraftUpdateEvent> { event ->
            val player = event.client.player ?: return@onEvent
            if (!FireworkBoostHelper.canGlide(player)) return@onEvent

            // The guard runs before takeoff and boost, so with guardAt at 10 an elytra with 10 or
            // less durability left disables the module instead of flying on.
            if (guard.value &&
                FireworkBoostHelper.getDurabilityLeft(player) <= guardAt.value
            ) {
                mc.player?.sendSystemMessage(Component.literal("ElytraBoost: elytra nearly broken, disabling"))
                disable()
                return@onEvent
            }

            if (!player.isFallFlying) {
                if (autoTakeoff.value) tryTakeoff(player)
                return@onEvent
            }
            if (autoRocket.value) tryBoost(player)
        }
    }

    private fun tryTakeoff(player: LocalPlayer) {
        if (!FireworkBoostHelper.canStartFlying(player)) return
        if (player.hasEffect(MobEffects.LEVITATION)) return
        val now = System.currentTimeMillis()
        // Example: an attempt at 1000 ms blocks further attempts until 1250 ms.
        if (now - lastTakeoffTime < TAKEOFF_INTERVAL_MS) return
        lastTakeoffTime = now

        // the helper performs the takeoff from the next movement input event
        elytraHelper.arm()
    }

    private fun tryBoost(player: LocalPlayer) {
        val now = System.currentTimeMillis()
        // With the default delay of 1500, a rocket at 1000 ms blocks the next until 2500 ms.
        if (now - lastRocketTime < rocketDelay.value) return
        if (!needsBoost(player)) return
        // A failed boost leaves lastRocketTime unchanged, so the next update tries again without
        // waiting.
        if (!FireworkBoostHelper.tryBoost(player, preferOffhand.value, silent.value)) {
            if (warnEmpty.value && !warnedEmpty) {
                warnedEmpty = true
                player.sendOverlayMessage(Component.literal("ElytraBoost: out of fireworks"))
            }
            return
        }
        warnedEmpty = false
        lastRocketTime = now
        rocketsUsed++
    }

    private fun needsBoost(player: LocalPlayer): Boolean {
        // A floor of 0 turns this check off; with a floor of 64 and Y at 60, a rocket fires
        // whatever the speed.
        if (altitudeFloor.value > 0 && player.y < altitudeFloor.value) return true
        val deltaMovement = player.deltaMovement
        // Only horizontal speed counts: x 0.6 and z 0.8 give 1.0, which is not below the default
        // 1.0, so no rocket.
        val speed = sqrt(deltaMovement.x * deltaMovement.x + deltaMovement.z * deltaMovement.z)
        return speed < minSpeed.value.toFloat()
    }

    private fun resetState() {
        lastRocketTime = 0L
        lastTakeoffTime = 0L
        rocketsUsed = 0
        warnedEmpty = false
        elytraHelper.disarm()
    }

    override fun onDisable() {
        // The count covers only rockets fired since the last reset.
        if (rocketsUsed > 0) {
            mc.player?.sendOverlayMessage(Component.literal("ElytraBoost: used $rocketsUsed rockets"))
        }
        resetState()
    }

    override fun handleEvent(event: GameEventType) {
        // Every event that reaches this handler also disarms any pending takeoff.
        resetState()
    }
}
