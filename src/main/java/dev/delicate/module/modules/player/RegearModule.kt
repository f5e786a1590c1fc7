package dev.delicate.module.modules.player

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.kit.KitLayout
import dev.delicate.kit.KitManager
import dev.delicate.kit.QuickMoveHelper
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.AntiCheatMonitor
import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.BlockInteractor
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.player.StrafeDirectionFinder
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.tags.ItemTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.ShulkerBoxMenu
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.ShulkerBoxBlock
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.max

/**
 * Sets a shulker box down beside the player, refills the current kit from it,
 * optionally puts on armour, then mines the box and collects it again.
 */
class RegearModule : Module("Regear", "Sets a shulker box down, refills your kit from it and picks it back up", ModuleCategory.PLAYER) {
    private val mode = enumSetting("Mode", MODES, 0, "Strict waits for the turn, Packet does not")
    private val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 120f, 20f, 180f)
    private val silent = boolSetting("Silent", "Swap slots by packet only, leaving your visible hand unchanged", true)
    private val delay = intSetting("Delay", "Milliseconds between clicks in the box", 60, 0, 500)
    private val moving = enumSetting("Moving", HotbarSwitcher.PauseMode.labels, 0, "Grim cancels inventory clicks while you sprint or hold a movement key. Pause lets go of movement for one tick to click; Wait clicks only once you stop; Off clicks anyway")
    private val equip = boolSetting("Equip", "Put on armour that came out of the box", true)
    private val pickUp = boolSetting("Pick Up", "Mine the box and collect it once you have what you need, sneaking over to it if it rolls out of reach", true)

    private val blockBreaker = BlockBreaker2(this)
    private var kitMatcher = QuickMoveHelper(null)
    private var kitName = ""
    private var phase = Phase.PLACE
    private var boxPos: BlockPos? = null
    private var tickCount = 0
    private var actionCount = 0
    private var useCooldown = 0
    private var menuOpenedMillis = 0L
    private var nextClickMillis = 0L
    private var clicks = 0
    private var shulkerCount = 0
    private var pendingSwap: Pair<Int, Int>? = null
    private var itemPos: Vec3? = null

    override val modeInfo: String? get() = KitManager.getCurrentKit()?.name

    override fun onEnable() {
        val player = mc.player ?: run {
            disable(); return
        }
        val level = mc.level ?: run {
            disable(); return
        }

        val kit = KitManager.getCurrentKit() ?: return fail("No kit picked. Save one with ${CommandManager.prefix}kit save <name>")
        kitMatcher = QuickMoveHelper(kit)
        kitName = kit.name

        val inventory = player.inventory
        if (kitMatcher.applicableRules(inventory).isEmpty()) {
            return fail("${kit.name} is already full")
        }
        if (findBestShulker(player) < 0) {
            return fail("No shulker box on you holds anything ${kit.name} is short of")
        }
        val pos = findPlacement(level, player) ?: return fail("No room beside you to set a shulker box down")
        boxPos = pos

        phase = Phase.PLACE
        tickCount = 0
        actionCount = 0
        useCooldown = 0
        nextClickMillis = 0L
        clicks = 0
        pendingSwap = null
        itemPos = null
        blockBreaker.clearState()
        blockBreaker.rotationSpeed = rotateSpeed.value
        blockBreaker.reach = 5

        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val p = event.client.player ?: return@register disable()
            val l = event.client.level ?: return@register disable()
            val at = boxPos ?: return@register disable()
            tickPhase(l, p, at)
        }
        EventBus.register<MovementInputEvent>(this) { event ->
            val target = itemPos ?: return@register
            val p = mc.player ?: return@register
            val yaw = RotationManager.getRenderYaw(p)
            val toItem = target.subtract(p.position())
            val (forward, strafe) = StrafeDirectionFinder.findBestStrafeDirection(yaw, toItem)
            event.moveForward = forward
            event.moveStrafe = strafe
            event.isSprinting = true
            event.isSneaking = false
        }
    }

    override fun onDisable() {
        blockBreaker.stop()
        RotationManager.removeTarget(this)
        val player = mc.player
        if (player != null && phase == Phase.TAKE && player.containerMenu is ShulkerBoxMenu) {
            player.closeContainer()
        }
        phase = Phase.PLACE
        boxPos = null
        pendingSwap = null
        itemPos = null
    }

    override fun handleEvent(event: GameEventType) {
        if (!isEnabled) return
        disable()
    }

    private fun tickPhase(level: Level, player: LocalPlayer, pos: BlockPos) {
        if (useCooldown > 0) useCooldown--
        tickCount++
        if (tickCount > MAX_TICKS || ++actionCount > MAX_STEPS) {
            return fail("Gave up while ${phase.doing}")
        }

        when (phase) {
            Phase.PLACE -> placeBox(level, player, pos)
            Phase.RETURN -> returnSwappedItem(player)
            Phase.OPEN -> openBox(level, player, pos)
            Phase.TAKE -> takeFromBox(player)
            Phase.EQUIP -> equipArmour(player)
            Phase.MINE -> mineBox(level, player, pos)
            Phase.COLLECT -> collectBox(level, player, pos)
        }
    }

    /**
     * Sets the box down from the hotbar, first swapping it there when it sits
     * elsewhere in the inventory.
     */
    private fun placeBox(level: Level, player: LocalPlayer, pos: BlockPos) {
        if (level.getBlockState(pos).block is ShulkerBoxBlock) {
            if (BlockPlacer.isServerVerified(pos)) {
                setPhase(if (pendingSwap != null) Phase.RETURN else Phase.OPEN)
            }
            return
        }
        if (ActionScheduler.isScheduled(this)) return

        val index = findBestShulker(player)
        if (index < 0) return fail("The shulker box is gone")
        if (index !in KitLayout.INVENTORY_RANGE) {
            return swapKitItem(player, index)
        }

        val against = pos.below()
        val hit = PlacementHit(pos, against, Direction.UP, Vec3.atCenterOf(against).add(0.0, 0.5, 0.0))
        BlockPlacer.place(
            this,
            hit,
            InteractionHand.MAIN_HAND,
            if (mode.selected == PACKET_MODE) RotationMode.PACKET else RotationMode.STRICT,
            reach = 5,
            turnSpeed = rotateSpeed.value,
            switchSlot = index,
            silentSwitch = silent.value,
            verifyPlacement = silent.value,
        )
    }

    private fun swapKitItem(player: LocalPlayer, slot: Int) {
        if (player.containerMenu !== player.inventoryMenu) return
        if (!HotbarSwitcher.canAct(player, pauseMode())) return
        val kit = KitManager.getCurrentKit()
        val space = KitLayout.INVENTORY_RANGE.firstOrNull { player.inventory.getItem(it).isEmpty }
            ?: KitLayout.INVENTORY_RANGE.firstOrNull { kit?.slots?.containsKey(it) != true }
            ?: KitLayout.INVENTORY_RANGE.last()
        if (!player.inventory.getItem(space).isEmpty) pendingSwap = slot to space
        mc.gameMode?.handleContainerInput(player.inventoryMenu.containerId, slot, space, ContainerInput.SWAP, player)
    }

    private fun returnSwappedItem(player: LocalPlayer) {
        val (slot, space) = pendingSwap ?: return setPhase(Phase.OPEN)
        if (player.containerMenu !== player.inventoryMenu) return
        if (!HotbarSwitcher.canAct(player, pauseMode())) return
        mc.gameMode?.handleContainerInput(player.inventoryMenu.containerId, slot, space, ContainerInput.SWAP, player)
        pendingSwap = null
        setPhase(Phase.OPEN)
    }

    private fun openBox(level: Level, player: LocalPlayer, pos: BlockPos) {
        if (player.containerMenu is ShulkerBoxMenu) {
            menuOpenedMillis = System.currentTimeMillis()
            return setPhase(Phase.TAKE)
        }
        if (level.getBlockState(pos).block !is ShulkerBoxBlock) {
            return fail("The shulker box is gone")
        }

        val face = BlockInteractor.getClosestFreeFace(level, player, pos)
        val target = Vec3.atCenterOf(pos).add(face.unitVec3.scale(0.5))
        val (yaw, pitch) = RotationMath.getAngleTo(player.eyePosition, target)
        RotationManager.updateTarget(this, yaw, pitch, 5, rotateSpeed.value)

        if (useCooldown > 0 || !RotationManager.isStableFor(this) || player.isShiftKeyDown) {
            return
        }
        mc.gameMode?.useItemOn(player, InteractionHand.MAIN_HAND, BlockHitResult(target, face, pos, false))
        useCooldown = USE_COOLDOWN_TICKS
    }

    /**
     * Takes what the kit is short of out of the open box, one click at a time,
     * then closes it.
     */
    private fun takeFromBox(player: LocalPlayer) {
        val menu = player.containerMenu as? ShulkerBoxMenu ?: return setPhase(Phase.OPEN)
        RotationManager.removeTarget(this)

        // Wait for the menu to sync, for the box to stay open long enough and
        // for the click delay to pass.
        val now = System.currentTimeMillis()
        val dwell = if (AntiCheatConfig.legacyMode) {
            max(100L, AntiCheatMonitor.getSpeedBudget())
        } else {
            100L
        }
        if (menu.stateId == 0 || now - menuOpenedMillis < dwell || now < nextClickMillis) return

        val action = kitMatcher.findMoveTarget(player, menu, VANILLA_SLOT_COUNT)
        if (action == null) {
            // Nothing left to take from the box.
            player.closeContainer()
            return setPhase(Phase.EQUIP)
        }
        if (!HotbarSwitcher.canAct(player, pauseMode())) return
        mc.gameMode?.handleContainerInput(menu.containerId, action.slot, action.button, action.clickType, player)
        clicks++
        nextClickMillis = now + delay.value
    }

    private fun equipArmour(player: LocalPlayer) {
        val next = if (pickUp.value) Phase.MINE else null
        val kit = KitManager.getCurrentKit()
        if (!equip.value || kit == null) return nextPhase(next)
        if (player.containerMenu !== player.inventoryMenu) return
        val now = System.currentTimeMillis()
        if (now < nextClickMillis) return

        // Equipping is a click, and so is taking, so it has to wait its turn.
        val inventory = player.inventory
        val wanted = KitLayout.ALL_RANGE.firstNotNullOfOrNull { slot ->
            val entry = kit.slots[slot] ?: return@firstNotNullOfOrNull null
            if (!inventory.getItem(slot).isEmpty) return@firstNotNullOfOrNull null
            (KitLayout.HOTBAR_RANGE + KitLayout.INVENTORY_RANGE).firstOrNull { entry.matches(inventory.getItem(it)) }
        } ?: return nextPhase(next)
        if (!HotbarSwitcher.canAct(player, pauseMode())) return
        val from = if (wanted in KitLayout.INVENTORY_RANGE) wanted + MENU_SLOT_OFFSET else wanted
        mc.gameMode?.handleContainerInput(player.inventoryMenu.containerId, from, 0, ContainerInput.QUICK_MOVE, player)
        nextClickMillis = now + delay.value
    }

    private fun mineBox(level: Level, player: LocalPlayer, pos: BlockPos) {
        val state = level.getBlockState(pos)
        if (state.isAir) {
            blockBreaker.stop()
            shulkerCount = countShulkers(player)
            return setPhase(Phase.COLLECT)
        }
        if (state.block !is ShulkerBoxBlock) return finish(null)
        blockBreaker.target = pos
        blockBreaker.updateTarget(level, player)
    }

    /**
     * Waits for the mined box to be picked up, walking toward it while it lies
     * on the ground out of reach.
     */
    private fun collectBox(level: Level, player: LocalPlayer, pos: BlockPos) {
        if (countShulkers(player) > shulkerCount) return finish(null)
        val item = level.getEntitiesOfClass(ItemEntity::class.java, AABB(pos).inflate(2.5))
            .firstOrNull { it.item.`is`(ItemTags.SHULKER_BOXES) }
        // Only walk toward a box that has landed and is not already within pickup reach.
        itemPos = if (item != null && item.onGround() && !overlapsItem(player, item)) item.position() else null
        if (tickCount < 100) return
        itemPos = null
        val where = (item?.blockPosition() ?: pos).let { "the box was not picked back up, it is at ${it.x}, ${it.y}, ${it.z}" }
        finish(where)
    }

    private fun overlapsItem(player: LocalPlayer, item: ItemEntity): Boolean {
        return player.boundingBox.inflate(1.0, 0.5, 1.0).intersects(item.boundingBox)
    }

    private fun countShulkers(player: LocalPlayer): Int {
        return (KitLayout.INVENTORY_RANGE + KitLayout.HOTBAR_RANGE + 40).count {
            player.inventory.getItem(it).`is`(ItemTags.SHULKER_BOXES)
        }
    }

    private fun setPhase(next: Phase) {
        phase = next
        tickCount = 0
        itemPos = null
    }

    private fun nextPhase(next: Phase?) {
        if (next == null) finish(null) else setPhase(next)
    }

    private fun finish(trouble: String?) {
        val gap = "§5[Regear] §7Topped up §f$kitName §7in §f$clicks §7click${if (clicks == 1) "" else "s"}"
        CommandManager.sendChatMessage(trouble?.let { "$gap§7, but §c$it" } ?: gap)
        disable()
    }

    private fun fail(message: String) {
        CommandManager.sendChatMessage("§5[Regear] §c$message")
        disable()
    }

    private fun pauseMode(): HotbarSwitcher.PauseMode = HotbarSwitcher.PauseMode.fromLabel(moving.selected)

    /** The shulker that still holds the most of what the kit is short of. */
    private fun findBestShulker(player: LocalPlayer): Int {
        val applicable = kitMatcher.applicableRules(player.inventory)
        var bestSlot = -1
        var bestHas = 0
        for (slot in KitLayout.INVENTORY_RANGE + KitLayout.HOTBAR_RANGE) {
            val stack = player.inventory.getItem(slot)
            if (!stack.`is`(ItemTags.SHULKER_BOXES)) continue
            val contents = stack.get(DataComponents.CONTAINER) ?: continue
            val items = contents.nonEmptyItemCopyStream().toList()
            val has = applicable.count { rule -> items.any { rule.matches(it) } }
            if (has > bestHas) {
                bestHas = has
                bestSlot = slot
            }
        }
        return bestSlot
    }

    /** A spot beside the player the box can go, with somewhere solid under it. */
    private fun findPlacement(level: Level, player: LocalPlayer): BlockPos? {
        val origin = player.blockPosition()
        val eye = player.eyePosition
        return BlockPos.betweenClosed(origin.offset(-1, 0, -1), origin.offset(1, 1, 1))
            .map { it.immutable() }
            .filter { (it.x != origin.x || it.z != origin.z) && isValidPlacement(level, player, it) }
            .minByOrNull { Vec3.atCenterOf(it).distanceToSqr(eye) }
    }

    private fun isValidPlacement(level: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        val below = pos.below()
        val above = pos.above()
        return BlockPlacer.isSpaceFree(level, pos)
            && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
            && level.getBlockState(above).getCollisionShape(level, above).isEmpty
            && player.isWithinBlockInteractionRange(below, 0.0)
            && player.isWithinBlockInteractionRange(pos, 0.0)
            && (!AntiCheatConfig.isModeActive() || BlockPlacer.isPlayerOnSide(level, player, below, Direction.UP))
            && (!AntiCheatConfig.legacyMode || AntiCheatMonitor.canSeeBlock(level, player, below))
    }

    private enum class Phase(val doing: String) {
        PLACE("setting the box down"),
        RETURN("tidying the hotbar"),
        OPEN("opening the box"),
        TAKE("taking from the box"),
        EQUIP("putting armour on"),
        MINE("mining the box"),
        COLLECT("collecting the box"),
    }

    private companion object {
        const val PACKET_MODE = "Packet"
        val MODES = listOf("Strict", PACKET_MODE)

        private const val SWAP_DELAY_TICKS = 5
        private const val MAX_TICKS = 160
        private const val MAX_STEPS = 800
        private const val USE_COOLDOWN_TICKS = 20
        private const val MIN_CLICK_GAP_MILLIS = 100L

        private const val BOX_INFLATE_XZ = 1.0
        private const val HALF_BLOCK = 0.5
        private const val VANILLA_SLOT_COUNT = 27
        private const val MENU_SLOT_OFFSET = 36
    }
}
