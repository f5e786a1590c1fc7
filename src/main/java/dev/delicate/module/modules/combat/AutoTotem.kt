package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.events.EntityDeathEvent
import dev.delicate.event.events.EntitySpawnEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.event.events.TotemPopEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.player.Offhand
import dev.delicate.module.setting.alias
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.combat.ThreatModel
import dev.delicate.util.combat.crystal.CrystalTracker
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.OffhandManager
import dev.delicate.util.player.TotemDeathReport
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.Items

/**
 * Holds a Totem of Undying in the offhand (through [OffhandManager]) whenever something
 * could try to kill you - low health, a fall, elytra flight, missing armour, and a
 * crystal close enough to take the rest of your life. While the Offhand module is
 * enabled, this module steps back and leaves the slot to Offhand.
 */
class AutoTotem : Module(
    "AutoTotem",
    "Holds a totem when a fall, a crystal or low health could kill you. " +
        "With Offhand on, Offhand decides",
    Category.COMBAT,
    0,
) {

    /** Health at or below which a totem is held regardless of anything else. */
    private val health = float("Health", "Below this much health, always hold a totem",
        10.0f, 1.0f, 20.0f)

    private val absorption = bool("Absorption",
        "Count absorption hearts towards Health, the way damage uses them", true)

    private val fallDist = float("Fall Distance", "Falling further than this forces a totem",
        8.0f, 1.0f, 50.0f)
        .alias("FallDistance")

    private val explosions = enum("Explosions",
        listOf("Lethal", "Any", "Off"), 0,
        "Lethal holds a totem whenever one crystal could take the rest of your health: " +
            "one already standing, or one an enemy in reach could place by your feet. " +
            "Any holds one whenever a crystal is nearby at low health")

    private val crystalRange = float("Crystal Range", "How far to look for crystals",
        6.0f, 1.0f, 12.0f)
        .alias("CrystalRange")
        .visibleWhen { explosions.value != 2 }

    private val margin = float("Lethal Margin", "Health to keep in hand beyond the predicted damage",
        2.0f, 0.0f, 10.0f)
        .visibleWhen { explosions.value == 0 }

    private val missingArmor = bool("Missing Armor",
        "Hold a totem while any armour slot is empty", false)

    private val elytra = bool("Elytra",
        "Hold a totem while flying an elytra", true)

    private val alwaysHold = bool("Always Hold",
        "Keep a totem in the offhand at rest too, not only once a trigger fires. " +
            "Anything that needs the slot more still takes it", true)

    private val soft = bool("Soft",
        "At rest, only put a totem into an empty offhand; never replace what you chose to hold", false)
        .visibleWhen { alwaysHold.value }

    private val mainhand = bool("Mainhand",
        "In danger, also hold a totem from the hotbar in your main hand, for a second pop", false)

    private val hotbarSlot = int("Hotbar Slot",
        "Keep a spare totem in this hotbar slot (0 is off). " +
            "The swap after a pop is then one offhand-key packet, which Grim allows while " +
            "you move; an inventory click needs you standing still", 0, 0, 9)

    private val instant = bool("Instant",
        "Put the next totem in the moment one pops, or the moment a crystal that could kill " +
            "you appears, instead of at the next tick. Grim's Post check flags a swap sent " +
            "between ticks. Off still swaps at the very next tick, with no swap delay", false)

    private val warnEmpty = bool("Warn Empty",
        "Say in chat when you run out of totems", true)

    private val deathReport = bool("Death Report",
        "When you die with a totem in hand, say in chat how long after your last pop it was " +
            "and what your ping was: a hit that lands before the server sees the swap kills " +
            "through a totem you appear to hold", true)

    private var warned = false

    override fun onEnable() {
        warned = false

        onEvent<TotemPopEvent> { event ->
            if (event.player !== mc.player) return@onEvent
            // With Offhand on, Offhand decides.
            if (ModuleManager.get<Offhand>()?.enabled == true) return@onEvent
            OffhandManager.onPopped(instant.value)
        }

        onEvent<EntityDeathEvent> { event ->
            val p = mc.player ?: return@onEvent
            if (event.entity !== p || !deathReport.value) return@onEvent
            if (ModuleManager.get<Offhand>()?.enabled == true) return@onEvent
            TotemDeathReport.report(p)
        }

        // With Instant on and Explosions at Lethal, a crystal that could kill you is
        // answered as it spawns instead of at the next tick.
        onEvent<EntitySpawnEvent> { event ->
            val p = mc.player ?: return@onEvent
            val crystal = event.entity as? EndCrystal ?: return@onEvent
            if (!instant.value) return@onEvent
            if (explosions.value != 0) return@onEvent
            if (ModuleManager.get<Offhand>()?.enabled == true) return@onEvent
            if (p.distanceToSqr(crystal) > crystalRange.value * crystalRange.value) return@onEvent
            if (!OffhandManager.lethalAt(p, crystal.position(), margin.value)) return@onEvent
            OffhandManager.request(this@AutoTotem, 100, Items.TOTEM_OF_UNDYING)
            OffhandManager.swapNow()
        }

        onEvent<TickEvent> { event ->
            val p = event.mc.player ?: return@onEvent
            if (event.mc.level == null) return@onEvent

            warnIfEmpty()
            refillHotbar(p)

            if (ModuleManager.get<Offhand>()?.enabled == true) {
                // Offhand owns the slot now.
                OffhandManager.release(this@AutoTotem)
                InventoryManager.releaseSlot(this@AutoTotem)
                return@onEvent
            }

            if (shouldEquip(p)) {
                OffhandManager.request(this@AutoTotem, 100, Items.TOTEM_OF_UNDYING)
                holdMainhand()
                return@onEvent
            }

            InventoryManager.releaseSlot(this@AutoTotem)
            if (alwaysHold.value && (!soft.value || p.offhandItem.isEmpty ||
                    p.offhandItem.`is`(Items.TOTEM_OF_UNDYING))) {
                OffhandManager.request(this@AutoTotem, 10, Items.TOTEM_OF_UNDYING)
            } else {
                OffhandManager.release(this@AutoTotem)
            }
        }
    }

    override fun onDisable() {
        OffhandManager.release(this)
        InventoryManager.releaseSlot(this)
    }

    private fun shouldEquip(p: net.minecraft.client.player.LocalPlayer): Boolean {
        val hp = p.health + if (absorption.value) p.absorptionAmount else 0f
        if (hp <= health.value) {
            return true
        }
        if (p.fallDistance >= fallDist.value) return true
        if (elytra.value && p.isFallFlying) return true
        if (missingArmor.value && ARMOR.any { p.getItemBySlot(it).isEmpty }) return true

        return when (explosions.value) {
            0 -> ThreatModel.lethalSoon(crystalRange.value, margin.value)
            1 -> p.health <= 12f && crystalNear(p)
            else -> false
        }
    }

    private fun crystalNear(p: net.minecraft.client.player.LocalPlayer): Boolean {
        val range2 = crystalRange.value.toDouble().let { it * it }
        return CrystalTracker.live.any { it.isAlive && p.distanceToSqr(it) <= range2 }
    }

    /**
     * Parks a hotbar totem in the main hand at priority 90, if Mainhand is on and the
     * hotbar has one.
     */
    private fun holdMainhand() {
        if (!mainhand.value) return
        val slot = InventoryManager.findHotbarSlot(Items.TOTEM_OF_UNDYING)
        if (slot == -1) return
        InventoryManager.requestSlot(this@AutoTotem, slot, MAINHAND_PRIORITY)
    }

    /**
     * Keeps the configured hotbar slot holding a totem, by pulling one out of the main
     * inventory.
     */
    private fun refillHotbar(p: net.minecraft.client.player.LocalPlayer) {
        val slot = hotbarSlot.value - 1
        if (slot < 0) return
        if (p.inventory.getItem(slot).`is`(Items.TOTEM_OF_UNDYING)) return
        // Only with no other screen open and no item in use.
        if (p.containerMenu !== p.inventoryMenu) return
        if (p.isUsingItem) return
        val from = (INVENTORY_START until INVENTORY_END)
            .firstOrNull { p.inventory.getItem(it).`is`(Items.TOTEM_OF_UNDYING) }
            ?: return
        if (!InventoryManager.readyToClick(p, InventoryManager.ClickPolicy.WAIT)) return
        val gm = mc.gameMode ?: return
        gm.handleContainerInput(p.inventoryMenu.containerId, from, slot,
            ContainerInput.SWAP, p)
    }

    private fun warnIfEmpty() {
        val p = mc.player
        val has = OffhandManager.has(Items.TOTEM_OF_UNDYING) ||
            p?.offhandItem?.`is`(Items.TOTEM_OF_UNDYING) == true
        if (has) {
            warned = false
            return
        }
        if (warnEmpty.value && !warned) {
            CommandManager.chat("§cOut of totems")
            warned = true
        }
    }

    private companion object {
        const val MAINHAND_PRIORITY = 90

        /** Main inventory slot range, hotbar excluded. */
        const val INVENTORY_START = 9
        const val INVENTORY_END = 36

        val ARMOR = arrayOf(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
        )
    }
}
