/*
 * Each pre-tick, the module scans loaded ender pearls thrown by other, non-friend players in range
 * and simulates their flight. It then submits one block placement onto the first path cell that
 * can be filled before the pearl gets there. The set of handled pearl ids persists across ticks,
 * so each pearl gets at most one placement, and it is emptied on enable, disable and reset. A tick
 * does nothing while this module still has a scheduled action pending, so only one placement is
 * queued at a time.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.util.ActionScheduler
import dev.delicate.util.combat.NetworkModel
import dev.delicate.util.entity.ProjectileSync
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.player.PlacementTarget
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Items
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.FallingBlock
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil

class AntiPearl : Module(
    displayName = "AntiPearl",
    description = "Places a block in the path of an enemy's ender pearl so they land short",
    category = Category.COMBAT
) {
    /**
     * Checked as a squared distance between thrower and player, so the default of 8 allows a
     * squared distance up to 64.
     */
    private val range: FloatSetting = float(
        "Range",
        "How close the thrower must be",
        8.0f,
        3.0f,
        16.0f
    )
    private val escaping: BooleanSetting = bool(
        "Escaping Only",
        "Only stop pearls that would land further from you than the thrower is now",
        true
    )

    private val airPlace: BooleanSetting = bool(
        "Air Place",
        "Place with nothing beside the block, as 2b2t allows; stock Grim cancels it",
        false
    )

    private val lead: IntSetting = int(
        "Lead",
        "Extra ticks of head start on top of your ping, for the server's view of the pearl",
        1,
        0,
        5
    )

    /**
     * Entity ids of pearls that already received a placement. At the end of any tick that submits
     * nothing, ids whose entity is gone or dead are pruned.
     */
    private val handled = HashSet<Int>()

    override fun onEnable() {
        // Starts each session with no pearl marked as handled.
        handled.clear()
        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val level = event.mc.level ?: return@onEvent
            tick(player, level)
        }
    }

    override fun onDisable() = release()

    override fun onReset(reason: ResetReason) = release()

    private fun release() {
        // Drops this module's scheduled actions along with the handled ids, so no queued placement
        // outlives the module.
        ActionScheduler.cancel(this)
        handled.clear()
    }

    private fun tick(player: LocalPlayer, level: ClientLevel) {
        // Waiting for the pending action keeps this to one submission at a time.
        if (ActionScheduler.hasPending(this)) return

        val slot = blockSlot(player)
        // A result of -1 means no usable block is in the hotbar, so nothing can be placed.
        if (slot == -1) return

        // Only cells the pearl reaches after our ping, one spare tick and the lead setting can be blocked in time.
        val minTicks = ceil(NetworkModel.rttMs() / NetworkModel.tickMs()).toInt() + 1 + lead.value
        val reach = range.value.toDouble()
        for (entity in level.entitiesForRendering()) {
            if (entity !is ThrownEnderpearl || !entity.isAlive || entity.id in handled) continue
            val thrower = entity.owner as? Player ?: continue
            // The player's own pearls and friends' pearls are never blocked.
            if (thrower === player || FriendManager.isFriend(thrower.uuid)) continue
            if (thrower.distanceToSqr(player) > reach * reach) continue

            val target = interception(level, player, entity, thrower, minTicks) ?: continue
            // The pearl is marked before submitting so later ticks skip it, and the return limits
            // each tick to one placement.
            handled += entity.id
            BlockPlacer.submit(this, target, priority = 46, slot = slot, mode = PlaceMode.STRICT)
            return
        }
        handled.removeIf { level.getEntity(it)?.isAlive != true }
    }

    /**
     * Simulates the pearl's flight and returns a placement on the first cell of its path
     * that we can reach in time, or null.
     */
    private fun interception(
        level: Level,
        player: LocalPlayer,
        pearl: ThrownEnderpearl,
        thrower: Player,
        minTicks: Int
    ): PlacementTarget? {
        // Pairs of (tick, cell) in path order, each cell listed once with the first tick it is
        // entered.
        val trail = ArrayList<Pair<Int, BlockPos>>()
        var position = ProjectileSync.position(pearl)
        var velocity = pearl.deltaMovement
        var impact: Vec3? = null
        for (tick in 1..MAX_TICKS) {
            // Gravity is applied before drag. For example, starting from rest the first vertical
            // step is -0.03 × 0.99 = -0.0297.
            velocity = velocity.add(0.0, -GRAVITY, 0.0).scale(DRAG)
            val next = position.add(velocity)
            // The ray is traced against block collision shapes and ignores fluids. On a hit, the
            // segment is cut at the hit point, recorded as the impact, and the simulation stops.
            val hit = level.clip(ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pearl))
            val end = if (hit.type == HitResult.Type.BLOCK) hit.location else next
            collectCells(position, end, tick, trail)
            if (hit.type == HitResult.Type.BLOCK) {
                impact = end
                break
            }
            position = end
            // Dropping below the world's minimum height ends the flight without an impact, and the
            // last position then serves as the landing point.
            if (position.y < level.minY) break
        }

        if (escaping.value) {
            val landsAt = impact ?: position
            // A pearl that lands no farther from the player than the thrower currently stands is
            // left alone.
            if (landsAt.distanceToSqr(player.position()) <= thrower.distanceToSqr(player)) return null
        }

        for ((tick, cell) in trail) {
            // Cells reached before minTicks would be filled too late, and cells outside
            // interaction range are skipped.
            if (tick < minTicks || !player.isWithinBlockInteractionRange(cell, 0.0)) continue
            // Placement against a neighbouring block is tried first. Air placement is tried only
            // when the setting is on.
            val target = BlockPlacer.resolve(level, player, cell) ?: airPlace.value.let {
                if (it) BlockPlacer.resolveAir(level, player, cell, BlockPlacer.defaultAirClick()) else null
            }
            // The click point must sit at least 0.05 inside the interaction range from the eyes.
            // Because the trail is in order, the earliest qualifying cell wins.
            if (target != null && target.hit.distanceTo(player.eyePosition) <= player.blockInteractionRange() - HIT_MARGIN) {
                return target
            }
        }
        return null
    }

    /** Adds each cell between two points of the trajectory once, tagged with the tick it is reached. */
    private fun collectCells(from: Vec3, to: Vec3, tick: Int, out: MutableList<Pair<Int, BlockPos>>) {
        // The sample count is the segment length divided by 0.2, with a minimum of 1. For example,
        // a 1.5-block step gives 7 samples at i/7.
        val steps = (from.distanceTo(to) / SAMPLE_STEP).toInt().coerceAtLeast(1)
        for (i in 1..steps) {
            val cell = BlockPos.containing(from.lerp(to, i.toDouble() / steps))
            // A linear scan for duplicates keeps the first tick at which each cell was entered.
            if (out.none { it.second == cell }) out += tick to cell
        }
    }

    /** Obsidian first, else any full, non-falling block without a block entity. */
    private fun blockSlot(player: LocalPlayer): Int {
        // Obsidian or crying obsidian is taken whenever present.
        InventoryManager.findHotbarSlot(Items.OBSIDIAN, Items.CRYING_OBSIDIAN).let { if (it != -1) return it }
        val level = player.level()
        return InventoryManager.findHotbarSlot { stack ->
            val block = (stack.item as? BlockItem)?.block ?: return@findHotbarSlot false
            // Falling blocks and blocks with block entities are excluded. The collision shape must
            // fill the whole cell, tested at the origin position.
            block !is FallingBlock && block !is EntityBlock &&
                block.defaultBlockState().isCollisionShapeFullBlock(level, BlockPos.ZERO)
        }
    }

    private companion object {
        const val AIM_TICKS = 1

        // Vanilla thrown-projectile physics per tick.
        const val GRAVITY = 0.03
        const val DRAG = 0.99
        /**
         * Pearls still airborne after 60 ticks are judged by their position at that point.
         */
        const val MAX_TICKS = 60

        /** Sampling distance along a tick's movement, well under a block. */
        const val SAMPLE_STEP = 0.2

        /** Kept clear of the interaction range limit. */
        const val HIT_MARGIN = 0.05
    }
}
