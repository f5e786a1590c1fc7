package dev.delicate.module.modules.world

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.NaturalSpawner
import net.minecraft.world.phys.Vec3

/**
 * Covers dark, spawnable floor around the player with a block that hostiles will not
 * spawn on — a slab, a carpet, a button or a pressure plate on top of a valid spawn block.
 */
class SpawnProofer : Module(
    name = "SpawnProofer",
    description = "Puts slabs, buttons, pressure plates or carpet on the dark floor around you so nothing spawns there",
    category = ModuleCategory.WORLD,
) {
    private val slabs = boolSetting("Slabs", "Use slabs, always as bottom slabs", true)
    private val buttons = boolSetting("Buttons", "Use buttons", true)
    private val plates = boolSetting("Plates", "Use pressure plates", false)
    private val carpets = boolSetting("Carpets", "Use carpet", true)
    private val radius = intSetting("Radius", "Blocks around you to cover", 4, 1, 6)
    private val night = boolSetting(
        "Night Spots",
        "Also cover open-sky floor that is only dangerous at night",
        true,
    )
    private val delay = intSetting("Delay", "Milliseconds between placements", 100, 0, 1000)
    private val rotationSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 180f, 20f, 180f)

    private val timer = Stopwatch()

    override fun onEnable() {
        timer.reset()
        onEvent<MinecraftUpdateEvent> { event ->
            val player = event.client.player ?: return@onEvent
            val world = event.client.level ?: return@onEvent

            // Checked before the timer, so a placement still rotating or waiting is never
            // overlapped.
            if (ActionScheduler.isScheduled(this)) return@onEvent
            if (!timer.hasElapsed(delay.value)) return@onEvent

            val slot = coverSlot()
            // A negative slot means no cover item, and the area scan is skipped entirely.
            val spot = if (slot >= 0) nearestSpot(world, player) else null
            if (spot == null) {
                // Only the rotation is withdrawn here; a pending action already stopped this tick
                // earlier.
                RotationManager.removeTarget(this)
                return@onEvent
            }

            // Click the top face of the floor block, so a slab goes in as a bottom slab.
            val support = spot.below()
            // The click point is the middle of the floor block's top face, at height spot.y.
            val target = PlacementHit(
                neighbor = support,
                pos = spot,
                side = Direction.UP,
                hitVec = Vec3(spot.x + 0.5, spot.y.toDouble(), spot.z + 0.5),
            )
            BlockPlacer.place(
                module = this,
                placement = target,
                hand = InteractionHand.MAIN_HAND,
                rotationMode = RotationMode.STRICT,
                priority = ROTATION_PRIORITY,
                turnSpeed = rotationSpeed.value,
                switchSlot = slot,
                onPlaced = { timer.reset() },
            )
        }
    }

    /**
     * A reset only restarts the delay; the rotation claim is left to the next tick.
     */
    override fun handleEvent(event: GameEventType) {
        timer.reset()
    }

    private fun coverSlot(): Int = HotbarSwitcher.findHotbarSlotWhere { stack -> covers(stack) }

    private fun covers(stack: ItemStack): Boolean {
        val block = (stack.item as? BlockItem)?.block ?: return false
        val state = block.defaultBlockState()
        // Each toggle lets one tag through; a stack matching any enabled tag is used.
        return (slabs.value && state.`is`(BlockTags.SLABS)) ||
            (buttons.value && state.`is`(BlockTags.BUTTONS)) ||
            (plates.value && state.`is`(BlockTags.PRESSURE_PLATES)) ||
            (carpets.value && state.`is`(BlockTags.WOOL_CARPETS))
    }

    /**
     * The closest dark spawnable spot that a cover block can be put on.
     *
     * When the dimension's block light cap is full light, block light is not checked.
     */
    private fun nearestSpot(world: Level, player: LocalPlayer): BlockPos? {
        val blockLightCap = world.dimensionType().monsterSpawnBlockLightLimit()
        // Light never exceeds 15, so a cap of 15 can never be passed. With a cap of 0, any block
        // light of 1 or more rules a spot out.
        val checkBlockLight = blockLightCap < FULL_LIGHT
        val origin = player.blockPosition()
        val r = radius.value
        var nearest: BlockPos? = null
        var distance = Double.MAX_VALUE
        // At the maximum radius of 6 this is 13×13×13 = 2197 positions.
        for (pos in BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
            val toPlayer = player.eyePosition.distanceToSqr(Vec3.atCenterOf(pos))
            // The cheap distance test runs first, so the spawn and light checks only run for spots
            // closer than the best so far. On a tie the earlier spot is kept.
            if (toPlayer >= distance) continue
            if (!isDarkSpawnSpot(world, player, pos, blockLightCap, checkBlockLight)) continue
            nearest = pos.immutable()
            distance = toPlayer
        }
        return nearest
    }

    private fun isDarkSpawnSpot(
        world: Level,
        player: LocalPlayer,
        pos: BlockPos,
        blockLightCap: Int,
        checkBlockLight: Boolean,
    ): Boolean {
        val state = world.getBlockState(pos)
        // The spot itself must be empty enough for a zombie to stand in.
        if (!NaturalSpawner.isValidEmptySpawnBlock(world, pos, state, state.fluidState, EntityTypes.ZOMBIE)) return false

        // Mob height to stand on: both the spot and the one above must be open.
        val head = world.getBlockState(pos.above())
        if (!NaturalSpawner.isValidEmptySpawnBlock(world, pos.above(), head, head.fluidState, EntityTypes.ZOMBIE)) return false

        val floor = pos.below()
        // The block below must let a zombie spawn on it.
        if (!world.getBlockState(floor).isValidSpawn(world, floor, EntityTypes.ZOMBIE)) return false

        // Block light must not exceed the dimension's cap; without night spots, any sky light rules the spot out.
        if (checkBlockLight && world.getBrightness(LightLayer.BLOCK, pos) > blockLightCap) return false
        if (!night.value && world.getBrightness(LightLayer.SKY, pos) > 0) {
            return false
        }

        // Only floor within reach.
        if (!player.isWithinBlockInteractionRange(floor, 0.0)) return false
        // Skip spots above eye level.
        if (player.eyeY.let { eye -> eye < pos.y }) return false
        // And only spots the cover can be placed into.
        return BlockPlacer.isSpaceFree(world, pos)
    }

    private companion object {
        const val ROTATION_PRIORITY = 4
        /**
         * The highest light level.
         */
        const val FULL_LIGHT = 15
    }
}
