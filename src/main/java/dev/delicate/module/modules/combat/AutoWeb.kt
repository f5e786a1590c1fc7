package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.getValue
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.entity.EntityOffset
import dev.delicate.util.entity.MotionPredictor
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks

class AutoWeb : Module("AutoWeb", "Places cobwebs on a target's feet and head", ModuleCategory.COMBAT) {
    private val range by floatSetting("Range", "How far a target may be", 4.5f, 2f, 6f)
    private val feet by boolSetting("Feet", "Web the block they stand in", true)
    private val head by boolSetting("Head", "Web the block at their head too", false)
    private val skipWebbed by boolSetting(
        "Skip Webbed",
        "Leave a target already standing in a web",
        true
    )
    private val predict by boolSetting(
        "Predict",
        "Web where the target is about to be, and under them while they are in the air",
        true
    )
    private val predictTicks by intSetting("Predict Ticks", "How many ticks ahead", 4, 1, 8)
        .visibleIf { predict }
    private val mode by enumSetting("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not")
    private val delay by intSetting("Delay", "Milliseconds between webs", 100, 0, 1000)
    private val rotateSpeed by floatSetting("Rotate Speed", "Degrees per tick while aiming", 175f, 20f, 180f)
    private val mobs by boolSetting("Mobs", "Also web hostile mobs", false)
    private val targetTracker = leaveDetector()

    private val timer = Stopwatch()

    /**
     * Positions to web this tick: at most the feet block, the block below while the
     * target is airborne, and the head block.
     */
    private val pendingPositions = ArrayList<BlockPos>(3)
    private val predictedPos = EntityOffset()

    override fun onEnable() {
        timer.reset()
        targetTracker.reset()
        EventBus.register(this, MinecraftUpdateEvent::class) { handleTick(it) }
    }

    override fun onDisable() {
        resetState()
    }

    override fun handleEvent(event: GameEventType) {
        resetState()
    }

    private fun resetState() {
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        pendingPositions.clear()
    }

    private fun handleTick(event: MinecraftUpdateEvent) {
        val client = event.client
        val player = client.player ?: return
        val world = client.level ?: return

        // Disable the module when the auto-disable check fires.
        if (targetTracker.detect(player) != null) {
            disable()
            return
        }

        tryPlace(player, world)
    }

    private fun tryPlace(player: LocalPlayer, world: Level) {
        val target = TargetFinder.findTarget(
            TargetFinder.TargetFilter(range + REACH_PADDING, players = true, mobs = mobs)
        )
        if (target == null) {
            resetState()
            return
        }

        collectTargetPositions(world, player, target)
        if (pendingPositions.isEmpty()) {
            resetState()
            return
        }

        val finder = HotbarSwitcher.instance
        val webSlot = finder.findHotbarSlot(Items.COBWEB)
        if (webSlot < 0) {
            resetState()
            return
        }

        if (!timer.hasElapsed(delay)) return

        val pending = pendingPositions
        for (i in pending.indices) {
            val pos = pending[i]
            // Positions without a usable placement are skipped.
            val placement = BlockPlacer.findPlacement(world, player, pos) ?: continue
            if (mode == 1) {
                finder.runInSlotDefault(webSlot) { placeWebPacket(placement) }
                timer.reset()
                return
            }
            if (ActionScheduler.isScheduled(this)) return
            BlockPlacer.place(
                this, placement, InteractionHand.MAIN_HAND,
                RotationMode.STRICT, PLACE_DELAY_MS, switchSlot = webSlot, turnSpeed = rotateSpeed, onPlaced = { resetDelay() }
            )
            return
        }
    }

    /**
     * Collects the spots worth webbing: the feet block, the block below while the target is
     * airborne (with prediction on), and the head block. Only replaceable blocks within the
     * player's reach are added. If [skipWebbed] is set and the target already stands in a
     * web, nothing is queued.
     */
    private fun collectTargetPositions(world: Level, player: LocalPlayer, target: LivingEntity) {
        pendingPositions.clear()
        val feetPos = target.blockPosition()
        if (skipWebbed) {
            val standingInWeb = world.getBlockState(feetPos).`is`(Blocks.COBWEB)
                    || world.getBlockState(feetPos.above()).`is`(Blocks.COBWEB)
            if (standingInWeb) return
        }
        // Base the feet spot on the predicted position so the web lands where the target is
        // about to be, not where they stood when this tick fired.
        val base = if (predict) {
            MotionPredictor.predictInto(target, predictTicks, predictedPos)
            BlockPos.containing(predictedPos.offsetX, predictedPos.offsetY, predictedPos.offsetZ)
        } else feetPos
        if (feet) {
            addPlaceablePosition(world, player, base)
            if (predict && !target.onGround()) addPlaceablePosition(world, player, base.below())
        }
        if (head) addPlaceablePosition(world, player, base.above())
    }

    private fun addPlaceablePosition(world: Level, player: LocalPlayer, pos: BlockPos) {
        val state = world.getBlockState(pos)
        if (!state.canBeReplaced()) return
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return
        pendingPositions.add(pos)
    }

    /** Places the web with a packet rotation, then sends the current rotation. */
    private fun placeWebPacket(placement: PlacementHit) {
        BlockPlacer.place(
            this,
            placement,
            InteractionHand.MAIN_HAND,
            RotationMode.PACKET,
            PLACE_DELAY_MS
        )
        BlockPlacer.sendCurrentRotation()
    }

    private fun resetDelay() {
        timer.reset()
    }

    companion object {
        // Extra range added to the target search.
        private const val REACH_PADDING = 1.5f
        private const val PLACE_DELAY_MS = 50
    }
}
