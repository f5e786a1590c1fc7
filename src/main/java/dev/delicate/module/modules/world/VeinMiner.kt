/*
 * Mines the rest of a connected group of matching blocks after the player breaks one of them.
 * collectVein fills the shared targets queue by a breadth-first search from the broken block. On
 * each MinecraftStopEvent, handleTick hands the closest reachable queued block to the
 * BlockBreaker2 miner, and onWorldRender outlines whatever is still queued. Holding attack or
 * using an item drops the current target so the player keeps the click. Enabling, disabling and
 * handleEvent all empty the queue.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.StringSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.submit
import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.BlockInteractor
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

class VeinMiner : Module("VeinMiner", "Mines the rest of an ore vein or tree once you break one block of it and let go", ModuleCategory.WORLD) {
    /**
     * isVeinBlock parses this text lazily. It is re-split only when the text changes.
     */
    private val blocks: StringSetting = textSetting(
        "Blocks",
        "Block ids that start a vein, separated by commas. Deepslate ores join the vein of their plain kind",
        "coal_ore,iron_ore,copper_ore,gold_ore,redstone_ore,lapis_ore,diamond_ore,emerald_ore,nether_quartz_ore,nether_gold_ore,ancient_debris",
        1024
    )
    /**
     * Caps the size of targets, so the search in collectVein stops as soon as this many blocks are
     * queued.
     */
    private val limit: IntSetting = intSetting("Limit", "Most blocks taken from one vein", 32, 1, 128)
    private val diagonals: BooleanSetting = boolSetting("Diagonals", "Blocks touching only at an edge or corner belong to the vein too", true)
    private val rotateSpeed: FloatSetting = floatSetting("Rotate Speed", "Degrees per tick the head turns", 180f, 20f, 180f)
    private val autoTool: BooleanSetting = boolSetting("Auto Tool", "Switch to the fastest tool for each block", true)
    private val render: BooleanSetting = boolSetting("Render", "Outline the blocks still to go", true)
    private val color: ColorSetting = colorSetting("Color", default = ModColor(255, 200, 60, 120))

    private val miner = BlockBreaker2(this)
    /**
     * Blocks still to mine. collectVein appends to it, pickClosestTarget consumes it, and
     * onWorldRender draws it.
     */
    private val targets = ArrayDeque<BlockPos>()
    /**
     * Cache key for blockIds: the last setting text that was parsed.
     */
    private var lastBlockIds: String? = null
    private var blockIds: Set<String> = emptySet()

    override fun onEnable() {
        targets.clear()
        // Every event of this type advances the mining by one step through handleTick.
        EventBus.register(this, MinecraftStopEvent::class, 0) {
            handleTick(this, it)
        }
        EventBus.register(this, WorldRenderEvent::class, 0) {
            onWorldRender(this, it)
        }
    }

    override fun onDisable() {
        miner.stop()
        targets.clear()
    }

    override fun handleEvent(event: GameEventType) {
        miner.clearState()
        targets.clear()
    }

    /** Queues the blocks of the vein that [pos] belongs to. */
    fun collectVein(pos: BlockPos) {
        if (!isEnabled) return
        // A block that the miner is breaking itself does not start a new search.
        if (pos == miner.target) return
        val level = mc.level ?: return
        val block = level.getBlockState(pos).block
        if (!isVeinBlock(block)) return
        // deepslate_iron_ore and iron_ore both give the key iron_ore, so the two kinds fill one
        // vein together.
        val key = getVeinKey(block)

        val seen = HashSet<BlockPos>()
        val queue = ArrayDeque<BlockPos>()
        seen.add(pos)
        queue.addLast(pos)
        // The queue can still hold unvisited blocks when the limit is reached. They are simply
        // dropped.
        while (queue.isNotEmpty() && targets.size < limit.value) {
            val current = queue.removeFirst()
            for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                // This counts how many axes change: 1 for the 6 face neighbours, 2 for the 12 edge
                // ones, 3 for the 8 corner ones. With Diagonals off, only the 6 face neighbours
                // are checked.
                val touching = (if (dx != 0) 1 else 0) + (if (dy != 0) 1 else 0) + (if (dz != 0) 1 else 0)
                if (touching == 0 || (touching > 1 && !diagonals.value)) continue
                val neighbour = current.offset(dx, dy, dz)
                if (neighbour in seen) continue
                if (getVeinKey(level.getBlockState(neighbour).block) != key) continue
                seen.add(neighbour)
                queue.addLast(neighbour)
                // The starting block is put in seen before the loop and is never queued. Positions
                // left over from an earlier vein are not added twice.
                if (neighbour !in targets && targets.size < limit.value) targets.addLast(neighbour)
            }
        }
    }

    private fun pickClosestTarget(level: Level, player: LocalPlayer): BlockPos? {
        // Queued blocks that are already air are dropped first.
        targets.removeAll { it.isAirAt(level) }
        // Blocks the player cannot interact with stay queued for later ticks. If none is
        // reachable, the result is null.
        val next = targets.filter { BlockInteractor.canInteractWith(level, player, it) }
            .minByOrNull { player.eyePosition.distanceToSqr(Vec3.atCenterOf(it)) }
            ?: return null
        targets.remove(next)
        return next
    }

    /** True when the block is a vein ore — configured by id, deepslate counts as its plain ore. */
    private fun isVeinBlock(block: Block): Boolean {
        val configured = blocks.value
        // Separators are commas, spaces or semicolons. Ids without a namespace get minecraft:, so
        // iron_ore becomes minecraft:iron_ore.
        if (configured != lastBlockIds) {
            lastBlockIds = configured
            blockIds = configured.split(',', ' ', ';')
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .map { if (it.contains(':')) it else "minecraft:$it" }
                .toSet()
        }
        val id = BuiltInRegistries.BLOCK.getKey(block).toString()
        // minecraft:deepslate_iron_ore matches when minecraft:iron_ore is configured.
        return id in blockIds || id.replace("deepslate_", "") in blockIds
    }

    private companion object {
        fun handleTick(vein: VeinMiner, event: MinecraftStopEvent) {
            val player = event.client.player ?: return
            val level = event.client.level ?: return
            // Attacking wins; an item in use (a bow, food) also hands the click back.
            if (event.client.options.keyAttack.isDown || player.isUsingItem) {
                // Clearing the target and restoring the slot gives the attack and use input back
                // to the player.
                vein.miner.target = null
                vein.miner.resetSlot()
                return
            }
            // Settings are copied every tick, so changes take effect while mining.
            vein.miner.rotationSpeed = vein.rotateSpeed.value
            vein.miner.reach = 3
            vein.miner.swapTools = vein.autoTool.value

            // A new block is chosen only when the current target is no longer valid, so one block
            // is finished before the next starts.
            if (!vein.miner.isTargetValid(level, player)) {
                vein.miner.target = vein.pickClosestTarget(level, player)
            }
            vein.miner.updateTarget(level, player)
        }

        fun onWorldRender(vein: VeinMiner, event: WorldRenderEvent) {
            if (!vein.render.value) return
            // Boxes are drawn in one render phase only, so each frame draws them once.
            if (event.pipeline != RenderPhase.AFTER_ENTITIES || vein.targets.isEmpty()) return
            val col = vein.color.computeColor().rgb
            // The alpha is scaled to 0..1. The default alpha of 120 gives about 0.47.
            val alpha = (vein.color.computeColor().alpha / 255.0f)
            fun draw(batch: ShapeBatch) {
                for (pos in vein.targets) {
                    BoxRenderer.renderBox(batch, AABB(pos), col, alpha)
                }
            }
            event.context.submit { draw(it) }
        }

        fun BlockPos.isAirAt(level: Level): Boolean = level.getBlockState(this).isAir

        /** The block's path without the deepslate_ prefix, shared by all blocks of one vein. */
        fun getVeinKey(block: Block): String {
            // Only the path is compared, so the namespace plays no part in the key.
            val path = BuiltInRegistries.BLOCK.getKey(block).path
            return path.removePrefix("deepslate_")
        }

        const val VEIN_DEPTH = 3
    }
}
