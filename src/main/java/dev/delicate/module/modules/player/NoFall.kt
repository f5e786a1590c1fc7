package dev.delicate.module.modules.player

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.PreTickEvent
import dev.delicate.mixin.accessor.PlayerMoveC2SPacketAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.alias
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.ElytraHelper
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.rotation.RotationManager

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.tags.BlockTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.material.Fluids
import net.minecraft.world.phys.HitResult

/**
 * Prevents fall damage in one of four modes.
 *
 * **Bucket** pours water below the player shortly before landing and scoops it back up afterwards.
 * Where water evaporates, or no water bucket is at hand, a powder snow bucket is placed instead.
 *
 * **Place** puts a cobweb, twisting vines, powder snow or a slime block in the cell the player
 * lands in.
 *
 * **Elytra** opens a glider shortly before landing, equipping a hotbar elytra over a worn
 * chestplate if needed, and can flare the pitch to slow the descent.
 *
 * **Packet** marks outgoing movement packets as on the ground while falling. Anticheats that
 * simulate the player's movement set this back.
 */
class NoFall : Module(
    name = "NoFall",
    description =
        "Prevents fall damage: a bucket catch, a placed cobweb or slime, an elytra flare, or an on-ground spoof",
    category = Category.PLAYER,
    0,
) {

    private companion object {
        const val MODE_BUCKET = "Bucket"
        const val MODE_PLACE = "Place"
        const val MODE_PACKET = "Packet"
        const val MODE_ELYTRA = "Elytra"

        /** The glider opens once the ground is within this many ticks of the current fall speed. */
        const val DEPLOY_PER_SPEED = 8.0
        const val DEPLOY_MARGIN = 3.0

        /** Vertical speed above which the glide counts as slowed and the pitch starts adjusting. */
        const val SLOW_ENOUGH = -0.4

        /** Falling slower than [DESCENT_FAST] dips the nose, falling faster than [DESCENT_SLOW]
         * raises it back toward the flare pitch; in between the pitch is held. */
        const val DESCENT_FAST = -0.32
        const val DESCENT_SLOW = -0.42
        const val PITCH_STEP = 4.0f

        /** Steepest pitch the glide may dip to. */
        const val MAX_DIVE = 60.0f

        const val SPIN_DEGREES = 30.0f

        val PLACE_ITEMS = arrayOf(
            Items.COBWEB, Items.TWISTING_VINES, Items.POWDER_SNOW_BUCKET, Items.SLIME_BLOCK,
        )

        /** Items used by the bucket mode's powder snow fallback. */
        val SNOW_ITEMS = arrayOf(Items.POWDER_SNOW_BUCKET)
        const val CELL_EPSILON = 0.01

        const val ROTATION_PRIORITY = 60
        const val PREPARE_TICKS = 3.0
        const val PREPARE_MARGIN = 2.0

        /** Water is only poured once the ground is this far inside reach. */
        const val REACH_MARGIN = 0.25
        const val GROUND_SEARCH = 64.0
        const val COLLECT_TIMEOUT_TICKS = 100

        /** How far above the poured cell the player still counts as landing in it. */
        const val NEAR_WATER = 2.0
    }

    private val mode = enum(
        "Mode",
        listOf(MODE_BUCKET, MODE_PLACE, MODE_ELYTRA, MODE_PACKET),
        0,
        "Bucket catches the fall in water from your hotbar. Place puts a cobweb, twisting vines, powder snow or a slime block where you land, which also works in the Nether. Elytra opens a glider before you land: the server cuts the fall to one block for every tick you glide. All three are real and pass Grim. Packet spoofs being on the ground, which any movement-simulating anticheat sets back",
    )

    private val minFall = float("Min Fall", "Blocks fallen before it acts", 3.0f, 0.0f, 10.0f).alias("MinFall")

    private val pickUp = bool(
        "Pick Up", "Scoop the water back up once you have landed in it", true,
    ).visibleWhen { mode.current == MODE_BUCKET }

    private val powderSnow = bool(
        "Powder Snow",
        "Use a powder snow bucket when there is no water bucket or water would evaporate",
        true,
    ).visibleWhen { mode.current == MODE_BUCKET }

    private val flare = bool(
        "Flare", "Pitch the glider's nose up to bleed off speed before you land", true,
    ).visibleWhen { mode.current == MODE_ELYTRA }

    private val flarePitch = float(
        "Flare Pitch",
        "Pitch held while the glider is open. Slightly nose up sheds a fall fastest",
        -10.0f, -45.0f, 0.0f,
    ).visibleWhen { mode.current == MODE_ELYTRA && flare.value }

    private val spin = bool(
        "Spin",
        "Circle while gliding so you come down close to where you fell, not far down range",
        true,
    ).visibleWhen { mode.current == MODE_ELYTRA && flare.value }

    private val chestplate = bool(
        "Chestplate",
        "Wearing a chestplate, swap a hotbar elytra on for the fall and the chestplate back after landing",
        true,
    ).visibleWhen { mode.current == MODE_ELYTRA }

    // Cleared on enable and disable.
    private var placedAt: BlockPos? = null
    private var placedTick = 0

    /** Hotbar slot the elytra was equipped from, or -1. The chestplate is swapped back from it. */
    private var swappedSlot = -1

    /** Yaw held while gliding, NaN until a glide starts. */
    private var glideYaw = Float.NaN
    private var glidePitch = 0f

    private val takeoff = ElytraHelper.Takeoff()

    /** Set once the glide has slowed past [SLOW_ENOUGH]; reset with each new glide. */
    private var slowed = false

    override fun onEnable() {
        placedAt = null
        takeoff.cancel()
        swappedSlot = -1
        on<PacketSendEvent> { event ->
            if (mode.current == MODE_PACKET) spoofGround(event)
        }
        // Elytra mode opens the glider through the movement input.
        on<MovementInputEvent> { event ->
            if (mode.current != MODE_ELYTRA) return@on
            takeoff.onInput(event, mc.player ?: return@on)
        }
        // Runs the catch for the selected mode each tick.
        on<PreTickEvent> { event ->
            val player = event.mc.player ?: return@on
            if (mode.current == MODE_ELYTRA) return@on elytraCatch(player)
            if (mode.current == MODE_PLACE) return@on placeCatch(player, PLACE_ITEMS)
            if (mode.current != MODE_BUCKET) return@on
            // A pending pickup takes the tick, so no new catch starts meanwhile.
            if (pickUp.value && collect(player)) return@on
            if (snowInstead(player)) placeCatch(player, SNOW_ITEMS) else catchFall(player)
        }
    }

    override fun onDisable() {
        placedAt = null
        takeoff.cancel()
        swappedSlot = -1
        RotationManager.withdraw(this)
        dev.delicate.util.ActionScheduler.cancel(this)
    }

    /**
     * True when a powder snow bucket should be used: selected, and either there is no water bucket
     * to use or the dimension would evaporate the water.
     */
    private fun snowInstead(player: LocalPlayer): Boolean {
        if (!powderSnow.value) return false
        val evaporates = mc.level?.environmentAttributes()
            ?.getDimensionValue(EnvironmentAttributes.WATER_EVAPORATES) == true
        return evaporates || handWith(player, Items.WATER_BUCKET) == null
    }

    // region Elytra

    /**
     * Opens a glider shortly before landing, equipping a hotbar elytra over a worn chestplate if
     * needed. While gliding, the flare steers the descent.
     */
    private fun elytraCatch(player: LocalPlayer) {
        if (player.isFallFlying) {
            if (flare.value) steerGlide(player)
            return
        }
        glideYaw = Float.NaN
        RotationManager.withdraw(this)
        // On the ground or in a fluid: stop any takeoff and put the chestplate back.
        if (player.onGround() || player.isInWater || player.isInLava) {
            takeoff.cancel()
            return swapBack(player)
        }
        // Only act while really falling toward ground that was found below.
        val ground = if (falling(player)) groundBelow(player) else null
        if (ground == null) return takeoff.cancel()
        // Wait until the ground is a few ticks away at the current fall speed.
        if (player.y - ground > DEPLOY_MARGIN + kotlin.math.abs(player.deltaMovement.y) * DEPLOY_PER_SPEED) return
        // No glider worn: equip one from the hotbar, to be swapped back after landing.
        if (ElytraHelper.isWearing(player)) return takeoff.request()
        if (!chestplate.value || swappedSlot >= 0 || RotationManager.spoofing) return
        val slot = (0..8).firstOrNull { isGlider(player.inventory.getItem(it)) } ?: return
        InventoryManager.withSlot(slot) { mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND) }
        swappedSlot = slot
    }

    /**
     * Steers the glide: starts at the flare pitch, adjusts it to keep the descent steady, and
     * optionally spins.
     */
    private fun steerGlide(player: LocalPlayer) {
        if (glideYaw.isNaN()) {
            glideYaw = RotationManager.cameraYaw(player)
            glidePitch = flarePitch.value
            slowed = false
        }
        val fall = player.deltaMovement.y
        if (!slowed && fall > SLOW_ENOUGH) slowed = true
        if (slowed) {
            // Dip the nose when falling too slowly, raise it when falling too fast.
            if (fall > DESCENT_FAST) glidePitch = (glidePitch + PITCH_STEP).coerceAtMost(MAX_DIVE)
            if (fall < DESCENT_SLOW) glidePitch = (glidePitch - PITCH_STEP).coerceAtLeast(flarePitch.value)
        }
        if (spin.value) glideYaw += SPIN_DEGREES
        val silent = RotationManager.moveFix != RotationManager.MoveFix.OFF
        RotationManager.submit(this, glideYaw, glidePitch, ROTATION_PRIORITY, 180f, silent)
    }

    /** Puts the chestplate back once the player is back on the ground. */
    private fun swapBack(player: LocalPlayer) {
        val slot = swappedSlot
        if (slot < 0 || RotationManager.spoofing) return
        swappedSlot = -1
        // Only swap back while the glider is still worn.
        val chest = player.getItemBySlot(EquipmentSlot.CHEST)
        if (!isGlider(chest)) return
        // And only if the slot still holds chest armour.
        val worn = player.inventory.getItem(slot)
        if (worn.get(DataComponents.EQUIPPABLE)?.slot != EquipmentSlot.CHEST) return
        // Right click with the item equips it and swaps the chestplate into that slot.
        InventoryManager.withSlot(slot) { mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND) }
    }

    private fun isGlider(stack: ItemStack): Boolean =
        !stack.isEmpty && stack.has(DataComponents.GLIDER) && !stack.nextDamageWillBreak() &&
            stack.get(DataComponents.EQUIPPABLE)?.slot == EquipmentSlot.CHEST

    // endregion

    // region Place

    /**
     * Places a fall-breaking block in the cell the player is about to land in. A placed powder snow
     * block is remembered so it can be picked up again.
     */
    private fun placeCatch(player: LocalPlayer, items: Array<Item>) {
        val level = mc.level ?: return
        val ground = if (falling(player)) groundBelow(player) else null
        val item = items.firstOrNull { InventoryManager.findHotbarSlot(arrayOf(it)) != -1 }
        // The cell just above the ground surface, where the feet land.
        val cell = ground?.let { BlockPos.containing(player.x, it + CELL_EPSILON, player.z) }
        // Nothing to do without ground or an item, or when the landing cell already stops the fall.
        if (ground == null || item == null || cell == null ||
            breaksFall(level, cell)
        ) {
            RotationManager.withdraw(this)
            return dev.delicate.util.ActionScheduler.cancel(this)
        }
        // Wait until the landing is within reach plus a few ticks of the current fall.
        val eye = player.eyeY - ground
        if (eye > player.blockInteractionRange() + kotlin.math.abs(player.deltaMovement.y) * 3.0 + 2.0) {
            // Too far yet: release the aim.
            return RotationManager.withdraw(this)
        }
        // Look straight down at the landing cell.
        RotationManager.submit(this, player.yRot, 90f, ROTATION_PRIORITY, 180f)
        if (dev.delicate.util.ActionScheduler.hasPending(this)) return
        val target = BlockPlacer.resolve(
            level, player, cell,
            against = item != Items.SLIME_BLOCK,
        ) ?: return
        BlockPlacer.submit(
            this, target, InteractionHand.MAIN_HAND, PlaceMode.STRICT, priority = ROTATION_PRIORITY,
            hotbarSlot = InventoryManager.findHotbarSlot(arrayOf(item)),
            onPlaced = {
                if (item == Items.POWDER_SNOW_BUCKET) {
                    placedAt = cell
                    placedTick = player.tickCount
                }
            },
        )
    }

    /** Whether the block at [cell] already cancels fall damage. */
    private fun breaksFall(level: Level, cell: BlockPos): Boolean {
        val state = level.getBlockState(cell)
        if (state.`is`(BlockTags.FALL_DAMAGE_RESETTING) || !state.fluidState.isEmpty ||
            state.`is`(Blocks.POWDER_SNOW)
        ) return true
        if (state.`is`(Blocks.SLIME_BLOCK)) return true
        // Landing on a slime block below the cell also cancels it.
        return level.getBlockState(cell.below()).`is`(Blocks.SLIME_BLOCK)
    }

    // endregion

    // region Bucket

    /**
     * Pours a water bucket onto the ground just before landing, looking straight down and only once
     * the ground is within reach.
     */
    private fun catchFall(player: LocalPlayer) {
        val level = mc.level ?: return
        // `falling()` already covers grounded, flying, passenger and water.
        if (!falling(player)) {
            RotationManager.withdraw(this)
            return
        }
        // Water evaporates in some dimensions, so no water bucket is used there.
        val hand = if (level.environmentAttributes()
                .getDimensionValue(EnvironmentAttributes.WATER_EVAPORATES)
        ) null else handWith(player, Items.WATER_BUCKET)
        if (hand == null) {
            RotationManager.withdraw(this)
            return
        }
        val ground = groundBelow(player)
        if (ground == null) {
            RotationManager.withdraw(this)
            return
        }
        val headroom = player.eyeY - ground
        val fall = kotlin.math.abs(player.deltaMovement.y)
        // Same lead time and margin as the place path.
        if (headroom > player.blockInteractionRange() + fall * 3.0 + PREPARE_MARGIN) {
            // Too far yet: release the aim.
            RotationManager.withdraw(this)
            return
        }
        RotationManager.submit(this, player.yRot, 90f, ROTATION_PRIORITY, 180f)
        // Wait for the aim to settle, then for the ground to come inside reach.
        if (!RotationManager.isSettled(this)) return
        if (headroom > player.blockInteractionRange() - REACH_MARGIN) return
        use(player, hand)
        // Remember the water cell just above the ground so it can be scooped up.
        placedAt = BlockPos.containing(player.x, ground + 0.5, player.z)
        placedTick = player.tickCount
    }

    /**
     * Scoops the placed water or powder snow back up after landing. Returns true while busy with it.
     * Gives up after [COLLECT_TIMEOUT_TICKS] or once the block is gone.
     */
    private fun collect(player: LocalPlayer): Boolean {
        val pos = placedAt ?: return false
        val level = mc.level ?: return false
        val ours = level.getFluidState(pos).isSourceOfType(Fluids.WATER) ||
            level.getBlockState(pos).`is`(Blocks.POWDER_SNOW)
        if (player.tickCount - placedTick > COLLECT_TIMEOUT_TICKS || !ours) {
            placedAt = null
            RotationManager.withdraw(this)
            return false
        }
        if (!player.onGround()) {
            // Still in the air: keep waiting while inside or above the placed block.
            return player.isInWater || player.isInPowderSnow || aboveWater(player, pos)
        }
        val hand = handWith(player, Items.BUCKET)
        if (hand == null) {
            placedAt = null
            return false
        }
        RotationManager.submit(this, player.yRot, 90f, ROTATION_PRIORITY, 180f)
        if (!RotationManager.isSettled(this)) return true
        use(player, hand)
        placedAt = null
        RotationManager.withdraw(this)
        return true
    }

    /** True when the player is in the column of [pos], at most [NEAR_WATER] blocks above it. */
    private fun aboveWater(player: LocalPlayer, pos: BlockPos): Boolean {
        if (player.blockX != pos.x || player.blockZ != pos.z) return false
        val dy = player.y - pos.y
        return dy in 0.0..NEAR_WATER
    }

    // endregion

    private fun falling(player: LocalPlayer): Boolean =
        !player.onGround() && !player.isFallFlying && !player.isPassenger &&
            !player.abilities.flying && !player.abilities.instabuild &&
            !player.isInWater && !player.isInLava &&
            player.deltaMovement.y < 0.0 && player.fallDistance >= minFall.value

    private fun groundBelow(player: LocalPlayer): Double? {
        val level = mc.level ?: return null
        val from = player.position()
        val to = from.subtract(0.0, GROUND_SEARCH, 0.0)
        val hit = level.clip(ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
        return if (hit.type == HitResult.Type.BLOCK) hit.location.y else null
    }

    /** Hand holding [item] and its hotbar slot (-1 for the offhand), or null. */
    private fun handWith(player: LocalPlayer, item: Item): Pair<InteractionHand, Int>? {
        if (player.offhandItem.item == item) return InteractionHand.OFF_HAND to -1
        val slot = InventoryManager.findHotbarSlot(arrayOf(item))
        return if (slot == -1) null else InteractionHand.MAIN_HAND to slot
    }

    private fun use(player: LocalPlayer, hand: Pair<InteractionHand, Int>) {
        val gameMode = mc.gameMode ?: return
        if (hand.first == InteractionHand.OFF_HAND) {
            gameMode.useItem(player, InteractionHand.OFF_HAND)
        } else {
            InventoryManager.withSlot(hand.second) { gameMode.useItem(player, InteractionHand.MAIN_HAND) }
        }
    }

    // region Packet

    /** Rewrites outgoing movement packets to claim being on the ground while falling past [minFall]. */
    private fun spoofGround(event: PacketSendEvent) {
        val packet = event.packet as? ServerboundMovePlayerPacket ?: return
        val player = mc.player ?: return
        if (player.onGround() || player.isFallFlying) return
        if (player.deltaMovement.y >= 0.0 || player.fallDistance < minFall.value) return
        val acc = packet as PlayerMoveC2SPacketAccessor
        if (acc.isOnGround) return
        val horizontal = acc.isHorizontalCollision
        event.replacement = when (packet) {
            is ServerboundMovePlayerPacket.PosRot -> ServerboundMovePlayerPacket.PosRot(
                acc.x, acc.y, acc.z, acc.yaw, acc.pitch, true, horizontal,
            )
            is ServerboundMovePlayerPacket.Pos -> ServerboundMovePlayerPacket.Pos(
                acc.x, acc.y, acc.z, true, horizontal,
            )
            is ServerboundMovePlayerPacket.Rot -> ServerboundMovePlayerPacket.Rot(
                acc.yaw, acc.pitch, true, horizontal,
            )
            is ServerboundMovePlayerPacket.StatusOnly -> ServerboundMovePlayerPacket.StatusOnly(
                true, horizontal,
            )
            else -> null
        }
    }

    // endregion
}
