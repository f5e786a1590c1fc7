package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BoxStyle
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw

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

class GhostHand : Module(
    "GhostHand",
    "Open chests and other containers through walls",
    Category.PLAYER,
) {
    private val containers =
        bool(
            "Containers",
            "Chests, barrels, shulker boxes, ender chests, furnaces, hoppers and anything else with an inventory",
            true,
        )
    private val workstations =
        bool(
            "Workstations",
            "Crafting tables, anvils, enchanting tables, smithing tables, lecterns, beacons and other blocks that open a screen",
            true,
        )
    private val extra =
        blocks(
            "Extra Blocks",
            "Any other blocks to reach through walls, such as levers, buttons or doors",
        )
    private val entities =
        bool(
            "Entities",
            "Villagers, wandering traders and chest or hopper minecarts behind a wall",
            false,
        )
    private val holdingBlocks =
        bool(
            "While Holding Blocks",
            "Also reach through while you hold a block or a crystal, when the click would otherwise place it on the wall",
            false,
        )
    private val render = bool("Render", "Outline what your right-click will open", true)
    private val shapeOverride =
        visibleWhen(
            enum("Shape", BoxStyle.SHAPE_OPTIONS, 0, "Shape for this box, or the client's own"),
        ) { render.value }
    private val renderColor = visibleWhen(
        color("Color", defaultColor = ModColor(120, 220, 255, 200)),
    ) { render.value }

    /** What the crosshair actually aimed at before [aim] put its own answer in place. */
    private var crosshair: HitResult? = null

    override fun onEnable() {
        EventBus.subscribe(this, RenderWorldEvent::class, 0) { event ->
            if (event.phase != RenderPhase.AFTER_ENTITIES || !render.value) return@subscribe
            val player = mc.player ?: return@subscribe
            val partialTicks = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
            val hit = reach(player, partialTicks)
                ?: return@subscribe
            val box = outline(hit, partialTicks)
                ?: return@subscribe
            val color = renderColor.value
            event.ctx.draw {
                BoxStyle.draw(this, box, color.rgb, color.a / 255f, BoxStyle.shapeFor(shapeOverride.value))
            }
        }
    }

    override fun onDisable() = restore()

    override fun onReset(reason: ResetReason) = restore()

    /**
     * Swap what is under the crosshair for what is behind the wall, once both have been found.
     */
    fun aim() {
        if (!enabled) return
        val player = mc.player ?: return
        val hit = reach(player, partialTicks = 1f) ?: return
        crosshair = mc.hitResult
        mc.hitResult = hit
    }

    /** Give the crosshair back its own answer. */
    fun restore() {
        val own = crosshair ?: return
        crosshair = null
        mc.hitResult = own
    }

    /**
     * What the right-click will open, when the thing the crosshair found is a wall standing in the
     * way and not something to be opened itself.
     */
    private fun reach(player: LocalPlayer, partialTicks: Float): HitResult? {
        val level = mc.level ?: return null
        if (mc.gui.screen() != null || player.isSpectator) return null
        val wall = mc.hitResult as? BlockHitResult ?: return null
        if (wall.type != HitResult.Type.BLOCK) return null
        // Sneak is how a block gets placed instead of the block behind it getting opened.
        if (player.isSecondaryUseActive) return null
        if (!holdingBlocks.value &&
            (places(player.mainHandItem) || places(player.offhandItem))
        ) {
            return null
        }
        // A wall that opens something itself is left to the normal click.
        if (kindOf(level, wall.blockPos) != null) return null
        val eye = player.getEyePosition(partialTicks)
        val look = player.getViewVector(partialTicks)
        val block = blockBehind(level, wall.blockPos, eye, eye.add(look.scale(player.blockInteractionRange())))
        val entity = if (entities.value) entityBehind(player, wall, eye, look) else null
        return when {
            block != null && entity != null -> {
                if (entity.location.distanceToSqr(eye) < block.location.distanceToSqr(eye)) entity else block
            }

            else -> block ?: entity
        }
    }

    /**
     * Walk the ray from [from] to [to] and stop at the first block past [wall] that should be
     * opened.
     */
    private fun blockBehind(
        level: Level,
        wall: BlockPos,
        from: Vec3,
        to: Vec3,
    ): BlockHitResult? {
        val hit = BlockGetter.traverseBlocks(
            from,
            to,
            level,
            { world, cell ->
                if (cell != wall && kindOf(world, cell)
                        ?.let(::wanted) == true
                ) {
                    val pos = cell.immutable()
                    world.getBlockState(
                        pos,
                    ).getShape(world, pos).clip(from, to, pos)
                } else {
                    null
                }
            },
            { _ -> BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to)) },
        )
        return hit.takeIf { it.type == HitResult.Type.BLOCK }
    }

    /**
     * An entity with something to open, sitting farther away than the wall the crosshair found.
     */
    private fun entityBehind(
        player: LocalPlayer,
        wall: BlockHitResult,
        eye: Vec3,
        look: Vec3,
    ): EntityHitResult? {
        val range = player.entityInteractionRange()
        val reach = look.scale(range)
        val area = player.boundingBox.expandTowards(reach).inflate(1.0)
        val hit = ProjectileUtil.getEntityHitResult(
            player,
            eye,
            eye.add(reach),
            area,
            ::opens,
            range * range,
        ) ?: return null
        return hit.takeIf { it.location.distanceToSqr(eye) > wall.location.distanceToSqr(eye) }
    }

    /**
     * A villager or a minecart with storage.
     */
    private fun opens(entity: Entity): Boolean =
        !entity.isSpectator &&
            entity.isPickable &&
            (entity is AbstractVillager || entity is AbstractMinecartContainer)

    private fun places(stack: ItemStack): Boolean =
        stack.item is BlockItem || stack.item is EndCrystalItem

    private enum class Kind { CONTAINER, WORKSTATION, EXTRA }

    /**
     * Whether [pos] holds something the right-click opens, with its category.
     */
    private fun kindOf(
        level: Level,
        pos: BlockPos,
    ): Kind? {
        val state = level.getBlockState(pos)
        if (extra.has(state.block)) return Kind.EXTRA
        return when {
            // Ender chests hold no container block entity, so they are checked by block.
            state.block is EnderChestBlock -> {
                Kind.CONTAINER
            }
            level.getBlockEntity(pos) is BaseContainerBlockEntity -> {
                Kind.CONTAINER
            }
            // Blocks that open a screen without holding items answer with a menu.
            state.getMenuProvider(level, pos) != null -> {
                Kind.WORKSTATION
            }
            else -> {
                null
            }
        }
    }

    private fun wanted(kind: Kind?): Boolean =
        when (kind) {
            null -> {
                false
            }

            // A block you have put in the Extra list is meant to be reached.
            Kind.EXTRA -> {
                true
            }

            Kind.CONTAINER -> {
                containers.value
            }

            Kind.WORKSTATION -> {
                workstations.value
            }
        }

    private fun outline(
        hit: HitResult,
        partialTicks: Float,
    ): AABB? {
        val level = mc.level ?: return null
        return when (hit) {
            is BlockHitResult -> {
                val shape = level.getBlockState(hit.blockPos).getShape(level, hit.blockPos)
                if (shape.isEmpty) AABB(hit.blockPos) else shape.bounds().move(hit.blockPos)
            }

            is EntityHitResult -> {
                val entity = hit.entity
                val box = entity.boundingBox
                box.move(
                    Mth.lerp(partialTicks, entity.xOld, entity.x) - entity.x,
                    Mth.lerp(partialTicks, entity.yOld, entity.y) - entity.y,
                    Mth.lerp(partialTicks, entity.zOld, entity.z) - entity.z,
                )
            }

            else -> {
                null
            }
        }
    }
}
