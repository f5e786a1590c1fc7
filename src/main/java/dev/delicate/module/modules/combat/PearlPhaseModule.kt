package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Throws an ender pearl steeply down at the edge of the player's block while
 * they stand pressed against a wall, so the landing clips them part way into it.
 *
 * - **Once** tries a single time and switches off, telling why it gave up.
 * - **Auto** throws whenever the player walks into a wall while standing
 *   outside one, after a cooldown.
 *
 * The aim is turned through [RotationManager]; the pearl is used only once
 * the applied rotation matches the target.
 */
@Suppress("MagicNumber")
class PearlPhaseModule : Module(
    "PearlPhase",
    "Throws a pearl at your feet to clip part way into the wall you are pressed against",
    ModuleCategory.COMBAT,
) {
    private companion object {
        const val MODE_ONCE = "Once"
        const val MODE_AUTO = "Auto"

        const val TOWARD_MOVEMENT = "Movement"
        const val TOWARD_LOOK = "Look"

        const val ROTATION_SPEED = 65
        const val MAX_TURN_TICKS = 10
        const val AIM_TOLERANCE = 0.5f

        /** How far from the player the direction is followed before clamping to the block. */
        const val PHASE_REACH = 2.0

        /** Height above the feet used to pick the player's block. */
        const val FEET_HEIGHT_OFFSET = 0.2

        /** Shrink of the bounding box for the collision check, and tolerance for the centre test. */
        const val EPSILON = 0.001
    }

    private val mode =
        enumSetting(
            "Mode",
            listOf(MODE_ONCE, MODE_AUTO),
            0,
            "Once: phase now and switch off. Auto: phase whenever you walk into a wall while standing outside one",
        )

    private val toward =
        enumSetting(
            "Toward",
            listOf(TOWARD_MOVEMENT, TOWARD_LOOK),
            0,
            "Which edge of your block to throw at: the way you are walking (where you look when standing still), or always where you look",
        )

    private val pitch =
        floatSetting(
            "Pitch",
            "How steeply the pearl goes down; steeper lands nearer your feet",
            default = 85f,
            min = 70f,
            max = 90f,
        )

    private val offhand =
        boolSetting(
            "Offhand",
            "Use a pearl in the off hand first",
            default = true,
        )

    private val cooldown =
        intSetting(
            "Cooldown",
            "Milliseconds after a throw before Auto throws again",
            default = 1000,
            min = 250,
            max = 3000,
        ).visibleIf { mode.value == 1 }

    /** Auto only: only phase while actually in a fight. */
    private val onlyInCombat =
        boolSetting(
            "Only In Combat",
            "Auto only phases while you are in a fight",
            default = true,
        ).visibleIf { mode.value == 1 }

    private val notify =
        boolSetting(
            "Notify",
            "Say in chat why Once gave up",
            default = true,
        ).visibleIf { mode.value == 0 }

    /**
     * Yaw the throw direction is worked out from. Captured at module enable
     * and refreshed on every MinecraftTickEvent.
     */
    private var savedYaw = Float.NaN

    /** Aim state: true while auto-rotating toward the wall foot. */
    private var aiming = false
    private var targetYaw = 0f
    private var targetPitch = 0f
    private var aimTicks = 0

    /** Wall-clock time of the last throw (Auto cooldown). */
    private var lastThrowMillis = 0L

    override fun onEnable() {
        aiming = false
        aimTicks = 0
        // NaN when there is no player yet. computeThrowYaw then falls back to the player's current
        // yaw.
        savedYaw = mc.player?.yRot ?: Float.NaN
        EventBus.register<MinecraftTickEvent>(this) { event ->
            event.client.player?.let { savedYaw = it.yRot }
        }
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            handleGameTick(event)
        }
    }

    override fun onDisable() {
        clearAim()
    }

    /**
     * Any game event clears the rotation target and aim state.
     */
    override fun handleEvent(event: GameEventType) {
        clearAim()
    }

    private fun clearAim() {
        RotationManager.removeTarget(this)
        aiming = false
        aimTicks = 0
    }

    private fun handleGameTick(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        val game = event.client.gameMode ?: return
        tryThrowPearl(player, level, game)
    }

    private fun tryThrowPearl(
        player: LocalPlayer,
        level: Level,
        gameMode: MultiPlayerGameMode,
    ) {
        val once = mode.value == 0
        // Auto with no recent attacker drops any aim in progress on every update.
        if (!once && onlyInCombat.value && !LastAttacker.hasRecentAttacker()) {
            // Not in a fight — keep listening, never throw.
            clearAim()
            return
        }
        // Already phased: nothing to throw for.
        if (isInsideBlock(player, level)) {
            // Every early exit clears the aim, so the next attempt picks a fresh target.
            clearAim()
            if (once) giveUp("Already inside a block")
            return
        }
        // Only throw when standing on the ground against a wall.
        if (!player.onGround() || !player.horizontalCollision) {
            clearAim()
            if (once) giveUp("Walk into a wall first")
            return
        }
        val pearl: Item = Items.ENDER_PEARL
        if (player.cooldowns.isOnCooldown(pearl.defaultInstance)) {
            clearAim()
            if (once) giveUp("Pearls are on cooldown")
            return
        }
        // Wall-clock check. lastThrowMillis starts at 0, so the first Auto throw is never held
        // back. This returns before any aim is picked, so no rotation is requested during the
        // cooldown.
        if (!once && System.currentTimeMillis() - lastThrowMillis < cooldown.value) return

        val offhandPearl = offhand.value && player.offhandItem.`is`(pearl)
        // -1 marks the off hand. A negative hotbar slot means no pearl was found.
        val slot: Int = if (offhandPearl) -1 else HotbarSwitcher.findHotbarSlot(pearl)
        if (!offhandPearl && slot < 0) {
            clearAim()
            if (once) giveUp("No ender pearl in your hotbar")
            return
        }

        // Pick the aim target once, then keep turning toward it.
        if (!aiming) {
            // A null yaw means the aim point is the block's centre. Aiming does not start, and the
            // next update tries again.
            targetYaw = computeThrowYaw(player) ?: return
            // Pitch is read once per aim, so changing the setting mid-turn has no effect until the
            // next aim.
            targetPitch = pitch.value
            aiming = true
            aimTicks = 0
        }

        // Give up when the turn takes more than MAX_TURN_TICKS ticks.
        RotationManager.updateTarget(
            this,
            targetYaw,
            targetPitch,
            ROTATION_SPEED,
            180f,
        )
        // Counts updates since the aim was picked, including this one. The 11th update without a
        // matching rotation gives up.
        aimTicks++
        if (aimTicks > MAX_TURN_TICKS) {
            clearAim()
            if (once) giveUp("Could not turn to throw")
            return
        }

        // Throw only once the applied rotation is within AIM_TOLERANCE of the target.
        val actual = RotationManager.aimVector ?: return
        // Yaw difference is wrapped so 359° against 1° counts as 2°, not 358°. Pitch is compared
        // directly because it is not wrapped.
        if (abs(wrap(actual.x - targetYaw)) > AIM_TOLERANCE ||
            abs(actual.y - targetPitch) > AIM_TOLERANCE
        ) {
            return
        }

        val thrown: Boolean
        if (offhandPearl) {
            gameMode.useItem(player, InteractionHand.OFF_HAND)
            thrown = true
        } else {
            thrown = HotbarSwitcher.runInSlotDefault(slot) {
                gameMode.useItem(player, InteractionHand.MAIN_HAND)
            }
        }
        // On a failed slot switch the aim state is kept, so the next update retries the same
        // target.
        if (!thrown) return

        lastThrowMillis = System.currentTimeMillis()
        clearAim()
        if (once) disable()
    }

    /**
     * Folds an angle difference into [-180, 180). Kotlin's % keeps the sign of the dividend, so
     * both sides need adjusting: 350 becomes -10, -190 becomes 170, -370 becomes -10.
     */
    private fun wrap(delta: Float): Float {
        var d = delta % 360f
        if (d >= 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    /** True when the player's box overlaps any block's collision. */
    private fun isInsideBlock(player: LocalPlayer, level: Level): Boolean =
        !level.noCollision(player, player.boundingBox.deflate(EPSILON))

    /**
     * Yaw from the centre of the player's block toward the point where the
     * walking (or looking) direction, followed for PHASE_REACH blocks and
     * clamped to the block's bounds, ends. Returns null when that point is the
     * block's centre.
     */
    private fun computeThrowYaw(player: LocalPlayer): Float? {
        val yawDeg = if (savedYaw.isNaN()) player.yRot else savedYaw
        val angle = 0.0
        val angle2 = 0.0
        // Movement keys as forward and sideways axes.
        val keys = player.input.keyPresses
        var fwd = 0.0
        var side = 0.0
        if (keys.forward()) fwd += 1.0
        if (keys.backward()) fwd -= 1.0
        if (keys.left()) side += 1.0
        if (keys.right()) side -= 1.0
        val rad = Math.toRadians(yawDeg.toDouble())
        val moveX: Double
        val moveZ: Double
        if (toward.value == 0 && (fwd != 0.0 || side != 0.0)) {
            // Movement direction in world space (normalized two-key diagonals).
            val len = sqrt(fwd * fwd + side * side)
            val f = fwd / len
            val s = side / len
            // With yaw 0 and only forward held, this gives (0, 1), i.e. +Z. Holding left alone
            // gives (1, 0). A two-key diagonal is scaled by 1/√2 to about 0.707 per axis.
            moveX = s * cos(rad) - f * sin(rad)
            moveZ = s * sin(rad) + f * cos(rad)
        } else {
            // Look mode, or standing still: where the player faces.
            moveX = -sin(rad)
            moveZ = cos(rad)
        }
        // The small lift keeps feet at an exact block height inside the block they stand in: y =
        // 64.0 picks block 64.
        val block = BlockPos.containing(player.x, player.y + FEET_HEIGHT_OFFSET, player.z)
        // Centre of the player's block and the aim point clamped to its bounds.
        val cx = block.x + 0.5
        val cz = block.z + 0.5
        // Example: block.x = 10, player.x = 10.7, moveX = 1. That gives 10.7 + 2 = 12.7, clamped
        // to 11.0, the block's east face.
        val tx = (player.x + moveX * PHASE_REACH)
            .coerceIn(block.x.toDouble(), block.x + 1.0)
        val tz = (player.z + moveZ * PHASE_REACH)
            .coerceIn(block.z.toDouble(), block.z + 1.0)
        // Null only when both clamped coordinates land within EPSILON of the centre.
        if (abs(tx - cx) < EPSILON && abs(tz - cz) < EPSILON) return null // no edge to aim at
        return RotationMath.getYawBetween(cx, cz, tx, tz)
    }

    private fun giveUp(reason: String) {
        if (notify.value) CommandManager.sendChatMessage("§5[PearlPhase] §c$reason")
        disable()
    }
}
