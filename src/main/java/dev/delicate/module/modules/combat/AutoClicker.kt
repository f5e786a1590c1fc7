package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.mixin.accessor.MinecraftClientAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.Stopwatch
import net.minecraft.client.Minecraft
import net.minecraft.world.phys.HitResult
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Holds down the attack or use key at a chosen click speed.
 *
 * Clicks are injected through the minecraft accessor mixin rather than by pressing the key.
 * The cadence is a millisecond interval, so 20 clicks a second is a 50 millisecond interval here.
 */
class AutoClicker : Module(
    "AutoClicker",
    "Holds down a click at a chosen rate",
    ModuleCategory.COMBAT,
    0,
) {
    private val mode = enumSetting("Mode", listOf("Attack", "Use", "Both"), default = 0, description = "Which button to repeat")

    private val minCps = intSetting("Min CPS", "Slowest clicks per second", 8, 1, 20)
    private val maxCps = intSetting("Max CPS", "Fastest clicks per second", 12, 1, 20)

    private val whileHeld = boolSetting("While Held", "Only click while you are holding the button yourself", true)

    // Only shown while attack clicks are repeated.
    private val skipBlocks = boolSetting("Skip Blocks", "Leave mining alone: repeated clicks restart the break", true)
        .visibleIf { mode.value != 1 }
    private val requireTarget = boolSetting("Require Target", "Only click when the crosshair is on something", false)

    private val attackTimer = Stopwatch()
    private val useTimer = Stopwatch()
    private var attackDelay = 0L
    private var useDelay = 0L

    override fun onEnable() {
        attackTimer.reset()
        useTimer.reset()
        attackDelay = nextDelay()
        useDelay = nextDelay()

        EventBus.register(this, MinecraftTickEvent::class, 0) { event ->
            val client = event.client
            if (client.player == null || client.gui.screen() != null) return@register
            if (mode.value != 1) clickAttack(client)
            if (mode.value != 0) clickUse(client)
        }
    }

    private fun clickAttack(client: Minecraft) {
        if (whileHeld.value && !client.options.keyAttack.isDown) return
        val hit = client.hitResult
        if (requireTarget.value && (hit == null || hit.type == HitResult.Type.MISS)) return
        if (skipBlocks.value && hit != null && hit.type == HitResult.Type.BLOCK) return
        if (!attackTimer.hasElapsed(attackDelay)) return

        attackTimer.reset()
        attackDelay = nextDelay()
        (client as MinecraftClientAccessor).delicateStartAttack()
    }

    private fun clickUse(client: Minecraft) {
        if (whileHeld.value && !client.options.keyUse.isDown) return
        val hit = client.hitResult
        if (requireTarget.value && (hit == null || hit.type == HitResult.Type.MISS)) return
        if (!useTimer.hasElapsed(useDelay)) return

        useTimer.reset()
        useDelay = nextDelay()
        (client as MinecraftClientAccessor).delicateStartUseItem()
    }

    // Draws a fresh interval, in milliseconds, from a rate between the two settings.
    private fun nextDelay(): Long {
        val low = min(minCps.value, maxCps.value)
        val high = max(minCps.value, maxCps.value)
        val cps = if (low == high) low else Random.nextInt(low, high + 1)
        return 1000L / cps
    }
}
