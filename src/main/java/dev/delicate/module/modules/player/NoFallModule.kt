package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.mixin.accessor.PlayerMoveC2SPacketAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.module.setting.withTags
import dev.delicate.util.ActionScheduler
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.FireworkBoostHelper
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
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
import kotlin.math.abs

/**
 * Negates fall damage.
 *
 * - **Bucket** - while falling, catches the fall in a water bucket (or powder snow where water
 *   evaporates or no water bucket is at hand) and can scoop it back up after landing.
 * - **Place** - while falling, places a landing block (cobweb, twisting vines, powder snow or a slime block) where the player will land.
 * - **Elytra** - opens a glider before impact, swapping a hotbar elytra on for the fall while a
 *   chestplate is worn.
 * - **Packet** - marks falling movement packets as being on the ground.
 */
class NoFallModule : Module(
    name = "NoFall",
    description = "Prevents fall damage: a bucket catch, a placed cobweb or slime, an elytra flare, or an on-ground spoof",
    category = ModuleCategory.PLAYER
) {

    private val mode: OptionSetting = enumSetting(
        "Mode",
        options = listOf(BUCKET_MODE, PLACE_MODE, ELYTRA_MODE, PACKET_MODE),
        default = 0,
        description = "Bucket catches the fall in water from your hotbar. Place puts a cobweb, " +
            "twisting vines, powder snow or a slime block where you land, which also works in the " +
            "Nether. Elytra opens a glider before you land: the server cuts the fall to one block " +
            "for every tick you glide. All three are real and pass Grim. Packet spoofs being on " +
            "the ground, which any movement-simulating anticheat sets back"
    )

    private val minFall: FloatSetting = floatSetting(
        "Min Fall",
        default = 3.0f,
        min = 0.0f, max = 10.0f,
        description = "Blocks fallen before it acts"
    ).withTags("MinFall")

    private val pickUp: BooleanSetting = boolSetting(
        "Pick Up",
        default = true,
        description = "Scoop the water back up once you have landed in it"
    ).visibleIf { mode.selected == BUCKET_MODE }

    private val powderSnow: BooleanSetting = boolSetting(
        "Powder Snow",
        default = true,
        description = "Use a powder snow bucket when there is no water bucket or water would evaporate"
    ).visibleIf { mode.selected == BUCKET_MODE }

    private val flare: BooleanSetting = boolSetting(
        "Flare",
        default = true,
        description = "Pitch the glider's nose up to bleed off speed before you land"
    ).visibleIf { mode.selected == ELYTRA_MODE }

    private val flarePitch: FloatSetting = floatSetting(
        "Flare Pitch",
        default = -10.0f,
        min = -45.0f, max = 0.0f,
        description = "Pitch held while the glider is open. Slightly nose up sheds a fall fastest"
    ).visibleIf { mode.selected == ELYTRA_MODE && flare.value }

    private val spin: BooleanSetting = boolSetting(
        "Spin",
        default = true,
        description = "Circle while gliding so you come down close to where you fell, not far down range"
    ).visibleIf { mode.selected == ELYTRA_MODE && flare.value }

    private val chestplate: BooleanSetting = boolSetting(
        "Chestplate",
        default = true,
        description = "Wearing a chestplate, swap a hotbar elytra on for the fall and the chestplate back after landing"
    ).visibleIf { mode.selected == ELYTRA_MODE }

    // -- state -------------------------------------------------------------------

    // Armed once the ground is close enough to start the glide.
    private val fallTracker: FireworkBoostHelper.BoostTrigger =
        FireworkBoostHelper.BoostTrigger()

    private var elytraSlot: Int = -1
    private var pitch: Float = Float.NaN
    private var pitchTarget: Float = 0f
    private var pitchLocked: Boolean = false
    private var powderSnowPos: BlockPos? = null
    private var powderSnowTick: Int = 0

    // -- lifecycle ---------------------------------------------------------------

    override fun onEnable() {
        powderSnowPos = null
        fallTracker.disarm()
        elytraSlot = -1

        EventBus.register<PacketReplaceEvent>(this) {
            if (mode.selected == PACKET_MODE) onPacketEvent(it)
        }

        EventBus.register<MovementInputEvent>(this) {
            if (mode.selected != ELYTRA_MODE) return@register
            val player = mc.player ?: return@register
            fallTracker.onUseEvent(it, player)
        }

        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            when (mode.selected) {
                ELYTRA_MODE -> handleFall(player)
                PLACE_MODE -> placeBlock(player, PLACE_ITEMS)
                BUCKET_MODE -> {
                    if (pickUp.value && pickUpWater(player)) return@register
                    if (canUseBucket(player)) {
                        placeBlock(player, BUCKET_ITEMS)
                    } else {
                        placeWaterBucket(player)
                    }
                }
            }
        }
    }

    override fun onDisable() {
        powderSnowPos = null
        fallTracker.disarm()
        elytraSlot = -1
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
    }

    // -- buckets -----------------------------------------------------------------

    /** Whether a powder snow bucket is used instead: water would evaporate or no water bucket is at hand. */
    private fun canUseBucket(player: LocalPlayer): Boolean {
        if (!powderSnow.value) return false

        val evaporates = mc.level?.environmentAttributes()
            ?.getDimensionValue(EnvironmentAttributes.WATER_EVAPORATES) ?: false
        if (evaporates) return true

        return findItemHand(player, Items.WATER_BUCKET) == null
    }

    // -- elytra ------------------------------------------------------------------

    private fun handleFall(player: LocalPlayer) {
        if (player.isFallFlying) {
            if (flare.value) flareGlider(player)
            return
        }

        pitch = Float.NaN
        RotationManager.removeTarget(this)

        // On the ground or in a fluid the fall is over: put the chestplate back.
        if (player.onGround() || player.isInWater || player.isInLava) {
            fallTracker.disarm()
            swapChestplate(player)
            return
        }

        // Only look for the ground while actually falling.
        val groundY = if (isFalling(player)) findGroundY(player) else null
        if (groundY == null) {
            fallTracker.disarm()
            return
        }

        // Act only once the ground is within a few ticks of the current fall speed, plus a margin.
        val cutoff = abs(player.deltaMovement.y) * FALL_SPEED_FACTOR + FALL_SPEED_BASE
        if (player.y - groundY > cutoff) return

        if (FireworkBoostHelper.canGlide(player)) {
            fallTracker.arm()
            return
        }

        // Wear a hotbar elytra for the fall, unless one is already swapped on or a rotation is in progress.
        if (!chestplate.value || elytraSlot >= 0 || RotationManager.isRotating) return
        val slot = (0..8).firstOrNull { isGliderChestplate(player.inventory.getItem(it)) } ?: return

        HotbarSwitcher.runWithSlot(slot) {
            mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND)
        }
        elytraSlot = slot
    }

    /**
     * Steers the open glider: raises the nose while the descent is slow and lowers it back
     * toward [flarePitch] while it is fast, optionally turning the yaw every tick.
     */
    private fun flareGlider(player: LocalPlayer) {
        if (pitch.isNaN()) {
            pitch = RotationManager.getRenderYaw(player)
            pitchTarget = flarePitch.value
            pitchLocked = false
        }

        val falling = player.deltaMovement.y
        if (!pitchLocked && falling > PITCH_FALL_LOW) pitchLocked = true

        if (pitchLocked) {
            if (falling > PITCH_FALL_MID) pitchTarget = (pitchTarget + PITCH_STEP).coerceAtMost(PITCH_MAX)
            if (falling < PITCH_FALL_HIGH) pitchTarget = (pitchTarget - PITCH_STEP).coerceAtLeast(flarePitch.value)
        }

        // Circle, so the landing stays close to where the fall began.
        if (spin.value) pitch += PITCH_SPIN_STEP

        RotationManager.updateTarget(
            this,
            yaw = pitch,
            pitch = pitchTarget,
            priority = ROTATION_PRIORITY,
            turnSpeed = 180f,
            silent = RotationManager.moveFix != RotationManager.MoveFix.OFF
        )
    }

    /** Puts the chestplate back on after landing. */
    private fun swapChestplate(player: LocalPlayer) {
        val slot = elytraSlot
        if (slot < 0 || RotationManager.isRotating) return
        elytraSlot = -1

        // Only swap back while the elytra is still worn.
        if (!isGliderChestplate(player.getItemBySlot(EquipmentSlot.CHEST))) return
        // The hotbar slot must still hold the chestplate.
        val equippable = player.inventory.getItem(slot)[DataComponents.EQUIPPABLE]
        if (equippable?.slot != EquipmentSlot.CHEST) return

        HotbarSwitcher.runWithSlot(slot) {
            mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND)
        }
    }

    /** Is [stack] wearable in the chest slot and able to glide? */
    private fun isGliderChestplate(stack: ItemStack): Boolean {
        if (stack.isEmpty || !stack.has(DataComponents.GLIDER) || stack.nextDamageWillBreak()) return false
        return stack[DataComponents.EQUIPPABLE]?.slot == EquipmentSlot.CHEST
    }

    // -- place -------------------------------------------------------------------

    private fun placeBlock(player: LocalPlayer, items: Array<Item>) {
        val level = mc.level ?: return

        val groundY = if (isFalling(player)) findGroundY(player) else null
        val landing = items.firstOrNull { HotbarSwitcher.findHotbarSlot(it) != -1 }

        // The block goes just above the ground below the player.
        val pos = groundY?.let { BlockPos.containing(player.x, it + PLACE_OFFSET, player.z) }

        if (groundY == null || landing == null || pos == null || isLandingBlocked(level, pos)) {
            RotationManager.removeTarget(this)
            ActionScheduler.cancel(this)
            return
        }

        val face = player.eyeY - groundY
        val reach = player.blockInteractionRange() + REACH_FACTOR * abs(player.deltaMovement.y) +
            REACH_BASE

        // Wait until the landing spot is close enough.
        if (face > reach) {
            RotationManager.removeTarget(this)
            return
        }

        // Look straight down at the landing spot.
        RotationManager.updateTarget(this, yaw = player.yRot, pitch = 90f, priority = ROTATION_PRIORITY, turnSpeed = 180f)
        if (ActionScheduler.isScheduled(this)) return

        val placement = BlockPlacer.findPlacement(
            level, player, pos, preferFloor = landing != Items.SLIME_BLOCK
        ) ?: return
        val hand = InteractionHand.MAIN_HAND
        val slot = HotbarSwitcher.findHotbarSlot(landing)

        BlockPlacer.place(
            module = this,
            placement = placement,
            hand = hand,
            rotationMode = RotationMode.STRICT,
            priority = ROTATION_PRIORITY,
            switchSlot = slot,
            onPlaced = {
                if (landing == Items.POWDER_SNOW_BUCKET) {
                    powderSnowPos = pos
                    powderSnowTick = player.tickCount
                }
            }
        )
    }

    private fun isLandingBlocked(level: Level, pos: BlockPos): Boolean {
        // A fall-resetting block or fluid will break the fall for us just fine.
        val state = level.getBlockState(pos)
        if (state.`is`(BlockTags.FALL_DAMAGE_RESETTING) || !state.fluidState.isEmpty || state.`is`(Blocks.POWDER_SNOW)) return true
        // Landing on a slime block bounces us up instead of damaging us.
        return state.`is`(Blocks.SLIME_BLOCK) || level.getBlockState(pos.below()).`is`(Blocks.SLIME_BLOCK)
    }

    // -- bucket ------------------------------------------------------------------

    private fun placeWaterBucket(player: LocalPlayer) {
        val level = mc.level ?: return

        if (!isFalling(player)) {
            RotationManager.removeTarget(this)
            return
        }

        // Water cannot be placed where it evaporates.
        val evaporates = level.environmentAttributes()
            .getDimensionValue(EnvironmentAttributes.WATER_EVAPORATES)

        val bucketHand = (if (evaporates) null else findItemHand(player, Items.WATER_BUCKET))
            ?: run {
                RotationManager.removeTarget(this)
                return
            }

        // Wait until the ground is close enough.
        val groundY = findGroundY(player) ?: run {
            RotationManager.removeTarget(this)
            return
        }
        val face = player.eyeY - groundY
        val reach = player.blockInteractionRange() + REACH_FACTOR * abs(player.deltaMovement.y) +
            REACH_BASE
        if (face > reach) {
            RotationManager.removeTarget(this)
            return
        }

        RotationManager.updateTarget(this, yaw = player.yRot, pitch = 90f, priority = ROTATION_PRIORITY, turnSpeed = 180f)

        // Use the bucket once the aim has settled and the ground is inside the interaction range.
        if (!RotationManager.isStableFor(this)) return
        if (face > player.blockInteractionRange() - REACH_MARGIN) return

        useItemHand(player, bucketHand)
        powderSnowPos = BlockPos.containing(player.x, groundY + 0.5, player.z)
        powderSnowTick = player.tickCount
    }

    /** Scoops the placed water or powder snow back up. Returns `true` while it owns the tick. */
    private fun pickUpWater(player: LocalPlayer): Boolean {
        val waterPos = powderSnowPos ?: return false
        val level = mc.level ?: return false
        val placed = level.getFluidState(waterPos).isSourceOfType(Fluids.WATER) || level.getBlockState(waterPos).`is`(Blocks.POWDER_SNOW)
        if (player.tickCount - powderSnowTick > POWDER_SNOW_TICKS || !placed) {
            powderSnowPos = null
            RotationManager.removeTarget(this)
            return false
        }
        if (!player.onGround()) return player.isInWater || player.isInPowderSnow || isStandingOver(player, waterPos)

        val bucketHand = findItemHand(player, Items.BUCKET) ?: run {
            powderSnowPos = null
            return false
        }

        RotationManager.updateTarget(this, yaw = player.yRot, pitch = 90f, priority = ROTATION_PRIORITY, turnSpeed = 180f)
        // Wait for the downward aim to settle.
        if (!RotationManager.isStableFor(this)) return true
        useItemHand(player, bucketHand)
        powderSnowPos = null
        RotationManager.removeTarget(this)
        return true
    }

    private fun isStandingOver(player: LocalPlayer, pos: BlockPos): Boolean =
        player.blockX == pos.x && player.blockZ == pos.z && (player.y - pos.y) in 0.0..MAX_STAND_HEIGHT

    // -- shared helpers ----------------------------------------------------------

    private fun isFalling(player: LocalPlayer): Boolean =
        !player.onGround() &&
            !player.isFallFlying &&
            !player.isPassenger &&
            !player.abilities.flying &&
            !player.abilities.instabuild &&
            !player.isInWater &&
            !player.isInLava &&
            player.deltaMovement.y < 0.0 &&
            player.fallDistance >= minFall.value

    /** The Y of the first solid block below the player, or `null` if there is no landing in range. */
    private fun findGroundY(player: LocalPlayer): Double? {
        val level = mc.level ?: return null
        val start = player.position()
        val hit = level.clip(
            ClipContext(
                start,
                start.subtract(0.0, SCAN_DEPTH, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
            )
        )
        if (hit.type != HitResult.Type.BLOCK) return null
        return hit.location.y
    }

    /** Locates an item in the player's offhand or hotbar. */
    private fun findItemHand(player: LocalPlayer, item: Item): Pair<InteractionHand, Int>? {
        if (player.offhandItem.item == item) return InteractionHand.OFF_HAND to -1
        val slot = HotbarSwitcher.findHotbarSlot(item)
        if (slot == -1) return null
        return InteractionHand.MAIN_HAND to slot
    }

    private fun useItemHand(player: LocalPlayer, position: Pair<InteractionHand, Int>) {
        val gameMode = mc.gameMode ?: return
        if (position.first == InteractionHand.OFF_HAND) {
            gameMode.useItem(player, InteractionHand.OFF_HAND)
        } else {
            HotbarSwitcher.runWithSlot(position.second) {
                gameMode.useItem(player, InteractionHand.MAIN_HAND)
            }
        }
    }

    // -- packet mode
    private fun onPacketEvent(event: PacketReplaceEvent) {
        val packet = event.packet as? ServerboundMovePlayerPacket ?: return
        val player = mc.player ?: return
        if (player.onGround() || player.isFallFlying || player.deltaMovement.y >= 0.0 || player.fallDistance < minFall.value) return
        if ((packet as PlayerMoveC2SPacketAccessor).isOnGround) return

        val horizontalCollision = packet.isHorizontalCollision

        event.replacement = when (packet) {
            is ServerboundMovePlayerPacket.PosRot -> ServerboundMovePlayerPacket.PosRot(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, true, horizontalCollision)
            is ServerboundMovePlayerPacket.Pos -> ServerboundMovePlayerPacket.Pos(packet.x, packet.y, packet.z, true, horizontalCollision)
            is ServerboundMovePlayerPacket.Rot -> ServerboundMovePlayerPacket.Rot(packet.yaw, packet.pitch, true, horizontalCollision)
            is ServerboundMovePlayerPacket.StatusOnly -> ServerboundMovePlayerPacket.StatusOnly(true, horizontalCollision)
            else -> null
        }
    }

    private companion object ItemLists {
        const val BUCKET_MODE = "Bucket"
        const val PLACE_MODE = "Place"
        const val PACKET_MODE = "Packet"
        const val ELYTRA_MODE = "Elytra"

        /** Ticks of the current fall speed, plus a margin, within which the glide is readied. */
        const val FALL_SPEED_FACTOR = 8.0
        const val FALL_SPEED_BASE = 3.0

        /** Vertical speeds that lock the flare and steer its pitch up or back down. */
        const val PITCH_FALL_LOW = -0.4
        const val PITCH_FALL_MID = -0.32
        const val PITCH_FALL_HIGH = -0.42
        const val PITCH_STEP = 4.0f
        const val PITCH_MAX = 60f

        /** Per-tick yaw advance while spinning. */
        const val PITCH_SPIN_STEP = 30f

        /** Offset above the ground height for the landing block's position. */
        const val PLACE_OFFSET = 0.01

        const val ROTATION_PRIORITY = 60

        /** How far below the player the ground is searched. */
        const val SCAN_DEPTH = 64.0

        /** Reach allowance: interaction range plus this many ticks of fall speed, plus a margin. */
        const val REACH_FACTOR = 3.0
        const val REACH_BASE = 2.0

        /** How far inside the interaction range the ground must be before the water bucket is used. */
        const val REACH_MARGIN = 0.25

        /** Ticks after placing during which the water or powder snow is still picked back up. */
        const val POWDER_SNOW_TICKS = 100

        /** Highest the player may stand above the placed spot while still counting as over it. */
        const val MAX_STAND_HEIGHT = 2.0

        /** Landing items, tried in this order. */
        val PLACE_ITEMS = arrayOf(Items.COBWEB, Items.TWISTING_VINES, Items.POWDER_SNOW_BUCKET, Items.SLIME_BLOCK)
        val BUCKET_ITEMS = arrayOf(Items.POWDER_SNOW_BUCKET)
    }
}
