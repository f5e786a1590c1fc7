package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BoxStyle
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Timer
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.combat.Holes
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.player.PlacementTarget
import dev.delicate.util.rotation.RotationUtil
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/**
 * Lines a wall of an enemy's hole with a ladder or vine, so they cannot pearl-phase into it.
 * The lining is a thin (3/16 block) layer against one wall of the hole cell.
 */
class AntiPhase : Module(
    "AntiPhase",
    "Puts a ladder or vine against the wall of an enemy's hole, so they cannot pearl-phase into it",
    Category.COMBAT
) {
    private val material = enum("Material", listOf(MATERIAL_LADDER, MATERIAL_VINE), 0, "What to line the hole with")
    private val range = float("Range", "How far the enemy may be", 5f, 2f, 7f)
    private val delay = int("Delay", "Milliseconds between placements", 150, 0, 1000)
    private val ignoreCrawling = bool(
        "Ignore Crawling",
        "Leave enemies crawling in their hole alone: a crawler cannot phase",
        true
    )
    private val render = bool("Render", "Show where the lining goes", true)
    private val color = color(
        "Color",
        default = ModColor(255, 170, 60, 160)
    ).visibleWhen { render.value }

    private val timer = Timer()

    /** Box of the hole cell currently being lined, drawn while Render is on. */
    private var shown: AABB? = null

    override fun onEnable() {
        timer.reset()
        EventBus.subscribe(this, PreTickEvent::class, 0) { event ->
            val player = event.mc.player ?: return@subscribe
            tick(player, event.mc.level ?: return@subscribe)
        }
        EventBus.subscribe(this, RenderWorldEvent::class, 0) { event ->
            if (event.phase != RenderPhase.END_MAIN || !render.value) return@subscribe
            val box = shown ?: return@subscribe
            event.ctx.draw { BoxStyle.draw(this, box, color.value.rgb, color.value.a / 255f) }
        }
    }

    /**
     * Cancelling pending actions keeps a queued placement from firing after the module is off.
     */
    override fun onDisable() = release()

    override fun onReset(reason: ResetReason) = release()

    private fun release() {
        ActionScheduler.cancel(this)
        shown = null
    }

    private fun tick(player: LocalPlayer, level: ClientLevel) {
        // Only one placement is in flight at a time; a new one waits until the scheduled one
        // finishes.
        if (ActionScheduler.hasPending(this)) return
        // The timer is reset in onDone, so the delay counts from the last finished placement, not
        // from submission.
        if (!timer.passed(delay.value)) return

        val item = if (material.current == MATERIAL_VINE) Items.VINE else Items.LADDER
        val slot = InventoryManager.findHotbarSlot(item)
        // Without the item in the hotbar nothing can be placed, so the box is cleared rather than
        // left showing.
        if (slot == -1) {
            shown = null
            return
        }
        // Range is squared here to compare against distanceToSqr, so a range of 5 gives 25.
        val reach = range.value * range.value.toDouble()
        for (enemy in level.players()) {
            if (enemy === player || !enemy.isAlive) continue
            if (FriendManager.isFriend(enemy.uuid) || enemy.distanceToSqr(player) > reach) continue

            val target = lining(player, level, enemy, item) ?: continue
            shown = AABB(target.pos)
            val (yaw, pitch) = RotationUtil.rotationsTo(player.eyePosition, target.hit)
            BlockPlacer.submit(
                this,
                target,
                mode = PlaceMode.STRICT,
                startDelay = 50,
                hotbarSlot = slot,
                onDone = { timer.reset() },
                yaw = yaw,
                pitch = pitch
            )
            // At most one enemy is handled per tick: the first match in level.players() order, not
            // the nearest.
            return
        }
        // No enemy gave a target, so any box from an earlier tick is cleared.
        shown = null
    }

    /**
     * The nearest wall of the enemy's hole that the lining can be placed against from the
     * player's position, or null if there is none.
     */
    private fun lining(
        player: LocalPlayer,
        level: ClientLevel,
        enemy: Player,
        item: Item
    ): PlacementTarget? {
        // Only enemies standing on the ground are considered.
        if (!enemy.onGround() || enemy.isSwimming) return null
        // A crawling hitbox is shorter than a standing or sneaking one, so anything under one
        // block counts as crawling.
        if (ignoreCrawling.value && enemy.bbHeight < STANDING_HEIGHT) return null
        // The hole cell is the block the enemy stands in.
        val hole = enemy.blockPosition()
        if (!Holes.isHole(level, hole)) return null
        // Skip holes that already hold a climbable block.
        if (level.getBlockState(hole).`is`(BlockTags.CLIMBABLE)) return null

        val eye = player.eyePosition
        var best: PlacementTarget? = null
        var bestDistance = Double.MAX_VALUE
        for (wall in Direction.Plane.HORIZONTAL) {
            val host = hole.relative(wall)
            val face = wall.opposite
            // The lining must not overlap the enemy's box.
            if (liningBox(hole, wall).intersects(enemy.boundingBox)) continue
            if (!player.isWithinBlockInteractionRange(host, 0.0)) continue
            if (AntiCheatConfig.strictDirection && !BlockPlacer.isFaceVisible(level, player, host, face)) continue
            // The centre of the host block moved half a block toward the hole lands on the face
            // the host shares with the hole.
            val hit = Vec3.atCenterOf(host).add(face.unitVec3.scale(HALF))
            if (hit.distanceTo(eye) > player.blockInteractionRange() - HIT_MARGIN) continue
            // Only the wall lying away from the player along the dominant horizontal axis.
            val dx = hit.x - eye.x
            val dz = hit.z - eye.z
            // The wall is picked by the larger of |dx| and |dz|: dx = 2, dz = -1 gives EAST, so
            // only the east wall is accepted.
            val onThisFace = when {
                abs(dx) >= abs(dz) -> (if (dx > 0.0) Direction.EAST else Direction.WEST)
                else -> if (dz > 0.0) Direction.SOUTH else Direction.NORTH
            }
            if (onThisFace != wall) continue
            // A vine needs a sturdy face to attach to.
            if (item == Items.VINE && !level.getBlockState(host).isFaceSturdy(level, host, face)) continue
            // Squared distance is enough here, since it is only compared, never shown.
            val distance = hit.distanceToSqr(eye)
            if (distance < bestDistance) {
                bestDistance = distance
                best = PlacementTarget(hole, host, face, hit, true)
            }
        }
        return best
    }

    /** The thin slab a wall needs: the whole wall side, one thickness deep, into the hole. */
    private fun liningBox(hole: BlockPos, wall: Direction): AABB {
        val x = hole.x.toDouble()
        val y = hole.y.toDouble()
        val z = hole.z.toDouble()
        return when (wall) {
            // For hole x = 10, the east slab spans x 10.8125 to 11, hugging the east side of the
            // cell.
            Direction.EAST -> AABB(x + 1 - THICKNESS, y, z, x + 1, y + 1, z + 1)
            Direction.WEST -> AABB(x, y, z, x + THICKNESS, y + 1, z + 1)
            Direction.SOUTH -> AABB(x, y, z + 1 - THICKNESS, x + 1, y + 1, z + 1)
            else -> AABB(x, y, z, x + 1, y + 1, z + THICKNESS)
        }
    }

    private companion object {
        const val MATERIAL_LADDER = "Ladder"
        const val MATERIAL_VINE = "Vine"
        const val THICKNESS = 3.0 / 16
        const val HALF = 0.5

        /** Kept off the exact block-interaction boundary. */
        const val HIT_MARGIN = 0.05

        /** Hitbox heights below this count as crawling. */
        const val STANDING_HEIGHT = 1f
    }
}
