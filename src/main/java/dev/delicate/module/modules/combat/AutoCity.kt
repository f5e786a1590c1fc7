package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.mixin.accessor.InteractionManagerAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.module.setting.withTags
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.AntiCheatConfig.CheckProfile
import dev.delicate.util.anticheat.MiningTracker
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.anticheat.TickCounter
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.BreakSpeedCalculator
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.OffhandTotemSwapper
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.Registries
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPunchPacket
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraft.client.player.LocalPlayer
import java.awt.Color
import kotlin.math.ceil
import kotlin.math.max

/**
 * Breaks a block of the target's surround so AutoCrystal can place a crystal
 * into the gap.
 */
class AutoCity : Module(
    name = "AutoCity",
    description = "Breaks the target's surround and feeds the hole to AutoCrystal",
    category = ModuleCategory.COMBAT,
    0
) {
    private companion object {
        const val generalGroup = "General"
        const val renderGroup = "Render"
        const val maxRebreakPunches = 3
        const val progressMode = "Progress"
        const val customMode = "Custom"

        /** Size the break box starts growing from. */
        const val minGrowFraction = 0.12
        // Lock time of the visible fall-back swap.
        const val slotLockTicks = 15
        const val targetSwitchMargin = 2.0
        const val stableAimTicks = 2
        const val baseLatencyTicks = 2
        const val msPerTick = 50.0
        const val efficiencyEpsilon = 0.001
        const val toolWaitTicks = 10
        const val reopenWaitTicks = 20
        const val trackTicks = 10
    }

    private val categories = pageSetting("General", "Render")

    private val targetRange = floatSetting("Target Range", "Max distance to a citiable player", 6.0f, 1.0f, 12.0f)
        .withTags("TargetRange")
        .visibleIfSetting(categories, generalGroup)
    private val range = floatSetting("Range", "Max distance to the block being broken", 4.5f, 1.0f, 6.0f)
        .visibleIfSetting(categories, generalGroup)
    private val fakePlayers = boolSetting("Fake Players", "Also target Delicate FakePlayer entities", false)
        .visibleIfSetting(categories, generalGroup)
    private val ignoreNaked = boolSetting("Ignore Naked", "Leave players wearing no armour alone", false)
        .visibleIfSetting(categories, generalGroup)
    private val safe = boolSetting(
        "Safe",
        "Never break a block of your own surround, the block over your head or " +
            "the floor you stand on: the gap would let the crystal meant for them reach you too",
        true
    ).visibleIfSetting(categories, generalGroup)
    private val burrow = boolSetting(
        "Burrow",
        "Also break the block a burrowed target is standing in",
        true
    ).visibleIfSetting(categories, generalGroup)
    private val fish = boolSetting(
        "Fish",
        "A target stuck inside bedrock or another block nothing breaks: break the " +
            "block under them, so they drop out of it",
        false
    ).visibleIfSetting(categories, generalGroup)
    private val head = boolSetting(
        "Head",
        "When no block of the target's feet ring opens a crystal spot (bedrock, or " +
            "out of reach), break the trap block beside their head instead, so a " +
            "crystal can stand on their surround at face height",
        true
    ).visibleIfSetting(categories, generalGroup)
    private val corners = boolSetting(
        "Corners",
        "Once a side of their surround is open, also break a corner beside it that " +
            "stands on obsidian: their Surround refills the side, not the corner, so a " +
            "second spot stays ready. Rebreak then can no longer reopen the side",
        false
    ).visibleIfSetting(categories, generalGroup)
    private val terrain = boolSetting(
        "Terrain",
        "A target on plain ground with no spot to open: break a floor block beside " +
            "them for AutoCrystal's Base Place to put obsidian in. Needs Base Place on",
        false
    ).visibleIfSetting(categories, generalGroup)
    private val assistant = boolSetting(
        "Assistant",
        "Leave a block someone else is already mining, a teammate most often, to " +
            "them, and break another one",
        false
    ).visibleIfSetting(categories, generalGroup)
    private val rebreak = boolSetting(
        "Rebreak",
        "When their Surround puts the block back, break it again with a lone STOP " +
            "instead of a new dig: the server's dig still points at it, so the gap " +
            "reopens in a tick or two rather than a full dig",
        true
    ).visibleIfSetting(categories, generalGroup)
    private val rotate = boolSetting("Rotate", "Aim at the block server-side before breaking", true)
        .visibleIfSetting(categories, generalGroup)
    private val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 180.0f, 5.0f, 180.0f)
        .withTags("RotateSpeed")
        .visibleIfSetting(categories, generalGroup)
    private val swapPickaxe = boolSetting(
        "Swap Pickaxe",
        "Use the fastest pickaxe in the hotbar for the dig, or the fastest tool " +
            "for the ground Fish and Terrain break",
        true
    ).withTags("SwapPickaxe").visibleIfSetting(categories, generalGroup)
    private val silent = boolSetting(
        "Silent",
        "Hold the pickaxe on the server only, for the last ticks of the dig: your " +
            "hotbar stays where it is and AutoCrystal keeps placing. Falls back to a " +
            "visible swap with experimental checks on (2b2t)",
        true
    ).visibleIfSetting(categories, generalGroup)
    private val progress = floatSetting("Progress", "Break progress to reach before sending STOP (server floor is 0.7)", 1.0f, 0.7f, 1.2f)
        .visibleIfSetting(categories, generalGroup)
    private val preload = intSetting("Preload", "Ticks before the break lands to request crystals", 5, 0, 20)
        .visibleIfSetting(categories, generalGroup)
    private val preloadOffhand = boolSetting(
        "Preload Offhand",
        "Also swap crystals into your offhand before the block drops. AutoCrystal " +
            "places from the hotbar now, so this only costs you the totem",
        false
    ).visibleIfSetting(categories, generalGroup)

    private val render = boolSetting(
        "Render",
        "Show the block being broken, growing from its centre to full size as it nears breaking",
        true
    ).visibleIfSetting(categories, renderGroup)
    private val shape = enumSetting("Shape", BoxRenderer.modeOptions, 0, "Shape of the growing block, or the client's own")
        .visibleIfSetting(categories, renderGroup) { render.value }
    private val colorMode = enumSetting(
        "Color Mode",
        listOf(progressMode, customMode),
        0,
        "Progress runs red through amber to green as the block weakens"
    ).visibleIfSetting(categories, renderGroup) { render.value }
    private val color = colorSetting("Color", null, ModColor(0x6e, 0xaa, 0xff, 220))
        .visibleIfSetting(categories, renderGroup) { render.value && colorMode.selected == customMode }

    private val breakPlanner = CrystalPlacementFinder(range, burrow, head, safe, fish, corners, terrain, assistant)

    private var target: Player? = null
    private var breakTarget: BlockTarget? = null
    private var breakFace: Direction = Direction.UP

    private val tickCounter = TickCounter()

    private var tick = 0

    private var startTick = -1
    private var digStarted = false
    private var aimTicks = 0
    private var readyTick = -1
    private var lastStopTick = -1
    private var lastBreakPos: BlockPos? = null
    private var breakProgress = 0f
    private var progressPerTick = 0f
    private val tempColor = ModColor()

    // Rebreak state: the block last broken and the lone-STOP attempt on it.
    private var sentPos: BlockPos? = null
    private var digSent = false
    private var digStartTick = -1
    private var rebreakCount = 0

    fun terrainActive(): Boolean = isEnabled && terrain.value

    private fun currentBreakPos(): BlockPos? = breakTarget?.pos

    override fun onEnable() {
        // Another dig started elsewhere replaces ours on the server.
        EventBus.register(this, PacketReplaceEvent::class) { event ->
            val packet = event.packet as? ServerboundPlayerActionPacket ?: return@register
            if (packet.action != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) return@register
            if (packet.pos != sentPos) {
                sentPos = null
                digSent = false
            }
            if (digStarted && packet.pos != currentBreakPos()) abortBreak()
        }
        EventBus.register(this, MinecraftUpdateEvent::class) { event ->
            tick = tickCounter.current()

            val client = event.client
            val player = client.player ?: return@register
            val level = client.level ?: return@register
            val connection = player.connection

            target = TargetFinder.findPreferredTarget(
                TargetFinder.TargetFilter(
                    range = targetRange.value,
                    fakePlayers = fakePlayers.value,
                    ignoreNaked = ignoreNaked.value
                ),
                target,
                targetSwitchMargin
            ) as? Player

            val city = target
            if (city == null) {
                stopBreaking(player, connection)
                return@register
            }

            // Nothing to feed AutoCrystal when it refuses this target.
            val autoCrystal = ModuleRegistry.findModuleByClass(AutoCrystal::class.java)
            if (autoCrystal?.isTargetBlocked(city) == true) {
                stopBreaking(player, connection)
                return@register
            }

            // Wait up to a second for the block broken last to turn to air
            // before picking the next one.
            val lastPos = lastBreakPos
            if (lastPos != null) {
                if (!level.getBlockState(lastPos).isAir && tick - lastStopTick <= reopenWaitTicks) {
                    return@register
                }
                lastBreakPos = null
            }
            val sent = sentPos
            if (rebreak.value && sent != null &&
                level.getBlockState(sent).isAir && rebreakCount < maxRebreakPunches) {
                rebreakCount++
                punch(player)
            }
            if (tryRebreak(player, level, city)) return@register

            if (breakTarget == null || !breakPlanner.isValidPlacement(player, level, breakTarget!!)) {
                val next = breakPlanner.findPlacement(player, level, city)
                if (next == null) {
                    stopBreaking(player, connection)
                    return@register
                }
                setTarget(player, level, next)
            }

            val pos = currentBreakPos() ?: return@register
            val state = level.getBlockState(pos)
            // The break speed follows the tool the dig will use.
            val toolSlot = if (swapPickaxe.value) bestToolSlot(player, state) else -1
            val toolStack = if (toolSlot >= 0) player.inventory.getItem(toolSlot) else null
            val speed = if (toolStack != null)
                BreakSpeedCalculator.getBreakProgress(player, level, pos, state, toolStack)
            else
                state.getDestroyProgress(player, level, pos)
            if (speed <= 0f) {
                stopBreaking(player, connection)
                return@register
            }

            // Don't start a new dig while SpeedMine is finishing its own.
            if (!digStarted &&
                ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.isPrimaryFinishing() == true
            ) {
                restoreSlot(player, connection)
                RotationManager.removeTarget(this)
                return@register
            }

            // The slower of the progress-based dig and MiningTracker's estimate.
            val ticksNeeded = max(ceil(progress.value / speed).toInt(), MiningTracker.getTicksFor(speed.toDouble()))

            if (breakTarget?.isCornerHotbar == true && ticksNeeded <= trackTicks) {
                CombatTracker.trackPosition(this, pos)
            }
            // Once the dig runs, aiming only continues with AntiCheat on.
            val canRotate = !(digStarted && !AntiCheatConfig.enabled)
            if (!canRotate) RotationManager.removeTarget(this)
            if (rotate.value && canRotate && !aimAtBlock(player, pos)) {
                breakProgress = 0f
                return@register
            }

            if (!digStarted) {
                // Both gates must be open for the one START packet.
                if (!MiningTracker.isReadyToBreak() ||
                    !PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.ACTION)) {
                    return@register
                }
                sendAction(level, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos)
                punch(player)
                startTick = tick
                digStarted = true
            }
            val elapsedTicks = tick - startTick
            breakProgress = minOf(speed * (elapsedTicks + 1), 1f)
            progressPerTick = speed
            CombatTracker.recordBreakProgress(pos, breakProgress, max(ticksNeeded - elapsedTicks, 0))

            val lastTick = elapsedTicks >= ticksNeeded - latencyTicks()
            val silentHold = useSilent()
            if (toolSlot >= 0 && lastTick) selectSlot(toolSlot, silentHold)
            if (toolSlot >= 0 && readyTick < 0 && isSlotSelected(toolSlot, silentHold) && isFastEnough(player, toolSlot)) {
                readyTick = tick
            }

            if (preloadOffhand.value && elapsedTicks >= ticksNeeded - preload.value) {
                OffhandTotemSwapper.register(this, priority = 50, Items.END_CRYSTAL)
            }

            if (elapsedTicks >= ticksNeeded &&
                PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.ACTION)) {
                val optimal = readyTick in 0..<tick
                val onTimeNotOptimal = !optimal && elapsedTicks - ticksNeeded < toolWaitTicks
                if (toolSlot >= 0 && (!isSlotSelected(toolSlot, silentHold) || onTimeNotOptimal)) {
                    selectSlot(toolSlot, silentHold)
                    punch(player)
                } else {
                    if (toolSlot >= 0 && silentHold) HotbarSwitcher.syncSlotToServer()
                    sendAction(level, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos)
                    punch(player)
                    CombatTracker.markPlaced(pos)
                    restoreSlot(player, connection)
                    lastBreakPos = pos
                    lastStopTick = tick
                    sentPos = pos
                    rebreakCount = 0
                    breakTarget = null
                    digStarted = false
                    startTick = -1
                    aimTicks = 0
                    readyTick = -1
                    breakProgress = 0f
                }
            } else if (elapsedTicks > 0) {
                // Keep punching while the dig runs.
                punch(player)
            }
        }

        EventBus.register(this, WorldRenderEvent::class) { event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@register
            if (!render.value) return@register
            event.context.submit { scope ->
                // A rebreak in flight: show the whole block.
                val sent = sentPos
                if (digSent && sent != null) {
                    val boxColor = if (colorMode.selected == customMode) {
                        color.computeColor()
                    } else {
                        hueColor(progressFraction = 1f)
                    }
                    BoxRenderer.renderBox(
                        scope,
                        AABB(sent),
                        boxColor.rgb,
                        boxColor.alpha / 255f,
                        BoxRenderer.getModeByIndex(shape.value)
                    )
                    return@submit
                }
                val pos = currentBreakPos() ?: return@submit
                if (breakProgress <= 0f) return@submit
                val blend = mc.deltaTracker.getGameTimeDeltaPartialTick(false).toFloat()
                val fraction = (breakProgress + progressPerTick * blend).coerceIn(0f, 1f)
                // The box grows from its centre to full size as the dig nears
                // completion.
                val cracked = 1f - fraction
                val scale = minGrowFraction + (1f - minGrowFraction) * (1f - cracked * cracked * cracked)
                val box = AABB(pos).deflate((1.0 - scale) / 2.0)
                val boxColor = if (colorMode.selected == customMode) {
                    color.computeColor()
                } else {
                    hueColor(fraction)
                }
                BoxRenderer.renderBox(
                    scope,
                    box,
                    boxColor.rgb,
                    boxColor.alpha / 255f,
                    BoxRenderer.getModeByIndex(shape.value)
                )
            }
        }
    }

    override fun onDisable() {
        mc.player?.let { player ->
            player.connection?.let { stopBreaking(player, it) }
        }
        OffhandTotemSwapper.unregister(this)
        reset()
        sentPos = null
        digSent = false
    }

    private fun reset() {
        breakTarget = null
        digStarted = false
        startTick = -1
        aimTicks = 0
        readyTick = -1
        breakProgress = 0f
        lastBreakPos = null
    }

    /** Drops the local dig bookkeeping after another dig replaced ours. */
    private fun abortBreak() {
        val pos = currentBreakPos()
        if (pos != null) CombatTracker.removeCompleted(pos)
        digStarted = false
        startTick = -1
        aimTicks = 0
        readyTick = -1
        breakProgress = 0f
    }

    private fun setTarget(player: LocalPlayer, level: Level, next: BlockTarget) {
        breakTarget = next
        breakFace = pickFace(player, level, next.pos)
        digStarted = false
        startTick = -1
        aimTicks = 0
        readyTick = -1
        breakProgress = 0f
    }

    /** Turns toward the block's face; true once the aim has held for two ticks. */
    private fun aimAtBlock(player: LocalPlayer, pos: BlockPos): Boolean {
        val eye = Vec3(player.x, player.eyeY, player.z)
        val (yaw, pitch) = RotationMath.getAngleTo(eye, faceCenter(pos, breakFace))
        RotationManager.updateTarget(
            module = this,
            yaw = yaw,
            pitch = pitch,
            priority = 22,
            turnSpeed = rotateSpeed.value
        )
        aimTicks = if (RotationManager.isStableFor(this)) aimTicks + 1 else 0
        return aimTicks >= stableAimTicks
    }

    /**
     * Breaks the block we last broke again with a lone STOP once it is back
     * and still next to the target. Returns whether such a rebreak is in
     * progress; drops it as soon as it no longer applies.
     */
    private fun tryRebreak(
        player: LocalPlayer,
        level: Level,
        city: Player
    ): Boolean {
        val sent = sentPos
        val rebreakTool = if (sent != null && swapPickaxe.value) bestToolSlot(player, level.getBlockState(sent)) else -1
        val usable = sent != null
                && rebreak.value
                && breakPlanner.isAdjacentToPlayer(city, sent)
                && breakPlanner.isPlaceable(player, level, sent)
                && (!swapPickaxe.value || rebreakTool >= 0)
        if (!usable) {
            if (digSent) cancelDig(player)
            return false
        }

        if (!digSent) {
            digSent = true
            digStartTick = tick
            aimTicks = 0
            breakFace = pickFace(player, level, sent)
            CombatTracker.markRestarted(sent)
        }
        val silentHold = useSilent()
        if (rebreakTool >= 0) selectSlot(rebreakTool, silentHold)
        val rebreakReady = !(rebreakTool >= 0 && (
            !isSlotSelected(rebreakTool, silentHold) ||
            (!isFastEnough(player, rebreakTool) && tick - digStartTick < toolWaitTicks)))
        CombatTracker.recordBreakProgress(sent, 1f, if (rebreakReady) 0 else 1)
        // With Rotate and AntiCheat on, aim like any dig; otherwise the STOP
        // goes out without aiming.
        if (rotate.value && AntiCheatConfig.enabled) {
            if (!aimAtBlock(player, sent)) return true
        } else {
            RotationManager.removeTarget(this)
        }
        if (rebreakReady &&
            PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.ACTION)) {
            // Grim: wait until MiningTracker allows the break.
            if (AntiCheatConfig.profile == CheckProfile.GRIM &&
                !MiningTracker.isReady()) {
                return true
            }
            if (rebreakTool >= 0 && silentHold) HotbarSwitcher.syncSlotToServer()
            sendAction(level, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, sent)
            punch(player)
            CombatTracker.markPlaced(sent)
            restoreSlot(player, player.connection)
            lastBreakPos = sent
            lastStopTick = tick
            digSent = false
            rebreakCount = 0
        }
        return true
    }

    /** Drops a rebreak that no longer applies. */
    private fun cancelDig(player: LocalPlayer) {
        digSent = false
        sentPos?.let { CombatTracker.removeCompleted(it) }
        restoreSlot(player, player.connection)
        RotationManager.removeTarget(this)
    }

    private fun stopBreaking(player: LocalPlayer, connection: ClientPacketListener) {
        // Clear the mining mark on the block.
        val activePos = currentBreakPos()
        activePos?.let { CombatTracker.removeCompleted(it) }
        // Gave up without finishing: cancel the in-flight dig so we don't
        // leave the server thinking we're still breaking.
        if (digStarted && activePos != null) {
            val abort = ServerboundPlayerActionPacket(
                ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK,
                activePos,
                Direction.DOWN
            )
            if (ActionScheduler.isRunning) {
                connection.send(abort)
            } else {
                ActionScheduler.schedule(this) { connection.send(abort) }
            }
        }
        restoreSlot(player, connection)
        if (rotate.value) RotationManager.removeTarget(this)
        reset()
    }

    private fun sendAction(
        level: Level,
        action: ServerboundPlayerActionPacket.Action,
        pos: BlockPos
    ) {
        val gameMode = mc.gameMode ?: return
        val clientLevel = level as? ClientLevel ?: return
        val face = breakFace
        // The sequence number comes from the game mode's prediction counter.
        (gameMode as InteractionManagerAccessor)
            .invokeStartPrediction(clientLevel) { seq ->
                ServerboundPlayerActionPacket(action, pos, face, seq)
            }
    }

    private fun punch(player: LocalPlayer) {
        // Only sent when the anticheat config asks for it.
        if (!AntiCheatConfig.grimCheck) return
        HotbarSwitcher.syncSlotToServer()
        player.connection.send(ServerboundPunchPacket.INSTANCE)
    }

    private fun pickFace(player: LocalPlayer, level: Level, pos: BlockPos): Direction {
        val eye = Vec3(player.x, player.eyeY, player.z)
        val air = Direction.entries.filter { level.getBlockState(pos.relative(it)).isAir }
        return air.minByOrNull { faceCenter(pos, it).distanceToSqr(eye) }
            ?: Direction.entries.minByOrNull { faceCenter(pos, it).distanceToSqr(eye) }
            ?: Direction.UP
    }

    private fun faceCenter(pos: BlockPos, direction: Direction): Vec3 =
        Vec3.atCenterOf(pos).add(direction.unitVec3.scale(0.5))

    private fun latencyTicks(): Int {
        val ping = CombatLatencyTracker.estimatedLatency.toDouble()
        return baseLatencyTicks + ceil(ping / msPerTick).toInt()
    }

    /** Silent swaps only while AntiCheat is off. */
    private fun useSilent(): Boolean = silent.value && !AntiCheatConfig.enabled

    /**
     * Holds the pickaxe slot, silently when [silentHold] is on, else with a
     * visible locked swap.
     */
    private fun selectSlot(slot: Int, silentHold: Boolean) {
        val switcher = HotbarSwitcher
        val player = mc.player ?: return
        // Leave the slot alone while HotbarSwitcher is equipping a totem.
        if (switcher.shouldEquipTotem(player)) return
        if (silentHold) {
            HotbarSwitcher.holdSlot(this, slot)
        } else {
            HotbarSwitcher.lockSlot(this, slot, slotLockTicks)
        }
    }

    private fun isSlotSelected(slot: Int, silentHold: Boolean): Boolean {
        if (silentHold) return HotbarSwitcher.getPendingSlot() == slot
        return mc.player?.inventory?.selectedSlot == slot
    }

    /**
     * Whether the player's mining efficiency already includes the Efficiency
     * level of the tool in [slot].
     */
    private fun isFastEnough(player: LocalPlayer, slot: Int): Boolean {
        val tool = player.inventory.getItem(slot)
        val efficiencyEntry =
            player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.EFFICIENCY)
        val efficiency = efficiencyEntry
            .map { EnchantmentHelper.getItemEnchantmentLevel(it, tool) }
            .orElse(0)
        if (efficiency <= 0) return true
        // The vanilla mining formula's full Efficiency step is level² + 1;
        // allow only float noise below that multiplier.
        return player.getAttributeValue(Attributes.MINING_EFFICIENCY) >= efficiency * efficiency + 1 - efficiencyEpsilon
    }

    /**
     * The fastest correct hotbar tool for a blast-resistant block;
     * [HotbarSwitcher]'s pick for anything else.
     */
    private fun bestToolSlot(player: LocalPlayer, state: BlockState): Int {
        if (!CrystalPlacementFinder.isBlastResistant(state)) {
            return HotbarSwitcher.findBestToolSlot(state)
        }
        val inventory = player.inventory
        return (0..8)
            .filter { inventory.getItem(it).isCorrectToolForDrops(state) }
            .maxByOrNull { inventory.getItem(it).getDestroySpeed(state) }
            ?: -1
    }

    private fun restoreSlot(
        player: LocalPlayer,
        connection: ClientPacketListener
    ) {
        // Release the silent hold, then the visible slot lock.
        HotbarSwitcher.removeRequest(this)
        HotbarSwitcher.releaseSlot(this)
    }

    private fun hueColor(progressFraction: Float): ModColor {
        // Hue 0 (red) at the start, 1/3 (green) at completion.
        val hue = progressFraction / 3f
        val rgbColor = Color.HSBtoRGB(hue, 0.8f, 1f)
        tempColor.red = rgbColor shr 16 and 0xFF
        tempColor.green = rgbColor shr 8 and 0xFF
        tempColor.blue = rgbColor and 0xFF
        tempColor.alpha = 210
        return tempColor
    }

}
