package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.mixin.accessor.FishingHookAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import kotlin.random.Random
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.projectile.FishingHook
import net.minecraft.world.item.FishingRodItem

class AutoFish : Module(
    name = "AutoFish",
    description = "Legit automatic fishing, with the rod in either hand",
    category = ModuleCategory.PLAYER
) {
    private val castTimer = Stopwatch()
    private var biteWaitStart: Long = 0L
    private var waitingForBite = false
    private var lastCastTime: Long = 0L
    private var nextCastDelay: Long = 0L
    private var nextReactDelay: Long = 0L

    val recastMinSetting = intSetting("Recast Min", "Shortest wait before casting again, in ms", 800, 200, 5000)
    val recastMaxSetting = intSetting("Recast Max", "Longest wait before casting again, in ms", 1400, 400, 6000)
    val reactMinSetting = intSetting("React Min", "Shortest wait before reeling in a bite, in ms", 150, 50, 500)
    val reactMaxSetting = intSetting("React Max", "Longest wait before reeling in a bite, in ms", 300, 100, 800)

    override fun onEnable() {
        nextCastDelay = randomBetween(recastMinSetting.value, recastMaxSetting.value)
        nextReactDelay = randomBetween(reactMinSetting.value, reactMaxSetting.value)
        onEvent<MinecraftUpdateEvent> { event ->
            val player = mc.player ?: return@onEvent
            val rodHand = when {
                player.mainHandItem.item is FishingRodItem -> InteractionHand.MAIN_HAND
                player.offhandItem.item is FishingRodItem -> InteractionHand.OFF_HAND
                else -> return@onEvent
            }

            val hook = player.fishing
            if (hook == null) {
                if (castTimer.hasElapsed(nextCastDelay)) {
                    mc.gameMode?.useItem(player, rodHand)
                    castTimer.reset()
                    nextCastDelay = randomBetween(recastMinSetting.value, recastMaxSetting.value)
                    lastCastTime = System.currentTimeMillis()
                }
                waitingForBite = false
                return@onEvent
            }

            if (System.currentTimeMillis() - lastCastTime < 400L) return@onEvent

            if (!waitingForBite && isBiting(hook)) {
                biteWaitStart = System.currentTimeMillis()
                nextReactDelay = randomBetween(reactMinSetting.value, reactMaxSetting.value)
                waitingForBite = true
            }

            if (waitingForBite && System.currentTimeMillis() - biteWaitStart >= nextReactDelay) {
                mc.gameMode?.useItem(player, rodHand)
                castTimer.reset()
                nextCastDelay = randomBetween(recastMinSetting.value, recastMaxSetting.value)
                waitingForBite = false
            }
        }
    }

    private fun isBiting(hook: FishingHook): Boolean {
        return (hook as FishingHookAccessor).delicateBiting()
    }

    private fun randomBetween(min: Int, max: Int): Long {
        val lo = minOf(min, max).toLong()
        val hi = maxOf(min, max).toLong()
        return Random.nextLong(lo, hi + 1)
    }
}
