package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.RangeCheck
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult

class AutoHitCrystal :
    Module(
        name = "AutoHitCrystal",
        description = "Places obsidian, a crystal on it and hits it, all where you look, while Activate Key is held; look steeply down",
        category = ModuleCategory.COMBAT,
    ) {
    val groups = pageSetting("Actions", "Timing")

    private val activateKey =
        keybindSetting(
            "Activate Key",
            "Works only while this is held. With none, it works the whole time the module is on",
        ).visibleIfSetting(groups, "Actions")

    private val placeObsidian =
        boolSetting(
            "Place Obsidian",
            "Put obsidian down first when you look at something a crystal can't stand on",
            true,
        ).visibleIfSetting(groups, "Actions")
    private val placeCrystal =
        boolSetting("Place Crystal", "Put a crystal on obsidian or bedrock you look at", true).visibleIfSetting(
            groups,
            "Actions",
        )
    private val breakCrystal = boolSetting("Break", "Hit a crystal you look at", true).visibleIfSetting(groups, "Actions")
    private val silent =
        boolSetting(
            "Silent",
            "Swap and swing on the server only, so your hotbar doesn't flick between items",
            false,
        ).visibleIfSetting(groups, "Actions")
    private val pauseEating = boolSetting("Pause Eating", "Do nothing while eating or drinking", true).visibleIfSetting(groups, "Actions")
    private val stopOnKill =
        boolSetting(
            "Stop On Kill",
            "When a player dies near you, stop until you let go of Activate Key and hold it again, so their loot isn't blown up. With no Activate Key the module switches off",
            true,
        ).visibleIfSetting(groups, "Actions")

    private val placeDelay = intSetting("Place Delay", "Ticks between placements", 1, 0, 10).visibleIfSetting(groups, "Timing")
    private val breakDelay = intSetting("Break Delay", "Ticks between hits", 1, 0, 10).visibleIfSetting(groups, "Timing")

    private var placeCooldown = 0
    private var breakCooldown = 0

    // Set after a nearby kill; cleared once the activate key has been released
    private var awaitingRelease = false

    override fun onEnable() {
        placeCooldown = 0
        breakCooldown = 0
        awaitingRelease = false
        EventBus.register<LivingEntityEvent>(this) {
            if (stopOnKill.value && RangeCheck.isOtherPlayerInRange(mc, it.entity)) {
                awaitingRelease = true
            }
        }
        EventBus.register<MinecraftUpdateEvent>(this) {
            val player = it.client.player ?: return@register
            if (placeCooldown > 0) placeCooldown--
            if (breakCooldown > 0) breakCooldown--
            tick(player)
        }
    }

    private fun tick(player: LocalPlayer) {
        val level = mc.level ?: return

        if (awaitingRelease) {
            if (!activateKey.bound) {
                awaitingRelease = false
                disable()
                return
            }
            if (!activateKey.isPhysicallyDown) {
                awaitingRelease = false
            } else {
                return
            }
        }

        if (mc.gui.screen() != null) return
        if (activateKey.bound && !activateKey.isPhysicallyDown) return
        if (pauseEating.value && player.isUsingItem) return

        val hit = mc.hitResult
        if (hit is EntityHitResult) {
            val crystal = hit.entity as? EndCrystal ?: return
            if (!breakCrystal.value || breakCooldown > 0 || !crystal.isAlive) return
            if (AttackHelper.attackEntity(player, crystal)) breakCooldown = breakDelay.value
        } else if (hit is BlockHitResult) {
            if (hit.type == HitResult.Type.MISS || placeCooldown > 0 || PacketStateTracker.instance.flags.isActionBlocked()) return
            val pos = hit.blockPos
            if (placeCrystal.value && ExplosionCalculator.isValidCrystalBase(level, pos)) {
                if (trySwapAndUse(player, Items.END_CRYSTAL, hit)) placeCooldown = placeDelay.value
                return
            }
            val state = level.getBlockState(pos)
            val isBase = state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.BEDROCK)
            if (placeObsidian.value && !isBase) {
                val above = pos.relative(hit.direction)
                if (BlockPlacer.isSpaceFree(level, above)) {
                    if (trySwapAndUse(player, Items.OBSIDIAN, hit)) placeCooldown = placeDelay.value
                }
            }
        }
    }

    private fun trySwapAndUse(player: LocalPlayer, item: Item, result: BlockHitResult): Boolean {
        val slot = HotbarSwitcher.findHotbarSlot(item)
        if (slot == -1) return false
        return if (silent.value) {
            HotbarSwitcher.runInSlotSafe(slot) {
                useItemOnBlock(player, result)
            }
        } else {
            HotbarSwitcher.runWithSlot(slot) {
                useItemOnBlock(player, result)
            }
        }
    }

    private fun useItemOnBlock(player: LocalPlayer, result: BlockHitResult) {
        mc.gameMode?.useItemOn(player, InteractionHand.MAIN_HAND, result)
        AttackHelper.swingHand(player, InteractionHand.MAIN_HAND, silent.value)
    }

    private companion object {
        const val actionsGroupName = "Actions"
        const val timingGroupName = "Timing"
    }
}
