package dev.delicate.module.modules.movement

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PreTickEvent
import dev.delicate.mixin.accessor.FireworkRocketAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.player.ElytraHelper

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.projectile.FireworkRocketEntity
import net.minecraft.world.item.Items
import kotlin.math.max

/**
 * Rocket handling while gliding. [Anti Waste] stops right-clicking a block from setting a rocket off
 * instead of using it. [One At A Time] ignores a rocket used while another is still boosting you, so
 * mashing the key can neither waste rockets nor stack boosts. [Fast Launch] lets you use a rocket in
 * mid-air with an elytra on and fires it once the glider opens.
 *
 * [Auto Launch] keeps a handheld glider going by firing the next rocket as the last one burns out.
 * With ElytraFly on, this stands down.
 */
class Fireworks : Module(
    "Fireworks",
    "Keeps rockets from being wasted, launches the glider with one, and keeps one going while you glide",
    Category.MOVEMENT
) {
    private val antiWaste = bool(
        "Anti Waste",
        "While gliding, right-clicking a block with a rocket fires it as a boost instead of setting it off from the block",
        true
    )
    private val oneAtATime = bool(
        "One At A Time",
        "While gliding, ignore a rocket you use while the last one is still boosting you",
        true
    )
    private val fastLaunch = bool(
        "Fast Launch",
        "Use a rocket in mid-air with an elytra on and the glider opens first, then the rocket fires",
        true
    )
    private val autoLaunch = bool(
        "Auto Launch",
        "While you glide by hand, fire the next rocket when the last one burns out. ElytraFly fires its own",
        false
    )

    private val launchDelay = float("Launch Delay", "Seconds to coast between rockets. 0 fires as one ends", 0f, 0f, 10f)
        .visibleWhen { autoLaunch.value }

    private val onlyFirst = bool("Only First", "Fire one rocket per takeoff, then glide on your own", false)
        .visibleWhen { autoLaunch.value }

    /** Opens the glider for Fast Launch. */
    private val takeoff = ElytraHelper.Takeoff()
    /** The rocket hand waiting for the glider to open before it fires. */
    private var pendingHand: InteractionHand? = null
    private var pendingTicks = 0
    /** When the current boost was last known to be live. Drives the Launch Delay wait. */
    private var boostedAt = 0L
    private var launchedThisFlight = false

    override fun onEnable() {
        reset()
        onEvent<MovementInputEvent> { event ->
            mc.player?.let { takeoff.onInput(event, it) }
        }
        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            tickLaunch(player)
            tickAuto(player)
        }
    }

    override fun onDisable() = reset()

    private fun reset() {
        takeoff.cancel()
        pendingHand = null
        boostedAt = 0L
        launchedThisFlight = false
    }

    /** When Fast Launch deployed the glider, fire the rocket once it is actually open. */
    private fun tickLaunch(player: LocalPlayer) {
        val hand = pendingHand ?: return

        if (player.isFallFlying) {
            pendingHand = null
            if (!player.getItemInHand(hand).`is`(Items.FIREWORK_ROCKET)) return
            mc.gameMode?.useItem(player, hand)
            return
        }

        // Give the open a window of ticks to land. Stop trying once it is clearly not happening.
        pendingTicks++
        if (pendingTicks > LAUNCH_TIMEOUT_TICKS || player.onGround()) {
            pendingHand = null
            takeoff.cancel()
        }
    }

    /**
     * Keep a handheld glider boosted: once no rocket of ours is attached and the wait since the last
     * boost has passed, fire the next one.
     */
    private fun tickAuto(player: LocalPlayer) {
        if (!player.isFallFlying) {
            launchedThisFlight = false
            boostedAt = 0L
            return
        }
        if (!autoLaunch.value || ModuleManager.getModule(ElytraFly::class.java)?.enabled == true) return

        val now = System.currentTimeMillis()
        if (boosted(player)) {
            boostedAt = now
            return
        }

        if (onlyFirst.value && launchedThisFlight) return
        // Wait at least the spawn grace after the last boost, since a new boost takes a moment to show up.
        val delay = max(((launchDelay.value * MILLIS).toLong()), SPAWN_GRACE_MS)
        if (boostedAt != 0L && now - boostedAt < delay) return

        if (ElytraHelper.useRocket(player, true, true)) {
            launchedThisFlight = true
            boostedAt = now
        }
    }

    /**
     * True when [hand] is a rocket Anti Waste should deliver as a use instead of a block interaction.
     */
    fun skipsBlock(player: LocalPlayer, hand: InteractionHand): Boolean =
        enabled && antiWaste.value && player.isFallFlying && player.getItemInHand(hand).`is`(Items.FIREWORK_ROCKET)

    /**
     * True when [hand]'s rocket use should be swallowed: either Fast Launch is opening the glider first
     * and will fire the rocket once it is open, or One At A Time sees a boost still running.
     */
    fun holdsBack(player: LocalPlayer, hand: InteractionHand): Boolean {
        if (!this.enabled || !player.getItemInHand(hand).`is`(Items.FIREWORK_ROCKET)) return false

        if (fastLaunch.value && !player.isFallFlying && !player.onGround() &&
            ElytraHelper.isWearing(player) && ElytraHelper.canDeploy(player)
        ) {
            pendingHand = hand
            pendingTicks = 0
            takeoff.request()
            return true
        }

        if (oneAtATime.value && player.isFallFlying) return boosted(player)
        return false
    }

    /** A rocket of ours is still attached to [player]. */
    private fun boosted(player: LocalPlayer): Boolean =
        player.level()
            .getEntitiesOfClass(FireworkRocketEntity::class.java, player.boundingBox.inflate(ROCKET_SEARCH))
            .any { it.isAlive && (it as FireworkRocketAccessor).attachedToEntity == player }

    private companion object {
        /** How many ticks to wait for the elytra to open before giving up on [fastLaunch]'s rocket. */
        const val LAUNCH_TIMEOUT_TICKS = 10

        /** How far out to look for our own attached rocket while deciding whether to hold back another. */
        const val ROCKET_SEARCH = 3.0

        /**
         * The shortest gap [autoLaunch] leaves after a rocket goes up. A boost takes a few ticks to show
         * up in [boosted].
         */
        const val SPAWN_GRACE_MS = 500L
        const val MILLIS = 1000.0f
    }
}
