/*
 * Automatically breaks blocks near the player, picking one target at a time from a shape chosen in
 * the settings: a column under the feet, a sphere or cube around the eyes, or a box laid out from
 * a remembered facing. Each tick, onTick first handles the select key, then either hands the
 * chosen block to SpeedMine (Packet Mine) or lets blockBreaker mine it, passing findTarget as the
 * lambda that picks a target. Each shape finder scans its positions and keeps the nearest one that
 * isValidTarget accepts. The render handler outlines whatever blockBreaker currently targets, so
 * the outline follows both mining paths.
 */
package dev.delicate.module.modules.world

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.player.AutoMineSettings
import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.BlockInteractor
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import kotlin.math.ceil

/**
 * Mines blocks around the player without aiming: straight down, in a sphere
 * or cube, or in a box sized relative to the player's facing.
 */
class Nuker : Module(
    name = "Nuker",
    description = "Digs straight down, or clears a sphere or cube around you",
    category = ModuleCategory.WORLD,
    0
) {
    /**
     * Page and option labels live here so the setting lists and the string comparisons below use
     * the same text; the "Down" and "Sphere" mode labels are compared as literals in findTarget
     * and findSphereTarget.
     */
    private companion object {
        const val TAB_AREA = "Area"
        const val TAB_MINE = "Mine"
        const val TAB_SAFETY = "Safety"
        const val TAB_RENDER = "Render"
        const val MODE_BOX = "Box"
        const val FILTER_ANY = "Any"
        const val FILTER_WHITELIST = "Whitelist"
        const val FILTER_BLACKLIST = "Blacklist"

        const val DEFAULT_SPEED = 2
        const val DEFAULT_REACH = 6
    }

    /**
     * Every setting below is tied to one of these pages through visibleIfSetting, so only the
     * selected page's settings are shown.
     */
    val tabSetting: OptionSetting = pageSetting(TAB_AREA, TAB_MINE, TAB_SAFETY, TAB_RENDER)

    /**
     * findTarget matches this by its label text, so a label renamed here must be renamed there
     * too; "Cube" matches neither special case and falls through to findSphereTarget.
     */
    val modeSetting: OptionSetting = enumSetting(
        "Mode", listOf("Down", "Sphere", "Cube", MODE_BOX), 0,
        "Down: only the column under your feet. Sphere and Cube: everything in range around you. " +
            "Box: a box you size in each direction from the way you faced when Nuker turned on"
    ).visibleIfSetting(tabSetting, TAB_AREA)

    /** Shape radius; the player's reach still applies. */
    val rangeSetting: FloatSetting = floatSetting(
        "Range", "Shape radius. Your arm still limits this to about 4.5", 4.5f, 1f, 5f
    ).visibleIfSetting(tabSetting, TAB_AREA)

    /** How far down the Down mode reaches. */
    val depthSetting: IntSetting = intSetting("Depth", "How far below your feet Down mode reaches", 8, 1, 32)
        .visibleIfSetting(tabSetting, TAB_AREA)

    /* Box mode sizes, relative to the facing captured after the module is enabled. */
    private val upSetting: IntSetting = intSetting(
        "Up", "Box: blocks above your feet", 2, 0, 5
    ).visibleIfSetting(tabSetting, TAB_AREA) { modeSetting.selected == MODE_BOX }

    private val downSetting: IntSetting = intSetting(
        "Down", "Box: blocks below your feet", 0, 0, 5
    ).visibleIfSetting(tabSetting, TAB_AREA) { modeSetting.selected == MODE_BOX }

    private val leftSetting: IntSetting = intSetting(
        "Left", "Box: blocks to your left", 1, 0, 5
    ).visibleIfSetting(tabSetting, TAB_AREA) { modeSetting.selected == MODE_BOX }

    private val rightSetting: IntSetting = intSetting(
        "Right", "Box: blocks to your right", 1, 0, 5
    ).visibleIfSetting(tabSetting, TAB_AREA) { modeSetting.selected == MODE_BOX }

    private val forwardSetting: IntSetting = intSetting(
        "Forward", "Box: blocks ahead of you", 3, 0, 5
    ).visibleIfSetting(tabSetting, TAB_AREA) { modeSetting.selected == MODE_BOX }

    private val backSetting: IntSetting = intSetting(
        "Back", "Box: blocks behind you", 0, 0, 5
    ).visibleIfSetting(tabSetting, TAB_AREA) { modeSetting.selected == MODE_BOX }

    /**
     * Any clears everything; Whitelist and Blacklist restrict mining by the
     * blocks in [blocksSetting].
     */
    private val filterSetting: OptionSetting = enumSetting(
        "Filter", listOf(FILTER_ANY, FILTER_WHITELIST, FILTER_BLACKLIST), 0,
        "Any breaks everything; Whitelist only the listed blocks; Blacklist everything but them"
    ).visibleIfSetting(tabSetting, TAB_AREA)

    /**
     * Read by isValidTarget only when the filter is Whitelist or Blacklist, and edited in-game
     * through toggleSelectedBlock.
     */
    private val blocksSetting: RegistryFilterSetting = blocksSetting(
        "Blocks", "The blocks the filter lists"
    ).visibleIfSetting(tabSetting, TAB_AREA) { filterSetting.selected != FILTER_ANY }

    /** Toggles the looked-at block in the list; only works with no screen open. */
    private val selectKeySetting: KeybindSetting = keybindSetting(
        "Select Key", "Press while looking at a block to add it to the list, or take it off again"
    ).visibleIfSetting(tabSetting, TAB_AREA) { filterSetting.selected != FILTER_ANY }

    /**
     * Shared pause, break-permission and delay rules; its settings appear on the Mine and Safety
     * pages, and onTick and isValidTarget both consult it.
     */
    val safetyFilter: AutoMineSettings = AutoMineSettings(this, tabSetting, TAB_MINE, TAB_SAFETY)

    private val onlySuitableTools: BooleanSetting = boolSetting(
        "Only Suitable Tools",
        "Skip blocks that would drop nothing with the tools in your hotbar",
        false
    ).visibleIfSetting(tabSetting, TAB_MINE)

    /**
     * Hands each block to SpeedMine instead of mining it here; SpeedMine must
     * be on and in Packet mode. Mining still stays inside the Nuker shape.
     */
    private val packetMine: BooleanSetting = boolSetting(
        "Packet Mine",
        "Hand each block to SpeedMine's Packet mode, which digs it in the background, " +
            "instead of mining it here",
        false
    ).visibleIfSetting(tabSetting, TAB_MINE)

    val render: BooleanSetting = boolSetting(
        "Render", "Outline the block being broken", true
    ).visibleIfSetting(tabSetting, TAB_RENDER)

    /**
     * The alpha of 140 becomes an outline opacity of about 0.55 in the render handler.
     */
    val color: ColorSetting = colorSetting("Color", default = ModColor(200, 60, 255, 140))
        .visibleIfSetting(tabSetting, TAB_RENDER)

    /**
     * Its target is read by the render handler, and onTick, handlePacketMine and onDisable clear
     * or stop it.
     */
    private val blockBreaker = BlockBreaker2(this)

    /**
     * Select-key state from the previous tick, so a held key toggles a block once instead of every
     * tick.
     */
    private var selectKeyHeld = false

    /* Facing used by Box mode; captured on the first search after enabling. */
    private var facing: Direction? = null

    /**
     * Keeps the SpeedMine warning to one chat message per fallback; handlePacketMine clears it
     * again whenever SpeedMine is found mining.
     */
    private var packetWarned = false

    /**
     * Clearing facing makes Box mode capture a new facing on the first search after each enable.
     */
    override fun onEnable() {
        facing = null
        // onTick is driven by MinecraftStopEvent through this registration.
        EventBus.register(this, MinecraftStopEvent::class, 0, ::onTick)
        EventBus.register(this, WorldRenderEvent::class, 0) { event ->
            if (!render.value) return@register
            // Drawing only in the after-entities phase keeps the box from being submitted more
            // than once per frame.
            if (event.pipeline != RenderPhase.AFTER_ENTITIES) return@register
            val pos = blockBreaker.target ?: return@register

            val outlineColor = color.computeColor()
            event.context.submit { batch ->
                BoxRenderer.renderBox(batch, AABB(pos), outlineColor.rgb, outlineColor.alpha / 255f)
            }
        }
    }

    override fun onDisable() {
        // Stops any block still being mined when the module turns off.
        blockBreaker.stop()
    }

    override fun handleEvent(worldChange: GameEventType) {
        // Every world-change event clears blockBreaker's state, so positions from the old level
        // are not mined in the new one.
        blockBreaker.clearState()
    }

    private fun onTick(event: MinecraftStopEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        // Runs before any early return so the key edge is seen on every tick, even while mining is
        // paused.
        toggleSelectedBlock(level)

        // When Packet Mine is on and SpeedMine takes the tick, normal mining is skipped entirely.
        if (packetMine.value && handlePacketMine(level, player)) return

        // While paused, the target is cleared and the hotbar slot is reset, so no outline is drawn
        // and the held item goes back.
        if (safetyFilter.shouldPause(player)) {
            blockBreaker.target = null
            blockBreaker.resetSlot()
            return
        }
        safetyFilter.applyTo(blockBreaker)
        // Set after applyTo, so these constants are the switch delay and reach in force for this
        // tick.
        blockBreaker.switchDelay = DEFAULT_SPEED
        blockBreaker.reach = DEFAULT_REACH
        blockBreaker.tick(level, player, safetyFilter.delay.value) { findTarget(level, player) }
    }
    /**
     * Packet Mine path. Returns true when it handled the tick; otherwise warns
     * once and falls back to normal mining because no SpeedMine is running in
     * Packet mode.
     */
    private fun handlePacketMine(level: Level, player: LocalPlayer): Boolean {
        // Packet Mine works only while this lookup finds a SpeedMine whose isMiningActive is true;
        // otherwise normal mining is used.
        val speedMine = ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)
        if (speedMine != null && speedMine.isMiningActive) {
            packetWarned = false
            // blockBreaker is stopped so it and SpeedMine never mine at the same time.
            blockBreaker.stop()
            // Returning true while paused or with no target still blocks the normal path, so
            // nothing is mined on this tick.
            if (safetyFilter.shouldPause(player)) return true
            val pos = findTarget(level, player) ?: return true
            speedMine.tryAddTarget(pos)
            return true
        }
        if (!packetWarned) {
            CommandManager.sendChatMessage("§cNuker: Packet Mine needs SpeedMine on, in Packet mode; mining normally")
        }
        // Setting this after the check means only the first fallback tick prints the warning.
        packetWarned = true
        return false
    }

    private fun toggleSelectedBlock(level: Level) {
        // The key only counts with no screen open, so typing in a screen does not toggle blocks.
        val pressed = mc.gui.screen() == null && selectKeySetting.held
        // Rising edge: true only on the tick the key goes from up to down; held across three
        // ticks, only the first one toggles.
        val edge = pressed && !selectKeyHeld
        selectKeyHeld = pressed
        if (!edge) return

        val hitResult = mc.hitResult
        val result = if (hitResult is BlockHitResult) hitResult else null
        if (result == null) return
        // A BlockHitResult can still be a miss, so its type is checked as well.
        if (result.getType() != HitResult.Type.BLOCK) return

        val block = level.getBlockState(result.blockPos).block
        // Blocks are stored by registry key text, the same form that toggle and isSelected are
        // given here.
        val key = BuiltInRegistries.BLOCK.getKey(block).toString()
        // A second press on the same block takes it off the list; the message reads isSelected
        // after the toggle to say which happened.
        blocksSetting.toggle(key)
        CommandManager.sendChatMessage(
            "Nuker: " + block.name.string + " " +
                (if (blocksSetting.isSelected(key)) "added to" else "removed from") + " the list"
        )
    }

    private fun findTarget(level: Level, player: LocalPlayer): BlockPos? {
        val mode = modeSetting.selected
        if (mode == "Down") return findDownTarget(level, player)
        if (mode == MODE_BOX) return findBoxTarget(level, player)
        return findSphereTarget(level, player)
    }

    /** Nearest valid block in the box around the player, oriented by [facing]. */
    private fun findBoxTarget(level: Level, player: LocalPlayer): BlockPos? {
        // The facing is taken once and then kept, so turning the camera does not rotate the box
        // until Nuker is re-enabled.
        val direction = facing
            ?: player.direction.also { facing = it }
        // The box's right side is the facing turned clockwise, so Left and Right follow the
        // player's own left and right.
        val right = direction.clockWise

        val center = player.blockPosition()
        var best: BlockPos? = null
        var bestDist = Double.MAX_VALUE

        // With the default sizes (back 0 to forward 3, left 1 to right 1, down 0 to up 2) this
        // scans 4 × 3 × 3 = 36 positions.
        for (ahead in -backSetting.value..forwardSetting.value) {
            for (side in -leftSetting.value..rightSetting.value) {
                for (up in -downSetting.value..upSetting.value) {
                    val pos = center.relative(direction, ahead).relative(right, side).above(up)

                    // Distance is taken from the eyes, so for equal horizontal offsets, blocks at
                    // eye height rank nearer than blocks under the feet.
                    val dist = pos.distToCenterSqr(player.x, player.eyeY, player.z)
                    // Cheap distance test first, so isValidTarget runs only for positions that
                    // could beat the current best; ties keep the first one found.
                    if (dist >= bestDist) continue
                    if (!isValidTarget(level, player, pos)) continue

                    bestDist = dist
                    best = pos
                }
            }
        }
        return best
    }

    private fun findDownTarget(level: Level, player: LocalPlayer): BlockPos? {
        // Starts at i = 1, so the first candidate is the block directly under the feet.
        val feet = BlockPos.containing(player.x, player.y, player.z)

        var i = 1
        while (i <= depthSetting.value) {
            val pos = feet.below(i)
            // Nothing to mine below the bottom of the world.
            if (pos.getY() < level.minY) break
            // Invalid blocks are skipped, not treated as a stop, so the search continues past them
            // down to Depth.
            if (isValidTarget(level, player, pos)) return pos
            i++
        }
        return null
    }

    /** Nearest valid block inside a sphere or cube around the player. */
    private fun findSphereTarget(level: Level, player: LocalPlayer): BlockPos? {
        val x = player.x
        val y = player.eyeY
        val z = player.z
        val radius = rangeSetting.value.toDouble()
        val radiusSq = radius * radius
        // Scan half-width in whole blocks: a range of 4.5 gives r = 5, an 11 × 11 × 11 grid of
        // 1331 positions.
        val r = ceil(radius).toInt()
        // The grid is centred on the block holding the eyes, so for a standing player it extends r
        // blocks above and below eye level.
        val center = BlockPos.containing(x, y, z)
        val clipToSphere = modeSetting.selected == "Sphere"

        var best: BlockPos? = null
        var bestDist = Double.MAX_VALUE

        for (dx in -r..r) {
            for (dy in -r..r) {
                for (dz in -r..r) {
                    val pos = center.offset(dx, dy, dz)

                    // Offsets run from the eyes to each block's centre, so a block is in the
                    // sphere when its centre is within range.
                    val ex = pos.x + 0.5 - x
                    val ey = pos.y + 0.5 - y
                    val ez = pos.z + 0.5 - z
                    val dist = ex * ex + ey * ey + ez * ez
                    if (dist >= bestDist) continue
                    // Only Sphere mode drops the corners beyond radius squared (20.25 at 4.5);
                    // Cube keeps the full grid and relies on the reach check in isValidTarget.
                    if (clipToSphere && dist > radiusSq) continue
                    if (!isValidTarget(level, player, pos)) continue

                    bestDist = dist
                    best = pos
                }
            }
        }
        return best
    }

    private fun isValidTarget(level: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (!BlockInteractor.isBreakableState(state, level, pos)) return false
        // Extra distance of 0.0 means the vanilla interaction range alone decides reach, whatever
        // the Range setting says.
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false

        if (!safetyFilter.canBreak(level, pos, state)) return false

        when (filterSetting.selected) {
            // Whitelist turns away blocks the list does not allow; Blacklist below turns away the
            // blocks it does.
            FILTER_WHITELIST -> if (!blocksSetting.isBlockAllowed(state.block)) return false
            FILTER_BLACKLIST -> if (blocksSetting.isBlockAllowed(state.block)) return false
        }

        // Only blocks that need the correct tool for drops are checked; those that drop anything
        // by hand always pass.
        if (onlySuitableTools.value && state.requiresCorrectToolForDrops()) {
            var hasTool = false
            // Slots 0 to 8 are the hotbar, the only slots searched for a suitable tool.
            for (i in 0..8) {
                if (player.inventory.getItem(i).isCorrectToolForDrops(state)) {
                    hasTool = true
                    break
                }
            }
            if (!hasTool) return false
        }
        return true
    }
}
