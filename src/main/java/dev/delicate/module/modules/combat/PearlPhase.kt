package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.combat.CombatManager
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationUtil

import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Throws an ender pearl steeply down toward the edge of the player's block while they stand on
 * the ground pressed against a wall.
 */
class PearlPhase : Module(
    name = "PearlPhase",
    description = "Throws a pearl at your feet to clip part way into the wall you are pressed against",
    category = Category.COMBAT,
) {
    private val mode = enum("Mode", listOf(MODE_ONCE, MODE_AUTO), 0, "Once: phase now and switch off. Auto: phase whenever you walk into a wall while standing outside one")
    private val toward = enum("Toward", listOf(TOWARD_MOVE, TOWARD_LOOK), 0, "Which edge of your block to throw at: the way you are walking (where you look when standing still), or always where you look")
    private val pitch = float("Pitch", "How steeply the pearl goes down; steeper lands nearer your feet", 85f, 70f, 90f)
    private val offhand = bool("Offhand", "Use a pearl in the off hand first", true)
    private val cooldown = int("Cooldown", "Milliseconds after a throw before Auto throws again", 1000, 250, 3000)
        .visibleWhen { mode.value == 1 }
    private val combatOnly = bool("Only In Combat", "Auto only phases while you are in a fight", true)
        .visibleWhen { mode.value == 1 }
    private val notify = bool("Notify", "Say in chat why Once gave up", true)
        .visibleWhen { mode.value == 0 }

    // The player's yaw as of the last client tick, used as the camera direction when picking
    // which edge to throw at.
    private var cameraYaw = Float.NaN
    private var aimYaw = 0f
    private var aimPitch = 0f
    private var aiming = false
    private var aimTicks = 0
    private var lastThrow = 0L

    override fun onEnable() {
        aiming = false
        aimTicks = 0
        // Seeded so the first tick already has a direction. It is NaN with no player, and throwYaw
        // then falls back to the live yaw.
        cameraYaw = mc.player?.yRot ?: Float.NaN
        EventBus.on<ClientTickEvent>(this) { event -> event.mc.player?.let { cameraYaw = it.yRot } }
        EventBus.on<PreTickEvent>(this) { event ->
            val player = event.mc.player ?: return@on
            val level = event.mc.level ?: return@on
            val gameMode = event.mc.gameMode ?: return@on
            tick(player, level, gameMode)
        }
    }

    override fun onDisable() = stop()

    override fun onReset(reason: ResetReason) = stop()

    private fun stop() {
        RotationManager.withdraw(this)
        aiming = false
        aimTicks = 0
    }

    private fun tick(player: LocalPlayer, level: Level, gameMode: MultiPlayerGameMode) {
        val once = mode.value == 0
        // Leaving combat in Auto withdraws any aim still being held.
        if (!once && combatOnly.value && !CombatManager.inCombat()) {
            stop()
            return
        }

        if (phased(player, level)) {
            stop()
            // giveUp disables the module, so Once never retries after any of these failures.
            if (once) giveUp("Already inside a block")
            return
        }

        // Only throws while standing on the ground and pressed against a wall.
        if (!player.onGround() || !player.horizontalCollision) {
            stop()
            if (once) giveUp("Walk into a wall first")
            return
        }

        if (player.cooldowns.isOnCooldown(Items.ENDER_PEARL.defaultInstance)) {
            stop()
            if (once) giveUp("Pearls are on cooldown")
            return
        }

        // Once ignores this cooldown. Auto returns without stop(), leaving the rotation state as
        // it is.
        if (!once && System.currentTimeMillis() - lastThrow < cooldown.value) return

        val offhandHas = offhand.value && player.offhandItem.`is`(Items.ENDER_PEARL)
        // -1 stands for the off hand. A negative hotbar result means no pearl was found.
        val slot = if (offhandHas) -1 else InventoryManager.findHotbarSlot(Items.ENDER_PEARL)
        if (!offhandHas && slot < 0) {
            stop()
            if (once) giveUp("No ender pearl in your hotbar")
            return
        }

        // The aim is fixed once chosen, so turning or changing keys mid-aim does not move it.
        if (!aiming) {
            // No edge to throw at from here yet; try again next tick.
            val yaw = throwYaw(player) ?: return
            aimYaw = yaw
            aimPitch = pitch.value
            aiming = true
            aimTicks = 0
        }

        // Keep requesting the aim, and only throw once the held look has actually reached it.
        RotationManager.submit(this, aimYaw, aimPitch, ROTATION_PRIORITY, 180f)
        // This counts every tick spent aiming, so up to 10 ticks can reach the look and the 11th
        // gives up.
        if (++aimTicks > AIM_TIMEOUT) {
            stop()
            if (once) giveUp("Could not turn to throw")
            return
        }

        val view = RotationManager.heldLook() ?: return
        // Only yaw is wrapped, so 359 against 1 counts as 2 degrees apart. Pitch needs no
        // wrapping.
        if (abs(wrap(view.x - aimYaw)) > LOOK_TOLERANCE || abs(view.y - aimPitch) > LOOK_TOLERANCE) return

        val thrown = if (offhandHas) {
            gameMode.useItem(player, InteractionHand.OFF_HAND)
            true
        } else {
            InventoryManager.withSlot(slot) { gameMode.useItem(player, InteractionHand.MAIN_HAND) }
        }
        // If withSlot reports false, the aim is kept and the throw is retried next tick.
        if (!thrown) return

        // Recorded before stop() so Auto measures its cooldown from this throw.
        lastThrow = System.currentTimeMillis()
        stop()
        if (once) disable()
    }

    /**
     * True when the player's bounding box, shrunk slightly, already overlaps a block.
     */
    private fun phased(player: LocalPlayer, level: Level): Boolean {
        // Shrunk so that merely touching a wall does not count as being inside it.
        return !level.noCollision(player, player.boundingBox.deflate(OVERLAP_SLACK))
    }

    /**
     * The yaw from the centre of the player's block toward the point where the chosen direction
     * meets the block's edge, or null when that point is the centre itself.
     */
    private fun throwYaw(player: LocalPlayer): Float? {
        val look = if (cameraYaw.isNaN()) player.yRot else cameraYaw
        var dx = 0.0
        var dz = 0.0
        val input = player.input.keyPresses
        val forward = (if (input.forward()) 1.0 else 0.0) - (if (input.backward()) 1.0 else 0.0)
        val strafe = (if (input.left()) 1.0 else 0.0) - (if (input.right()) 1.0 else 0.0)
        val radians = Math.toRadians(look.toDouble())
        // In Movement mode with no keys held, this falls through to the look direction.
        if (toward.value == 0 && (forward != 0.0 || strafe != 0.0)) {
            // The camera axis carried around to where the keys are pointing.
            val length = sqrt(forward * forward + strafe * strafe)
            val f = forward / length
            val s = strafe / length
            // At yaw 0 with only forward held, dx = 0 and dz = 1 (+Z). With only left held, dx = 1
            // and dz = 0 (+X).
            dx = s * cos(radians) - f * sin(radians)
            dz = f * cos(radians) + s * sin(radians)
        } else {
            // Straight along the look.
            dx = -sin(radians)
            dz = cos(radians)
        }

        val cell = BlockPos.containing(player.x, player.y + CELL_LIFT, player.z)
        val centerX = cell.x + 0.5
        val centerZ = cell.z + 0.5
        // REACH_OUT exceeds the block width, so clamping puts the point on the boundary. For
        // example, x 10.3 stepping +2 clamps to 11.0.
        val edgeX = (player.x + dx * REACH_OUT).coerceIn(cell.x.toDouble(), cell.x + 1.0)
        val edgeZ = (player.z + dz * REACH_OUT).coerceIn(cell.z.toDouble(), cell.z + 1.0)
        // A point at the centre has no direction, so no yaw can be taken from it.
        if (abs(edgeX - centerX) < 0.001 && abs(edgeZ - centerZ) < 0.001) return null
        return RotationUtil.yawTo(centerX, centerZ, edgeX, edgeZ)
    }

    private fun giveUp(reason: String) {
        if (notify.value) {
            // The § formatting codes colour the prefix and the reason differently.
            CommandManager.chat("\u00a75[PearlPhase] \u00a7c$reason")
        }
        disable()
    }

    private fun wrap(degrees: Float): Float {
        var value = degrees % 360f
        // Maps into [-180, 180). For example, -190 becomes 170 and 370 becomes 10.
        if (value >= 180f) value -= 360f
        if (value < -180f) value += 360f
        return value
    }

    private companion object {
        const val MODE_ONCE = "Once"
        const val MODE_AUTO = "Auto"
        const val TOWARD_MOVE = "Movement"
        const val TOWARD_LOOK = "Look"

        const val ROTATION_PRIORITY = 65

        // Ticks spent turning toward the aim before giving up.
        const val AIM_TIMEOUT = 10

        const val LOOK_TOLERANCE = 0.5f

        // How far along the chosen direction to look for the edge of the player's block.
        const val REACH_OUT = 2.0

        const val CELL_LIFT = 0.2

        const val OVERLAP_SLACK = 1.0e-3
    }
}
