package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3

/**
 * Places a block into the player's own feet.
 *
 * Web mode simply places a cobweb. Block and Skull modes fake a jump with position
 * packets (or really jump), place the block under the raised position and then send
 * a large rubberband move so the server puts the player back inside the block.
 */
class Burrow : Module(
    name = "Burrow",
    description = "Glitches a block into your feet",
    category = ModuleCategory.COMBAT,
    0,
) {
    val mode: OptionSetting = enumSetting(
        "Mode", listOf(MODE_BLOCK, MODE_WEB, MODE_SKULL), 1,
        description = "Web puts a cobweb in your feet: no glitch, works on any server. " +
            "Block and Skull glitch a block in with a fake jump; vanilla and Paper leave you " +
            "standing on top of it and Grim refuses it, so they only suit older anticheats",
    )

    val blockMode: OptionSetting = enumSetting(
        "Block", listOf(BLOCK_OBSIDIAN, BLOCK_ENDER_CHEST, BLOCK_ANY), 0,
        description = "Obsidian prefers obsidian, then crying obsidian, then ender chests. " +
            "Ender Chest uses only ender chests. Any also takes other solid blocks",
    ).visibleIf { mode.selected == MODE_BLOCK }

    val trigger: OptionSetting = enumSetting(
        "Trigger", listOf(TRIGGER_INSTANT, TRIGGER_JUMP), 0,
        description = "Instant fakes the jump with packets in a single tick. " +
            "Jump really jumps and places at the top",
    ).visibleIf { mode.selected != MODE_WEB }

    val triggerHeight: FloatSetting = floatSetting(
        "Trigger Height", 1.12f, 0.5f, 1.3f,
        description = "How far up a real jump must be before the block goes in",
    ).visibleIf { mode.selected != MODE_WEB && trigger.selected == TRIGGER_JUMP }

    val rubberbandHeight: FloatSetting = floatSetting(
        "Rubberband Height", 30f, 23f, 100f,
        description = "How far the last move claims to go. Vanilla accepts up to about 22 " +
            "blocks after a fake jump, so it must be more",
    ).visibleIf { mode.selected != MODE_WEB }

    val rubberbandDown: BooleanSetting = boolSetting(
        "Rubberband Down", false,
        description = "Claim the move downwards instead of up",
    ).visibleIf { mode.selected != MODE_WEB }

    val center: BooleanSetting = boolSetting(
        "Center", true,
        description = "Move to the middle of the block first, so the block lands under you",
    )

    val onlyInHoles: BooleanSetting = boolSetting(
        "Only In Holes", false,
        description = "Only burrow while standing in a hole",
    )

    val breakCrystals: BooleanSetting = boolSetting(
        "Break Crystals", true,
        description = "Hit end crystals in the way first",
    )

    val rotate: BooleanSetting = boolSetting(
        "Rotate", true,
        description = "Look down at the block on the server while placing",
    )

    val ignoreHeadBlock: BooleanSetting = boolSetting(
        "Ignore Head Block", false,
        description = "Burrow even with a block over your head, where the fake jump may be refused",
    ).visibleIf { mode.selected != MODE_WEB }

    val reBurrow: BooleanSetting = boolSetting(
        "Re-Burrow", false,
        description = "Stay on and burrow again whenever the block is mined out from under you",
    )

    val retryDelay: IntSetting = intSetting(
        "Retry Delay", 500, 100, 3000,
        description = "Milliseconds between tries while Re-Burrow is on",
    ).visibleIf { reBurrow.value }

    private val timer = Stopwatch()

    /** Y the current real jump started from. */
    private var startY = Double.NaN

    /** Block position where the current real jump started. */
    private var jumpPos: BlockPos? = null

    /** A placement that is still waiting to be confirmed. */
    private var targetPos: BlockPos? = null

    /** Ticks spent waiting for the confirmation. */
    private var ticksWaited = 0

    /** Where the last confirmed burrow went in, so Re-Burrow watches for it being mined. */
    private var burrowedPos: BlockPos? = null

    override fun onEnable() {
        timer.reset()
        startY = Double.NaN
        jumpPos = null
        targetPos = null
        burrowedPos = null

        val player = mc.player
        if (player != null && !reBurrow.value) {
            val reason = checkPlacementError(player, player.level())
            if (reason != null) {
                CommandManager.instance.sendChatMessage("§5[Burrow] §c$reason")
                disable()
                return
            }
        }

        EventBus.register<MinecraftUpdateEvent>(this) {
            val player = it.client.player ?: return@register
            val level = it.client.level ?: return@register

            if (targetPos != null) {
                checkBurrowProgress(player, level)
                return@register
            }

            if (reBurrow.value) {
                val burrowed = burrowedPos

                // Only burrow again once the block has been mined out while the player still stands there
                if (burrowed != null && (!level.getBlockState(burrowed).canBeReplaced()
                        || player.blockPosition() != burrowed)
                ) {
                    return@register
                }
                if (!timer.hasElapsed(retryDelay.value.toLong())) return@register
                if (checkPlacementError(player, level) != null) return@register
            }

            if (mode.selected == MODE_WEB) {
                if (rotate.value) {
                    RotationManager.updateTarget(
                        this@Burrow, player.yRot, PITCH,
                        priority = 44,
                    )
                    if (!RotationManager.isStableFor(this@Burrow)) return@register
                }

                val column = player.blockPosition()
                val placed = tryPlaceBlock(player, level, column, allowFallback = false)
                RotationManager.removeTarget(this@Burrow)
                if (placed) {
                    CommandManager.instance.sendChatMessage("§5[Burrow] §aWebbed in")
                }
                abortBurrow()
                return@register
            }

            if (trigger.selected == TRIGGER_JUMP) {
                updateJumpTrigger(player, level)
                return@register
            }

            if (!player.onGround()) return@register

            val column = player.blockPosition()
            if (center.value) centerPlayer(player)

            // Fake the jump, place, then send the rubberband move, all within the same tick
            sendJumpPackets(player)
            if (tryPlaceBlock(player, level, column, allowFallback = true)) {
                sendRubberband(player)
                setTargetPos(column)
            } else {
                abortBurrow()
            }
        }
    }

    private fun setTargetPos(pos: BlockPos) {
        targetPos = pos
        ticksWaited = 0
    }

    /**
     * Confirms the burrow once the player is back inside the placed block, or gives up
     * after [MAX_WAIT_TICKS] ticks.
     */
    private fun checkBurrowProgress(player: LocalPlayer, level: Level) {
        val pos = targetPos ?: return
        ticksWaited++

        if (player.blockPosition() == pos && player.y < pos.y + BURROW_TOLERANCE
            && !level.getBlockState(pos).canBeReplaced()
        ) {
            targetPos = null
            burrowedPos = pos
            CommandManager.instance.sendChatMessage("§5[Burrow] §aBurrowed")
            abortBurrow()
            return
        }
        if (ticksWaited < MAX_WAIT_TICKS) return

        targetPos = null
        burrowedPos = null
        // A block that is there means the placement worked but the player was kept on top of it
        CommandManager.instance.sendChatMessage(
            if (!level.getBlockState(pos).canBeReplaced()) {
                "§5[Burrow] §cThe server put you back on top of the block, so it doesn't " +
                    "allow burrowing here. Web mode works on any server"
            } else {
                "§5[Burrow] §cThe block didn't go in"
            }
        )
        disable()
    }

    private fun updateJumpTrigger(player: LocalPlayer, level: Level) {
        val pos = jumpPos
        if (pos == null) {
            if (!player.onGround()) return
            if (center.value) centerPlayer(player)

            jumpPos = player.blockPosition()
            startY = player.y
            player.jumpFromGround()
            return
        }

        if (player.y < startY + triggerHeight.value) {
            // Landing again at the start height without reaching the trigger starts over
            if (player.onGround() && player.y <= startY + 0.01) {
                jumpPos = null
            }
            return
        }

        jumpPos = null
        if (tryPlaceBlock(player, level, pos, allowFallback = false)) {
            sendRubberband(player)
            setTargetPos(pos)
        } else {
            abortBurrow()
        }
    }

    private fun checkPlacementError(player: LocalPlayer, level: Level): String? {
        val column = player.blockPosition()

        if (!level.getBlockState(column).canBeReplaced()) return "Already burrowed"
        if (onlyInHoles.value && !SafeSpots.isFullyEnclosed(level, column)) return "Not in a hole"

        // Blocks are placed against the top face of the block below
        if (!SafeSpots.isSolid(level, column.below()) && mode.selected != MODE_WEB) {
            return "Nothing under you to place against"
        }
        if (mode.selected != MODE_WEB && !ignoreHeadBlock.value) {
            if (SafeSpots.isSolid(level, column.above(2))) return "Not enough room over your head"
            if (SafeSpots.isSolid(level, column.above())) return "Not enough room over your head"
        }
        if (findPlaceableSlot(player) == NO_ITEM) return "No ${getItemName()} in your hotbar"
        return null
    }

    private fun abortBurrow() {
        timer.reset()
        if (reBurrow.value) return
        disable()
    }

    private fun centerPlayer(player: LocalPlayer) {
        val column = player.blockPosition()
        player.setPos(column.x + 0.5, player.y, column.z + 0.5)
    }

    /** Sends the positions a real jump passes through */
    private fun sendJumpPackets(player: LocalPlayer) {
        JUMP_OFFSETS.forEach { sendPositionPacket(player, player.y + it) }
    }

    private fun sendRubberband(player: LocalPlayer) {
        val delta = if (rubberbandDown.value) {
            -rubberbandHeight.value.toDouble()
        } else {
            rubberbandHeight.value.toDouble()
        }
        sendPositionPacket(player, player.y + delta)
    }

    private fun sendPositionPacket(player: LocalPlayer, y: Double) {
        val packet = if (rotate.value) {
            ServerboundMovePlayerPacket.PosRot(
                player.x, y, player.z, player.yRot, PITCH,
                false, player.horizontalCollision,
            )
        } else {
            ServerboundMovePlayerPacket.Pos(player.x, y, player.z, false, player.horizontalCollision)
        }
        player.connection.send(packet)
    }

    /**
     * Places the burrow item at [pos] against the block below it, hitting end crystals
     * there first. With [allowFallback], a failed slot switch still counts as placed.
     */
    private fun tryPlaceBlock(
        player: LocalPlayer,
        level: Level,
        pos: BlockPos,
        allowFallback: Boolean
    ): Boolean {
        val interactionManager = mc.gameMode ?: return false

        // Nothing to do if the spot is already taken
        if (!level.getBlockState(pos).canBeReplaced()) return false

        if (breakCrystals.value) {
            level.getEntitiesOfClass(EndCrystal::class.java, AABB(pos)).forEach { crystal ->
                interactionManager.attack(player, crystal)
                AttackHelper.swingAndPunch(player)
            }
        }

        val slot = findPlaceableSlot(player)
        if (slot == NO_ITEM) {
            CommandManager.instance.sendChatMessage("§5[Burrow] §cNo ${getItemName()} in your hotbar")
            return false
        }

        // Clicks the top face of the block below
        val result = BlockHitResult(
            Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5),
            Direction.UP, pos.below(), false,
        )

        val hand = if (slot == OFFHAND_SLOT) InteractionHand.OFF_HAND else InteractionHand.MAIN_HAND
        val place: () -> Unit = {
            interactionManager.useItemOn(player, hand, result)
            AttackHelper.swingHand(player, hand)
        }

        // Other hotbar slots are used inside a temporary slot switch
        return if (slot == OFFHAND_SLOT || slot == player.inventory.selectedSlot) {
            place()
            true
        } else {
            HotbarSwitcher.runWithSlot(slot, place) || allowFallback
        }
    }

    /** The offhand slot, a hotbar slot, or [NO_ITEM] */
    private fun findPlaceableSlot(player: LocalPlayer): Int {
        if (isPlaceable(player.offhandItem)) return OFFHAND_SLOT
        for (item in getPlaceableItems()) {
            val slot = HotbarSwitcher.findHotbarSlot(item)
            if (slot >= 0) return slot
        }
        if (mode.selected == MODE_BLOCK && blockMode.selected == BLOCK_ANY) {
            val slot = HotbarSwitcher.findHotbarSlotWhere { isPlaceable(it) }
            if (slot >= 0) return slot
        }
        return NO_ITEM
    }

    private fun isPlaceable(stack: ItemStack): Boolean {
        if (stack.isEmpty) return false
        if (getPlaceableItems().any(stack::`is`)) return true

        // Any also accepts other blocks with a full collision shape
        if (mode.selected == MODE_BLOCK && blockMode.selected == BLOCK_ANY) {
            val blockItem = stack.item as? BlockItem ?: return false
            val state = blockItem.block.defaultBlockState()
            val level = mc.level ?: return false
            return state.isCollisionShapeFullBlock(level, BlockPos.ZERO)
        }
        return false
    }

    private fun getPlaceableItems(): List<Item> = when {
        mode.selected == MODE_WEB -> listOf(Items.COBWEB)
        mode.selected == MODE_SKULL -> SKULL_ITEMS
        blockMode.selected == BLOCK_ENDER_CHEST -> listOf(Items.ENDER_CHEST)
        else -> listOf(Items.OBSIDIAN, Items.CRYING_OBSIDIAN, Items.ENDER_CHEST)
    }

    private fun getItemName(): String = when {
        mode.selected == MODE_WEB -> "cobweb"
        mode.selected == MODE_SKULL -> "mob head"
        blockMode.selected == BLOCK_ENDER_CHEST -> "ender chest"
        blockMode.selected == BLOCK_ANY -> "solid block"
        else -> "obsidian or ender chest"
    }

    override fun onDisable() {
        RotationManager.removeTarget(this)
    }

    override fun handleEvent(e: GameEventType) {
        // Drops any burrow in progress
        jumpPos = null
        targetPos = null
        burrowedPos = null
        startY = Double.NaN
    }

    private companion object {
        const val MODE_BLOCK = "Block"
        const val MODE_WEB = "Web"
        const val MODE_SKULL = "Skull"

        const val BLOCK_OBSIDIAN = "Obsidian"
        const val BLOCK_ENDER_CHEST = "Ender Chest"
        const val BLOCK_ANY = "Any"

        const val TRIGGER_INSTANT = "Instant"
        const val TRIGGER_JUMP = "Jump"

        const val NO_ITEM = -1
        const val OFFHAND_SLOT = -2

        /** Pitch sent while placing: straight down */
        const val PITCH = 90f

        /** Y offsets a real jump passes through */
        val JUMP_OFFSETS = doubleArrayOf(0.42, 0.75, 1.01, 1.16)

        const val BURROW_TOLERANCE = 0.4

        /** How many ticks a placement is given before its fate is known */
        const val MAX_WAIT_TICKS = 10

        val SKULL_ITEMS = listOf(
            Items.SKELETON_SKULL,
            Items.WITHER_SKELETON_SKULL,
            Items.ZOMBIE_HEAD,
            Items.CREEPER_HEAD,
            Items.PLAYER_HEAD,
            Items.PIGLIN_HEAD,
            Items.DRAGON_HEAD,
        )
    }
}
