package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.util.ActionScheduler
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.AttackHelper
import kotlin.random.Random
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Attacks whatever the crosshair is on once the weapon is charged enough,
 * optionally waiting a random few extra milliseconds before the hit.
 */
class TriggerBot : Module(
    name = "TriggerBot",
    description = "Attacks what your crosshair is on once your weapon is charged",
    category = ModuleCategory.COMBAT
) {
    private val attackPlayers: BooleanSetting = boolSetting("Players", "Attack players", true)
    private val attackHostiles: BooleanSetting = boolSetting("Hostiles", "Attack hostile mobs", true)
    private val attackNeutrals: BooleanSetting = boolSetting("Neutrals", "Attack mobs that only fight back", false)
    private val attackPassives: BooleanSetting = boolSetting("Passives", "Attack animals", false)
    private val ignoreNamed: BooleanSetting = boolSetting("Ignore Named", "Leave mobs with a name tag alone", true)
    private val ignoreTamed: BooleanSetting = boolSetting("Ignore Tamed", "Leave tamed animals alone", true)
    private val chargeThreshold: FloatSetting = floatSetting("Charge", "How charged the weapon must be (1 is full)", 1.0f, 0.5f, 1.0f)
    private val randomDelay: IntSetting = intSetting("Random Delay", "Up to this many extra milliseconds after the charge, at random", 60, 0, 300)
    private val weaponOnly: BooleanSetting = boolSetting("Weapon Only", "Only attack while holding a weapon", true)
    private val pauseUsing: BooleanSetting = boolSetting("Pause Using", "Hold off while you eat, drink or draw a bow", true)

    // Reset whenever the charge drops below threshold or there is no valid
    // target, so every fresh swing gets its own random delay rather than
    // inheriting a stale one.
    private var chargeStartTime = 0L
    private var randomDelayMs = 0L

    override fun onEnable() {
        chargeStartTime = 0L
        EventBus.register<MinecraftStopEvent>(owner = this) { event ->
            val player = event.client.player ?: return@register
            val target = event.client.crosshairPickEntity as? LivingEntity
            val filter = TargetFinder.TargetFilter(
                range = getAttackRange(player).toFloat(),
                players = attackPlayers.value,
                mobs = attackHostiles.value,
                animals = attackPassives.value,
                neutral = attackNeutrals.value,
                ignoreNamed = ignoreNamed.value,
                ignoreTamed = ignoreTamed.value,
                ignoreCreative = true
            )

            val blocked = (pauseUsing.value && player.isUsingItem) ||
                (weaponOnly.value && !isWeapon(player.mainHandItem))
            if (target == null || blocked || !TargetFinder.instance.isValidTarget(target, filter)) {
                chargeStartTime = 0L
                return@register
            }
            LastAttacker.instance.recordAttacker(target)

            if (player.getAttackStrengthScale(0.5f) < chargeThreshold.value) {
                chargeStartTime = 0L
                return@register
            }

            val now = System.currentTimeMillis()
            if (chargeStartTime == 0L) {
                chargeStartTime = now
                randomDelayMs = if (randomDelay.value > 0) Random.nextLong(randomDelay.value.toLong() + 1) else 0L
            }
            if (now - chargeStartTime < randomDelayMs) return@register
            if (ActionScheduler.isScheduled(this)) return@register

            ActionScheduler.schedule(this) {
                // Re-read both at swing time rather than trusting the snapshot
                // above — the delay is enough for things to have changed.
                val currentPlayer = event.client.player ?: return@schedule
                if (target.isAlive && event.client.crosshairPickEntity === target) {
                    val canAttack = AttackHelper.attack(currentPlayer, target)
                    if (canAttack && AttackHelper.attackEntity(currentPlayer, target)) chargeStartTime = 0L
                }
            }
        }
    }

    override fun onDisable() {
        ActionScheduler.cancel(this)
    }

    private fun getAttackRange(player: LocalPlayer): Double {
        return player.mainHandItem[DataComponents.ATTACK_RANGE]
            ?.let { maxOf(player.entityInteractionRange(), it.effectiveMaxRange(player) + 1.0) }
            ?: player.entityInteractionRange()
    }

    private fun isWeapon(stack: ItemStack): Boolean =
        stack.`is`(ItemTags.SWORDS)
            || stack.`is`(ItemTags.AXES)
            || stack.`is`(ItemTags.SPEARS)
            || stack.`is`(Items.MACE)
            || stack.`is`(Items.TRIDENT)
}
