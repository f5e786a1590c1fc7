package dev.delicate.module.modules.misc

import com.mojang.authlib.GameProfile

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.render.PopChams
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.alias
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.combat.DamageManager
import dev.delicate.util.entity.FakePlayerRegistry

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.Pair
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.RemotePlayer
import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.network.protocol.game.ClientboundExplodePacket
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.phys.Vec3

/**
 * Spawns a practice dummy that takes crystal and melee damage like a real player.
 *
 * Health and absorption are simulated here and mirrored onto the entity. Each hit goes
 * through a vanilla-style damage cooldown, the absorption pool soaks damage first, and
 * once health runs out a lethal hit pops the held totem when enabled. The remaining
 * cooldown is mirrored to [FakePlayerRegistry].
 */
class FakePlayer : Module(
    "FakePlayer",
    "Spawns a practice dummy that takes crystal and melee damage like a real player",
    Category.MISC,
    0
) {
    val move: BooleanSetting = bool("Move", "Make fake player move", false)
    val distance: FloatSetting = float("Distance", "Spawn distance", 3f, 1f, 6f)
    val speed: FloatSetting = float("Speed", "Movement speed", 0.05f, 0.01f, 0.5f).visibleWhen { move.value }
    val totem: BooleanSetting = bool("Totem", "Hold a totem and pop it the way a player's pops", true)
    val armor: BooleanSetting =
        bool("Armor", "Wear crystal PvP gear: Protection IV netherite with Blast Protection IV leggings", true)
    val maxHealth: FloatSetting = float("Max Health", "Fake player max health", 20f, 1f, 40f).alias("MaxHealth")
    private val popKey: KeybindSetting = keybind(
        "Pop Key",
        "Press to make the dummy pop a totem straight away, for testing"
    )
    private val regen: BooleanSetting = bool(
        "Regen",
        "Heal like a player eating golden apples: a heart every 2.5 seconds while under full health",
        true
    )

    private var fake: RemotePlayer? = null
    private var angle = 0.0

    /** Simulated health, kept apart from the absorption pool and mirrored onto the entity by [sync]. */
    private var health = 20f
    private var absorption = 0f

    /** Strongest hit taken during the current damage cooldown. */
    private var lastHurt = 0f

    /** Ticks left of the damage cooldown. */
    private var cooldown = 0

    /** Ticks counted towards the next automatic half heart while under full health. */
    private var regenTicks = 0

    /** Whether the totem key was already down last tick, for catching the press edge. */
    private var popKeyHeld = false

    /** Explosion centres and radii received from the server, applied on the next tick. */
    private val blasts = ConcurrentLinkedQueue<Pair<Vec3, Float>>()

    override fun onEnable() {
        health = maxHealth.value
        absorption = 0f
        lastHurt = 0f
        cooldown = 0
        blasts.clear()

        onEvent<PacketReceiveEvent> { event ->
            val packet = event.packet as? ClientboundExplodePacket ?: return@onEvent
            blasts.add(packet.center() to packet.radius())
        }

        onEvent<TickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val world = event.mc.level ?: return@onEvent
            // Spawns lazily once a player and level exist. After a reset clears fake, this also
            // spawns a replacement.
            if (fake == null) spawn(player, world)

            val dummy = fake ?: return@onEvent
            equip(dummy)

            if (move.value) {
                angle += speed.value
                // Circles the player at the spawn distance, with angle in radians. At 0.05 per
                // tick a lap takes about 126 ticks.
                val ox = player.x + cos(angle) * distance.value
                val oz = player.z + sin(angle) * distance.value
                dummy.setPos(ox, player.y, oz)
                // atan2 measures from +x while yaw 0 faces +z, hence the -90. A dummy due -x of
                // the player gets atan2 of 0, so yaw -90, which faces +x towards the player.
                val yaw = Math.toDegrees(atan2(player.z - oz, player.x - ox)).toFloat() - 90f
                dummy.yRot = yaw
                dummy.yHeadRot = yaw
            }

            // Ignored while a screen is open. Comparing against last tick's state makes a held key
            // pop only once.
            val pressed = event.mc.gui.screen() == null && popKey.isDown
            if (pressed && !popKeyHeld) pop(dummy)
            popKeyHeld = pressed

            // The cooldown ticks down before this tick's blasts are applied.
            if (cooldown > 0) cooldown--

            // Apply every explosion received since the last tick.
            while (true) {
                // The packet handler fills the queue and the tick drains it. Every explosion is
                // applied whoever caused it.
                val (pos, radius) = blasts.poll() ?: break
                val bb = dummy.boundingBox
                hurt(dummy, DamageManager.explosionRawAt(pos, dummy, bb, radius))
            }

            // Counts health plus absorption, so after a pop (1 + 8 = 9 of 20) regen still runs.
            // Each interval adds 1 point, which is half a heart.
            if (regen.value && health + absorption < maxHealth.value) {
                regenTicks++
                if (regenTicks >= REGEN_TICKS) {
                    regenTicks = 0
                    health = (health + 1f).coerceAtMost(maxHealth.value)
                }
            }

            sync(dummy)
            FakePlayerRegistry.setCooldown(dummy, cooldown)
        }
    }

    private fun spawn(player: Player, world: ClientLevel) {
        val dummy = RemotePlayer(world, GameProfile(UUID.randomUUID(), "Delicate Client"))
        dummy.snapTo(player.x + distance.value, player.y, player.z, player.yRot, player.xRot)
        // The id is assigned before the entity joins the level, so removeEntity(it.id) in
        // onDisable finds the same entity.
        FakePlayerRegistry.assignId(dummy)
        world.addEntity(dummy)
        FakePlayerRegistry.register(dummy)
        fake = dummy
    }

    /**
     * Damages the dummy when the player hits it, with the attacker's attack damage and at
     * least one point.
     */
    fun onEntityAttacked(attacker: Player, target: Entity) {
        val dummy = fake ?: return
        if (target != dummy) return
        // Weaker hits, such as an empty hand with no attack damage, still deal one point.
        hurt(dummy, attacker.getAttributeValue(Attributes.ATTACK_DAMAGE).toFloat().coerceAtLeast(1f))
        sync(dummy)
    }

    /**
     * Runs one hit through the defence rules. While the cooldown is above [COOLDOWN_OPEN]
     * only a stronger hit gets through, for the difference alone; otherwise the dummy takes
     * the full amount, flashes and restarts the cooldown.
     */
    private fun hurt(dummy: RemotePlayer, raw: Float) {
        // A blast too far away to deal damage returns here, so it never restarts the cooldown or
        // flashes the dummy.
        if (raw <= 0f) return

        // Inside the first 10 ticks of a cooldown only the excess over the strongest hit so far
        // lands. With lastHurt 6 and a raw 9 hit, 3 goes through defences and lastHurt becomes 9.
        // lastHurt always holds raw damage, so the comparison ignores armour.
        val damage = if (cooldown > COOLDOWN_OPEN) {
            if (raw <= lastHurt) return
            val applied = DamageManager.afterDefenses(dummy, raw - lastHurt)
            lastHurt = raw
            applied
        } else {
            val applied = DamageManager.afterDefenses(dummy, raw)
            lastHurt = raw
            cooldown = COOLDOWN_START
            // Only a fresh hit flashes the dummy. Excess damage inside the cooldown does not.
            dummy.handleDamageEvent(dummy.damageSources().generic())
            applied
        }

        // Absorption soaks damage first. With 10 damage and 8 absorption, absorption drops to 0
        // and health loses 2.
        val fromAbsorption = damage.coerceAtMost(absorption)
        absorption -= fromAbsorption
        health -= damage - fromAbsorption

        // A lethal hit never leaves health at or below zero. It either pops the totem or refills
        // the dummy to full with no absorption.
        if (health <= 0f) {
            if (totem.value) pop(dummy) else {
                health = maxHealth.value
                absorption = 0f
            }
        }
    }

    /**
     * Pops the totem: health drops to one, the absorption pool refills and the totem
     * animation plays. Also hands the pop to PopChams when it renders totem pops.
     */
    private fun pop(dummy: RemotePlayer) {
        health = 1f
        absorption = TOTEM_ABSORPTION
        dummy.handleEntityEvent(TOTEM_EVENT)
        val chams = ModuleManager.get<PopChams>()
        // The pop is only handed on when PopChams is enabled with its totem option on.
        if (chams?.enabled == true && chams.totems.value) chams.addPop(dummy)
        sync(dummy)
    }

    /** Mirrors the simulated health and absorption onto the entity. */
    private fun sync(dummy: RemotePlayer) {
        // Scales the simulated health onto the entity's own max health. With Max Health 40, an
        // entity max of 20 and health 30, the entity shows 15.
        dummy.health = (health / maxHealth.value * dummy.maxHealth).coerceIn(0f, dummy.maxHealth)
        // The absorption cap is written before the amount, so the 8 points a pop grants fit under
        // it.
        setTotal(dummy, Attributes.MAX_ABSORPTION, TOTEM_ABSORPTION.toDouble())
        dummy.absorptionAmount = absorption
    }

    private fun equip(dummy: RemotePlayer) {
        dummy.setItemSlot(
            EquipmentSlot.OFFHAND,
            if (totem.value) ItemStack(Items.TOTEM_OF_UNDYING) else ItemStack.EMPTY
        )

        if (armor.value) {
            // Crystal PvP gear: Protection IV pieces with Blast Protection IV leggings.
            if (dummy.getItemBySlot(EquipmentSlot.HEAD).isEmpty) {
                dummy.setItemSlot(EquipmentSlot.HEAD, enchanted(Items.NETHERITE_HELMET, Enchantments.PROTECTION))
                dummy.setItemSlot(EquipmentSlot.CHEST, enchanted(Items.NETHERITE_CHESTPLATE, Enchantments.PROTECTION))
                dummy.setItemSlot(
                    EquipmentSlot.LEGS,
                    enchanted(Items.NETHERITE_LEGGINGS, Enchantments.BLAST_PROTECTION)
                )
                dummy.setItemSlot(EquipmentSlot.FEET, enchanted(Items.NETHERITE_BOOTS, Enchantments.PROTECTION))
            }
        } else ARMOR_SLOTS.forEach { dummy.setItemSlot(it, ItemStack.EMPTY) }

        // Set the armour attributes too, so the damage maths reads full netherite values and
        // not just the visuals.
        setTotal(dummy, Attributes.ARMOR, if (armor.value) NETHERITE_ARMOR else 0.0)
        setTotal(dummy, Attributes.ARMOR_TOUGHNESS, if (armor.value) NETHERITE_TOUGHNESS else 0.0)
    }

    /**
     * Sets an attribute's final value. Written as the base minus whatever the modifiers
     * add, since `value` folds the modifiers in.
     */
    private fun setTotal(dummy: RemotePlayer, attribute: Holder<Attribute>, total: Double) {
        val instance = dummy.getAttribute(attribute) ?: return
        // If modifiers add 3 and the wanted total is 20, the base becomes 17. When the modifiers
        // alone exceed the total, the base floors at 0 and the final value stays above the total.
        val fromModifiers = instance.value - instance.baseValue
        instance.baseValue = (total - fromModifiers).coerceAtLeast(0.0)
    }

    /** The item enchanted with the given protection at level IV and Unbreaking III. */
    private fun enchanted(item: Item, protection: ResourceKey<Enchantment>): ItemStack {
        val stack = ItemStack(item)
        // With no level the item comes back unenchanted.
        val holders = mc.level?.registryAccess()?.lookupOrThrow(Registries.ENCHANTMENT) ?: return stack
        holders.get(protection).ifPresent { stack.enchant(it, PROTECTION_LEVEL) }
        holders.get(Enchantments.UNBREAKING).ifPresent { stack.enchant(it, UNBREAKING_LEVEL) }
        return stack
    }

    override fun onDisable() {
        val world = mc.level
        fake?.let {
            FakePlayerRegistry.unregister(it)
            world?.removeEntity(it.id, Entity.RemovalReason.DISCARDED)
        }
        fake = null
        blasts.clear()
    }

    override fun onReset(reason: ResetReason) {
        fake?.let(FakePlayerRegistry::unregister)
        fake = null
        blasts.clear()
        health = maxHealth.value
        absorption = 0f
        cooldown = 0
    }

    private companion object {
        const val NETHERITE_ARMOR = 20.0
        const val NETHERITE_TOUGHNESS = 12.0
        const val PROTECTION_LEVEL = 4
        const val UNBREAKING_LEVEL = 3

        /** Cooldown ticks a fresh hit starts. */
        const val COOLDOWN_START = 20

        /** Above this many cooldown ticks only stronger hits get through. */
        const val COOLDOWN_OPEN = 10

        /** Absorption a totem pop grants, four hearts. */
        const val TOTEM_ABSORPTION = 8f

        // Entity event that plays the totem-of-undying animation. It only shows when the
        // entity is holding a totem.
        const val TOTEM_EVENT: Byte = 35

        // 50 ticks is 2.5 seconds; each interval restores half a heart.
        const val REGEN_TICKS = 50

        val ARMOR_SLOTS = arrayOf(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        )
    }
}
