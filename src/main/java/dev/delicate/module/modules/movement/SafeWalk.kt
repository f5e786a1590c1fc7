package dev.delicate.module.modules.movement

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.Edges
import dev.delicate.util.player.MotionUtil
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth

/**
 * Stops the player walking off edges, by sneaking or, where Grim is not in play, by clipping,
 * and optionally releases the movement keys before they walk into a listed hazard block.
 */
class SafeWalk : Module(
    name = "SafeWalk",
    description = "Stops you walking off edges or into lava, fire and cactus: sneaks or lets go of the keys, or clips on non-Grim servers",
    category = ModuleCategory.MOVEMENT,
) {
    private val mode = enumSetting(
        "Mode",
        listOf("Sneak", "Clip"),
        0,
        description = "Sneak presses sneak at the edge (Grim-safe); Clip stops you without sneaking (not Grim)",
    )

    private val lead = floatSetting(
        "Lead",
        description = "How far ahead to look for the edge, in ticks of motion",
        default = 1.5f,
        min = 1f,
        max = 3f,
    ).visibleIf { mode.value == 0 }

    private val drop = floatSetting(
        "Drop",
        description = "Only stop at drops deeper than this",
        default = 0.6f,
        min = 0.6f,
        max = 3f,
    )

    private val pauseJump = boolSetting(
        "Pause On Jump",
        description = "Let you jump off an edge on purpose",
        default = true,
    )

    private val avoid = boolSetting(
        "Avoid Hazards",
        description = "Let go of the keys before you walk into a listed block (Grim-safe)",
        default = false,
    )

    private val hazards = blocksSetting(
        "Hazards",
        description = "Blocks you will not walk into",
        names = setOf(
            "minecraft:lava", "minecraft:fire", "minecraft:soul_fire", "minecraft:cactus",
            "minecraft:magma_block", "minecraft:sweet_berry_bush", "minecraft:wither_rose",
            "minecraft:campfire", "minecraft:soul_campfire", "minecraft:powder_snow",
        ),
    ).visibleIf { avoid.value }

    /** Whether motion should be clipped this tick. */
    fun clips(): Boolean = isEnabled && mode.value == 1 && !jumping

    private var jumping = false

    override fun onEnable() {
        onEvent<MovementInputEvent> {
            val player = mc.player ?: return@onEvent
            jumping = pauseJump.value && it.isJumping

            // hazard avoidance applies in both modes
            if (avoid.value && it.hasMovement() && hazardAhead(player, it)) {
                it.moveForward = 0f
                it.moveStrafe = 0f
                it.isSprinting = false
                return@onEvent
            }

            if (mode.value != 0) return@onEvent
            if (it.isSneaking || !it.hasMovement() || jumping) return@onEvent
            if (!player.onGround() || player.isPassenger || player.abilities.flying) return@onEvent

            val (dx, dz) = Edges.nextStep(player, it.moveForward, it.moveStrafe, lead.value)
            if (Edges.wouldFall(player, dx, dz, drop.value)) {
                it.isSneaking = true
                it.isSprinting = false
            }
        }
    }

    /**
     * Whether the player is about to walk into a block from the hazards list.
     *
     * Blocks the player already touches are skipped, so only blocks ahead count.
     */
    private fun hazardAhead(player: LocalPlayer, input: MovementInputEvent): Boolean {
        if (player.isPassenger || player.abilities.flying || player.isFallFlying) return false

        val direction = MotionUtil.getRotatedUnitVector(input.moveForward, input.moveStrafe, RotationManager.getRenderYaw(player))
            ?: return false
        val (dx, dz) = direction

        // look further ahead the faster the player moves, so there is room to stop
        val reach = HAZARD_MARGIN + player.deltaMovement.horizontalDistance() * HAZARD_BRAKE_TICKS
        val here = player.boundingBox.inflate(TOUCH_MARGIN)
        val area = player.boundingBox.move(dx * reach, 0.0, dz * reach)

        val world = player.level()
        val pos = BlockPos.MutableBlockPos()
        for (x in Mth.floor(area.minX)..Mth.floor(area.maxX - EPSILON)) {
            for (z in Mth.floor(area.minZ)..Mth.floor(area.maxZ - EPSILON)) {
                // from just below the feet up to the top of the body
                for (y in Mth.floor(area.minY - FLOOR_DEPTH)..Mth.floor(area.maxY - EPSILON)) {
                    pos.set(x, y, z)
                    if (here.intersects(x.toDouble(), y.toDouble(), z.toDouble(), x + 1.0, y + 1.0, z + 1.0)) continue
                    if (hazards.isBlockAllowed(world.getBlockState(pos).block)) return true
                }
            }
        }
        return false
    }

    private companion object {
        // how close to a hazard is close enough to stop, in blocks
        const val HAZARD_MARGIN = 0.3

        // how many ticks of travel to stop within at the current speed
        const val HAZARD_BRAKE_TICKS = 3.0

        // blocks within this distance of the current box count as already touched
        const val TOUCH_MARGIN = 0.05

        // how far below the feet to look for hazards, in blocks
        const val FLOOR_DEPTH = 0.5

        const val EPSILON = 1.0E-7
    }
}
