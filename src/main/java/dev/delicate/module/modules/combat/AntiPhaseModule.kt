package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationMath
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

class AntiPhaseModule : Module(
    "AntiPhase",
    "Puts a ladder or vine against the wall of an enemy's hole, so they cannot pearl-phase into it",
    ModuleCategory.COMBAT,
) {
    private val material = enumSetting("Material", listOf(LADDER, VINE), 0, "What to line the hole with")
    private val range = floatSetting("Range", "How far the enemy may be", 5f, 2f, 7f)
    private val delay = intSetting("Delay", "Milliseconds between placements", 150, 0, 1000)
    private val ignoreCrawling = boolSetting(
        "Ignore Crawling",
        "Leave enemies crawling in their hole alone: a crawler cannot phase",
        true,
    )
    private val render = boolSetting("Render", "Show where the lining goes", true)
    private val color = visibleIf(
        colorSetting("Color", default = ModColor(255, 170, 60, 160)),
        render::value,
    )

    private val timer = Stopwatch()

    /** the box currently shown, that the render WorldRenderEvent draws */
    private var placedBox: AABB? = null

    override fun onEnable() {
        timer.reset()
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register
            placeLining(player, level)
        }
        EventBus.register<WorldRenderEvent>(this) { event ->
            if (event.pipeline != RenderPhase.END_MAIN || !render.value) return@register
            val box = placedBox ?: return@register
            submit(event.context) { builder ->
                BoxRenderer.renderBox(
                    builder,
                    box,
                    color.computeColor().rgb,
                    color.computeColor().alpha / 255f,
                )
            }
        }
    }

    override fun onDisable() {
        resetState()
    }

    override fun handleEvent(event: GameEventType) {
        resetState()
    }

    private fun resetState() {
        ActionScheduler.cancel(this)
        placedBox = null
    }

    private fun placeLining(player: LocalPlayer, level: ClientLevel) {
        if (ActionScheduler.isScheduled(this) || !timer.hasElapsed(delay.value)) return

        val lining: Item = if (material.selected == VINE) Items.VINE else Items.LADDER
        val slot = HotbarSwitcher.findHotbarSlot(lining)
        if (slot == -1) {
            placedBox = null
            return
        }

        val rangeSq = range.value.toDouble() * range.value
        for (enemy in level.players()) {
            if (enemy === player || !enemy.isAlive) continue
            if (FriendRegistry.containsFriend(enemy.uuid)) continue
            if (enemy.distanceToSqr(player) > rangeSq) continue

            val placement = findPlacement(player, level, enemy, lining) ?: continue

            placedBox = AABB(placement.pos)
            val eyePos = player.eyePosition
            val rotation = RotationMath.getAngleTo(eyePos, placement.hitVec)
            BlockPlacer.place(
                this,
                placement,
                rotationMode = RotationMode.STRICT,
                rotationTicks = 50,
                switchSlot = slot,
                yaw = rotation.first,
                pitch = rotation.second,
                onPlaced = { timer.reset() },
            )
            return
        }
        placedBox = null
    }

    private fun findPlacement(player: LocalPlayer, level: ClientLevel, enemy: Player, lining: Item): PlacementHit? {
        if (!enemy.onGround() || enemy.isSwimming) return null
        if (ignoreCrawling.value && enemy.bbHeight < 1f) return null

        val pos = enemy.blockPosition()
        if (!SafeSpots.isFullyEnclosed(level, pos)) return null
        // a ladder already standing there does the job
        if (level.getBlockState(pos).`is`(BlockTags.CLIMBABLE)) return null

        val eyePos = player.eyePosition
        var best: PlacementHit? = null
        var bestDist = Double.MAX_VALUE
        for (direction in Direction.Plane.HORIZONTAL) {
            val neighbor = pos.relative(direction)
            val clickedFace = direction.opposite

            // skip a wall whose lining would overlap the enemy
            if (liningBox(pos, direction).intersects(enemy.boundingBox)) continue
            if (!player.isWithinBlockInteractionRange(neighbor, 0.0)) continue
            // with the anticheat mode on, the player must be on the clicked side
            if (AntiCheatConfig.enabled && !BlockPlacer.isPlayerOnSide(level, player, neighbor, clickedFace)) continue

            val hitVec = Vec3.atCenterOf(neighbor).add(
                clickedFace.unitVec3.scale(CENTER_OFFSET),
            )
            if (hitVec.distanceTo(eyePos) > player.blockInteractionRange() - REACH_MARGIN) continue

            // only the side the player faces along the dominant horizontal axis
            val gdx = hitVec.x - eyePos.x
            val gdz = hitVec.z - eyePos.z
            val dominantFacing = if (abs(gdx) >= abs(gdz)) {
                if (gdx > 0.0) Direction.EAST else Direction.WEST
            } else {
                if (gdz > 0.0) Direction.SOUTH else Direction.NORTH
            }
            if (dominantFacing != direction) continue

            // a vine needs a sturdy clicked face to hang on
            if (lining == Items.VINE && !level.getBlockState(neighbor).isFaceSturdy(level, neighbor, clickedFace)) continue

            val dist = hitVec.distanceToSqr(eyePos)
            if (dist < bestDist) {
                bestDist = dist
                best = PlacementHit(pos, neighbor, clickedFace, hitVec, forced = true)
            }
        }
        return best
    }

    /** the lining slab, [LINING_THICKNESS] thick, against the side [direction] of [pos] */
    private fun liningBox(pos: BlockPos, direction: Direction): AABB {
        val minX = pos.x.toDouble()
        val minY = pos.y.toDouble()
        val minZ = pos.z.toDouble()
        return when (direction) {
            Direction.EAST -> AABB(minX + 1.0 - LINING_THICKNESS, minY, minZ, minX + 1.0, minY + 1.0, minZ + 1.0)
            Direction.WEST -> AABB(minX, minY, minZ, minX + LINING_THICKNESS, minY + 1.0, minZ + 1.0)
            Direction.SOUTH -> AABB(minX, minY, minZ + 1.0 - LINING_THICKNESS, minX + 1.0, minY + 1.0, minZ + 1.0)
            else -> AABB(minX, minY, minZ, minX + 1.0, minY + 1.0, minZ + LINING_THICKNESS)
        }
    }

    companion object {
        private const val LADDER = "Ladder"
        private const val VINE = "Vine"
        /** the thickness of a ladder or vine */
        private const val LINING_THICKNESS = 0.1875
        private const val CENTER_OFFSET = 0.5
        private const val REACH_MARGIN = 0.05
        private const val ONE = 1.0f
    }
}
