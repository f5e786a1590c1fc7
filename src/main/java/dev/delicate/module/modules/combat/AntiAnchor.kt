/*
 * Each client update picks at most one obsidian placement and hands it to BlockPlacer, and each
 * render outlines the chosen cell, with the two handlers sharing only targetPos. The cell over
 * your head comes first, and a shield beside an anchor is tried only when there is no head
 * placement. A shield goes beside the anchor in range that would hurt you most, as long as no
 * nearby non-friend player would take more from it, and only where the block spares at least Min
 * Saving. Placement waits for the Delay stopwatch and for any action this module has queued, and
 * disabling or any game event clears both.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Guards against respawn anchors outside the Nether.
 *
 * It keeps the cell over your head filled with obsidian, and places obsidian
 * beside the most dangerous nearby anchor where it cuts that anchor's blast
 * on you the most.
 */
class AntiAnchor : Module(
    name = "AntiAnchor",
    description = "Blocks anchors aimed at you: fills the cell over your head and walls off nearby anchors with obsidian",
    category = ModuleCategory.COMBAT
) {
    private val headBlock: BooleanSetting = boolSetting(
        "Head Block", "Keep the cell over your head filled, so no anchor or crystal can go on top of you", true
    )
    private val shield: BooleanSetting = boolSetting(
        "Shield", "Put obsidian between you and an anchor near you, where it cuts its blast on you most", true
    )
    /**
     * Compared with the exposure that findAnchor computes for each anchor; anchors below it are
     * never considered.
     */
    private val minDamage: FloatSetting = floatSetting(
        "Min Damage", "Only shield from an anchor whose blast would deal you at least this much", 4.0f, 0.0f, 20.0f
    ).visibleIf { shield.value }
    /**
     * Sets the starting bar in findSide: with an anchor worth 10 and this at 2, only cells whose
     * damage comes out at 8 or less can be chosen.
     */
    private val minSaving: FloatSetting =
        floatSetting("Min Saving", "Only place a shield that spares you at least this much", 2.0f, 0.5f, 20.0f)
            .visibleIf { shield.value }
    private val range: FloatSetting = floatSetting("Range", "How far from you an anchor may be", 5f, 2f, 7f)
    private val airPlace: BooleanSetting = boolSetting(
        "Air Place", "Put a block with nothing beside it straight into the air, on servers that allow it (2b2t)", false
    )

    /**
     * The stopwatch restarts only when a placement completes (onPlaced), so this gap counts from
     * the last finished block, not from when one was queued.
     */
    private val delay: IntSetting = intSetting("Delay", "Milliseconds between placements", 50, 0, 500)
    private val render: BooleanSetting = boolSetting("Render", "Show where the block goes", true)
    private val color: ColorSetting =
        colorSetting("Color", default = ModColor(r = 120, g = 200, b = 255, a = 150)).visibleIf { render.value }

    private val timer = Stopwatch()
    /**
     * Written by the tick handler and read by the render handler; null means no outline.
     */
    private var targetPos: BlockPos? = null

    override fun onEnable() {
        // Restarting here makes the first placement after enabling wait a full Delay.
        timer.reset()

        EventBus.register<MinecraftUpdateEvent>(this) {
            val player = it.client.player ?: return@register
            val level = it.client.level ?: return@register

            tryPlace(player, level)
        }

        EventBus.register<WorldRenderEvent>(this) {
            // Outline the cell the next block goes to.
            if (it.pipeline != RenderPhase.END_MAIN || !render.value) return@register
            val pos = targetPos ?: return@register

            it.context.submit { geo ->
                BoxRenderer.renderBox(
                    geo, AABB(pos),
                    color.computeColor().rgb, color.computeColor().alpha / 255f
                )
            }
        }
    }

    override fun onDisable() = resetState()

    /**
     * Any game event delivered to the module drops queued work and the outline, the same as
     * disabling.
     */
    override fun handleEvent(event: GameEventType) = resetState()

    private fun resetState() {
        // Drops anything queued under this module, so isScheduled stops blocking new placements.
        ActionScheduler.cancel(this)
        targetPos = null
    }

    private fun tryPlace(player: LocalPlayer, level: ClientLevel) {
        // Respawn anchors only explode outside the Nether, so there is
        // nothing to guard against there.
        if (level.dimension() == Level.NETHER || player.isDeadOrDying) {
            targetPos = null
            return
        }
        // Only one placement is in flight at a time, and a new one needs Delay milliseconds since
        // the last completed one.
        if (ActionScheduler.isScheduled(this) || !timer.hasElapsed(delay.value.toLong())) return

        val slot = HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN)
        if (slot == -1) {
            // No obsidian in the hotbar.
            targetPos = null
            return
        }

        // A shield is only sought when the head cell yields nothing: head block off, cell taken or
        // out of reach, or no placement found for it.
        val target = (if (headBlock.value) findAbove(level, player) else null)
            ?: (if (shield.value) findSide(level, player) else null)
        // Set before the null check, so the outline disappears as soon as there is nothing left to
        // place.
        targetPos = target?.pos
        if (target == null) return

        BlockPlacer.place(
            module = this,
            placement = target,
            rotationMode = RotationMode.STRICT,
            rotationTicks = 60,
            onPlaced = { timer.reset() },
            switchSlot = slot
        )
    }

    /**
     * The cell over your head, if it is free and within reach.
     */
    private fun findAbove(level: ClientLevel, player: LocalPlayer): PlacementHit? {
        // The feet cell raised by two, which is the cell just over a standing player's head.
        val pos = BlockPos.containing(player.x, player.y, player.z).above(2)
        if (!BlockPlacer.isSpaceFree(level, pos) || !player.isWithinBlockInteractionRange(pos, 0.0)) return null
        return placeAt(level, player, pos)
    }

    /**
     * Among the free cells beside the chosen anchor, and the cells above
     * those, the one where a block cuts the anchor's damage to you the most,
     * by at least Min Saving.
     */
    private fun findSide(level: ClientLevel, player: LocalPlayer): PlacementHit? {
        val anchor = findAnchor(level, player) ?: return null
        val center = Vec3.atCenterOf(anchor.first)

        // Six directions times two gives twelve cells; the cell above the one below the anchor is
        // the anchor itself, which the loop skips.
        val candidates = buildList {
            for (direction in Direction.entries) {
                val cell = anchor.first.relative(direction)
                add(cell)
                add(cell.above())
            }
        }

        var best: PlacementHit? = null
        // Starts at the anchor's own damage less Min Saving; each accepted cell then lowers the
        // bar to its damage, so a later cell wins if it is equal or lower.
        var bestDamage: Float = anchor.second - minSaving.value

        for (cell in candidates) {
            if (cell == anchor.first) continue
            if (!BlockPlacer.isSpaceFree(level, cell)) continue
            if (!player.isWithinBlockInteractionRange(cell, 0.0)) continue

            // Damage from a blast at the anchor's centre, worked out for this candidate cell;
            // lower means a better shield.
            val damage = ExplosionCalculator.getDamageAt(center, player, cell)
            if (damage > bestDamage) continue

            val placement = placeAt(level, player, cell) ?: continue
            // Skip a placement against a respawn anchor unless it has a previous step.
            if (placement.previous == null && level.getBlockState(placement.neighbor).`is`(Blocks.RESPAWN_ANCHOR)) continue

            bestDamage = damage
            best = placement
        }

        return best
    }

    private fun findAnchor(level: ClientLevel, player: LocalPlayer): Pair<BlockPos, Float>? {
        val reach = range.value.toDouble()
        var best: Pair<BlockPos, Float>? = null

        // Scans a cube around your eyes: with range 5 it runs from eye minus 5 to eye plus 5 on
        // each axis, and the distance check below trims it to a sphere.
        for (pos in BlockPos.betweenClosed(
            BlockPos.containing(player.eyePosition.subtract(reach, reach, reach)),
            BlockPos.containing(player.eyePosition.add(reach, reach, reach))
        )) {
            if (!level.getBlockState(pos).`is`(Blocks.RESPAWN_ANCHOR)) continue

            val center = Vec3.atCenterOf(pos)
            if (center.distanceToSqr(player.eyePosition) > reach * reach) continue

            val damage = ExplosionCalculator.getExposureFast(center, player)
            if (damage < minDamage.value) continue
            // Keep the anchor that would hurt you most.
            if (best != null && damage <= best.second) continue

            // Runs after the damage checks, so only an anchor that would become the new best pays
            // for the scan of players.
            if (hasNearbyPlayer(level, player, center, damage)) continue
            // betweenClosed reuses one mutable position while iterating, so it is copied before it
            // is kept.
            best = pos.immutable() to damage
        }

        return best
    }

    /**
     * True when another, non-friend player within 12 blocks of the anchor
     * would take more from its blast than you would; such an anchor is left
     * alone.
     */
    private fun hasNearbyPlayer(level: ClientLevel, player: LocalPlayer, center: Vec3, damage: Float): Boolean {
        for (other in level.players()) {
            if (other === player || !other.isAlive) continue
            if (FriendRegistry.containsFriend(other.uuid)) continue
            // Squared distance against 144, which is 12 blocks, without taking a square root.
            if (other.distanceToSqr(center) > SAFE_DISTANCE_SQ) continue
            if (ExplosionCalculator.getExposureFast(center, other) > damage) return true
        }

        return false
    }

    private fun placeAt(level: ClientLevel, player: LocalPlayer, pos: BlockPos): PlacementHit? {
        // A normal placement against an existing neighbour is preferred; air placing is only a
        // fallback.
        BlockPlacer.findPlacement(level, player, pos)?.let { return it }

        if (!airPlace.value) return null

        // Used only when nothing solid next to the cell can be clicked and Air Place is on.
        val mode = BlockPlacer.chooseMode()
        return BlockPlacer.findPlacementWithMode(level, player, pos, mode)
    }

    companion object {
        /**
         * 12 squared; compared with squared distances in hasNearbyPlayer.
         */
        private const val SAFE_DISTANCE_SQ = 144.0
    }
}
