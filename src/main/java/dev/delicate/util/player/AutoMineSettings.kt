package dev.delicate.util.player

import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.module.setting.withTags
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

/**
 * Shared auto-mine settings registered on a module, split across a main page and a safety page.
 */
class AutoMineSettings(
    module: Module,
    private val owner: OptionSetting,
    page: String,
    safetyPage: String,
) {
    private val settings = module.settings

    val rotateSpeed = register(
        FloatSetting(
            "Rotate Speed",
            "Degrees per tick the head turns. Lower looks human, but slows the first block",
            180f,
            5f,
            180f,
        ).withTags("RotateSpeed"),
        page,
    )
    val delay = register(IntSetting("Delay", "Ticks to wait after a block breaks before starting the next", 0, 0, 20), page)
    val autoTool = register(BooleanSetting("Auto Tool", "Switch to the fastest tool for the target", true), page)
    val swing = register(BooleanSetting("Swing", "Show the hand swing animation", true), page)
    val noCooldown = register(BooleanSetting("No Cooldown", "Skip vanilla's pause between blocks", true), page)
    val skipContainers = register(
        BooleanSetting("Skip Containers", "Leave anything with a block entity alone: chests, shulkers, spawners, signs", true),
        page,
    )

    val avoidLava = register(BooleanSetting("Avoid Lava", "Never break a block with lava behind it", true), safetyPage)
    val avoidWater = register(BooleanSetting("Avoid Water", "Also refuse blocks holding water back", false), safetyPage)
    val pauseOnUse = register(BooleanSetting("Pause On Use", "Stop while you are eating, drinking or blocking", true), safetyPage)
    val pauseOnSneak = register(BooleanSetting("Pause On Sneak", "Stop while sneaking, so you can stand on an edge", true), safetyPage)

    fun applyTo(breaker: BlockBreaker2) {
        breaker.rotationSpeed = rotateSpeed.value
        breaker.swapTools = autoTool.value
        breaker.keepRotation = swing.value
        breaker.resetOnStart = noCooldown.value
    }

    fun shouldPause(player: LocalPlayer): Boolean =
        (pauseOnUse.value && player.isUsingItem) || (pauseOnSneak.value && player.isCrouching)

    fun canBreak(level: Level, pos: BlockPos, state: BlockState): Boolean {
        if (skipContainers.value && state.hasBlockEntity()) return false
        if (!avoidLava.value && !avoidWater.value) return true
        for (direction in Direction.entries) {
            val fluid = level.getFluidState(pos.relative(direction))
            if (fluid.isEmpty) continue
            val floodedBy = fluid.createLegacyBlock().block
            if (avoidLava.value && floodedBy === Blocks.LAVA) return false
            if (avoidWater.value && floodedBy === Blocks.WATER) return false
        }
        return true
    }

    private fun <S : Setting<*>> register(setting: S, page: String): S {
        settings.add(setting)
        return setting.visibleIfSetting(owner, page)
    }
}
