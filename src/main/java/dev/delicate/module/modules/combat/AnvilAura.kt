package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorMode
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.item.FallingBlockEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

/**
 * Drops anvils on a nearby target's head. When the anvil has nothing to be placed against,
 * a pillar of obsidian (or an ender chest) is built beside the target up to the anvil's height.
 */
class AnvilAura : Module(
    name = "AnvilAura",
    description = "Drops anvils on a target's head, building a pillar to hang them from when nothing is beside it",
    category = ModuleCategory.COMBAT
) {

    private val targetGroup = pageSetting("Target", "Place", "Render")
    private val range = floatSetting("Range", "How far a target may be", 4.5f, 2f, 6f)
        .visibleIfSetting(targetGroup, TARGET_GROUP)
    private val height = intSetting(
        "Height",
        "Blocks of air between their head and the anvil; a longer fall hits harder",
        1, 0, 3
    ).visibleIfSetting(targetGroup, TARGET_GROUP)
    private val onlyHoled = boolSetting(
        "Only Holed",
        "Only drop on a target standing in a hole, who cannot step out from under it",
        true
    ).visibleIfSetting(targetGroup, TARGET_GROUP)
    private val ignoreNakeds = boolSetting("Ignore Nakeds", "Leave players wearing no armour alone", false)
        .visibleIfSetting(targetGroup, TARGET_GROUP)
    private val fakePlayers = boolSetting("Fake Players", "Drop on practice dummies too", true)
        .visibleIfSetting(targetGroup, TARGET_GROUP)
    private val pillar = boolSetting(
        "Pillar",
        "With nothing to place the anvil against, build obsidian up beside the target first",
        true
    ).visibleIfSetting(targetGroup, PLACE_GROUP)
    private val mode = enumSetting("Mode", MODES, 0, "Strict waits for the turn, Packet does not")
        .visibleIfSetting(targetGroup, PLACE_GROUP)
    private val delay = intSetting("Delay", "Milliseconds between placements", 100, 0, 1000)
        .visibleIfSetting(targetGroup, PLACE_GROUP)
    private val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 175f, 20f, 180f)
        .visibleIfSetting(targetGroup, PLACE_GROUP)
    private val render = boolSetting("Render", "Draw where the anvil and the pillar go", true)
        .visibleIfSetting(targetGroup, RENDER_GROUP)
    private val renderColor = colorSetting(
        "Render Color",
        color = ModColor(255, 90, 90, 140),
        mode = ColorMode.TARGET
    ).visibleIfSetting(targetGroup, RENDER_GROUP) { render.value }

    private val timer = Stopwatch()
    private val placedPositions = ArrayList<BlockPos>(6)

    override fun onEnable() {
        timer.reset()

        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register
            tryDropAnvil(player, level)
        }

        EventBus.register<WorldRenderEvent>(this) { event ->
            if (event.pipeline != RenderPhase.END_MAIN || !render.value || placedPositions.isEmpty()) return@register
            val color = renderColor.computeColor().rgb
            val alpha = renderColor.computeColor().alpha / 255f

            event.context.submit { submit ->
                for (pos in placedPositions) {
                    BoxRenderer.renderBox(submit, AABB(pos), color, alpha)
                }
            }
        }
    }

    override fun onDisable() = resetState()

    override fun handleEvent(e: GameEventType) = resetState()

    private fun resetState() {
        CombatTracker.instance.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        placedPositions.clear()
    }

    /** One step per call: place the anvil if it has support, otherwise one block of the pillar. */
    private fun tryDropAnvil(player: LocalPlayer, level: Level) {
        val target = TargetFinder.instance.findPreferredTarget(
            TargetFinder.TargetFilter(
                range = range.value + 1f,
                players = true,
                fakePlayers = fakePlayers.value,
                ignoreNaked = ignoreNakeds.value
            ), null, 0.0
        )
        if (target == null) return resetState()
        LastAttacker.instance.recordAttacker(target)

        val feet = target.blockPosition()

        if (onlyHoled.value && !SafeSpots.instance.isFullyEnclosed(level, feet)) {
            return resetState()
        }

        // The anvil goes [height] blocks of air above the head; everything in between must be replaceable.
        val ceiling = feet.above(2 + height.value)
        for (y in 1 until (2 + height.value)) {
            if (!level.getBlockState(feet.above(y)).canBeReplaced()) return resetState()
        }

        // The anvil's own spot must be placeable and not already claimed.
        if (!BlockPlacer.isSpaceFree(level, ceiling) || CombatTracker.instance.isPositionTracked(ceiling)) {
            return resetState()
        }
        if (!player.isWithinBlockInteractionRange(ceiling, 0.0)) return resetState()

        // Wait while an anvil is still falling on them.
        val aabb = AABB(feet).expandTowards(0.0, 3.0 + height.value.toDouble(), 0.0)
        if (level.getEntitiesOfClass(FallingBlockEntity::class.java, aabb).isNotEmpty()) return

        val anvilSlot = HotbarSwitcher.instance.findHotbarSlot(
            Items.ANVIL, Items.CHIPPED_ANVIL, Items.DAMAGED_ANVIL
        )
        if (anvilSlot < 0) return resetState()

        placedPositions.clear()
        placedPositions.add(ceiling)

        // Can the anvil hang off something adjacent? Then this stage is just placing it.
        val direct = BlockPlacer.findPlacement(level, player, ceiling)
        if (direct != null) {
            if (!timer.hasElapsed(delay.value)) return
            placeAnvil(direct, anvilSlot)
            return
        }

        if (!pillar.value) return

        // Nothing to place it against: build a pillar beside the target up to the anvil's height,
        // out of obsidian or else an ender chest.
        val supportSlot = HotbarSwitcher.instance.findHotbarSlot(Items.OBSIDIAN)
            .takeIf { it >= 0 } ?: HotbarSwitcher.instance.findHotbarSlot(Items.ENDER_CHEST)
        if (supportSlot < 0) return

        val column = findPillarPositions(level, player, feet, ceiling) ?: return
        placedPositions.addAll(column)

        // The pillar spots are claimed before the delay check, even on ticks that place nothing.
        CombatTracker.instance.track(this, column)

        if (!timer.hasElapsed(delay.value)) return

        for (blockPos in column) {
            val placement = BlockPlacer.findPlacementAvoiding(level, player, blockPos) ?: continue
            placeAnvil(placement, supportSlot)
            return
        }
    }

    /**
     * The blocks still to place in a column beside the target, from its feet up to [ceiling]'s
     * height. Picks the horizontal side needing the fewest blocks, the nearer one on a tie;
     * null if no side can be built.
     */
    private fun findPillarPositions(
        level: Level,
        player: LocalPlayer,
        feet: BlockPos,
        ceiling: BlockPos
    ): List<BlockPos>? {
        var best: List<BlockPos>? = null
        var bestDistance = Double.MAX_VALUE
        for (direction in Direction.Plane.HORIZONTAL) {
            val column = ArrayList<BlockPos>(4)
            var blocked = false

            for (y in 0..(ceiling.y - feet.y)) {
                val pos = feet.relative(direction).above(y)

                // Already a solid block, nothing to place here.
                if (!level.getBlockState(pos).canBeReplaced()) continue

                if (!BlockPlacer.isSpaceFree(level, pos)
                    || CombatTracker.instance.isPositionTracked(pos)
                    || !player.isWithinBlockInteractionRange(pos, 0.0)
                ) {
                    blocked = true
                    break
                }
                column.add(pos)
            }

            if (blocked || column.isEmpty()) continue

            val distance = column.first().distToCenterSqr(player.x, player.y, player.z)
            val current = best
            if (current == null || column.size < current.size || (column.size == current.size && distance < bestDistance)) {
                best = column
                bestDistance = distance
            }
        }
        return best
    }

    private fun placeAnvil(placement: PlacementHit, slot: Int) {
        if (mode.value == PACKET_MODE) {
            HotbarSwitcher.instance.runInSlotDefault(slot) {
                BlockPlacer.place(
                    module = this,
                    placement = placement,
                    hand = InteractionHand.MAIN_HAND,
                    rotationMode = RotationMode.PACKET,
                    priority = 50
                )
                BlockPlacer.sendCurrentRotation()
            }
            timer.reset()
            return
        }

        // Strict placements are queued; skip while one is still pending.
        if (ActionScheduler.isScheduled(this)) return

        BlockPlacer.place(
            module = this,
            placement = placement,
            hand = InteractionHand.MAIN_HAND,
            rotationMode = RotationMode.STRICT,
            priority = 50,
            turnSpeed = rotateSpeed.value,
            switchSlot = slot,
            onScheduled = { timer.reset() }
        )
    }

    private companion object {
        const val TARGET_GROUP = "Target"
        const val PLACE_GROUP = "Place"
        const val RENDER_GROUP = "Render"

        val MODES = listOf("Strict", "Packet")
        const val PACKET_MODE = 1
        const val DEFAULT_DELAY = 50
        const val BASE_FACTOR = 1f
    }
}
