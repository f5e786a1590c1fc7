package dev.delicate.util.player

import dev.delicate.DelicateMod
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.mixin.accessor.InteractionManagerAccessor
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket
import net.minecraft.network.protocol.game.ClientboundSoundPacket
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents
import net.minecraft.world.item.enchantment.EnchantmentHelper

/** Swaps a hotbar elytra into the chest slot to start fall flying and swaps the chestplate back
 * afterwards. Equip sounds and inventory updates caused by the swap are cancelled for a short
 * window after the flight start. */
class ElytraFlyHandler {
    private var ticks = 0
    private var flightStartTick = Int.MIN_VALUE / 2
    private var lastGroundTick = Int.MIN_VALUE / 2
    private var started = false
    private var pendingChestSwap = false
    var enabled = false
    var suppressed = false
    private var swappedSlot = -1
    private var lastWarnTick = Int.MIN_VALUE / 2

    fun isSwapped() = swappedSlot >= 0

    fun reset() {
        flightStartTick = Int.MIN_VALUE / 2
        lastGroundTick = Int.MIN_VALUE / 2
        started = false
        pendingChestSwap = false
        enabled = false
        swappedSlot = -1
    }

    fun hasSwapCandidate(player: LocalPlayer): Boolean {
        val chest = player.getItemBySlot(EquipmentSlot.CHEST)
        if (chest.isEmpty || isUsableElytra(chest))
            return false
        if (EnchantmentHelper.has(chest, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
            return false
        return findSwapSlot(player) >= 0
    }

    fun findSwapSlot(player: LocalPlayer): Int {
        for (i in 0..8) {
            val stack = player.inventory.getItem(i)
            if (isUsableElytra(stack))
                return i
        }
        return -1
    }

    fun getDurabilityLeft(player: LocalPlayer): Int {
        val slot = findSwapSlot(player)
        if (slot < 0)
            return 0
        val stack = player.inventory.getItem(slot)
        return stack.maxDamage - stack.damageValue
    }

    fun requestSwapBack() {
        pendingChestSwap = true
    }

    fun tick(player: LocalPlayer, forceOffhand: Boolean) {
        ticks++
        started = false
        revertSwap(player)
        if (player.onGround())
            lastGroundTick = ticks
        if (suppressed || !enabled || player.isFallFlying || !hasSwapCandidate(player))
            return
        val viaInventory = isUsingMainHand(player) || RotationManager.isRotating
        if (!canFlyNow(player, viaInventory))
            return
        val slot = findSwapSlot(player)
        if (viaInventory) {
            swapSlot(player, slot)
            player.connection.send(ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_FALL_FLYING))
            player.startFallFlying()
            swapSlot(player, slot)
        } else {
            if (!runDelayed(player, slot))
                return
            player.connection.send(ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_FALL_FLYING))
            player.startFallFlying()
            if (pendingChestSwap) {
                pendingChestSwap = false
                startBoost(player, forceOffhand)
            }
            runDelayed(player, slot)
        }
        flightStartTick = ticks
        started = true
    }

    fun prepareFlight(player: LocalPlayer) {
        if (!suppressed || !enabled || swappedSlot >= 0 || !hasSwapCandidate(player) || !canSwapForFlight(player))
            return
        val slot = findSwapSlot(player)
        swapSlot(player, slot)
        player.connection.send(ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_FALL_FLYING))
        swappedSlot = slot
        flightStartTick = ticks
    }

    fun revertSwap(player: LocalPlayer) {
        val slot = swappedSlot
        if (slot < 0)
            return
        swappedSlot = -1
        swapSlot(player, slot)
        player.connection.send(ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_FALL_FLYING))
    }

    fun checkLeftOnElytra(player: LocalPlayer) {
        if (swappedSlot >= 0 || player.onGround())
            return
        if (!player.getItemBySlot(EquipmentSlot.CHEST).has(DataComponents.GLIDER))
            return
        val inventory = player.inventoryMenu
        if (player.containerMenu != inventory || !inventory.carried.isEmpty)
            return
        val slot = (0..8).firstOrNull { it != player.inventory.selectedSlot && isChestArmor(player.inventory.getItem(it)) } ?: return
        swapSlot(player, slot)
        if (ticks - lastWarnTick > 200) {
            player.sendSystemMessage(Component.literal("ElytraFly: the elytra was left on, so the chestplate went back"))
        }
        lastWarnTick = ticks
    }

    fun onPacket(event: PacketSendEvent) {
        if (ticks - flightStartTick > 40)
            return
        val player = DelicateMod.mc.player ?: return
        val packet = event.packet
        when (packet) {
            is ClientboundSoundPacket ->
                if (isEquipSoundOfChest(player, packet)) {
                    event.isCancelled = true
                }
            is ClientboundContainerSetContentPacket ->
                if (!suppressed && packet.containerId == 0) {
                    val items = packet.items
                    val chest = if (6 < items.size) items[6] else ItemStack.EMPTY
                    if (isUsableElytra(chest) && !isUsableElytra(player.getItemBySlot(EquipmentSlot.CHEST))) {
                        event.isCancelled = true
                    }
                }
        }
    }

    fun onMotion(event: MovementInputEvent) {
        if (enabled && !suppressed)
            event.isJumping = started
    }

    private fun canFlyNow(player: LocalPlayer, viaInventory: Boolean): Boolean {
        if (ticks - lastGroundTick < 2 || ticks - flightStartTick < 2)
            return false
        if (player.isPassenger || player.isInWater || player.abilities.flying)
            return false
        if (player.hasEffect(MobEffects.LEVITATION))
            return false
        if (PacketStateTracker.lastInput.jump())
            return false
        return if (viaInventory)
            player.containerMenu == player.inventoryMenu && findSwapSlot(player) != player.inventory.selectedSlot
            && PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.INVENTORY, 2)
        else !RotationManager.isRotating
    }

    private fun canSwapForFlight(player: LocalPlayer): Boolean {
        if (player.onGround() || player.isPassenger || player.isInWater || player.abilities.flying)
            return false
        if (player.hasEffect(MobEffects.LEVITATION))
            return false
        val inventory = player.inventoryMenu
        return player.containerMenu == inventory && inventory.carried.isEmpty
            && findSwapSlot(player) != player.inventory.selectedSlot
            && PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.INVENTORY, 2)
    }

    private fun isChestArmor(stack: ItemStack): Boolean {
        if (stack.isEmpty || stack.has(DataComponents.GLIDER))
            return false
        val equippable = stack.get(DataComponents.EQUIPPABLE)
        return equippable?.slot == EquipmentSlot.CHEST
    }

    private fun isUsingMainHand(player: LocalPlayer) = player.isUsingItem && player.usedItemHand == InteractionHand.MAIN_HAND

    private fun swapSlot(player: LocalPlayer, slot: Int) {
        val controller = DelicateMod.mc.gameMode ?: return
        controller.handleContainerInput(player.inventoryMenu.containerId, 6, slot, ContainerInput.SWAP, player)
    }

    private fun runDelayed(player: LocalPlayer, slot: Int): Boolean {
        return HotbarSwitcher.runInSlotSafe(slot) { useMainHand(player) }
    }

    private fun startBoost(player: LocalPlayer, forceOffhand: Boolean) {
        val offhandRocket = player.offhandItem.item == Items.FIREWORK_ROCKET
        val fireworkSlot = FireworkBoostHelper.findFireworkSlot(player)
        when {
            offhandRocket && (forceOffhand || fireworkSlot < 0) -> sendUse(player, InteractionHand.OFF_HAND)
            fireworkSlot >= 0 -> HotbarSwitcher.runInSlotSafe(fireworkSlot) { useMainHand(player) }
        }
    }

    private fun useMainHand(player: LocalPlayer) {
        sendUse(player, InteractionHand.MAIN_HAND)
    }

    private fun sendUse(player: LocalPlayer, hand: InteractionHand): Boolean {
        val level = DelicateMod.mc.level ?: return false
        val controller = DelicateMod.mc.gameMode ?: return false
        val yaw = player.yRot
        val pitch = player.xRot
        (controller as InteractionManagerAccessor).invokeStartPrediction(level) { sequence ->
            ServerboundUseItemPacket(hand, sequence, yaw, pitch)
        }
        return true
    }

    private fun isEquipSoundOfChest(player: LocalPlayer, packet: ClientboundSoundPacket): Boolean {
        if (player.distanceToSqr(packet.getX(), packet.getY(), packet.getZ()) > 1024.0)
            return false
        val sound = packet.sound.value()
        if (sound == getEquipSound(player.getItemBySlot(EquipmentSlot.CHEST)))
            return true
        val slot = findSwapSlot(player)
        if (slot >= 0 && sound == getEquipSound(player.inventory.getItem(slot)))
            return true
        return false
    }

    private fun getEquipSound(stack: ItemStack): SoundEvent? {
        val equippable = stack.get(DataComponents.EQUIPPABLE)
        return equippable?.equipSound?.value()
    }

    private fun isUsableElytra(stack: ItemStack): Boolean {
        if (stack.isEmpty || !stack.has(DataComponents.GLIDER) || stack.nextDamageWillBreak())
            return false
        return stack.get(DataComponents.EQUIPPABLE)?.slot == EquipmentSlot.CHEST
    }
}
