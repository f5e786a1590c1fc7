package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BoxStyle
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Timer
import dev.delicate.util.anticheat.PacketLedger
import dev.delicate.util.combat.CombatManager
import dev.delicate.util.combat.DamageManager
import dev.delicate.util.combat.TargetManager
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationUtil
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

/**
 * Bed Aura: places beds next to targets in worlds where beds explode, and
 * sets them off.
 */
class BedAura : Module(
    name = "BedAura",
    description = "Places and detonates beds on targets where beds explode",
    category = Category.COMBAT,
    0,
) {

    // ----- Behaviour -----

    val place: BooleanSetting = bool("Place", "Put beds down next to the target", true)

    val detonate: BooleanSetting = bool("Detonate", "Set beds off", true)

    val existing: BooleanSetting = bool(
        "Existing Beds", "Also set off beds you did not place", true,
    ).visibleWhen { detonate.value }

    // ----- Damage -----

    val range: FloatSetting = float_("Range", "How far a target may be", 5F, 2F, 6F)

    /** Where a bed may be placed, measured from the player. Distinct from
     *  [range], which is about the target. */
    val placeRange: FloatSetting = float_("Place Range", "How far a bed may be placed", 4.5F, 2F, 6F)
        .visibleWhen { place.value }

    val minDamage: FloatSetting = float_("Min Damage", "Least damage worth a bed", 7F, 1F, 36F)

    val maxSelf: FloatSetting = float_("Max Self", "Most damage you will take from your own bed", 6F, 0F, 36F)

    // ----- Placement -----

    /** Allow beds pushed against the target's face. */
    val facePlace: BooleanSetting = bool(
        "Face Place", "Allow beds against the target's face, closer but riskier", true,
    )

    val mobs: BooleanSetting = bool("Mobs", "Also bomb hostile mobs", false)

    val mode: EnumSetting<String> = enum_("Mode", MODES, 0, "Strict waits for the turn, Packet does not")

    val rotationSpeed: FloatSetting = float_("Rotate Speed", "Degrees per tick while aiming", 175F, 20F, 180F)

    val delay: IntSetting = int_("Delay", "Milliseconds between actions", 120, 0, 1000)

    /** Ticks to lead a moving target by, from how it moved last tick. */
    private val extrapolation: IntSetting = int_(
        "Extrapolation", "Ticks ahead to aim at a moving target, from how it moved last tick. 0 aims where it is", 0, 0, 10,
    )

    /** Allow beds placed with no floor under them. */
    private val airPlace: BooleanSetting = bool(
        "Air Place",
        "Allow a bed with no floor under it: against any block beside it, or in mid-air on servers that allow it (2b2t)",
        false,
    )

    /** Detonate your own bed the moment it lands instead of waiting out
     *  [delay]. */
    private val instant: BooleanSetting = bool(
        "Instant", "Set off your own bed the moment it is placed, without waiting out Delay", true,
    )

    // ----- Safety -----

    private val pauseEating: BooleanSetting = bool("Pause Eating", "Hold off while you eat or drink", true)

    private val pauseMining: BooleanSetting = bool("Pause Mining", "Hold off while you mine", false)

    private val pauseHealth: FloatSetting = float_(
        "Pause Health", "Hold off at or under this much health, absorption included. 0 never", 0F, 0F, 36F,
    )

    // ----- Render -----

    private val render: BooleanSetting = bool("Render", "Show the bed spot being used", true)

    private val renderColor: ColorSetting = color("Color", ModColor(255, 90, 120, 160))
        .visibleWhen { render.value }

    // ----- Inventory -----

    /** Put a bed in the hotbar when there is none, by swapping it in from
     *  the rest of the inventory. */
    private val refill: BooleanSetting = bool("Refill", "With no bed in the hotbar, swap one in from the rest of your inventory", true)

    /** The hotbar slot a bed is swapped to, displayed 1-9. */
    private val refillSlot: IntSetting = int_("Refill Slot", "Hotbar slot beds are swapped into", 9, 1, 9)
        .visibleWhen { refill.value }

    private val timer = Timer()
    private val refillTimer = Timer()
    private var instantPending = false

    /** Where the next bed will land, for the render. */
    private var shown: AABB? = null

    override fun onEnable() {
        timer.reset()
        instantPending = false
        EventBus.subscribe(this, RenderWorldEvent::class, priority = 0) { event ->
            if (event.phase != RenderPhase.END_MAIN || !render.value) return@subscribe
            val box = shown ?: return@subscribe
            event.ctx.draw {
                BoxStyle.draw(this, box, renderColor.value.rgb, renderColor.value.a / 255f)
            }
        }
        EventBus.subscribe(this, PreTickEvent::class, priority = 0) { event ->
            val player = event.mc.player ?: return@subscribe
            val level = event.mc.level ?: return@subscribe
            tick(player, level)
        }
    }

    override fun onDisable() { release(); ours.clear() }

    override fun onReset(reason: ResetReason) { release(); ours.clear() }

    /** Let the aim go and clear every action this module holds. */
    private fun release() {
        RotationManager.withdraw(this)
        ActionScheduler.cancel(this)
        shown = null
    }

    private fun paused(player: LocalPlayer): Boolean {
        if (pauseEating.value && player.isUsingItem) return true
        if (pauseMining.value && mc.gameMode?.isDestroying == true) return true
        val floor = pauseHealth.value
        return floor > 0f && player.health + player.absorptionAmount <= floor
    }

    /** The target's box moved ahead by [extrapolation] ticks of its last
     *  movement. */
    private fun predictedBox(target: LivingEntity): AABB {
        val ticks = extrapolation.value
        if (ticks <= 0) return target.boundingBox
        val dx = (target.x - target.xo) * ticks
        // Vertical movement is only led while the target is in the air.
        val dy = if (target.onGround()) 0.0 else (target.y - target.yo) * ticks
        val dz = (target.z - target.zo) * ticks
        return target.boundingBox.move(dx, dy, dz)
    }

    private fun tick(player: LocalPlayer, world: Level) {
        // A bed in a world where it cannot explode is just a bed, so the
        // module does nothing there.
        if (!bedsExplode(world, player.blockPosition())) {
            release()
            return
        }

        val target = TargetManager.query(
            TargetManager.Filter(range.value + REACH_SLACK, players = true, mobs = mobs.value, false, true),
        )
        if (target == null) {
            release()
            return
        }
        CombatManager.update(target)
        if (paused(player)) { release(); return }

        // Instant lets the action through right after our own bed was
        // placed, before the delay has elapsed.
        val instantNow = instant.value && instantPending
        if (!instantNow && !timer.passed(delay.value)) return
        instantPending = false

        if (detonate.value && detonateNearby(player, world, target)) return

        if (place.value) placeNear(player, world, target)
    }

    // ------------------------------------------------------------------
    // Detonate
    // ------------------------------------------------------------------

    private fun detonateNearby(player: LocalPlayer, world: Level, target: LivingEntity): Boolean {
        val best = bestBed(player, world, target) ?: return false
        val pos = best.first
        val hit = BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)

        if (mode.value == MODE_PACKET) {
            // Packet clicks without waiting for the turn.
            aimAt(player, Vec3.atCenterOf(pos))
            mc.gameMode?.useItemOn(player, InteractionHand.MAIN_HAND, hit)
            timer.reset()
            return true
        }

        aimAt(player, Vec3.atCenterOf(pos))
        // Strict waits until the rotation has settled before clicking.
        if (!RotationManager.isSettled(this)) return true
        mc.gameMode?.useItemOn(player, InteractionHand.MAIN_HAND, hit)
        timer.reset()
        return true
    }

    /** The best bed of our own (or of anyone's, with Existing Beds) within
     *  reach of both the player and the target. */
    private fun bestBed(player: LocalPlayer, world: Level, target: LivingEntity): Pair<BlockPos, Float>? {
        val reach = range.value.toDouble()
        val origin = player.blockPosition()
        val radius = reach.toInt() + 1
        var pick: BlockPos? = null
        var bestDmg = 0f

        for (x in -radius..radius) for (y in -radius..radius) for (z in -radius..radius) {
            val pos = origin.offset(x, y, z)
            val state = world.getBlockState(pos)
            if (state.block !is BedBlock) continue
            if (state.getValue(BedBlock.PART) != BedPart.HEAD) continue
            if (!existing.value && pos !in ours) continue
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue

            val dmg = DamageManager.bedDamageAt(Vec3.atCenterOf(pos), target, false, predictedBox(target))
            if (dmg < minDamage.value) continue
            val self = DamageManager.bedDamageAt(Vec3.atCenterOf(pos), player)
            if (self > maxSelf.value || DamageManager.willKill(player, self)) continue
            if (dmg > bestDmg) { bestDmg = dmg; pick = pos }
        }
        return pick?.let { it to bestDmg }
    }

    // ------------------------------------------------------------------
    // Refill
    // ------------------------------------------------------------------

    /**
     * Bring a bed from the main inventory into the chosen hotbar slot. The
     * placing happens on a later tick once the bed is there; this only
     * moves the item across, rate limited.
     */
    private fun refillBed(player: LocalPlayer) {
        val gameMode = mc.gameMode ?: return
        // Never move stacks while another screen than the inventory is open.
        val screen = mc.gui.screen()
        if (screen != null && screen !is InventoryScreen) return
        if (!refillTimer.passed(REFILL_DELAY_MS)) return

        val slot = refillSlot.value - 1
        if (InventoryManager.blocked(slot)) return

        val donor = (MAIN_START until MAIN_END).firstOrNull { i ->
            val stack = player.inventory.getItem(i)
            isBed(stack)
        }
        if (donor == null) return

        if (!PacketLedger.canSend(PacketLedger.Category.INVENTORY)) return
        if (!InventoryManager.isInventoryQuiet(player)) {
            InventoryManager.requestQuiet(player)
            return
        }
        // SWAP exchanges the donor stack with the hotbar slot in one click.
        gameMode.handleContainerInput(
            player.inventoryMenu.containerId, donor, slot, ContainerInput.SWAP, player,
        )
        refillTimer.reset()
    }

    // ------------------------------------------------------------------
    // Place
    // ------------------------------------------------------------------

    private class Spot(val foot: BlockPos, val head: BlockPos, val yaw: Float, val damage: Float)

    private fun placeNear(player: LocalPlayer, world: Level, target: LivingEntity) {
        val slot = InventoryManager.findHotbarSlot { isBed(it) }
        if (slot < 0) {
            if (refill.value) refillBed(player)
            return
        }
        val spot = bestSpot(player, world, target)
        if (spot == null) {
            shown = null
            return
        }
        shown = AABB(spot.foot).minmax(AABB(spot.head))

        // Without a block to click against, fall back to an air placement
        // only when Air Place is on.
        val placement = BlockPlacer.resolve(world, player, spot.foot)
            ?: (if (airPlace.value) BlockPlacer.resolveAir(world, player, spot.foot, BlockPlacer.defaultAirClick()) else null)
            ?: return
        if (mode.value == MODE_PACKET) {
            // Switch to the bed for this one place, then switch back and
            // restore the look.
            InventoryManager.withSlot(slot) {
                BlockPlacer.submit(
                    this, placement, mode = PlaceMode.PACKET,
                    priority = ROTATION_PRIORITY, turnSpeed = rotationSpeed.value,
                    yaw = spot.yaw, pitch = PLACE_PITCH,
                )
                BlockPlacer.restoreLook()
            }
            ours.add(spot.head)
            timer.reset()
            return
        }
        if (ActionScheduler.hasPending(this)) return
        BlockPlacer.submit(
            this, placement, hand = InteractionHand.MAIN_HAND, mode = PlaceMode.STRICT,
            priority = ROTATION_PRIORITY, turnSpeed = rotationSpeed.value, slot = slot,
            yaw = spot.yaw, pitch = PLACE_PITCH,
            onSent = {
                ours.add(spot.head)
                timer.reset()
                instantPending = true // Instant detonates before Delay waits it out
            },
        )
    }

    /**
     * Where to put a bed and which way to face it, or null.
     *
     * Searches around the target for a free foot block with a free head
     * block beside it, and keeps the spot whose head does the most damage
     * to the target while staying within the self-damage limits.
     */
    private fun bestSpot(player: LocalPlayer, world: Level, target: LivingEntity): Spot? {
        val centre = target.blockPosition()
        val r = SEARCH_RADIUS
        var best: Spot? = null
        var bestDmg = minDamage.value

        for (dx in -r..r) for (dy in -1..r) for (dz in -r..r) {
            val foot = centre.offset(dx, dy, dz)
            // Without Face Place, skip spots right against the target.
            if (!facePlace.value &&
                foot.distToCenterSqr(target.x, target.y, target.z) < FACE_PLACE_RADIUS_SQ) continue
            if (!player.isWithinBlockInteractionRange(foot, 0.0)) continue
            if (foot.distToCenterSqr(player.x, player.y, player.z) > placeRange.value * placeRange.value) continue
            if (!BlockPlacer.canOccupy(world, foot)) continue
            // No floor is not disqualifying when air placement is on.
            if (!airPlace.value && !world.getBlockState(foot.below()).isSolidRender()) continue

            for (d in Direction.Plane.HORIZONTAL) {
                val head = foot.relative(d)
                if (!BlockPlacer.canOccupy(world, head)) continue
                // Damage is measured from the head block.
                val dmg = DamageManager.bedDamageAt(Vec3.atCenterOf(head), target, false, predictedBox(target))
                if (dmg <= bestDmg) continue
                val self = DamageManager.bedDamageAt(Vec3.atCenterOf(head), player)
                if (self > maxSelf.value || DamageManager.willKill(player, self)) continue
                bestDmg = dmg
                best = Spot(foot, head, d.toYRot(), dmg)
            }
        }
        return best
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private val ours = HashSet<BlockPos>()

    private fun isBed(stack: ItemStack): Boolean =
        stack.typeHolder().`is`(ItemTags.BEDS)

    /** Whether beds explode here, read from the world's bed rule. */
    private fun bedsExplode(world: Level, pos: BlockPos): Boolean = try {
        world.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, pos)?.destroyOnUse() ?: false
    } catch (_: Throwable) {
        false
    }

    private fun aimAt(player: LocalPlayer, point: Vec3) {
        val (yaw, pitch) = RotationUtil.rotationsTo(Vec3(player.x, player.eyeY, player.z), point)
        RotationManager.submit(this, yaw, pitch, priority = ROTATION_PRIORITY, turnSpeed = rotationSpeed.value)
    }

    private companion object {
        val MODES = listOf("Strict", "Packet")
        const val MODE_PACKET = 1

        // Main inventory slots, excluding the hotbar.
        const val MAIN_START = 9
        const val MAIN_END = 36

        const val REFILL_DELAY_MS = 250L

        const val ROTATION_PRIORITY = 60

        /** Extra target range on top of [range]. */
        const val REACH_SLACK = 1.5f

        /** Blocks searched around the target for a bed spot. */
        const val SEARCH_RADIUS = 3

        /** Squared distance inside which a spot counts as against the
         *  target's face. */
        const val FACE_PLACE_RADIUS_SQ = 2.25

        // Pitch used for every bed place.
        const val PLACE_PITCH = 60f
    }
}
