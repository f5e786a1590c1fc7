package dev.delicate.module.modules.misc

import com.mojang.authlib.GameProfile
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.PopChamsModule
import dev.delicate.module.setting.visibleIf
import dev.delicate.module.setting.withTags
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.entity.EntityIdTracker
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
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A practice dummy spawned next to the player that takes crystal and melee damage.
 *
 * The dummy can wear crystal PvP gear, hold a totem and pop it, orbit the player,
 * regenerate while under full health, and pop a totem on demand with a keybind.
 */
class FakePlayerModule : Module(
  name = "FakePlayer",
  description = "Spawns a practice dummy that takes crystal and melee damage like a real player",
  category = ModuleCategory.MISC,
  0,
) {
  val movable = boolSetting("Move", "Make fake player move", false)

  val distance =
    floatSetting("Distance", "Spawn distance", 3f, 1f, 6f)

  val speed =
    floatSetting("Speed", "Movement speed", 0.05f, 0.01f, 0.5f)
      .visibleIf { movable.value }

  val totem =
    boolSetting("Totem", "Hold a totem and pop it the way a player's pops", true)

  val armor =
    boolSetting(
      "Armor",
      "Wear crystal PvP gear: Protection IV netherite with Blast Protection IV leggings",
      true,
    )

  val maxHealth = floatSetting("Max Health", "Fake player max health", 20f, 1f, 40f).withTags("MaxHealth")

  private val popKey =
    keybindSetting("Pop Key", "Press to make the dummy pop a totem straight away, for testing")

  private val regen =
    boolSetting(
      "Regen",
      "Heal like a player eating golden apples: a heart every 2.5 seconds while under full health",
      true,
    )

  private var fakePlayer: RemotePlayer? = null

  // Position on a circle around the player, in radians.
  private var orbitAngle = 0.0

  private var health = 20f
  private var absorption = 0f

  // Damage of the hit that started the current hit cooldown.
  private var lastDamage = 0f
  private var hitCooldown = 0
  private var regenTicks = 0
  private var popWasPressed = false

  // Explosions received from the server, applied to the dummy on the next tick.
  private val pendingExplosions = ConcurrentLinkedQueue<Pair<Vec3, Float>>()

  override fun onEnable() {
    health = maxHealth.value
    absorption = 0f
    lastDamage = 0f
    hitCooldown = 0
    pendingExplosions.clear()

    onEvent<PacketReceiveEvent> { onExplosionPacket(it) }
    onEvent<MinecraftStopEvent> { onPlayerTick(it) }
  }

  private fun spawnFakePlayer(player: Player, level: ClientLevel) {
    val fake =
      RemotePlayer(level, GameProfile(UUID.randomUUID(), "Delicate Client"))
    // Spawned distance blocks along +X from the player, facing the same way as the player.
    fake.snapTo(
      player.x + distance.value,
      player.y,
      player.z,
      player.yRot,
      player.xRot,
    )

    // The id is assigned before the entity is added, because the level stores entities by id.
    EntityIdTracker.assignNegativeId(fake)
    level.addEntity(fake)
    EntityIdTracker.addTrackedEntity(fake)

    fakePlayer = fake
  }

  /** Applies a melee hit from [player] when [entity] is the dummy. */
  fun onPlayerAttack(player: Player, entity: Entity) {
    val fake = fakePlayer ?: return
    if (entity !== fake) return

    // Floored at 1, so every hit does at least 1 damage before armor.
    applyDamage(fake, player.getAttributeValue(Attributes.ATTACK_DAMAGE).toFloat().coerceAtLeast(1f))
    updateHealth(fake)
  }

  private fun applyDamage(player: RemotePlayer, damage: Float) {
    if (damage <= 0f) return

    // While the hit cooldown is still fresh, only the part of a stronger hit that
    // exceeds the last one lands.
    val reduced: Float
    // With cooldown 20, a hit of 6 lands in full. At 19 a hit of 4 is ignored, and a hit of 9
    // lands only 3 and raises lastDamage to 9. Once the cooldown is 10 or lower, the next hit
    // lands in full and restarts it.
    if (hitCooldown > HIT_WINDOW_TICKS) {
      if (damage <= lastDamage) return
      reduced = ExplosionCalculator.getReducedDamage(player, damage - lastDamage)
      lastDamage = damage
    } else {
      reduced = ExplosionCalculator.getReducedDamage(player, damage)
      lastDamage = damage
      hitCooldown = COOLDOWN_TICKS
      // The hurt animation plays only on full hits, not on excess hits.
      player.handleDamageEvent((player.damageSources().generic()))
    }

    // Absorption is used up first. With 5 reduced damage and 3 absorption, absorption drops to 0
    // and health loses 2.
    val absorbed = reduced.coerceAtMost(absorption)
    absorption -= absorbed
    health -= reduced - absorbed

    if (health > 0f) return
    // Without a totem the dummy never dies; it resets to full health instead.
    if (totem.value) popTotem(player) else {
      health = maxHealth.value
      absorption = 0f
    }
  }

  private fun popTotem(player: RemotePlayer) {
    health =
      1f
    absorption = ABSORPTION_AMOUNT
    player.handleEntityEvent(TOTEM_POP_EVENT)

    // Let Pop Chams render the pop when it is enabled.
    ModuleRegistry.findModuleByClass(PopChamsModule::class.java)
      ?.takeIf { it.isEnabled }
      ?.takeIf { it.showTotemPops.value }
      ?.addTotemPop(player)

    updateHealth(player)
  }

  /** Scale health into the entity's own health range. */
  private fun updateHealth(player: RemotePlayer) {
    // With health 30 out of a setting of 40 and an entity max of 20, the entity shows 15. It is
    // clamped so it never goes below 0 or above the entity's max.
    player.health = (health / maxHealth.value * player.maxHealth).coerceIn(0f, player.maxHealth)
    setAttributeBase(player, Attributes.MAX_ABSORPTION, 8.0)
    player.absorptionAmount = absorption
  }

  private fun applyEquipment(player: RemotePlayer) {
    // The offhand is set every tick, so toggling Totem takes effect on the next tick.
    player.setItemSlot(
      EquipmentSlot.OFFHAND,
      if (totem.value) ItemStack(Items.TOTEM_OF_UNDYING) else ItemStack.EMPTY,
    )

    if (!armor.value) {
      EQUIPMENT_SLOTS.forEach {
        player.setItemSlot(it, ItemStack.EMPTY)
      }
    } else if (player.getItemBySlot(EquipmentSlot.HEAD).isEmpty) {
      player.setItemSlot(
        EquipmentSlot.HEAD,
        enchantedStack(Items.NETHERITE_HELMET, Enchantments.PROTECTION),
      )
      player.setItemSlot(
        EquipmentSlot.CHEST,
        enchantedStack(Items.NETHERITE_CHESTPLATE, Enchantments.PROTECTION),
      )
      player.setItemSlot(
        EquipmentSlot.LEGS,
        enchantedStack(Items.NETHERITE_LEGGINGS, Enchantments.BLAST_PROTECTION),
      )
      player.setItemSlot(
        EquipmentSlot.FEET,
        enchantedStack(Items.NETHERITE_BOOTS, Enchantments.PROTECTION),
      )
    }

    setAttributeBase(player, Attributes.ARMOR, if (armor.value) ARMOR_VALUE else 0.0)
    setAttributeBase(player, Attributes.ARMOR_TOUGHNESS, if (armor.value) ARMOR_TOUGHNESS_VALUE else 0.0)
  }

  private fun setAttributeBase(player: RemotePlayer, holder: Holder<Attribute>, value: Double) {
    val attribute = player.getAttribute(holder) ?: return
    // The base is chosen so that the final value, with modifiers, equals value. A value of 20 with
    // +5 from modifiers gives a base of 15. The base is never negative.
    attribute.baseValue =
      (value - (attribute.value - attribute.baseValue)).coerceAtLeast(0.0)
  }

  private fun enchantedStack(item: Item, key: ResourceKey<Enchantment>): ItemStack {
    val stack = ItemStack(item)
    // With no level loaded, the armor comes with no enchantments.
    val registry =
      mc.level
        ?.registryAccess()
        ?.lookupOrThrow(Registries.ENCHANTMENT)
        ?: return stack

    registry.get(key).ifPresent { stack.enchant(it, PROTECTION_LEVEL) }
    registry.get(Enchantments.UNBREAKING).ifPresent { stack.enchant(it, 3) }
    return stack
  }

  override fun onDisable() {
    val level = mc.level
    fakePlayer?.let {
      EntityIdTracker.removeTrackedEntity(it)
      // With no level loaded, the dummy is only untracked.
      level?.removeEntity(it.id, Entity.RemovalReason.DISCARDED)
    }

    fakePlayer = null
    pendingExplosions.clear()
  }

  override fun handleEvent(event: GameEventType) {
    // The entity is untracked but not removed from any level. Health is reset so the next tick
    // with a level spawns a fresh dummy.
    fakePlayer?.let({ EntityIdTracker.removeTrackedEntity(it) })

    fakePlayer = null
    pendingExplosions.clear()
    health = maxHealth.value
    absorption = 0f
    hitCooldown = 0
  }

  private fun onExplosionPacket(event: PacketReceiveEvent) {
    val packet = event.packet as? ClientboundExplodePacket ?: return
    pendingExplosions.add(packet.center() to packet.radius())
  }

  private fun onPlayerTick(event: MinecraftStopEvent) {
    val player = event.client.player ?: return
    val level = event.client.level ?: return

    // The dummy spawns on the first tick that has both a player and a level.
    if (fakePlayer == null) spawnFakePlayer(player, level)

    val fake = fakePlayer ?: return
    applyEquipment(fake)

    if (movable.value) {
      // speed is in radians per tick. At 0.05, a full circle takes about 126 ticks.
      orbitAngle += speed.value
      val x = player.x + cos(orbitAngle) * distance.value
      val z = player.z + sin(orbitAngle) * distance.value
      fake.setPos(x, player.y, z)
      // Turns the direction towards the player into Minecraft yaw, where 0 faces +Z, so the dummy
      // looks at the player.
      val yaw = Math.toDegrees(atan2(player.z - z, player.x - x)).toFloat() - 90f
      fake.yRot = yaw
      fake.yHeadRot = yaw
    }

    val pressed = event.client.gui.screen() == null && popKey.isPhysicallyDown
    // Edge-triggered: holding the key pops once, not once every tick.
    if (pressed && !popWasPressed) popTotem(fake)
    popWasPressed = pressed

    // The cooldown is counted down before this tick's blasts are applied.
    if (hitCooldown > 0) hitCooldown--
    // Resolve every queued blast on its own.
    while (true) {
      // Each blast goes through applyDamage on its own. A second blast in the same tick lands only
      // the damage beyond the first one.
      val (center, power) = pendingExplosions.poll() ?: break
      applyDamage(fake, ExplosionCalculator.getExposureScaled(center, fake, fake.boundingBox, power))
    }

    // Regen stops once health plus absorption reaches the maximum. regenTicks is not reset then,
    // so progress carries over. 50 ticks is 2.5 seconds at 20 ticks per second.
    if (regen.value && health + absorption < maxHealth.value) {
      regenTicks++
      if (regenTicks >= REGEN_INTERVAL_TICKS) {
        regenTicks = 0
        health = (health + 1f).coerceAtMost(maxHealth.value)
      }
    }

    updateHealth(fake)

    EntityIdTracker.setEntityValue(fake, hitCooldown)
  }

  private companion object {
    /** Base armor the dummy gets while wearing gear. */
    const val ARMOR_VALUE = 20.0

    /** Armor toughness the dummy gets while wearing gear. */
    const val ARMOR_TOUGHNESS_VALUE = 12.0

    /** Level of the Protection or Blast Protection enchantment on each armor piece. */
    const val PROTECTION_LEVEL = 4

    const val BLAST_PROTECTION_LEVEL = 3

    /** Hit cooldown started by each full hit, in ticks. */
    const val COOLDOWN_TICKS = 20

    /**
     * While the hit cooldown is above this, a new hit only deals the damage beyond
     * the last one.
     */
    const val HIT_WINDOW_TICKS = 10

    /** Absorption granted by the totem effect that fires on a pop. */
    const val ABSORPTION_AMOUNT = 8f

    /** Entity event id that plays the totem pop. */
    const val TOTEM_POP_EVENT: Byte = 35

    /** Ticks between heals of one health point while regenerating. */
    const val REGEN_INTERVAL_TICKS = 50

    private val EQUIPMENT_SLOTS = arrayOf(
      EquipmentSlot.HEAD,
      EquipmentSlot.CHEST,
      EquipmentSlot.LEGS,
      EquipmentSlot.FEET,
    )
  }
}
