package dev.delicate.util.player

import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.AntiCheatMonitor
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.combat.LungeHelper
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ServerboundPunchPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3

object AttackHelper {
    @JvmStatic
    var cancelSwing: Boolean = false

    private val minecraft: Minecraft
        get() = Minecraft.getInstance()

    @JvmStatic
    fun reset() {
    }

    fun attack(player: LocalPlayer, entity: Entity): Boolean {
        if (AntiCheatConfig.legacyMode && !AntiCheatMonitor.canHit(player, entity)) return false

        val weapon = player.mainHandItem

        if (weapon.has(DataComponents.PIERCING_WEAPON)) {
            return isInAttackRange(player, weapon, entity)
        } else if (!AntiCheatConfig.checkNuker) return true

        return isAabbInRotatedReach(player, entity.boundingBox, player.entityInteractionRange())
    }

    /** Whether a hit on [entity] would be taken now: the [attack] check, and within the player's entity reach. */
    fun canAttack(player: LocalPlayer, entity: Entity): Boolean =
        attack(player, entity) && player.isWithinEntityInteractionRange(entity, 0.0)

    fun attackEntity(player: LocalPlayer, entity: Entity): Boolean {
        val gameMode = minecraft.gameMode ?: return false

        if (!PacketStateTracker.isSlotAllowed(entity.id) ||
            !PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.ATTACK)) {
            return false
        }

        if (AntiCheatConfig.legacyMode && !AntiCheatMonitor.canHit(player, entity)) return false

        val weapon = player.mainHandItem

        if (weapon.has(DataComponents.PIERCING_WEAPON)) {
            if (player.cannotAttackWithItem(weapon, 0) || !isInAttackRange(player, weapon, entity)) {
                return false
            }
            return performPiercingAttack(player, weapon)
        }

        gameMode.attack(player, entity)
        if (cancelSwing) return false

        swingAndPunch(player)

        return true
    }

    fun swingAndPunch(player: LocalPlayer, hand: InteractionHand = InteractionHand.MAIN_HAND) {
        player.swing(hand, player.getItemInHand(hand).getAttackAnimation(), false)
        player.connection.send(ServerboundPunchPacket.INSTANCE)
    }

    fun swingHand(player: LocalPlayer, hand: InteractionHand, keepSilent: Boolean = false) {
        if (!keepSilent) player.swing(hand, player.getItemInHand(hand).getInteractAnimation(), false)
    }

    fun punch(player: LocalPlayer) {
        HotbarSwitcher.syncSlotToServer()
        player.connection.send(ServerboundPunchPacket.INSTANCE)
    }

    fun punchOrSwing(player: LocalPlayer, justBrokeBlock: Boolean, hand: InteractionHand = InteractionHand.MAIN_HAND) {
        if (justBrokeBlock) punch(player) else swingAndPunch(player, hand)
    }

    fun isAabbInReach(player: LocalPlayer, yaw: Float, pitch: Float, aabb: AABB, reach: Double): Boolean {
        val eye = player.getEyePosition(1f)

        if (aabb.contains(eye)) return true

        val look = eye.add(Entity.calculateViewVector(pitch, yaw).scale(reach))

        return aabb.clip(eye, look).isPresent
    }

    fun isAabbInRotatedReach(player: LocalPlayer, aabb: AABB, reach: Double): Boolean {
        val aimVector = RotationManager.aimVector ?: return false
        return isAabbInReach(player, aimVector.x, aimVector.y, aabb, reach)
    }

    fun isEntityVisible(player: Player, entity: Entity): Boolean {
        if (player.hasLineOfSight(entity)) return true

        if (!AntiCheatConfig.isLegacyOrExempt()) return false

        val eyePos = player.getEyePosition()
        val entityBox = entity.boundingBox
        val targetPoint = entityBox.center

        // Check center point first
        val centerResult = player.level().clip(
            ClipContext(eyePos, targetPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
        )
        if (centerResult.type == HitResult.Type.MISS) return true

        // Check a point just above the bottom of the hitbox as fallback
        val upperPoint = Vec3(targetPoint.x, entityBox.minY + SIDE_OFFSET, targetPoint.z)
        val upperResult = player.level().clip(
            ClipContext(eyePos, upperPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
        )
        return upperResult.type == HitResult.Type.MISS
    }

    fun attackFromSlot(player: LocalPlayer, entity: Entity, slot: Int): Boolean {
        if (!PacketStateTracker.isSlotAllowed(entity.id) ||
            !PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.ATTACK)) {
            return false
        }

        if (AntiCheatConfig.legacyMode && !AntiCheatMonitor.canHit(player, entity)) return false

        val weapon = player.inventory.getItem(slot)

        if (!isInAttackRange(player, weapon, entity)) return false

        var attacked = false

        // Temporarily switch to the slot and attack with its item
        HotbarSwitcher.runInSlotSafe(slot) {
            attacked = performPiercingAttack(player, weapon)
        }

        return attacked
    }

    fun performPiercingAttack(player: LocalPlayer, weapon: ItemStack): Boolean {
        val gameMode = minecraft.gameMode ?: return false
        val piercingWeapon = weapon.get(DataComponents.PIERCING_WEAPON) ?: return false

        gameMode.piercingAttack(weapon.getAttackAnimation(), piercingWeapon)
        LungeHelper.recordLunge(player, weapon)

        return true
    }

    fun isInAttackRange(player: LocalPlayer, weapon: ItemStack, entity: Entity): Boolean {
        val attackRange = weapon.get(DataComponents.ATTACK_RANGE) ?: return false

        val aimVector = RotationManager.aimVector
            ?: Vec2(player.yRot, player.xRot)

        val eye = player.getEyePosition(1f)
        val look = Entity.calculateViewVector(aimVector.y, aimVector.x)
        val start = eye.add(look.scale(attackRange.effectiveMinRange(player).toDouble()))
        val end = eye.add(look.scale(attackRange.effectiveMaxRange(player).toDouble()))
        val hitbox = entity.boundingBox.inflate(attackRange.hitboxMargin.toDouble())

        return hitbox.contains(start) || hitbox.clip(start, end).isPresent
    }

    fun findPiercingWeaponSlot(player: LocalPlayer): Int {
        for (i in 0..8) {
            val item = player.inventory.getItem(i)
            if (item.has(DataComponents.PIERCING_WEAPON) && LungeHelper.getLungeLevel(player, item) == 0) {
                return i
            }
        }
        return -1
    }

    private const val SIDE_OFFSET = 0.1
}
