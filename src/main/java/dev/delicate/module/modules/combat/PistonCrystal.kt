package dev.delicate.module.modules.combat

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.combat.crystal.CrystalPlacer
import dev.delicate.util.combat.crystal.CrystalTracker2
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementFinder
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.piston.PistonBaseBlock
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext
import kotlin.math.abs
import kotlin.math.max

/**
 * Places an end crystal beside the target, pushes it into the space over their head with a piston
 * powered by a redstone block and breaks it there.
 */
class PistonCrystal : Module(
    name = "PistonCrystal",
    description = "Pushes a crystal into a holed enemy's head space with a piston and hits it there, for many times the damage of one beside them",
    category = ModuleCategory.COMBAT
) {

    companion object {
        private const val TARGET_GROUP = "Target"
        private const val PLACE_GROUP = "Place"
        private const val RENDER_GROUP = "Render"

        // Rotation priority.
        private const val ROTATION_TIMEOUT = 50
        private const val DEFAULT_STEP = 1
        // How far the crystal has to have been pushed before it is hit.
        private const val PUSH_THRESHOLD = 0.45
        // Farthest along the push a crystal still counts as on the track.
        private const val MAX_CRYSTAL_OFFSET = 1.5
        // Slack allowed off the track.
        private const val CRYSTAL_TOLERANCE = 0.1
        private const val SHORT_DELAY_MS = 100L
        private const val PUSH_DELAY_MS = 500L
        private const val CRYSTAL_HIT_DELAY_MS = 50L
    }

    private val settingGroups = pageSetting(TARGET_GROUP, PLACE_GROUP, RENDER_GROUP)

    private val range = floatSetting(
        "Range",
        "How far a target may be",
        5.0f, 2.0f, 7.0f
    ).visibleIfSetting(settingGroups, TARGET_GROUP)

    private val onlyHoled = boolSetting(
        "Only Holed",
        "Only go for a target standing in a hole",
        true
    ).visibleIfSetting(settingGroups, TARGET_GROUP)

    private val ignoreNakeds = boolSetting(
        "Ignore Nakeds",
        "Skip players wearing no armour",
        true
    ).visibleIfSetting(settingGroups, TARGET_GROUP)

    private val fakePlayers = boolSetting(
        "Fake Players",
        "Also go for practice dummies",
        false
    ).visibleIfSetting(settingGroups, TARGET_GROUP)

    private val minDamage = floatSetting(
        "Min Damage",
        "The least the pushed crystal has to deal them",
        8.0f, 0.0f, 36.0f
    ).visibleIfSetting(settingGroups, TARGET_GROUP)

    private val maxSelf = floatSetting(
        "Max Self",
        "The most it may deal you. The piston only faces them from the far side, so you stand close to the blast",
        12.0f, 0.0f, 36.0f
    ).visibleIfSetting(settingGroups, TARGET_GROUP)

    private val support = boolSetting(
        "Support",
        "Put obsidian under the piston and the power when there is nothing to place them against",
        true
    ).visibleIfSetting(settingGroups, PLACE_GROUP)

    private val freeLook = boolSetting(
        "Free Look",
        "Turn along the push even when that look misses the block clicked, which reaches every side from anywhere. Servers that check clicks, such as Grim, refuse it",
        false
    ).visibleIfSetting(settingGroups, PLACE_GROUP)

    private val delay = intSetting(
        "Delay",
        "Milliseconds between placements",
        0, 0, 500
    ).visibleIfSetting(settingGroups, PLACE_GROUP)

    private val rotateSpeed = floatSetting(
        "Rotate Speed",
        "Degrees per tick while aiming",
        180.0f, 20.0f, 180.0f
    ).visibleIfSetting(settingGroups, PLACE_GROUP)

    private val raytrace = boolSetting(
        "Raytrace",
        "Only click points the eye sees with nothing in the way, for servers that check it",
        false
    ).visibleIfSetting(settingGroups, PLACE_GROUP)

    private val render = boolSetting(
        "Render",
        "Draw the piston and where its power goes",
        true
    ).visibleIfSetting(settingGroups, RENDER_GROUP)

    private val renderColor = colorSetting(
        "Render Color",
        null,
        ModColor(255, 90, 60, 160)
    ).visibleIfSetting(settingGroups, RENDER_GROUP) { render.value }

    private val placeTimer = Stopwatch()

    private var target: LivingEntity? = null

    private var targetFace: Direction? = null
    private var targetHeight = 0
    private var lastPlaceMillis = 0L
    private var lastTick = -1
    private var lastPushMillis = 0L
    private var lastCrystalHitMillis = 0L

    private val renderPositions = ArrayList<BlockPos>(2)

    override val modeInfo: String? get() = target?.name?.string

    override fun onEnable() {
        placeTimer.reset()

        onEvent<MinecraftUpdateEvent> {
            val player = it.client.player ?: return@onEvent
            val level = it.client.level ?: return@onEvent
            tickTarget(player, level)
        }

        onEvent<WorldRenderEvent> {
            if (it.pipeline == RenderPhase.END_MAIN && render.value && renderPositions.isNotEmpty()) {
                val rgb = renderColor.computeColor().rgb
                val alpha = renderColor.computeColor().alpha / 255f

                it.context.submit { builder ->
                    renderPositions.forEach { pos ->
                        BoxRenderer.renderBox(builder, AABB(pos), rgb, alpha)
                    }
                }
            }
        }
    }

    override fun onDisable() {
        clearTarget()
    }

    override fun handleEvent(e: GameEventType) {
        clearTarget()
    }

    private fun clearTarget() {
        CombatTracker.instance.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)

        target = null
        targetFace = null
        renderPositions.clear()
    }

    private fun tickTarget(player: LocalPlayer, level: Level) {
        val filter = TargetFinder.TargetFilter(
            range = range.value,
            fakePlayers = fakePlayers.value,
            ignoreNaked = ignoreNakeds.value
        )

        val entity = TargetFinder.instance.findPreferredTarget(filter, target, 0.0)
        if (entity == null) {
            clearTarget()
            return
        }

        if (entity != target) {
            // A new target starts without a remembered side, so findPlan searches every side.
            targetFace = null
        }
        target = entity

        val base = entity.blockPosition()
        // The target qualifies when fully enclosed. With Only Holed off, standing on the ground is
        // also enough.
        val plan = if (SafeSpots.instance.isFullyEnclosed(level, base) || !onlyHoled.value && entity.onGround()) {
            findPlan(level, player, entity)
        } else {
            null
        }

        if (plan == null) {
            // Tracking, rotation and scheduled actions are dropped, but the target is kept. It
            // then stays preferred and is shown next tick.
            clearTarget()
            target = entity
            return
        }

        targetFace = plan.facing
        targetHeight = plan.height
        renderPositions.clear()
        renderPositions.add(plan.pistonPos)
        (plan.powerPos ?: plan.supportPlacement?.pos)?.let { renderPositions.add(it) }
        CombatTracker.instance.track(this, renderPositions)
        CombatTracker.instance.recordUse(this)

        // Render positions are updated even while an action is still pending. Only a new action
        // waits.
        if (ActionScheduler.isScheduled(this)) {
            return
        }

        executePlan(player, level, plan)
    }

    private fun findPlan(level: Level, player: LocalPlayer, entity: LivingEntity): Plan? {
        val pistonSlot = HotbarSwitcher.findHotbarSlot(Items.PISTON, Items.STICKY_PISTON)
        // -1 means the item is not on the hotbar. Every slot check below tests for < 0.
        val redstoneSlot = HotbarSwitcher.findHotbarSlot(Items.REDSTONE_BLOCK)
        val crystalSlot = HotbarSwitcher.findHotbarSlot(Items.END_CRYSTAL)
        val obsidianSlot = if (support.value) HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN) else -1
        val slots = Slots(
            pistonSlot, redstoneSlot, crystalSlot, obsidianSlot,
            offhandCrystal = player.offhandItem.`is`(Items.END_CRYSTAL)
        )

        // Stay with the side and height already chosen while it still has a crystal to push.
        val sameFace = targetFace?.let { planAt(level, player, entity, slots, targetHeight, it) }
        // A power-only plan on the current side is not kept outright, so a side that can push now
        // is looked for first.
        if (sameFace != null && !sameFace.isPowerOnly) {
            return sameFace
        }

        // Otherwise take the most damaging plan over both heights and all four sides, preferring one
        // that is not only waiting for its power to be mined.
        var bestPush: Plan? = null
        var bestPower: Plan? = null
        for (height in 0..1) {
            for (face in Direction.Plane.HORIZONTAL) {
                val plan = planAt(level, player, entity, slots, height, face) ?: continue
                if (plan.isPowerOnly) {
                    if (bestPower == null || plan.damage > bestPower.damage) {
                        bestPower = plan
                    }
                } else if (bestPush == null || plan.damage > bestPush.damage) {
                    bestPush = plan
                }
            }
        }
        // Reaching here, sameFace is either null or power-only. A fresh push on any side therefore
        // wins over waiting for the power to be mined.
        return bestPush ?: sameFace ?: bestPower
    }

    @Suppress("ReturnCount", "CyclomaticComplexMethod")
    private fun planAt(
        level: Level,
        player: LocalPlayer,
        entity: LivingEntity,
        slots: Slots,
        height: Int,
        direction: Direction
    ): Plan? {
        // Example with the target at (0,64,0), height 0 and EAST: floor is (1,64,0), the crystal
        // sits at (1,65,0), the head space is (0,65,0) and the piston goes at (2,65,0), facing
        // WEST.
        val base = entity.blockPosition().above(height)
        val floor = base.relative(direction)
        val supportPos = floor.above()
        val crystalPos = base.above()
        val headPos = supportPos.relative(direction)

        if (!CrystalPlacer.isObsidianOrBedrock(level, floor.x, floor.y, floor.z)) {
            return null
        }

        // The space the crystal is pushed into has to be free.
        if (!level.getBlockState(crystalPos).getCollisionShape(level, crystalPos).isEmpty) {
            return null
        }

        if (!player.isWithinBlockInteractionRange(floor, 0.0)) {
            return null
        }

        // When an anticheat mode is active, the player must be on the upper side of the block
        // clicked.
        if (AntiCheatConfig.instance.isModeActive() && !BlockPlacer.isPlayerOnSide(level, player, floor, Direction.UP)) {
            return null
        }

        // The pushed crystal has to be within reach to be hit.
        if (!player.isWithinEntityInteractionRange(CrystalPlacer.crystalBox(base.x, base.y, base.z), 0.0)) {
            return null
        }

        // Damage of a crystal going off in the head space, to them and to you.
        val damage = ExplosionCalculator.getExposureInBox(
            Vec3(crystalPos.x + 0.5, crystalPos.y.toDouble(), crystalPos.z + 0.5), entity, entity.boundingBox
        )
        val self = ExplosionCalculator.getExposureInBox(
            Vec3(crystalPos.x + 0.5, crystalPos.y.toDouble(), crystalPos.z + 0.5), player, player.boundingBox
        )
        // Damage at or above your health plus absorption is refused even within Max Self.
        if (damage < minDamage.value || self > maxSelf.value || self >= player.health + player.absorptionAmount) {
            return null
        }

        val crystal = findCrystal(level, supportPos, direction)
        val powerPos = findPowerSource(level, headPos, supportPos)

        // Power already in place but no crystal: only worth it while SpeedMine is there to break the power.
        if (crystal == null && powerPos != null
            && ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.isMiningActive != true
        ) {
            return null
        }

        if (crystal == null) {
            // A new crystal needs one in the hotbar or offhand, and no entity in its way.
            if (!slots.hasCrystalSource || !isSpaceClear(level, floor)) {
                return null
            }
        }

        // Without standing power, a redstone block must be on the hotbar.
        if (powerPos == null && slots.redstoneSlot < 0) {
            return null
        }

        // A piston already standing there has to face the target.
        val pistonState = level.getBlockState(headPos)
        val isPiston = pistonState.block is PistonBaseBlock
        // A piston BlockPlacer does not report as server-verified must already face the target to
        // be reused.
        if (isPiston && !BlockPlacer.isServerVerified(headPos)
            && pistonState.getValue(BlockStateProperties.FACING) != direction.opposite
        ) {
            return null
        }

        var pistonAim: PlacementFinder.PlacementCandidate? = null
        var pistonPlacement: PlacementHit? = null

        // A piston is only planned while there is no crystal yet, so the order is: obsidian,
        // piston, crystal, redstone.
        if (!isPiston && !pistonState.`is`(Blocks.MOVING_PISTON) && crystal == null) {
            if (slots.pistonSlot < 0) {
                return null
            }

            if (!level.getBlockState(supportPos).isAir) {
                return null
            }

            if (!BlockPlacer.isSpaceFree(level, headPos)
                || !level.isUnobstructed(Blocks.PISTON.defaultBlockState(), headPos, CollisionContext.empty())
            ) {
                return null
            }

            pistonAim = pistonAim(level, player, headPos, direction)
            if (pistonAim == null) {
                // Nothing to place the piston against facing the target, so put obsidian under it first.
                pistonPlacement = findBelowPlacement(level, player, headPos, direction, slots)
                    ?: return null
            }
        }

        // The redstone block goes on the block below the piston or behind it, if either can be
        // placed directly. Only when neither can does it fall back to obsidian behind the piston.
        val powerPlacement = if (powerPos == null) findSidePlacement(level, player, headPos, direction, pistonPlacement) else null
        val supportPlacement = if (powerPos == null && powerPlacement == null) {
            findRedstonePlacement(level, player, headPos, direction, slots) ?: return null
        } else {
            null
        }

        // Obsidian to place first: under the piston, or, with the piston already there, under the power.
        val backing = pistonPlacement ?: if (isPiston) supportPlacement else null

        // The Plan names are shifted from the locals here. Plan.crystalPos is the block the
        // crystal is put on, Plan.headPos is the block the crystal sits in, and Plan.pistonPos is
        // the piston. Code using a Plan has to follow these meanings.
        return Plan(
            facing = direction,
            height = height,
            crystalPos = floor,
            headPos = supportPos,
            pistonPos = headPos,
            aim = pistonAim,
            pistonPlacement = backing,
            powerPos = powerPos,
            supportPlacement = powerPlacement,
            crystal = crystal,
            damage = damage,
            slots = slots
        )
    }

    /**
     * The placement and look that make the piston face the target. With Free Look any placement on
     * the block is used and the look is simply along the push.
     */
    private fun pistonAim(level: Level, player: LocalPlayer, headPos: BlockPos, direction: Direction): PlacementFinder.PlacementCandidate? {
        if (!freeLook.value) {
            return PlacementFinder.instance.findPlacement(level, player, headPos, direction, raytrace.value)
        }

        val hit = BlockPlacer.findPlacement(level, player, headPos)
            ?: return null

        // In vanilla a piston faces away from its placer's look. Looking along direction with
        // pitch 0 therefore points it at the target.
        return PlacementFinder.PlacementCandidate(hit, yaw = direction.toYRot(), pitch = 0f, score = 1f)
    }

    /**
     * A placement for the redstone block, below the piston or behind it, skipping the spot of [avoid].
     */
    private fun findSidePlacement(level: Level, player: LocalPlayer, headPos: BlockPos, direction: Direction, avoid: PlacementHit?): PlacementHit? {
        val sides = arrayOf(headPos.below(), headPos.relative(direction))
        for (side in sides) {
            // The spot below the piston is skipped when obsidian is planned there.
            if (side == avoid?.pos) {
                continue
            }

            val placement = BlockPlacer.findPlacement(level, player, side)
            if (placement != null) {
                return placement
            }
        }
        return null
    }

    /**
     * Obsidian under the piston, for when the piston cannot otherwise be placed facing the target.
     */
    private fun findBelowPlacement(level: Level, player: LocalPlayer, headPos: BlockPos, direction: Direction, slots: Slots): PlacementHit? {
        if (slots.obsidianSlot < 0) {
            return null
        }

        val support = headPos.below()

        // The piston has to be placeable facing the target once the obsidian is there.
        if (!freeLook.value) {
            // Without Free Look, the piston has to be placeable facing the target once the
            // obsidian is counted as present, or the obsidian is useless.
            PlacementFinder.instance
                .findPlacement(level, player, headPos, direction, raytrace.value, support)
                ?: return null
        }

        return BlockPlacer.findPlacement(level, player, support)
    }

    /**
     * Obsidian under the spot behind the piston, for the redstone block to be placed on.
     */
    private fun findRedstonePlacement(level: Level, player: LocalPlayer, headPos: BlockPos, direction: Direction, slots: Slots): PlacementHit? {
        if (slots.obsidianSlot < 0) {
            return null
        }

        val floor = headPos.relative(direction).below()

        if (!player.isWithinBlockInteractionRange(floor, 0.0)) {
            return null
        }

        if (AntiCheatConfig.instance.isModeActive() && !BlockPlacer.isPlayerOnSide(level, player, floor, Direction.UP)) {
            return null
        }

        return BlockPlacer.findPlacement(level, player, floor)
    }

    private fun isSpaceClear(level: Level, pos: BlockPos): Boolean {
        // Any entity where the crystal would go is in the way.
        return level.getEntities(null, CrystalPlacer.bodyBox(pos.x, pos.y, pos.z)).isEmpty()
    }

    private fun findPowerSource(level: Level, headPos: BlockPos, supportPos: BlockPos): BlockPos? {
        // All six neighbours of the piston can power it. The crystal's spot in front of it is
        // excluded.
        for (direction in Direction.entries) {
            val pos = headPos.relative(direction)
            if (pos != supportPos && level.getBlockState(pos).`is`(Blocks.REDSTONE_BLOCK)) {
                return pos
            }
        }

        return null
    }

    /**
     * A live crystal lined up with the push, between its starting spot and the head space.
     */
    private fun findCrystal(level: Level, crystalPos: BlockPos, direction: Direction): EndCrystal? {
        // This covers the crystal's starting block and the head space it is pushed into.
        val bounds = AABB(crystalPos)
            .minmax(AABB(crystalPos.relative(direction.opposite)))

        return level.getEntitiesOfClass(EndCrystal::class.java, bounds) {
            it.isAlive && crystalOffset(crystalPos, direction, it) >= 0.0
        }.firstOrNull()
    }

    /**
     * How far the crystal has moved along the push from its starting spot, or -1 if it is off the track.
     */
    private fun crystalOffset(crystalPos: BlockPos, direction: Direction, crystal: EndCrystal): Double {
        val dx = crystal.x - (crystalPos.x + 0.5)
        val dz = crystal.z - (crystalPos.z + 0.5)
        // Positive means moved toward the target, since the piston faces direction.opposite.
        // Example with direction EAST and the start centre at x = 1.5: a crystal at x = 1.0 gives
        // dx = -0.5 and along = 0.5, which passes PUSH_THRESHOLD.
        val along = -(dx * direction.stepX + dz * direction.stepZ)

        // Drift across the track is the part of dx and dz not along the push. The height has to
        // match the block the crystal started in.
        val aligned = abs(dx * direction.stepZ) + abs(dz * direction.stepX) <= CRYSTAL_TOLERANCE
            && abs(crystal.y - crystalPos.y) <= CRYSTAL_TOLERANCE
            && along >= -CRYSTAL_TOLERANCE && along <= MAX_CRYSTAL_OFFSET

        // A crystal up to CRYSTAL_TOLERANCE behind its start still counts, as 0, so findCrystal
        // keeps it. MAX_CRYSTAL_OFFSET of 1.5 reaches half a block past the centre of the head
        // space.
        return if (aligned) max(along, 0.0) else -1.0
    }

    private fun executePlan(player: LocalPlayer, level: Level, plan: Plan) {
        val now = System.currentTimeMillis()
        val latency = CombatLatencyTracker.estimatedLatency.toLong()
        val crystal = plan.crystal

        val piston = level.getBlockState(plan.pistonPos)
        val pistonOk = piston.block is PistonBaseBlock
        // The power has been in place long enough for the push to have happened.
        val powerSettled = plan.powerPos != null && now - lastPushMillis > latency + PUSH_DELAY_MS

        when {
            // Hit once the piston is gone, the power has had time to push, or the crystal has
            // moved far enough. Each of these means it will move no further.
            crystal != null && (!pistonOk || powerSettled || crystalOffset(plan.headPos, plan.facing, crystal) >= PUSH_THRESHOLD) -> {
                hitCrystal(player, crystal, now, latency)
            }
            crystal != null && plan.powerPos != null -> aimAt(player, crystal.boundingBox.center)
            // The piston stays extended while the power stands, so no new crystal can be pushed
            // until SpeedMine breaks the power.
            crystal == null && plan.powerPos != null -> {
                // Have SpeedMine break the redstone block.
                RotationManager.removeTarget(this)
                ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.tryAddTarget(plan.powerPos)
            }
            else -> {
                // Nothing is placed while the piston spot is pending verification or the piston is
                // moving.
                if (BlockPlacer.awaitingServer(plan.pistonPos) || piston.`is`(Blocks.MOVING_PISTON)) {
                    return
                }

                if (pistonOk && piston.getValue(BlockStateProperties.EXTENDED)) {
                    return
                }

                // At most one click per tick, and no sooner than the Delay setting allows.
                if (!placeTimer.hasElapsed(delay.value) || player.tickCount == lastTick) {
                    return
                }

                // This waits at least latency plus SHORT_DELAY_MS after the last crystal
                // placement. Example: 80 ms latency gives 180 ms.
                if (now - lastPlaceMillis < latency + SHORT_DELAY_MS) {
                    return
                }

                val pistonPlacement = plan.pistonPlacement
                // Order: backing obsidian, then the piston, then the crystal, then the redstone
                // block. One click happens per call.
                when {
                    pistonPlacement != null -> placeWith(pistonPlacement, plan.slots.obsidianSlot)
                    !pistonOk -> aimAtPiston(player, plan)
                    crystal == null -> placeCrystal(player, plan)
                    else -> usePower(plan)
                }
            }
        }
    }

    private fun clicked() {
        placeTimer.reset()
        // Placements in the same tick are blocked through lastTick.
        lastTick = mc.player?.tickCount ?: -1
    }

    private fun placeWith(
        placement: PlacementHit,
        slot: Int?,
        hand: InteractionHand = InteractionHand.MAIN_HAND,
        onPlaced: () -> Unit = {}
    ) {
        BlockPlacer.place(
            module = this,
            placement = placement,
            hand = hand,
            rotationMode = RotationMode.STRICT,
            priority = ROTATION_TIMEOUT,
            turnSpeed = rotateSpeed.value,
            switchSlot = slot ?: -1,
            onPlaced = { clicked(); onPlaced() },
            align = true
        )
    }

    private fun usePower(plan: Plan) {
        // Only set when the redstone block can go directly beside the piston. Otherwise the
        // obsidian under it is placed first, as backing.
        val supportPlacement = plan.supportPlacement ?: return

        // Keep SpeedMine off the spot the redstone block goes on.
        ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.onBlockBreakStop(supportPlacement.pos)

        placeWith(supportPlacement, plan.slots.redstoneSlot) {
            lastPushMillis = System.currentTimeMillis()
        }
    }

    private fun aimAtPiston(player: LocalPlayer, plan: Plan) {
        val aim = plan.aim ?: return

        RotationManager.updateTarget(this, aim.yaw, aim.pitch, ROTATION_TIMEOUT, rotateSpeed.value, true)
        val aimVector = RotationManager.aimVector ?: return

        // Only place once the current look makes the piston face the target.
        val pointed = PlacementFinder.scoreAngle(aimVector.x, aimVector.y, plan.facing) > 0.0f
        if (pointed && PlacementFinder.exceedsRateLimit()) {
            // Without Free Look, the clicked neighbour block must also be within reach of the
            // current rotation.
            if (freeLook.value || AttackHelper.isAabbInRotatedReach(player, AABB(aim.hit.neighbor), player.blockInteractionRange())) {
                BlockPlacer.placeBlock(
                    module = this,
                    placement = aim.hit,
                    switchSlot = plan.slots.pistonSlot,
                    align = true,
                    onPlaced = ::clicked
                )
            }
        }
    }

    /**
     * Places the crystal on the block beside the target, clicking its top face.
     */
    private fun placeCrystal(player: LocalPlayer, plan: Plan) {
        val support = plan.crystalPos
        val hit = PlacementHit(
            plan.headPos,
            support,
            Direction.UP,
            CrystalPlacer.nearestPointOnTop(player, support.x, support.y, support.z)
        )

        val offhand = plan.slots.offhandCrystal
        val slot = if (offhand) null else plan.slots.crystalSlot
        val used = if (offhand) InteractionHand.OFF_HAND else InteractionHand.MAIN_HAND

        placeWith(hit, slot, used) { lastPlaceMillis = System.currentTimeMillis() }
    }

    /**
     * Turns to the crystal and breaks it, at most once per latency plus [CRYSTAL_HIT_DELAY_MS].
     */
    private fun hitCrystal(player: LocalPlayer, crystal: EndCrystal, now: Long, latency: Long) {
        // Example: 80 ms latency allows one hit per 130 ms.
        if (now - lastCrystalHitMillis < latency + CRYSTAL_HIT_DELAY_MS) {
            return
        }

        aimAt(player, crystal.boundingBox.center)

        if (!player.isWithinEntityInteractionRange(crystal, 0.0)) {
            return
        }

        // Both attack calls have to succeed before the break is recorded.
        if (!AttackHelper.attack(player, crystal) || !AttackHelper.attackEntity(player, crystal)) {
            return
        }

        lastCrystalHitMillis = now
        CrystalTracker2.instance.markBreakSent(crystal)
    }

    /** Turns toward a point. */
    private fun aimAt(player: LocalPlayer, point: Vec3) {
        val (yaw, pitch) = RotationMath.getAngleTo(Vec3(player.x, player.eyeY, player.z), point)
        RotationManager.updateTarget(this, yaw, pitch, ROTATION_TIMEOUT, rotateSpeed.value, true)
    }

    /** Hotbar slots of the items used, negative where there is none. */
    private class Slots(
        val pistonSlot: Int,
        val redstoneSlot: Int,
        val crystalSlot: Int,
        val obsidianSlot: Int,
        val offhandCrystal: Boolean
    ) {
        val hasCrystalSource get() = crystalSlot >= 0 || offhandCrystal
    }

    /**
     * One way to push a crystal into the target's head space, from one side at one height.
     */
    private class Plan(
        val facing: Direction,
        val height: Int,
        val crystalPos: BlockPos,
        val headPos: BlockPos,
        val pistonPos: BlockPos,
        val aim: PlacementFinder.PlacementCandidate?,
        val pistonPlacement: PlacementHit?,
        val powerPos: BlockPos?,
        val supportPlacement: PlacementHit?,
        val crystal: EndCrystal?,
        val damage: Float,
        val slots: Slots
    ) {
        /** A redstone block is in place but there is no crystal to push. */
        val isPowerOnly get() = crystal == null && powerPos != null
    }
}
