package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.Stopwatch
import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.anticheat.PacketStateTracker.ActionCategory
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.combat.TargetFinder.TargetFilter
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.ItemTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.state.properties.BedPart
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3

class BedAuraModule : Module("BedAura", "Places and detonates beds on targets where beds explode", ModuleCategory.COMBAT, 0) {

    val place = boolSetting("Place", "Put beds down next to the target", true)
    val detonate = boolSetting("Detonate", "Set beds off", true)
    val existingBeds = boolSetting("Existing Beds", "Also set off beds you did not place", true).visibleIf {
        detonate.value
    }
    val range = floatSetting("Range", "How far a target may be", 5f, 2f, 6f)
    val placeRange = floatSetting("Place Range", "How far a bed may be placed", 4.5f, 2f, 6f).visibleIf {
        place.value
    }
    val minDamage = floatSetting("Min Damage", "Least damage worth a bed", 7f, 1f, 36f)
    val maxSelf = floatSetting("Max Self", "Most damage you will take from your own bed", 6f, 0f, 36f)
    val facePlace = boolSetting("Face Place", "Allow beds against the target's face, closer but riskier", true)
    val mobs = boolSetting("Mobs", "Also bomb hostile mobs", false)
    val mode = enumSetting("Mode", modes, 0, "Strict waits for the turn, Packet does not")
    val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 175f, 20f, 180f)
    val delay = intSetting("Delay", "Milliseconds between actions", 120, 0, 1000)
    private val extrapolation = intSetting("Extrapolation", "Ticks ahead to aim at a moving target, from how it moved last tick. 0 aims where it is", 0, 0, 10)
    private val airPlace = boolSetting("Air Place", "Allow a bed with no floor under it: against any block beside it, or in mid-air on servers that allow it (2b2t)", false)
    private val instant = boolSetting("Instant", "Set off your own bed the moment it is placed, without waiting out Delay", true)
    private val pauseEating = boolSetting("Pause Eating", "Hold off while you eat or drink", true)
    private val pauseMining = boolSetting("Pause Mining", "Hold off while you mine", false)
    private val pauseHealth = floatSetting("Pause Health", "Hold off at or under this much health, absorption included. 0 never", 0f, 0f, 36f)
    private val render = boolSetting("Render", "Show the bed spot being used", true)
    private val color = colorSetting("Color", default = ModColor(255, 90, 120, 160)).visibleIf { render.value }
    private val refill = boolSetting("Refill", "With no bed in the hotbar, swap one in from the rest of your inventory", true)
    private val refillSlot = intSetting("Refill Slot", "Hotbar slot beds are swapped into", 9, 1, 9).visibleIf { refill.value }

    private val placeTimer = Stopwatch()
    private val refillTimer = Stopwatch()
    private var placedPending = false
    private var renderBox: AABB? = null
    private val placedPositions = HashSet<BlockPos>()

    override fun onEnable() {
        placeTimer.reset()
        placedPending = false
        EventBus.register<WorldRenderEvent>(this) { event ->
            if (event.pipeline == RenderPhase.END_MAIN && render.value) {
                val aabb = renderBox ?: return@register
                event.context.submit { batch ->
                    BoxRenderer.renderBox(
                        b = batch,
                        aabb = aabb,
                        rgb = color.computeColor().rgb,
                        animFactor = color.computeColor().alpha / 255f
                    )
                }
            }
        }
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register
            tick(player, level)
        }
    }

    override fun onDisable() {
        reset()
        placedPositions.clear()
    }

    override fun handleEvent(event: GameEventType) {
        reset()
        placedPositions.clear()
    }

    private fun reset() {
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        renderBox = null
    }

    private fun shouldPause(player: LocalPlayer): Boolean {
        if (pauseEating.value && player.isUsingItem) return true
        if (pauseMining.value && mc.gameMode?.isDestroying == true) return true
        val health = pauseHealth.value
        if (health > 0f && player.health + player.absorptionAmount <= health) return true
        return false
    }

    /**
     * Where the target will be after `Extrapolation` ticks, going on from how it moved over the last
     * tick. Vertical movement only counts while it is off the ground.
     */
    private fun extrapolatedBox(entity: LivingEntity): AABB {
        val multiplier = extrapolation.value
        if (multiplier <= 0) return entity.boundingBox

        val dx = (entity.x - entity.xo) * multiplier
        val dy = if (entity.onGround()) 0.0 else (entity.y - entity.yo) * multiplier
        val dz = (entity.z - entity.zo) * multiplier
        return entity.boundingBox.move(dx, dy, dz)
    }

    private fun tick(player: LocalPlayer, level: Level) {
        val pos = player.blockPosition()

        // Where a bed does not explode there is no damage to deal.
        if (!bedExplodes(level, pos)) {
            reset()
            return
        }

        val targetFilter = TargetFilter(
            range = range.value + REACH_PADDING,
            visibleOnly = true,
            mobs = mobs.value,
            players = true,
        )
        val target = TargetFinder.findTarget(filter = targetFilter) ?: run {
            reset()
            return
        }
        LastAttacker.recordAttacker(target)

        // Hold off while eating, mining or at low health.
        if (shouldPause(player)) {
            reset()
            return
        }

        if (instant.value && placedPending) {
            // An own bed that was just placed is set off without waiting out `Delay`.
        } else if (!placeTimer.hasElapsed(delay.value.toLong())) {
            return
        }
        placedPending = false

        if (detonate.value && detonateBed(player, level, target)) return

        if (place.value) placeBed(player, level, target)
    }

    /** Whether a bed used at this spot blows up. */
    private fun bedExplodes(level: Level, pos: BlockPos): Boolean =
        runCatching { level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, pos).destroyOnUse() }
            .getOrDefault(false)

    private fun aimAt(player: LocalPlayer, vec: Vec3) {
        val eye = Vec3(player.x, player.eyeY, player.z)
        val (yaw, pitch) = RotationMath.getAngleTo(eye, vec)
        RotationManager.updateTarget(
            this, yaw, pitch,
            priority = PRIORITY_COMBAT,
            turnSpeed = rotateSpeed.value
        )
    }

    private fun isBed(stack: ItemStack): Boolean = stack.`is`(ItemTags.BEDS)

    private fun detonateBed(player: LocalPlayer, level: Level, entity: LivingEntity): Boolean {
        val (pos, _) = findDetonationBed(player, level, entity) ?: return false

        val hit = BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)

        if (mode.value == PACKET_MODE) {
            aimAt(player, Vec3.atCenterOf(pos))
            mc.gameMode?.useItemOn(player, InteractionHand.MAIN_HAND, hit)
            placeTimer.reset()
            return true
        }

        aimAt(player, Vec3.atCenterOf(pos))
        if (!RotationManager.isStableFor(this)) {
            return true
        }

        mc.gameMode?.useItemOn(player, InteractionHand.MAIN_HAND, hit)
        placeTimer.reset()
        return true
    }

    private fun findDetonationBed(
        player: LocalPlayer, level: Level, entity: LivingEntity,
    ): Pair<BlockPos, Float>? {
        val radius = range.value.toInt() + 1
        val center = player.blockPosition()
        var best: BlockPos? = null
        var bestDamage = 0f

        for (dx in -radius..radius) for (dy in -radius..radius) for (dz in -radius..radius) {
            val pos = center.offset(dx, dy, dz)
            val state = level.getBlockState(pos)
            if (state.block !is BedBlock || state.getValue(BedBlock.PART) != BedPart.HEAD) continue
            if (!existingBeds.value && pos !in placedPositions) continue
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue

            val damage = ExplosionCalculator.getExposureInBox(
                Vec3.atCenterOf(pos), entity, extrapolatedBox(entity)
            )
            if (damage < minDamage.value) continue

            val selfDamage = ExplosionCalculator.getExposureInBox(Vec3.atCenterOf(pos), player, player.boundingBox)
            if (selfDamage > maxSelf.value || ExplosionCalculator.isLethal(player, selfDamage)) continue

            if (damage > bestDamage) {
                bestDamage = damage
                best = pos
            }
        }

        return best?.let { it to bestDamage }
    }

    private fun placeBed(player: LocalPlayer, level: Level, entity: LivingEntity) {
        val slot = HotbarSwitcher.findHotbarSlotWhere { isBed(it) }
        if (slot < 0) {
            if (refill.value) refillBedSlot(player)
            return
        }

        val spot = findPlacement(player, level, entity) ?: run {
            renderBox = null
            return
        }
        renderBox = AABB(spot.basePos).minmax(AABB(spot.headPos))

        val placement = BlockPlacer.findPlacement(level, player, spot.basePos)
            ?: (if (airPlace.value) BlockPlacer.findPlacementWithMode(level, player, spot.basePos, BlockPlacer.chooseMode()) else null)
            ?: return

        if (mode.value == PACKET_MODE) {
            HotbarSwitcher.runInSlotDefault(slot) {
                BlockPlacer.place(
                    module = this@BedAuraModule,
                    placement = placement,
                    rotationMode = RotationMode.PACKET,
                    priority = PRIORITY_COMBAT,
                    turnSpeed = rotateSpeed.value,
                    yaw = spot.yaw,
                    aimThreshold = AIM_THRESHOLD
                )
                BlockPlacer.sendCurrentRotation()
            }
            placedPositions.add(spot.headPos)
            placeTimer.reset()
        } else {
            if (ActionScheduler.isScheduled(this)) return

            BlockPlacer.place(
                module = this,
                placement = placement,
                hand = InteractionHand.MAIN_HAND,
                rotationMode = RotationMode.STRICT,
                priority = PRIORITY_COMBAT,
                turnSpeed = rotateSpeed.value,
                switchSlot = slot,
                aimThreshold = AIM_THRESHOLD,
                onPlaced = {
                    placedPositions.add(spot.headPos)
                    placeTimer.reset()
                    placedPending = true
                },
                yaw = spot.yaw
            )
        }
    }

    private class PlacementSpot(
        val basePos: BlockPos,
        val headPos: BlockPos,
        val yaw: Float,
        val damage: Float,
    )

    private fun findPlacement(player: LocalPlayer, level: Level, entity: LivingEntity): PlacementSpot? {
        val center = entity.blockPosition()
        var bestDamage = minDamage.value
        var best: PlacementSpot? = null

        for (dx in -SEARCH_RADIUS..SEARCH_RADIUS) for (dy in -1..SEARCH_RADIUS) for (dz in -SEARCH_RADIUS..SEARCH_RADIUS) {
            val head = center.offset(dx, dy, dz)

            // Without Face Place, keep clear of the target's own square.
            if (!facePlace.value && head.distToCenterSqr(entity.x, entity.y, entity.z) < MIN_HEAD_DIST_SQ) continue
            if (!player.isWithinBlockInteractionRange(head, 0.0)) continue
            if (head.distToCenterSqr(player.x, player.y, player.z) > placeRange.value * placeRange.value) continue

            if (!BlockPlacer.isSpaceFree(level, head)) continue

            // Without Air Place, the bed needs a solid block under it.
            if (!airPlace.value && !level.getBlockState(head.below()).isSolidRender) continue

            for (direction in Direction.Plane.HORIZONTAL) {
                // The bed's other half, in the square it faces.
                val base = head.relative(direction)
                if (!BlockPlacer.isSpaceFree(level, base)) continue

                val damage = ExplosionCalculator.getExposureInBox(
                    Vec3.atCenterOf(base), entity, extrapolatedBox(entity)
                )
                if (damage <= bestDamage) continue

                val selfDamage = ExplosionCalculator.getExposureInBox(Vec3.atCenterOf(base), player, player.boundingBox)
                if (selfDamage > maxSelf.value || ExplosionCalculator.isLethal(player, selfDamage)) continue

                bestDamage = damage
                best = PlacementSpot(head, base, direction.toYRot(), damage)
            }
        }

        return best
    }

    private fun refillBedSlot(player: LocalPlayer) {
        val gameMode = mc.gameMode ?: return
        // Only with no screen or the player's own inventory open.
        val screen = mc.gui.screen()
        if (screen != null && screen !is InventoryScreen) return
        if (!refillTimer.hasElapsed(SWAP_COOLDOWN_MS)) return

        val slot = refillSlot.value - 1
        if (HotbarSwitcher.isLockedToOther(slot)) return

        val source = (INVENTORY_START until INVENTORY_END)
            .firstOrNull { index -> isBed(player.inventory.getItem(index)) } ?: return

        if (!PacketStateTracker.canPerformAction(ActionCategory.INVENTORY)) return
        if (!HotbarSwitcher.isStandingStill(player)) {
            HotbarSwitcher.trackPlayer(player)
            return
        }

        gameMode.handleContainerInput(
            player.inventoryMenu.containerId,
            source,
            slot,
            ContainerInput.SWAP,
            player
        )
        refillTimer.reset()
    }

    private companion object {
        val modes = listOf("Strict", "Packet")

        const val PACKET_MODE = 1
        /** Main inventory slots, past the hotbar. */
        const val INVENTORY_START = 9
        const val INVENTORY_END = 36
        const val SWAP_COOLDOWN_MS = 250L
        const val PRIORITY_COMBAT = 60
        /** Added to `Range` when looking for a target. */
        const val REACH_PADDING = 1.5f

        const val SEARCH_RADIUS = 3

        /** Squared distance from the target under which a spot needs `Face Place`. */
        const val MIN_HEAD_DIST_SQ = 2.25

        /** Aim threshold handed to `BlockPlacer` in both modes. */
        const val AIM_THRESHOLD = 60f
    }
}
