package dev.delicate.module.modules.player

import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.EntityAim
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlaceTracker
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.EntityHitResult

/**
 * Uses an anvil-renamed name tag from the hotbar on nearby mobs that don't
 * carry its name yet, one tag per delay. Reach is measured from your eyes to
 * the mob's hitbox.
 */
class AutoNameTag : Module(
    name = "AutoNameTag",
    description = "Uses renamed name tags on nearby mobs",
    category = ModuleCategory.PLAYER,
) {
    /** How close you need to get before an interact packet is sent. */
    private val reach = floatSetting("Range", "How far to reach, from your eyes to the mob's hitbox. Grim allows 3, servers without it up to 6", 3f, 1f, 6f)
    private val delay = intSetting("Delay", "Milliseconds between tags", 300, 50, 2000)
    private val renameMobs = boolSetting("Rename", "Also rename mobs that already have a different name", false)
    private val allMobs = boolSetting("All Mobs", "Name every mob. Off names only the ones picked in Entities", true)
    private val entities = entitiesSetting("Entities", "Which mobs to name").visibleIf { !allMobs.value }

    private val timer = Stopwatch()
    private val targeter = EntityAim(this)

    /** Custom name of the renamed tag found in the hotbar this tick. */
    private var nameToApply: String? = null

    /** Target handed over through [setTarget]; preferred while it still needs a name. */
    private var lastTarget: Entity? = null

    /** Entity id to the player tick on which a tag was last used on it, so the
     * same mob isn't tagged again while the rename is still on its way. */
    private val tagTicks = HashMap<Int, Int>()

    override fun onEnable() {
        onEvent<MinecraftUpdateEvent> { onTick(it) }
    }

    override fun onDisable() {
        targeter.reset()
        lastTarget = null
        tagTicks.clear()
    }

    /**
     * Whether a tag was used on [entity] within the expiry window, which grows
     * with the player's latency ([PlaceTracker.latencyTicks]). Entries older
     * than four windows are dropped.
     */
    private fun isRecentlyTagged(player: LocalPlayer, entity: Entity): Boolean {
        // For example, with a base of 10 and a latency of 3 ticks, the window is 16 ticks and
        // entries older than 64 are pruned.
        val expiryTicks = baseExpiryTicks + 2 * PlaceTracker.latencyTicks(player)
        // Pruning runs on every check, so the map only holds recent tags.
        tagTicks.values.removeIf { it -> player.tickCount - it > expiryTicks * 4 }
        val tagTick = tagTicks[entity.id] ?: return false
        // A tag exactly expiryTicks old still counts as recent.
        if (player.tickCount - tagTick > expiryTicks) return false
        return true
    }

    /** Whether a tag was used on [entity] and its entry hasn't been dropped yet. */
    fun isTagged(entity: Entity): Boolean = tagTicks.containsKey(entity.id)

    /** Whether the module is enabled and a renamed name tag is in the hotbar. */
    fun canUseTag(): Boolean =
        isEnabled && HotbarSwitcher.findHotbarSlotWhere(NameTagChecker::isRenamedTag) != -1

    /** Whether mobs of [type] are to be named. */
    fun isTypeEnabled(type: EntityType<*>): Boolean = allMobs.value || entities.isEntityAllowed(type)

    /**
     * This returns the All Mobs setting, so it is false when only picked entities are named.
     */
    fun isAllMobs(): Boolean = allMobs.value

    fun getRange(): Double = reach.value.toDouble()

    fun isInRange(player: LocalPlayer, aabb: AABB): Boolean {
        // The test is a strict less-than; a reach of 3 means a squared distance below 9.0 from the
        // eyes to the nearest point of the box.
        return aabb.distanceToSqr(player.eyePosition) < getRange() * getRange()
    }

    /** Sets a preferred target; resets the aim if it is tracking another entity. */
    fun setTarget(target: Entity?) {
        // A different target resets the aim, while the same one keeps its progress; null only
        // clears lastTarget.
        if (target != null && targeter.target !== target) targeter.reset()
        lastTarget = target
    }

    companion object NameTagChecker {
        /** Ticks a used tag blocks its mob before latency is added. */
        private const val baseExpiryTicks = 10

        /** Whether [stack] is a name tag renamed at an anvil, i.e. one that
         * carries [DataComponents.CUSTOM_NAME]. */
        fun isRenamedTag(stack: ItemStack): Boolean = stack.`is`(Items.NAME_TAG) && stack.has(DataComponents.CUSTOM_NAME)
    }

    /** Whether [entity] is a living mob of an enabled type that doesn't carry the tag's name yet. */
    private fun needsName(entity: Entity): Boolean {
        // Players, armor stands and dead mobs are never named.
        if (entity !is LivingEntity || entity is Player || entity is ArmorStand || !entity.isAlive) return false
        if (!isTypeEnabled(entity.type)) return false

        // Without a renamed tag seen in the hotbar, nothing needs a name.
        val nameToApply = nameToApply ?: return false
        if (!entity.hasCustomName()) return true
        if (!renameMobs.value) return false
        // The mob's name is compared as a plain string with the tag's name.
        return entity.customName?.string != nameToApply
    }

    private fun isNameable(player: LocalPlayer, entity: Entity): Boolean =
        needsName(entity) && isInRange(player, entity.boundingBox) && !isRecentlyTagged(player, entity)

    private fun interactWith(player: LocalPlayer, entity: Entity) {
        mc.gameMode?.interact(player, entity, EntityHitResult(entity), InteractionHand.MAIN_HAND)
    }

    /**
     * Uses the name tag in [slot] on [entity]; when that went through, restarts
     * the delay and records the tick for [entity].
     */
    private fun nameEntity(slot: Int, player: LocalPlayer, entity: Entity) {
        // The delay restarts and the tick is recorded only when runWithSlot reports the action
        // ran.
        if (HotbarSwitcher.runWithSlot(slot) { interactWith(player, entity) }) {
            timer.reset()
            tagTicks[entity.id] = player.tickCount
        }
    }

    private fun onTick(event: MinecraftUpdateEvent) {
        val player = mc.player ?: return
        val level = mc.level ?: return

        val slot = HotbarSwitcher.findHotbarSlotWhere(NameTagChecker::isRenamedTag)
        if (slot == -1) {
            targeter.reset()
            return
        }
        // The slot holds a renamed tag, so hoverName is that custom name.
        nameToApply = player.inventory.getItem(slot).hoverName.string

        // The filter checks reach itself, so the tracker gets no range limit.
        val needsNameFilter: (Entity) -> Boolean = { it -> isNameable(player, it) }
        if (targeter.trackTarget(player, Double.MAX_VALUE, needsNameFilter, { e2 -> nameEntity(slot, player, e2) })) return
        // A still-nameable lastTarget is used at once, bypassing the delay.
        val reuseLast = lastTarget?.takeIf(needsNameFilter)
        // The delay only throttles fresh searches.
        if (reuseLast == null && !timer.hasElapsed(delay.value)) return

        val target = reuseLast ?: level.entitiesForRendering()
            .asSequence()
            .filter(needsNameFilter)
            .minByOrNull { it.boundingBox.distanceToSqr(player.eyePosition) } ?: return
        targeter.setTarget(target)
    }
}
