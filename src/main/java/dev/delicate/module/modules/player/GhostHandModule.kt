package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.npc.villager.AbstractVillager
import net.minecraft.world.entity.projectile.ProjectileUtil
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecartContainer
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.EndCrystalItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.EnderChestBlock
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

class GhostHandModule : Module("GhostHand", "Open chests and other containers through walls", ModuleCategory.PLAYER) {
    private val containers = boolSetting(
        "Containers",
        "Chests, barrels, shulker boxes, ender chests, furnaces, hoppers and anything else with an inventory",
        true,
    )
    private val workstations = boolSetting(
        "Workstations",
        "Crafting tables, anvils, enchanting tables, smithing tables, lecterns, beacons and other blocks that open a screen",
        true,
    )
    private val extraBlocks = blocksSetting(
        "Extra Blocks",
        "Any other blocks to reach through walls, such as levers, buttons or doors",
    )
    private val entities = boolSetting(
        "Entities",
        "Villagers, wandering traders and chest or hopper minecarts behind a wall",
        false,
    )
    private val holdingBypass =
        boolSetting(
            "While Holding Blocks",
            "Also reach through while you hold a block or a crystal, when the click would otherwise place it on the wall",
            false,
        )
    private val render = boolSetting("Render", "Outline what your right-click will open", true)
    private val shape =
        enumSetting("Shape", BoxRenderer.modeOptions, 0, "Shape for this box, or the client's own").visibleIf { render.value }
    private val color =
        colorSetting("Color", default = ModColor(120, 220, 255, 200)).visibleIf { render.value }

    private var savedHitResult: HitResult? = null

    override fun onEnable() {
        onEvent<WorldRenderEvent> {
            if (it.pipeline == RenderPhase.AFTER_ENTITIES && render.value) {
                val player = mc.player ?: return@onEvent
                val time = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
                val target = findReachTarget(player, time) ?: return@onEvent
                val area = getOutlineBox(target, time) ?: return@onEvent
                val wantedColor = color.computeColor()

                it.context.submit { batch ->
                    BoxRenderer.renderBox(batch, area, wantedColor.rgb, wantedColor.alpha / 255f, BoxRenderer.getModeByIndex(shape.value))
                }
            }
        }
    }

    override fun onDisable() {
        restoreHitResult()
    }

    override fun handleEvent(e: GameEventType) {
        restoreHitResult()
    }

    // Points the crosshair target at what lies behind the wall; restoreHitResult() puts the original back.
    fun aimBehindWall() {
        if (!isEnabled) return
        val player = mc.player ?: return
        val target = findReachTarget(player, 1.0f) ?: return
        savedHitResult = mc.hitResult
        mc.hitResult = target
    }

    fun restoreHitResult() {
        val saved = savedHitResult ?: return
        savedHitResult = null
        mc.hitResult = saved
    }

    private fun findReachTarget(
        player: LocalPlayer,
        partialTick: Float,
    ): HitResult? {
        val level = mc.level ?: return null
        if (mc.gui.screen() != null || player.isSpectator) return null

        val hit = mc.hitResult as? BlockHitResult ?: return null
        if (hit.type != HitResult.Type.BLOCK) return null

        if (player.isSecondaryUseActive) return null
        if (!holdingBypass.value) {
            if (player.mainHandItem.isPlaceableInHand()) return null
            if (player.offhandItem.isPlaceableInHand()) return null
        }

        if (classifyBlock(level, hit.blockPos) != null) return null

        val eye = player.getEyePosition(partialTick)
        val look = player.getViewVector(partialTick)
        val reach = eye.add(look.scale(player.blockInteractionRange()))

        val behindWall = traceBlock(level, hit.blockPos, eye, reach)
        val behindEntity = if (entities.value) traceEntity(player, hit, eye, look) else null

        return if (behindWall != null && behindEntity != null) {
            if (behindEntity.location.distanceToSqr(eye) < behindWall.location.distanceToSqr(eye)) {
                behindEntity
            } else {
                behindWall
            }
        } else {
            behindWall ?: behindEntity
        }
    }

    private fun traceBlock(
        level: Level,
        screenTarget: BlockPos,
        start: Vec3,
        end: Vec3,
    ): BlockHitResult? {
        val hit =
            BlockGetter.traverseBlocks(
                start,
                end,
                level,
                { _, pos ->
                    if (pos == screenTarget) return@traverseBlocks null
                    if (!isKindVisible(classifyBlock(level, pos))) return@traverseBlocks null

                    val immutablePos = pos.immutable()
                    level.getBlockState(immutablePos).getShape(level, immutablePos).clip(start, end, immutablePos)
                },
                { BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end)) },
            )

        return if (hit?.type == HitResult.Type.BLOCK) hit else null
    }

    private fun traceEntity(
        player: LocalPlayer,
        screenTarget: BlockHitResult,
        start: Vec3,
        direction: Vec3,
    ): EntityHitResult? {
        val range = player.entityInteractionRange()
        val reach = direction.scale(range)
        val searchSpace = player.boundingBox.expandTowards(reach).inflate(1.0)

        val hit =
            ProjectileUtil.getEntityHitResult(
                player,
                start,
                start.add(reach),
                searchSpace,
                { isReachableEntity(it) },
                range * range,
            ) ?: return null

        if (hit.location.distanceToSqr(start) <= screenTarget.location.distanceToSqr(start)) return null

        return hit
    }

    private fun isReachableEntity(entity: Entity): Boolean =
        !entity.isSpectator &&
            entity.isPickable &&
            (entity is AbstractVillager || entity is AbstractMinecartContainer)

    private fun classifyBlock(
        level: Level,
        pos: BlockPos,
    ): ReachKind? {
        val state = level.getBlockState(pos)
        val block = state.block

        return when {
            extraBlocks.isBlockAllowed(block) -> {
                ReachKind.EXTRA
            }

            block is EnderChestBlock || level.getBlockEntity(pos) is BaseContainerBlockEntity -> {
                ReachKind.CONTAINER
            }

            state.getMenuProvider(level, pos) != null -> {
                ReachKind.WORKSTATION
            }

            else -> {
                null
            }
        }
    }

    private fun isKindVisible(kind: ReachKind?): Boolean =
        when (kind) {
            null -> false
            ReachKind.CONTAINER -> containers.value
            ReachKind.WORKSTATION -> workstations.value
            ReachKind.EXTRA -> true
        }

    private fun ItemStack.isPlaceableInHand(): Boolean = item is BlockItem || item is EndCrystalItem

    private fun getOutlineBox(
        result: HitResult,
        partialTick: Float,
    ): AABB? {
        val level = mc.level ?: return null
        return when (result) {
            is BlockHitResult -> {
                val shape = level.getBlockState(result.blockPos).getShape(level, result.blockPos)
                if (shape.isEmpty) AABB(result.blockPos) else shape.bounds().move(result.blockPos)
            }

            is EntityHitResult -> {
                val entity = result.entity
                val bounds = entity.boundingBox
                bounds.move(
                    Mth.lerp(partialTick.toDouble(), entity.xOld, entity.x) - entity.x,
                    Mth.lerp(partialTick.toDouble(), entity.yOld, entity.y) - entity.y,
                    Mth.lerp(partialTick.toDouble(), entity.zOld, entity.z) - entity.z,
                )
            }

            else -> {
                null
            }
        }
    }

    private enum class ReachKind { CONTAINER, WORKSTATION, EXTRA }
}
