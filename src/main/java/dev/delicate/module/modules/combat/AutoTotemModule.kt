package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.EntityEvent
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.OffhandModule
import dev.delicate.module.setting.visibleIf
import dev.delicate.module.setting.withTags
import dev.delicate.util.combat.CrystalDamageCalculator
import dev.delicate.util.combat.crystal.CrystalTracker2
import dev.delicate.util.player.DeathReporter
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.OffhandTotemSwapper
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.item.Items

/**
 * Holds a totem in the offhand when falling, taking explosive damage, or low on health.
 * If Offhand is enabled, AutoTotem stands down and leaves the offhand to it.
 */
class AutoTotemModule : Module(
    name = "AutoTotem",
    description = "Holds a totem when a fall, a crystal or low health could kill you. With Offhand on, Offhand decides",
    category = ModuleCategory.COMBAT
) {

    private val healthSetting =
        floatSetting("Health", "Below this much health, always hold a totem", 10f, 1f, 20f)
    private val absorption =
        boolSetting(
            "Absorption",
            "Count absorption hearts towards Health, the way damage uses them",
            true,
        )
    private val fallDistance =
        floatSetting("Fall Distance", "Falling further than this forces a totem", 8f, 1f, 50f)
            .withTags("FallDistance")
    private val explosions = enumSetting(
        "Explosions",
        listOf("Lethal", "Any", "Off"),
        0,
        "Lethal holds a totem whenever one crystal could take the rest of your health: " +
        "one already standing, or one an enemy in reach could place by your feet. " +
        "Any holds one whenever a crystal is nearby at low health"
    )
    private val crystalRange =
        floatSetting("Crystal Range", "How far to look for crystals", 6f, 1f, 12f)
            .withTags("CrystalRange")
            .visibleIf { explosions.value != 2 }
    private val lethalMargin =
        floatSetting("Lethal Margin", "Health to keep in hand beyond the predicted damage", 2f, 0f, 10f)
            .visibleIf { explosions.value == 0 }
    private val missingArmor =
        boolSetting("Missing Armor", "Hold a totem while any armour slot is empty", false)
    private val elytra = boolSetting("Elytra", "Hold a totem while flying an elytra", true)

    private val alwaysHold =
        boolSetting(
            "Always Hold",
            "Keep a totem in the offhand at rest too, not only once a trigger fires." +
                " Anything that needs the slot more still takes it",
            true,
        )
    private val soft =
        boolSetting(
                "Soft",
                "At rest, only put a totem into an empty offhand; never replace what you chose to hold",
                false,
            )
            .visibleIf { alwaysHold.value }
    private val mainhand =
        boolSetting(
            "Mainhand",
            "In danger, also hold a totem from the hotbar in your main hand, for a second pop",
            false,
        )
    private val hotbarSlot =
        intSetting(
            "Hotbar Slot",
            "Keep a spare totem in this hotbar slot (0 is off)." +
                " The swap after a pop is then one offhand-key packet, which Grim allows while you move;" +
                " an inventory click needs you standing still",
            0,
            0,
            9,
        )
    private val instant =
        boolSetting(
            "Instant",
            "Put the next totem in the moment one pops, or the moment a crystal that could kill" +
                " you appears, instead of at the next tick." +
                " Grim's Post check flags a swap sent between ticks." +
                " Off still swaps at the very next tick, with no swap delay",
            false,
        )
    private val warnEmpty =
        boolSetting("Warn Empty", "Say in chat when you run out of totems", true)
    private val deathReport =
        boolSetting(
                "Death Report",
                "When you die with a totem in hand, say in chat how long after your last pop it" +
                    " was and what your ping was: a hit that lands before the server sees the swap" +
                    " kills through a totem you appear to hold",
                true,
            )

    private var warned = false

    override fun onEnable() {
        warned = false
        EventBus.register<PlayerActionEvent>(this) { event ->
            if (event.player != mc.player) return@register

            // Stand down while the Offhand module is enabled.
            val offhand = ModuleRegistry.findModuleByClass(OffhandModule::class.java)

            if (offhand?.isEnabled == true) return@register

            OffhandTotemSwapper.onTotemPop(instant.value)
        }
        EventBus.register<LivingEntityEvent>(this) { event ->
            val player = mc.player ?: return@register
            if (event.entity != player) return@register
            if (!deathReport.value) return@register

            // No report from here while Offhand is enabled.
            val offhand = ModuleRegistry.findModuleByClass(OffhandModule::class.java)
            if (offhand?.isEnabled == true) return@register

            DeathReporter.reportDeath(player)
        }
        EventBus.register<EntityEvent>(this) { event ->
            val player = mc.player ?: return@register
            val crystal = event.entity as? EndCrystal ?: return@register

            // Only Instant with Lethal explosions reacts here, and not while Offhand is enabled.
            if (!instant.value || explosions.value != 0) return@register
            val offhand = ModuleRegistry.findModuleByClass(OffhandModule::class.java)
            if (offhand?.isEnabled == true) return@register
            if (player.distanceToSqr(crystal) > crystalRange.value * crystalRange.value) {
                return@register
            }
            if (!OffhandTotemSwapper.wouldBeLethal(player, crystal.position(), lethalMargin.value)) {
                return@register
            }

            OffhandTotemSwapper.register(this, 100, Items.TOTEM_OF_UNDYING)
            OffhandTotemSwapper.resetCooldown()
        }
        EventBus.register<MinecraftStopEvent>(this) { event ->
            val player = event.client.player ?: return@register

            // Nothing to do without a world.
            if (event.client.level == null) return@register

            warnOutOfTotems()
            refillHotbarSlot(player)

            // While Offhand is enabled, drop our requests and leave the offhand to it.
            val offhand = ModuleRegistry.findModuleByClass(OffhandModule::class.java)

            if (offhand?.isEnabled == true) {
                OffhandTotemSwapper.unregister(this)
                HotbarSwitcher.removeRequest(this)
                return@register
            }

            // Check if we should hold a totem
            if (shouldHoldTotem(player)) {
                OffhandTotemSwapper.register(this, 100, Items.TOTEM_OF_UNDYING)
                // In danger, also pull a totem off the hotbar into the main hand.
                placeTotemInSlot()
            } else {
                // Release the main-hand request when out of danger.
                HotbarSwitcher.removeRequest(this)

                // At rest, hold a totem at low priority so other requests can take the slot.
                if (alwaysHold.value && (!soft.value || player.offhandItem.isEmpty ||
                        player.offhandItem.`is`(Items.TOTEM_OF_UNDYING))
                ) {
                    OffhandTotemSwapper.register(this, 10, Items.TOTEM_OF_UNDYING)
                } else {
                    // Otherwise release the offhand.
                    OffhandTotemSwapper.unregister(this)
                }
            }
        }
    }

    override fun onDisable() {
        OffhandTotemSwapper.unregister(this)
        HotbarSwitcher.removeRequest(this)
    }

    private fun shouldHoldTotem(player: net.minecraft.client.player.LocalPlayer): Boolean {
        // Absorption counts towards health when enabled.
        if (player.health + (if (absorption.value) player.absorptionAmount else 0f) <= healthSetting.value) {
            return true
        }

        if (player.fallDistance >= fallDistance.value) return true

        if (elytra.value && player.isFallFlying) return true

        if (missingArmor.value) {
            for (slot in armorSlots) {
                if (player.getItemBySlot(slot).isEmpty) {
                    return true
                }
            }
        }

        return when (explosions.value) {
            // Lethal holds a totem whenever one more crystal could take the rest of your health.
            0 -> CrystalDamageCalculator.isLethalWithPlacement(crystalRange.value.toDouble(), lethalMargin.value)
            1 -> player.health <= 12f && isCrystalNearby(player)
            else -> false
        }
    }

    private fun isCrystalNearby(player: net.minecraft.client.player.LocalPlayer): Boolean {
        val range = crystalRange.value.toDouble()
        return CrystalTracker2.getCrystals().any {
            it.isAlive && player.distanceToSqr(it) <= range * range
        }
    }

    /**
     * Mirrors the danger condition into the main hand through [HotbarSwitcher] by requesting the
     * hotbar slot that holds a totem.
     */
    private fun placeTotemInSlot() {
        if (!mainhand.value) return
        val slot = HotbarSwitcher.findHotbarSlot(Items.TOTEM_OF_UNDYING)
        if (slot == -1) return

        HotbarSwitcher.requestSlot(
            this,
            slot,
            MAINHAND_PRIORITY,
        )
    }

    /**
     * Tops up the configured spare hotbar slot from the inventory, so the swap after a pop is one
     * packet instead of a container click. Runs whenever the slot has emptied.
     */
    private fun refillHotbarSlot(player: net.minecraft.client.player.LocalPlayer) {
        // The setting counts the slots as the hotbar draws them, 1 to 9; the game counts from 0.
        val target = hotbarSlot.value - 1
        if (target < 0) return
        val inventory = player.inventory
        if (inventory.getItem(target).`is`(Items.TOTEM_OF_UNDYING)) return

        // A click moves items, so it is not sent with a menu open or while using an item.
        if (player.containerMenu != player.inventoryMenu || player.isUsingItem) return

        val from =
            (INVENTORY_START until INVENTORY_END)
                .firstOrNull { inventory.getItem(it).`is`(Items.TOTEM_OF_UNDYING) }
                ?: return

        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.WAIT)) return

        mc.gameMode?.handleContainerInput(
            player.inventoryMenu.containerId,
            from,
            target,
            net.minecraft.world.inventory.ContainerInput.SWAP,
            player,
        )
    }

    /**
     * Warns in chat the first time we run out of totems, and re-arms once one shows up again.
     * Looks for Totems of Undying in the inventory and in the offhand.
     */
    private fun warnOutOfTotems() {
        val total =
            OffhandTotemSwapper.containsAny(Items.TOTEM_OF_UNDYING) ||
                mc.player?.offhandItem?.`is`(Items.TOTEM_OF_UNDYING) == true

        // Re-arm whenever a totem exists anywhere so the next depletion warns again.
        if (total) {
            warned = false
        } else if (warnEmpty.value && !warned) {
            CommandManager.sendChatMessage("§cOut of totems")
            warned = true
        }
    }

    private companion object {
        const val MAINHAND_PRIORITY = 90
        const val INVENTORY_START = 9
        const val INVENTORY_END = 36

        val armorSlots =
            arrayOf(
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET,
            )

    }
}
