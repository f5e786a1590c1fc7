package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.ActionScheduler
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.entity.ProjectileSync
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.FallingBlock
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil

/**
 * Places a block in the predicted path of an enemy's ender pearl so the thrower lands short.
 */
class AntiPearlModule : Module(
    name = "AntiPearl",
    description = "Places a block in the path of an enemy's ender pearl so they land short",
    category = ModuleCategory.COMBAT
) {
    private val rangeSetting = floatSetting("Range", "How close the thrower must be", 8f, 3f, 16f)
    private val escapingOnlySetting = boolSetting(
        "Escaping Only", "Only stop pearls that would land further from you than the thrower is now", true
    )
    private val airPlaceSetting = boolSetting(
        "Air Place", "Place with nothing beside the block, as 2b2t allows; stock Grim cancels it", false
    )

    private val leadSetting = intSetting(
        "Lead", "Extra ticks of head start on top of your ping, for the server's view of the pearl", 1, 0, 5
    )

    /** Pearls already given a block, so one throw costs one placement. */
    private val stoppedPearls = HashSet<Int>()

    override fun onEnable() {
        stoppedPearls.clear()
        EventBus.register(this, MinecraftUpdateEvent::class, 0) {
            val player = it.client.player
            val level = it.client.level
            if (player != null && level != null) checkPearls(player, level)
        }
    }

    override fun onDisable() {
        reset()
    }

    override fun handleEvent(gameEventType: GameEventType) {
        reset()
    }

    private fun reset() {
        ActionScheduler.cancel(this)
        stoppedPearls.clear()
    }

    private fun checkPearls(player: LocalPlayer, level: ClientLevel) {
        if (ActionScheduler.isScheduled(this)) return

        val slot = findBlockSlot(player)
        if (slot == -1) return

        val lead = CombatLatencyTracker.estimatedLatency
        val minTick = ceil(lead / CombatLatencyTracker.getTickDuration()).toInt() + START_TICK + leadSetting.value
        val range = rangeSetting.value.toDouble()

        for (entity in level.entitiesForRendering()) {
            if (entity !is ThrownEnderpearl || !entity.isAlive || entity.id in stoppedPearls) continue
            val thrower = entity.owner as? Player ?: continue
            if (thrower === player || FriendRegistry.containsFriend(thrower.uuid)) continue
            if (thrower.distanceToSqr(player) > range * range) continue

            val hit = findPlacement(level, player, entity, thrower, minTick) ?: continue
            stoppedPearls += entity.id
            BlockPlacer.place(this, hit, rotationMode = RotationMode.STRICT, priority = 46, switchSlot = slot)
            return
        }

        stoppedPearls.removeIf { isGone(level, it) }
    }

    /**
     * Walk the pearl's arc and return a placement for the first tick reachable in time.
     *
     * Collects every block the arc passes through and takes the earliest that is both far enough
     * out (`minTick`) and clickable.
     */
    private fun findPlacement(
        level: Level,
        player: LocalPlayer,
        pearl: ThrownEnderpearl,
        thrower: Player,
        minTick: Int
    ): PlacementHit? {
        // Kept in arc order: the first reachable entry is the earliest catchable one.
        val path = ArrayList<Pair<Int, BlockPos>>()
        var position = ProjectileSync.position(pearl)
        var velocity = pearl.deltaMovement
        var impact: Vec3? = null

        for (tick in START_TICK..MAX_TICKS) {
            velocity = velocity.add(0.0, -GRAVITY, 0.0).scale(DRAG)
            val next = position.add(velocity)

            val hit = level.clip(
                ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pearl)
            )
            val end = if (hit.type == HitResult.Type.BLOCK) hit.location else next

            collectBlocks(position, end, tick, path)

            if (hit.type == HitResult.Type.BLOCK) {
                impact = end
                break
            }
            position = end
            if (position.y < level.minY) break
        }

        if (escapingOnlySetting.value) {
            val landing = impact ?: position
            if (landing.distanceToSqr(player.position()) <= thrower.distanceToSqr(player)) return null
        }

        for ((tick, pos) in path) {
            if (tick < minTick) continue
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue
            val placement = BlockPlacer.findPlacement(level, player, pos)
                ?: if (airPlaceSetting.value) BlockPlacer.findPlacementWithMode(level, player, pos, BlockPlacer.chooseMode())
                else null
            if (placement != null && placement.hitVec.distanceTo(player.eyePosition) <= player.blockInteractionRange() - REACH_MARGIN) {
                return placement
            }
        }
        return null
    }

    /**
     * Appends the blocks sampled along the segment [from] → [to], in order, skipping ones
     * already listed.
     */
    private fun collectBlocks(from: Vec3, to: Vec3, tick: Int, out: MutableList<Pair<Int, BlockPos>>) {
        val span = from.distanceTo(to)
        val steps = (span / STEP_LENGTH).toInt().coerceAtLeast(1)
        for (step in 1..steps) {
            val sample = BlockPos.containing(from.lerp(to, step.toDouble() / steps))
            if (out.none { it.second == sample }) out += tick to sample
        }
    }

    /** Prefers obsidian, then any full block that neither falls nor holds a block entity. */
    private fun findBlockSlot(player: LocalPlayer): Int {
        val obsidian = HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN, Items.CRYING_OBSIDIAN)
        if (obsidian != -1) return obsidian

        val level = player.level()
        return HotbarSwitcher.findHotbarSlotWhere { isPlaceable(level, it) }
    }

    private fun isGone(level: ClientLevel, id: Int): Boolean =
        level.getEntity(id)?.isAlive != true

    private fun isPlaceable(level: Level, stack: ItemStack): Boolean {
        val block = (stack.item as? BlockItem)?.block ?: return false
        return block !is FallingBlock && block !is EntityBlock &&
            block.defaultBlockState().isCollisionShapeFullBlock(level, BlockPos.ZERO)
    }

    private companion object {
        // Ender pearls share the throwable projectile physics: gravity 0.03, drag 0.99.
        const val GRAVITY = 0.03
        const val DRAG = 0.99

        // Longest flight simulated, in ticks.
        const val MAX_TICKS = 60

        // Spacing of the samples taken along each tick's segment.
        const val STEP_LENGTH = 0.2

        // First simulated tick.
        const val START_TICK = 1

        // Kept off the block interaction range when checking the hit point's reach.
        const val REACH_MARGIN = 0.05
    }
}
