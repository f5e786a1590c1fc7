package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.TpsTracker
import dev.delicate.util.player.MotionUtil
import net.minecraft.client.KeyMapping
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.SectionPos
import kotlin.math.abs

/**
 * Holds a movement key for you so you can stop touching the keyboard.
 *
 * It can pause while eating, while the server has stopped answering, or when
 * the chunk ahead of you isn't loaded, and it can turn itself off when you walk
 * into a wall or your height changes too much.
 */
class AutoWalk : Module(
    name = "AutoWalk",
    description = "Walks in one direction without holding the key",
    category = ModuleCategory.MOVEMENT,
    0,
) {
    companion object {
        /** Pause once the server has gone this long without answering. */
        private const val LAG_LIMIT = 2.0f
        /**
         * Height change from the enable point that turns the module off; compared strictly, so a
         * change of exactly 1.5 keeps it on.
         */
        private const val Y_CHANGE_LIMIT = 1.5
        /** Look 8 blocks ahead when deciding whether the path is loaded. */
        private const val CHUNK_LOOKAHEAD = 8.0
    }

    val direction =
        enumSetting(
            "Direction",
            listOf("Forward", "Backward", "Left", "Right"),
            0,
            "Direction to hold",
        )
    val pauseInGui = boolSetting("Pause In GUI", "Stop while a screen is open", true)
    val stopOnWall = boolSetting("Stop On Wall", "Turn off when you walk into something", false)
    private val autoJump = boolSetting("Auto Jump", "Jump onto blocks in the way instead of stopping at them", true)
    private val sprint = boolSetting("Sprint", "Sprint while walking", false)
    private val pauseEating = boolSetting("Pause Eating", "Stand still while eating or drinking", false)
    private val pauseOnLag = boolSetting("Pause On Lag", "Stand still while the server has stopped answering", true)
    private val stopAtUnloaded =
        boolSetting(
            "Stop At Unloaded",
            "Stand still at the edge of unloaded chunks instead of walking into them",
            true,
        )
    private val yChangeDisable =
        boolSetting(
            "Y Change Disable",
            "Turn off once you rise or drop more than a block from where you started",
            false,
        )

    /**
     * The key this module pressed, so releasing only lifts a key it set down itself; null while
     * nothing is held.
     */
    private var heldKey: KeyMapping? = null
    private var startY = 0.0
    private var moving = false

    override fun onEnable() {
        // With no player yet, the reference height is left unset and taken on the first tick
        // that has a player.
        startY = mc.player?.y ?: Double.NaN

        onEvent<MinecraftTickEvent> { event ->
            val player = event.client.player
            // Releases rather than disables, so walking resumes once the screen closes or the
            // player is back.
            if (player == null || (pauseInGui.value && event.client.gui.screen() != null)) {
                releaseKey()
                return@onEvent
            }
            if (startY.isNaN()) startY = player.y
            // A wall ends the walk only when auto-jump can't take it: with auto-jump on and the
            // player on the ground, the collision is left to the jump.
            if (stopOnWall.value && player.horizontalCollision && !(autoJump.value && player.onGround())) {
                disable()
                return@onEvent
            }
            if (yChangeDisable.value && abs(player.y - startY) > Y_CHANGE_LIMIT) {
                disable()
                return@onEvent
            }

            // True while paused; the movement-input handler reads it to skip its sprint and jump
            // handling.
            moving = shouldPause(player)
            if (moving) {
                releaseKey()
                return@onEvent
            }

            val key =
                when (direction.value) {
                    0 -> event.client.options.keyUp
                    1 -> event.client.options.keyDown
                    2 -> event.client.options.keyLeft
                    else -> event.client.options.keyRight
                }
            // Changing direction lifts the old key first, so two movement keys are never held
            // together by this module.
            if (heldKey !== key) releaseKey()
            heldKey = key
            // Pressed again every tick, so a key the player lets go of is pressed again on the
            // next tick.
            key.setDown(true)
        }

        onEvent<MovementInputEvent> { event ->
            if (moving || !event.hasMovement()) return@onEvent
            val player = mc.player ?: return@onEvent
            if (sprint.value && !player.isUsingItem) event.isSprinting = true
            if (autoJump.value && player.onGround() && player.horizontalCollision && !player.isInWater) {
                event.isJumping = true
            }
        }
    }

    private fun shouldPause(player: LocalPlayer): Boolean {
        if (pauseEating.value && player.isUsingItem) return true
        if (pauseOnLag.value && TpsTracker.getTimeSinceLastTick() > LAG_LIMIT) return true
        if (stopAtUnloaded.value && isChunkUnloadedAhead(player)) return true
        return false
    }

    /**
     * Samples the chunk 8 blocks along the walk direction turned by the player's yaw. Example: x
     * 14 with dx 1 checks x 22, chunk 1.
     */
    private fun isChunkUnloadedAhead(player: LocalPlayer): Boolean {
        // direction tuples are relative to facing: forward, backward, left, right
        val (forward, strafe) =
            when (direction.value) {
                0 -> 1f to 0f
                1 -> -1f to 0f
                2 -> 0f to 1f
                else -> 0f to -1f
            }
        // A null vector counts as loaded, so the walk carries on.
        val (dx, dz) = MotionUtil.getRotatedUnitVector(forward, strafe, player.yRot) ?: return false
        val chunkX = SectionPos.blockToSectionCoord(player.x + dx * CHUNK_LOOKAHEAD)
        val chunkZ = SectionPos.blockToSectionCoord(player.z + dz * CHUNK_LOOKAHEAD)
        return !player.level().chunkSource.hasChunk(chunkX, chunkZ)
    }

    override fun onDisable() {
        releaseKey()
        // Clears the pause flag so a later enable doesn't start with input handling skipped.
        moving = false
    }

    private fun releaseKey() {
        heldKey?.setDown(false)
        heldKey = null
    }
}
