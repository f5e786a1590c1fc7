package dev.delicate.module.modules.movement

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.combat.LungeHelper
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.MotionUtil
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.util.Mth
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.item.ItemStack
import kotlin.math.atan2

// Two ways to work one: every press of its key, or every tick the lunge is ready
// and the player is moving.
class AutoLunge : Module(
    name = "AutoLunge",
    description = "Dashes with a Lunge spear's jab, on a key or over and over while you move",
    category = ModuleCategory.MOVEMENT
) {

    val tabs = pageSetting("Dash", "Safety")

    val mode = enumSetting(
        "Mode", modes, 0,
        description = "Dash: one lunge for each press of Dash Key. Speed: lunge whenever the spear is ready while you move"
    ).visibleIfSetting(tabs, GROUP_DASH)
    val dashKey = keybindSetting("Dash Key", "Lunge once")
        .visibleIfSetting(tabs, GROUP_DASH) { mode.value == MODE_DASH }
    val direction = enumSetting(
        "Direction", directions, 1,
        description = "Look: the way you face. Move: the way your movement keys point; the server is turned there a tick before the jab"
    ).visibleIfSetting(tabs, GROUP_DASH)
    val flatten = boolSetting(
        "Flatten",
        description = "Turn level for the jab; a lunge weakens the further up or down you look",
        defaultValue = true
    ).visibleIfSetting(tabs, GROUP_DASH)
    val onlyOnGround = boolSetting(
        "Only On Ground",
        description = "Lunge only from the ground",
        defaultValue = false
    ).visibleIfSetting(tabs, GROUP_DASH) { mode.value == MODE_SPEED }

    val delay = intSetting("Delay", "Ticks between lunges", 0, 0, 40)
        .visibleIfSetting(tabs, GROUP_DASH) { mode.value == MODE_SPEED }
    val swap = enumSetting(
        "Swap", swapModes, 0,
        description = "Silent: the spear goes in hand on the server only, for the jab. Hotbar: switch to it for the jab. Off: only while you hold one"
    ).visibleIfSetting(tabs, GROUP_DASH)
    val waitForCooldown = boolSetting(
        "Wait For Cooldown",
        description = "Wait out the spear's own cooldown. Off: a jab right after a swap is judged by the item you held, so from an empty hand, food or a block it can lunge every few ticks",
        defaultValue = true
    ).visibleIfSetting(tabs, GROUP_DASH) { swap.value != SWAP_OFF }

    val minFood = intSetting(
        "Min Food",
        "Stop at this much food. The game needs 7; each lunge costs about one point per Lunge level",
        7,
        7,
        20
    ).visibleIfSetting(tabs, GROUP_SAFETY)
    val minDurability = intSetting(
        "Min Durability",
        "Leave a spear with this much durability alone; each lunge costs 1",
        5,
        0,
        200
    ).visibleIfSetting(tabs, GROUP_SAFETY)
    val notify = boolSetting(
        "Notify",
        description = "Say in chat when a lunge cannot go out, and why",
        defaultValue = true
    ).visibleIfSetting(tabs, GROUP_SAFETY)

    private var lookYaw: Float = 0f
    private var lookPitch: Float = 0f
    private var wasScreenFree: Boolean = false

    private var armed: Boolean = false

    private var lastLungeTick: Int = Int.MIN_VALUE / 2

    private var lastNotice: String = ""

    override fun onEnable() {
        resetState()
        EventBus.register<MovementInputEvent>(this) { event ->
            lookYaw = event.moveForward
            lookPitch = event.moveStrafe
        }
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            tryLunge(event.client, player)
        }
    }

    override fun onDisable() {
        releaseRotation()
    }

    override fun handleEvent(event: GameEventType) {
        resetState()
    }

    private fun resetState() {
        releaseRotation()
        wasScreenFree = false
        armed = false
        lookYaw = 0f
        lookPitch = 0f
        lastNotice = ""
    }

    private fun releaseRotation() {
        RotationManager.removeTarget(this)
    }

    private fun tryLunge(minecraft: Minecraft, player: LocalPlayer) {
        val screenFree = minecraft.gui.screen() == null && dashKey.isPhysicallyDown
        // Held means nothing here -- one tap is one dash however long it is pressed.
        if (mode.value == MODE_DASH && screenFree && !wasScreenFree) {
            armed = true
        }
        wasScreenFree = screenFree

        val aiming = if (mode.value == MODE_DASH) {
            armed
        } else {
            (lookYaw != 0f || lookPitch != 0f) && !(onlyOnGround.value && !player.onGround())
        }
        if (!aiming) {
            releaseRotation()
            return
        }

        val slot = findLungeSlot(player)
        val blocker = blockReason(player, slot)
        if (blocker != null) {
            sendNotice(blocker)
            armed = false
            releaseRotation()
            return
        }
        lastNotice = ""

        val yaw = if (direction.value == DIRECTION_MOVE) {
            getSpeedYaw(player)
        } else {
            RotationManager.getRenderYaw(player)
        }
        // Flatten jabs level, since looking up or down weakens the lunge.
        val pitch = if (flatten.value) 0f else RotationManager.getRenderPitch(player)
        val rotate = direction.value == DIRECTION_MOVE || flatten.value

        val turnSpeed = if (mode.value == MODE_DASH) 30 else 2
        if (rotate) RotationManager.updateTarget(this, yaw, pitch, turnSpeed, 180f, usePriority = true)

        // Wait until the sent rotation has reached the target.
        if (rotate && !isAimed(yaw, pitch)) return
        if (mode.value == MODE_SPEED &&
            player.tickCount - lastLungeTick < delay.value
        ) return
        if (!isSlotReady(player, slot)) return
        if (!PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.ATTACK)) return

        if (performLunge(player, slot)) {
            lastLungeTick = player.tickCount
            armed = false
            if (mode.value == MODE_DASH) releaseRotation()
        }
    }

    private fun blockReason(player: LocalPlayer, slot: Int): String? = when {
        slot < 0 -> if (swap.value == SWAP_OFF) "hold a Lunge spear" else "no Lunge spear in the hotbar"
        player.isPassenger -> "it does not work while riding"
        player.isFallFlying -> "it does not work while gliding"
        player.isInWater -> "it does not work in water"
        player.isUsingItem -> "busy using an item"
        // The game needs 7 food to lunge.
        !player.abilities.instabuild && player.foodData.getFoodLevel() < maxOf(minFood.value, 7) -> "too hungry"
        else -> null
    }

    private fun findLungeSlot(player: LocalPlayer): Int {
        val inventory = player.`inventory`
        val swapMode = swap.value
        if (swapMode == SWAP_OFF) {
            val held = inventory.selectedSlot
            return if (isUsableSpear(player, inventory.getItem(held))) held else -1
        }
        // Highest Lunge level first; among equals, the shortest cooldown.
        return (0..8)
            .filter { isUsableSpear(player, inventory.getItem(it)) }
            .maxWithOrNull(DamageComparator(player, inventory).thenBy { -getCooldownTicks(inventory.getItem(it)) })
            ?: -1
    }

    private fun isUsableSpear(player: LocalPlayer, stack: ItemStack): Boolean =
        LungeHelper.getLungeLevel(player, stack) > 0 &&
            LungeHelper.getRemainingDurability(stack) > minDurability.value

    // The game judges the jab by the one in hand, so an empty hand carries its
    // own cooldown.
    private fun isSlotReady(player: LocalPlayer, slot: Int): Boolean {
        val stack = player.`inventory`.getItem(slot)
        if (slot == player.`inventory`.selectedSlot) return !player.cannotAttackWithItem(stack, 0)
        return if (waitForCooldown.value) {
            player.tickCount - lastLungeTick >= getCooldownTicks(stack)
        } else {
            // Otherwise go by the attack strength of the held item.
            player.getAttackStrengthScale(0.5f) >= FULL_STRENGTH
        }
    }

    // Attack cooldown in ticks, from the item's attack speed.
    private fun getCooldownTicks(stack: ItemStack): Int {
        val modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS)
        val attackSpeed = modifiers?.compute(Attributes.ATTACK_SPEED, ATTACK_SPEED_DEFAULT, EquipmentSlot.MAINHAND)
            ?: ATTACK_SPEED_DEFAULT
        return Mth.ceil(TICK_RATE_BASE / attackSpeed.coerceAtLeast(MIN_ATTACK_SPEED))
    }

    // A spear elsewhere in the hotbar is swapped in for the jab.
    private fun performLunge(player: LocalPlayer, slot: Int): Boolean {
        val stack = player.`inventory`.getItem(slot)
        if (slot == player.`inventory`.selectedSlot) {
            return AttackHelper.performPiercingAttack(player, stack)
        }
        var attacked = false
        val attack = { attacked = AttackHelper.performPiercingAttack(player, stack) }
        when (swap.value) {
            SWAP_SILENT -> HotbarSwitcher.runInSlotSafe(slot, attack)
            SWAP_HOTBAR -> HotbarSwitcher.runWithSlot(slot, attack)
            else -> return false
        }
        return attacked
    }

    // True once the last sent rotation is within a degree of the target.
    private fun isAimed(yaw: Float, pitch: Float): Boolean {
        val aim = RotationManager.aimVector ?: return false
        return kotlin.math.abs(Mth.wrapDegrees(aim.x - yaw)) <= 1f &&
            kotlin.math.abs(aim.y - pitch) <= 1f
    }

    private fun getSpeedYaw(player: LocalPlayer): Float {
        val look = RotationManager.getRenderYaw(player)
        val (moveX, moveZ) = MotionUtil.getRotatedUnitVector(lookYaw, lookPitch, look) ?: return look
        return Math.toDegrees(atan2(-moveX, moveZ)).toFloat()
    }

    // Each reason is said once until it changes.
    private fun sendNotice(message: String) {
        if (!notify.value || message == lastNotice) return
        lastNotice = message
        CommandManager.sendChatMessage("§5[AutoLunge] §r$message")
    }

    private companion object {
        const val MODE_DASH = 0
        const val MODE_SPEED = 1
        const val DIRECTION_MOVE = 1
        const val SWAP_SILENT = 0
        const val SWAP_HOTBAR = 1
        const val SWAP_OFF = 2

        // Attack speed used when the item has none, and the floor it is clamped to.
        const val ATTACK_SPEED_DEFAULT = 4.0
        const val MIN_ATTACK_SPEED = 0.1
        const val TICK_RATE_BASE = 20.0
        const val FULL_STRENGTH = 1.0f

        const val GROUP_DASH = "Dash"

        const val GROUP_SAFETY = "Safety"

        val modes = listOf("Dash", "Speed")

        val directions = listOf("Look", "Move")

        val swapModes = listOf("Silent", "Hotbar", "Off")
    }

}
