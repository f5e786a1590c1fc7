package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.TwoB2tChatGuard
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.HotbarSwitcher
import kotlin.random.Random

/**
 * Stops a plugin server kicking you for being idle.
 */
class AntiAfk : Module(
    "AntiAFK",
    "Swings, sneaks, jumps or turns now and then so the server does not kick you as idle",
    ModuleCategory.MISC,
) {

    private val interval = intSetting("Interval", "Seconds between actions", 20, 2, 300)

    private val randomDelay =
        intSetting("Random", "Up to this many extra seconds, so actions are not evenly spaced", 5, 0, 60)

    private val onlyWhenIdle =
        boolSetting("Only When Idle", "Wait until you have not touched the keys for a while", true)

    private val idleTime = intSetting("Idle Time", "Seconds without input before acting", 30, 5, 600)
        .visibleIf { this@AntiAfk.onlyWhenIdle.value }

    private val swing = boolSetting("Swing", "Swing your hand", true)

    private val sneak = boolSetting("Sneak", "Tap sneak", true)

    private val jump = boolSetting("Jump", "Jump once", false)

    private val walk = boolSetting("Walk", "Step forward and back", false)

    private val hotbar = boolSetting("Hotbar", "Scroll to the next slot and back", false)

    private val rotate = boolSetting("Rotate", "Turn your head a little, for plugins that watch it", false)

    private val message = boolSetting("Message", "Say something in chat", false)

    private val text = textSetting("Text", "What to say; a leading / sends it as a command", "/ping", 128)
        .visibleIf { this@AntiAfk.message.value }

    private val on2b2t = boolSetting(
        "On 2b2t",
        "Send the message on 2b2t too, whose rules can mute or ban an account for automated chat",
        false,
    ).visibleIf { this@AntiAfk.message.value }

    private val pauseInScreens = boolSetting(
        "Pause In Screens",
        "Do nothing while a screen is open",
        true,
    )

    private var lastInputMillis = 0L

    private var nextActionMillis = 0L

    private var sneakTicks = 0

    private var jumpTicks = 0

    private var walkTicks = 0

    private var hotbarReturnSlot = -1

    private var hotbarReturnTick = 0

    override fun onEnable() {
        val now = System.currentTimeMillis()
        lastInputMillis = now
        nextActionMillis = now + interval.value * 1000L
        EventBus.register(this, MovementInputEvent::class) { handleInput(it) }
        EventBus.register(this, MinecraftUpdateEvent::class) { handleTick(it) }
    }

    override fun onDisable() {
        sneakTicks = 0
        jumpTicks = 0
        walkTicks = 0
        hotbarReturnSlot = -1
    }

    private fun handleInput(movement: MovementInputEvent) {
        // Its own ticks must not reset the idle timer, or it would never act.
        if (sneakTicks <= 0 && jumpTicks <= 0 && walkTicks <= 0) {
            if (movement.hasMovement() || movement.isJumping || movement.isSneaking) {
                lastInputMillis = System.currentTimeMillis()
            }
        }

        if (sneakTicks > 0) {
            movement.isSneaking = true
            sneakTicks--
        }
        if (jumpTicks > 0) {
            movement.isJumping = true
            jumpTicks--
        }
        if (walkTicks > 0) {
            // Forward for the first half of the step, back for the second.
            movement.moveForward = if (walkTicks > WALK_STEP_TICKS / 2) 1f else -1f
            walkTicks--
        }
    }

    private fun handleTick(event: MinecraftUpdateEvent) {
        val client = event.client
        val player = client.player ?: return
        val now = System.currentTimeMillis()

        if (hotbarReturnSlot != -1 && player.tickCount >= hotbarReturnTick) {
            HotbarSwitcher.selectSlot(hotbarReturnSlot)
            hotbarReturnSlot = -1
        }

        if (client.options.keyAttack.isDown || client.options.keyUse.isDown) {
            lastInputMillis = now
        }

        if (pauseInScreens.value && client.gui.screen() != null) {
            return
        }
        if (player.isDeadOrDying || player.isSleeping) return

        if (onlyWhenIdle.value && now - lastInputMillis < idleTime.value * 1000L) return
        if (now < nextActionMillis) return

        performActions(player)

        val random = if (randomDelay.value > 0) {
            Random.nextLong(randomDelay.value * 1000L + 1L)
        } else 0L
        nextActionMillis = now + interval.value * 1000L + random
    }

    private fun performActions(player: net.minecraft.client.player.LocalPlayer) {
        if (swing.value) {
            AttackHelper.swingAndPunch(player)
        }
        if (sneak.value) {
            sneakTicks = 2
        }
        if (jump.value && player.onGround()) {
            jumpTicks = 1
        }
        if (walk.value && player.onGround()) {
            walkTicks = WALK_STEP_TICKS
        }
        if (hotbar.value && hotbarReturnSlot == -1) {
            val current = player.inventory.selectedSlot
            val next = (current + 1) % 9
            if (HotbarSwitcher.selectSlot(next)) {
                hotbarReturnSlot = current
                hotbarReturnTick = player.tickCount + 2
            }
        }
        if (rotate.value) {
            player.yRot += Random.nextFloat() * 40f - 20f
            player.xRot = (player.xRot + Random.nextFloat() * 10f - 5f).coerceIn(-90f, 90f)
        }
        if (message.value && text.value.isNotBlank() &&
            TwoB2tChatGuard.allowChatSend(this, on2b2t.value)
        ) {
            val content = text.value.trim()
            if (content.startsWith("/")) {
                player.connection.sendCommand(content.substring(1))
            } else {
                player.connection.sendChat(content)
            }
        }
    }

    companion object {

        private const val WALK_STEP_TICKS = 6
    }
}
