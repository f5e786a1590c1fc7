/*
 * Automates farming around the player: it harvests ripe crops, picks berries, uses bone meal and
 * plants bare farmland or soul sand. A timed scan rebuilds a list of targets from the blocks near
 * the player, and a per-event loop picks one target, faces it, and steps it through a small phase
 * machine. Breaking a block moves from ACT through WAIT_FOR_AIR and WAIT_EXTRA to an optional
 * REPLANT. Out-of-reach targets are either walked to, by rewriting the movement input, or dropped.
 * All item uses go through useItem, which may switch the hotbar slot and briefly swap the player's
 * rotation.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockInteractor
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.AttachedStemBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.block.NetherWartBlock
import net.minecraft.world.level.block.StemBlock
import net.minecraft.world.level.block.SweetBerryBushBlock
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class AutoFarm : Module(
    name = "AutoFarm",
    description = "Harvests and replants crops, picks berries and grows young crops with bone meal",
    category = ModuleCategory.PLAYER
) {
    /**
     * Read with toInt in scanTargets, so 5.5 scans the same box as 5.
     */
    val rangeSetting = floatSetting("Range", "How far around you crops are looked for", 5f, 2f, 8f)
    /**
     * nextDelay adds a random offset from -50 up to, but not including, 100, so the default of 200
     * waits between 150 and 299 ms.
     */
    val delaySetting = intSetting("Delay", "Milliseconds between actions, with a little random spread", 200, 50, 1000)
    val scanDelaySetting = intSetting("Scan Delay", "Milliseconds between looks around for work", 600, 200, 2000)
    private val walkSetting = boolSetting("Walk", "Walk over to work out of reach", true)
    private val wheatSetting = boolSetting("Wheat", "Harvest wheat", true)
    private val carrotsSetting = boolSetting("Carrots", "Harvest carrots", true)
    private val potatoesSetting = boolSetting("Potatoes", "Harvest potatoes", true)
    private val beetrootSetting = boolSetting("Beetroot", "Harvest beetroot", true)
    private val netherWartSetting = boolSetting("Nether Wart", "Harvest nether wart", true)
    private val sugarCaneSetting = boolSetting("Sugar Cane", "Cut sugar cane above the bottom block, so it grows back", true)
    private val melonsSetting = boolSetting("Melons", "Break melons grown from a stem", true)
    private val pumpkinsSetting = boolSetting("Pumpkins", "Break pumpkins grown from a stem", true)
    private val berriesSetting = boolSetting("Berries", "Pick ripe sweet berries without breaking the bush", true)
    private val replantSetting = boolSetting("Replant", "Plant the same seed back where a crop was harvested", true)
    private val plantEmptySetting = boolSetting("Plant Empty", "Also plant bare farmland and soul sand, with the seed of a crop beside it when you carry one", true)
    private val bonemealSetting = boolSetting("Bonemeal", "Grow young crops and bushes with bone meal from the hotbar", false)
    /**
     * The count in the bone meal slot must exceed this value: with 0, a single bone meal is
     * enough; with 5, a stack of exactly 5 is not used.
     */
    private val bonemealReserveSetting = intSetting("Bonemeal Reserve", "Bone meal to keep back in the hotbar; it stops below this", 0, 0, 64)
        .visibleIf { isBonemealEnabled() }

    private val actionTimer = Stopwatch()
    private val scanTimer = Stopwatch()
    /**
     * Replaced as a whole on each scan; Target is not a data class, so remove() matches only the
     * same instance, not an equal position.
     */
    private var targets = mutableListOf<Target>()
    /**
     * Held across scans; the main loop matches it against a new scan by position only.
     */
    private var currentTarget: Target? = null
    /**
     * Only ACT waits for the action timer and a stable rotation; the other phases run on every
     * event.
     */
    private var phase = Phase.ACT
    /**
     * Failed replant tries for the current target, compared against MAX_REPLANT_ATTEMPTS.
     */
    private var attempts = 0
    /**
     * Events spent in WAIT_FOR_AIR, capped by MAX_WAIT_TICKS.
     */
    private var waitTicks = 0
    /**
     * Set by the main loop when the target is out of reach; the movement handler steers only while
     * it is true.
     */
    private var walking = false

    private enum class Action { BREAK, PICK, FERTILIZE, PLANT }

    private enum class Phase { ACT, WAIT_FOR_AIR, WAIT_EXTRA, REPLANT }

    /**
     * item is the seed to replant or plant; it is null for picking, fertilizing, sugar cane,
     * melons and pumpkins.
     */
    private class Target(val pos: BlockPos, val action: Action, val item: Item?)

    override fun onEnable() {
        walking = false
        onEvent<MovementInputEvent> { event ->
            if (!walking) {
                return@onEvent
            }

            val player = mc.player ?: return@onEvent
            val target = currentTarget ?: return@onEvent

            correctMovement(event, player, target.pos)
        }

        onEvent<MinecraftStopEvent> { _ ->
            val player = mc.player ?: return@onEvent
            val level = mc.level ?: return@onEvent

            // Rescans only every Scan Delay ms; between scans the loop works from the last list,
            // and isTargetValid rechecks the block before acting.
            if (scanTimer.hasElapsed(scanDelaySetting.value.toLong())) {
                targets = scanTargets(player, level)
                scanTimer.reset()
            }

            // Keep the current target while it is mid-action or still listed, else pick the nearest
            val target = currentTarget
                ?.takeIf { current -> phase != Phase.ACT || targets.any { it.pos == current.pos } }
                ?: findNearestTarget(player)

            // With nothing to do, the rotation request is released so the player's view is no
            // longer held.
            if (target == null) {
                walking = false
                RotationManager.removeTarget(this@AutoFarm)
                return@onEvent
            }

            val pos = target.pos

            // Compares squared distances to the block centre: 4.5 squared is 20.25, so a block
            // whose centre is 4.6 blocks away counts as out of reach.
            if (player.distanceToSqr(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5) > REACH_DISTANCE * REACH_DISTANCE) {
                RotationManager.removeTarget(this@AutoFarm)
                walking = walkSetting.value

                if (!walking) {
                    targets.remove(target)
                    resetState()
                }

                return@onEvent
            }

            walking = false

            // Mid-action phases skip the delay and stability checks, so breaking and replanting
            // continue every event once started.
            if (phase != Phase.ACT) {
                faceBlock(player, pos)
                tickTarget(player, level, target)
                return@onEvent
            }

            if (!actionTimer.hasElapsed(nextDelay())) {
                return@onEvent
            }

            faceBlock(player, pos)

            // The block is aimed at before this check, so the first pass after the delay only
            // turns the head, and the action waits for a later pass.
            if (!RotationManager.isStableFor(this@AutoFarm)) {
                return@onEvent
            }

            tickTarget(player, level, target)
        }
    }

    override fun onDisable() {
        walking = false
        resetState()
        RotationManager.removeTarget(this)
    }

    /**
     * Also resets phase and attempts, so a newly chosen target always starts at ACT.
     */
    private fun findNearestTarget(player: LocalPlayer): Target? {
        val nearest = targets.minByOrNull {
            player.distanceToSqr(it.pos.x + 0.5, it.pos.y + 0.5, it.pos.z + 0.5)
        } ?: return null

        currentTarget = nearest
        phase = Phase.ACT
        attempts = 0
        return nearest
    }

    private fun tickTarget(player: LocalPlayer, level: Level, target: Target) {
        val pos = target.pos

        when (phase) {
            Phase.ACT -> {
                // A rescan may lag behind the world, so the block is checked again here and
                // dropped if it no longer matches the action.
                if (!isTargetValid(level, target)) {
                    targets.remove(target)
                    resetState()
                    return
                }

                when (target.action) {
                    Action.BREAK -> {
                        // Only starts or continues the break; WAIT_FOR_AIR keeps calling it until
                        // the block is gone.
                        BlockInteractor.continueBreaking(pos, BlockInteractor.getClosestFreeFace(level, player, pos))
                        phase = Phase.WAIT_FOR_AIR
                        waitTicks = 0
                    }

                    Action.PICK -> {
                        // Uses whatever is in the main hand, because no slot is passed.
                        useItem(player, pos, Direction.UP)
                        finishTarget(target)
                    }

                    Action.FERTILIZE -> {
                        // If bone meal has run out or fallen to the reserve, nothing is used but
                        // the target is still finished.
                        findBonemealSlot(player)
                            .takeIf { slot -> slot >= 0 }
                            ?.let { slot -> useItem(player, pos, Direction.UP, slot) }

                        finishTarget(target)
                    }

                    Action.PLANT -> {
                        val slot = target.item
                            ?.let { HotbarSwitcher.findHotbarSlot(it) }
                            ?.takeIf { it >= 0 && canPlantAt(level, pos) }

                        if (slot != null) {
                            // The click goes on the top face of the block below, so the seed lands
                            // in pos itself.
                            useItem(player, pos.below(), Direction.UP, slot)
                        }

                        finishTarget(target)
                    }
                }

                actionTimer.reset()
            }

            Phase.WAIT_FOR_AIR -> {
                if (level.getBlockState(pos).isAir) {
                    phase = Phase.WAIT_EXTRA
                } else if (++waitTicks > MAX_WAIT_TICKS) {
                    finishTarget(target)
                } else {
                    BlockInteractor.continueBreaking(pos, BlockInteractor.getClosestFreeFace(level, player, pos))
                }
            }

            Phase.WAIT_EXTRA ->
                if (replantSetting.value && target.item != null) {
                    phase = Phase.REPLANT
                } else {
                    phase = Phase.ACT
                    finishTarget(target)
                }

            Phase.REPLANT -> {
                val item = target.item ?: return finishTarget(target)
                val slot = HotbarSwitcher.findHotbarSlot(item).takeIf { it >= 0 && canPlantAt(level, pos) }

                if (slot == null) {
                    return finishTarget(target)
                }

                useItem(player, pos.below(), Direction.UP, slot)

                // While pos is still air, the replant runs again on the next event; the sixth
                // failure (attempts 6 > 5) gives up.
                if (level.getBlockState(pos).block == Blocks.AIR) {
                    if (++attempts > MAX_REPLANT_ATTEMPTS) {
                        finishTarget(target)
                    }
                } else {
                    finishTarget(target)
                }

                actionTimer.reset()
            }
        }
    }

    /**
     * A slot of -1 or less uses the current held item; any other value uses that hotbar slot for
     * this one use.
     */
    private fun useItem(player: LocalPlayer, pos: BlockPos, face: Direction, slot: Int = -1) {
        val gameMode = mc.gameMode ?: return
        // The hit point is the block centre moved half a block toward the face; for UP it is the
        // centre of the top surface.
        val hit = BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false)
        val action = { useItemSpoofed(player, gameMode, hit) }

        if (slot < 0) {
            action()
        } else {
            HotbarSwitcher.runWithSlot(slot, action)
        }
    }

    private fun finishTarget(target: Target) {
        targets.remove(target)
        resetState()
    }

    private fun faceBlock(player: LocalPlayer, pos: BlockPos) {
        val (yaw, pitch) = RotationMath.getAngleTo(Vec3(player.x, player.eyeY, player.z), Vec3.atCenterOf(pos))
        RotationManager.updateTarget(this@AutoFarm, yaw, pitch)
    }

    // Steers the movement input toward the block, relative to the player's rendered yaw
    private fun correctMovement(event: MovementInputEvent, player: LocalPlayer, pos: BlockPos) {
        val dx = pos.x + 0.5 - player.x
        val dz = pos.z + 0.5 - player.z
        val dist = sqrt(dx * dx + dz * dz)

        // Avoids dividing by a near-zero distance when the player stands on the block's centre.
        if (dist < 0.0001) {
            return
        }

        val yaw = Math.toRadians(RotationManager.getRenderYaw(player).toDouble())
        val sinYaw = sin(yaw)
        val cosYaw = cos(yaw)

        // Turns the world-space direction into the player's frame and scales it to 0.4: at yaw 0,
        // a block straight ahead along +z (dx 0, dz 3) gives forward 0.4 and strafe 0.
        event.moveStrafe = ((dx * cosYaw + dz * sinYaw) / dist * MOVEMENT_SLOWDOWN).toFloat()
        event.moveForward = ((dz * cosYaw - dx * sinYaw) / dist * MOVEMENT_SLOWDOWN).toFloat()
    }

    private fun nextDelay() = delaySetting.value.toLong() + Random.nextLong(-50L, 100L)

    private fun resetState() {
        currentTarget = null
        phase = Phase.ACT
        attempts = 0
        waitTicks = 0
    }

    /**
     * Scans an 11 by 4 by 11 box at the default range of 5, from one block below the feet to two
     * above: 484 positions.
     */
    private fun scanTargets(player: LocalPlayer, level: Level): MutableList<Target> {
        val targets = mutableListOf<Target>()
        val range = rangeSetting.value.toInt()
        val playerPos = player.blockPosition()
        // Worked out once per scan, so a young crop becomes a FERTILIZE target only while usable
        // bone meal is in the hotbar.
        val bonemeal = bonemealSetting.value && findBonemealSlot(player) >= 0

        for (pos in BlockPos.betweenClosed(playerPos.offset(-range, -1, -range), playerPos.offset(range, 2, range))) {
            val target = findTarget(level, pos, bonemeal) ?: continue
            targets.add(target)
        }

        return targets
    }

    private fun findTarget(level: Level, pos: BlockPos, bonemeal: Boolean): Target? {
        val state = level.getBlockState(pos)
        val block = state.block
        val seed = getSeedItem(block)

        // A crop whose setting is off has no seed and falls through; its state is not air, so the
        // method ends with null.
        if (block is CropBlock && seed != null) {
            return when {
                block.isMaxAge(state) -> Target(pos.immutable(), Action.BREAK, seed)
                bonemeal -> Target(pos.immutable(), Action.FERTILIZE, null)
                else -> null
            }
        }

        if (block == Blocks.NETHER_WART && netherWartSetting.value) {
            val age = state.getValue(NetherWartBlock.AGE)

            // Age 3 is nether wart's full growth; younger wart gets no target, not even with bone
            // meal.
            if (age == 3) {
                return Target(pos.immutable(), Action.BREAK, Items.NETHER_WART)
            }
        }

        if (block == Blocks.SWEET_BERRY_BUSH && berriesSetting.value) {
            val age = state.getValue(SweetBerryBushBlock.AGE)
            return when {
                // A bush of age 2 or more has berries; picking uses the item on the bush, so the
                // bush stays.
                age >= RIPE_BERRY_AGE -> Target(pos.immutable(), Action.PICK, null)
                bonemeal -> Target(pos.immutable(), Action.FERTILIZE, null)
                else -> null
            }
        }

        // Only the second block of a cane, so the bottom one stays and regrows
        if (block == Blocks.SUGAR_CANE &&
            sugarCaneSetting.value &&
            level.getBlockState(pos.below()).`is`(Blocks.SUGAR_CANE) &&
            !level.getBlockState(pos.below(2)).`is`(Blocks.SUGAR_CANE)
        ) {
            return Target(pos.immutable(), Action.BREAK, null)
        }

        if ((block == Blocks.MELON && melonsSetting.value) || (block == Blocks.PUMPKIN && pumpkinsSetting.value)) {
            // A stem counts only if it faces this block, so a melon or pumpkin next to another
            // fruit's stem is left alone.
            return if (hasAttachedStem(level, pos)) Target(pos.immutable(), Action.BREAK, null) else null
        }

        // Only air is planted, and only on ground that findPlantTarget accepts.
        return if (state.isAir && plantEmptySetting.value) findPlantTarget(level, pos) else null
    }

    /**
     * Returns null for blocks that are not crops and for crops whose setting is off, which both
     * disables harvesting and stops them being replanted.
     */
    private fun getSeedItem(block: Block): Item? = when {
        block == Blocks.WHEAT && wheatSetting.value -> Items.WHEAT_SEEDS
        block == Blocks.CARROTS && carrotsSetting.value -> Items.CARROT
        block == Blocks.POTATOES && potatoesSetting.value -> Items.POTATO
        block == Blocks.BEETROOTS && beetrootSetting.value -> Items.BEETROOT_SEEDS
        else -> null
    }

    private fun findPlantTarget(level: Level, pos: BlockPos): Target? {
        val ground = level.getBlockState(pos.below())
        val item = when {
            // Soul sand yields nether wart only when its setting is on; the hotbar check follows
            // below.
            ground.`is`(Blocks.SOUL_SAND) -> netherWartSetting.value.takeIf { it }?.let { Items.NETHER_WART }

            // Prefer the seed of a neighbouring crop, else any enabled crop seed in the hotbar
            ground.`is`(Blocks.FARMLAND) && !hasAdjacentStem(level, pos) ->
                Direction.Plane.HORIZONTAL.firstNotNullOfOrNull { dir ->
                    holdableItem(getSeedItem(level.getBlockState(pos.relative(dir)).block))
                } ?: CROPS.firstNotNullOfOrNull { crop ->
                    holdableItem(getSeedItem(crop))
                }

            else -> null
        } ?: return null

        // Soul sand's item has not been checked against the hotbar yet, so every item is checked
        // here.
        if (HotbarSwitcher.findHotbarSlot(item) < 0) {
            return null
        }

        return Target(pos.immutable(), Action.PLANT, item)
    }

    /**
     * Keeps an item only if the hotbar holds it, so the neighbour search moves past seeds the
     * player lacks.
     */
    private fun holdableItem(item: Item?) = item?.takeIf { HotbarSwitcher.findHotbarSlot(it) >= 0 }

    private fun hasAdjacentStem(level: Level, pos: BlockPos) =
        Direction.Plane.HORIZONTAL.any { dir ->
            level.getBlockState(pos.relative(dir)).block.let { it is StemBlock || it is AttachedStemBlock }
        }

    private fun hasAttachedStem(level: Level, pos: BlockPos) =
        Direction.Plane.HORIZONTAL.any { dir ->
            level.getBlockState(pos.relative(dir)).let { state ->
                state.block is AttachedStemBlock && state.getValue(AttachedStemBlock.FACING) == dir.opposite
            }
        }

    /**
     * Runs the scan test again for the block; bone meal is allowed only when checking a FERTILIZE
     * target, so every other target must still match without it.
     */
    private fun isTargetValid(level: Level, target: Target) =
        findTarget(level, target.pos, target.action == Action.FERTILIZE)?.action == target.action

    /**
     * Requires air above farmland or soul sand, so any block that has appeared there since the
     * scan stops the use.
     */
    private fun canPlantAt(level: Level, pos: BlockPos): Boolean {
        val ground = level.getBlockState(pos.below())
        return level.getBlockState(pos).isAir && (ground.`is`(Blocks.FARMLAND) || ground.`is`(Blocks.SOUL_SAND))
    }

    private fun findBonemealSlot(player: LocalPlayer): Int {
        val slot = HotbarSwitcher.findHotbarSlot(Items.BONE_MEAL)
        // Returns -1 both when there is no bone meal and when the stack is at or below the
        // reserve.
        return slot.takeIf { it >= 0 && player.inventory.getItem(it).count > bonemealReserveSetting.value } ?: -1
    }

    private fun isBonemealEnabled() = bonemealSetting.value

    // Uses the item while the player briefly faces the aimed rotation, then restores the real one
    private fun useItemSpoofed(player: LocalPlayer, mode: MultiPlayerGameMode, hit: BlockHitResult) {
        val rotation = RotationManager
        val client = Minecraft.getInstance().player

        // Uses the item directly if no client player exists, a swap is already active, or the
        // rotation manager refuses one, so the saved rotation is never overwritten by a nested
        // call.
        if (client == null || rotation.hasSpoof || !rotation.canSpoof()) {
            mode.useItemOn(player, InteractionHand.MAIN_HAND, hit)
        } else {
            // The real rotation is saved before being replaced, so the finally block can restore
            // it even if useItemOn throws.
            val yaw = client.yRot
            val pitch = client.xRot
            rotation.setSpoofYaw(yaw)
            rotation.setSpoofPitch(pitch)
            rotation.hasSpoof = true
            client.yRot = rotation.aimX
            client.xRot = rotation.aimY

            try {
                mode.useItemOn(player, InteractionHand.MAIN_HAND, hit)
            } finally {
                client.yRot = yaw
                client.xRot = pitch
                rotation.hasSpoof = false
            }
        }

        // The swing runs after either path, so it also happens when the direct use was taken.
        AttackHelper.swingHand(player, InteractionHand.MAIN_HAND)
    }

    private companion object {
        const val MOVEMENT_SLOWDOWN = 0.4f
        /**
         * Checked against the squared distance to the block centre in the main loop.
         */
        const val REACH_DISTANCE = 4.5
        const val MAX_REPLANT_ATTEMPTS = 5
        /**
         * Counted in handled events, not in fixed time.
         */
        const val MAX_WAIT_TICKS = 60
        const val RIPE_BERRY_AGE = 2
        /**
         * Fallback order when planting farmland that has no crop beside it: the first enabled seed
         * found in the hotbar wins.
         */
        val CROPS: List<Block> = listOf(Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.BEETROOTS)
    }
}
