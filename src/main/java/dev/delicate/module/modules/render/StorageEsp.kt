package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.BoxUtils
import dev.delicate.render.FadeCache
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RectTracker
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.ViewState
import dev.delicate.render.gpu.BoxMesh
import dev.delicate.render.submit
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.ChestBlock
import net.minecraft.world.level.block.ShulkerBoxBlock
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity
import net.minecraft.world.level.block.entity.BarrelBlockEntity
import net.minecraft.world.level.block.entity.ChestBlockEntity
import net.minecraft.world.level.block.entity.DispenserBlockEntity
import net.minecraft.world.level.block.entity.EnderChestBlockEntity
import net.minecraft.world.level.block.entity.HopperBlockEntity
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity
import net.minecraft.world.level.block.state.properties.ChestType
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.AABB

class StorageEsp : Module("StorageESP", "Highlights chests, shulkers and other storage through walls", ModuleCategory.RENDER) {
    companion object {
        private const val GROUP_TARGETS = "Targets"
        private const val GROUP_LABELS = "Labels"
        private const val GROUP_COLORS = "Colors"

        private const val MODE_SHOW = "Show"
        private const val MODE_DIM = "Dim"
        private const val MODE_HIDE = "Hide"

        private const val DIM_ALPHA = 0.3F

        private const val LABEL_PADDING = 3

        private const val PENDING_WINDOW_MS = 1_500L

        private const val SCAN_INTERVAL_TICKS = 20

        private const val REFRESH_FRAMES = 20
    }

    // Targets
    val targetGroup = pageSetting(GROUP_TARGETS, GROUP_LABELS, GROUP_COLORS)
    val chestsEnabled =
        boolSetting(
            "Chests",
            "Chests and trapped chests",
            true,
        ).visibleIfSetting(targetGroup, GROUP_TARGETS)
    val enderChestsEnabled =
        boolSetting("Ender Chests", "Ender chests", true).visibleIfSetting(targetGroup, GROUP_TARGETS)
    val barrelsEnabled =
        boolSetting("Barrels", "Barrels", true).visibleIfSetting(targetGroup, GROUP_TARGETS)
    val shulkersEnabled =
        boolSetting("Shulkers", "Shulker boxes", true).visibleIfSetting(targetGroup, GROUP_TARGETS)
    val furnacesEnabled =
        boolSetting(
            "Furnaces",
            "Furnaces, blast furnaces and smokers",
            true,
        ).visibleIfSetting(targetGroup, GROUP_TARGETS)
    val hoppersEnabled =
        boolSetting("Hoppers", "Hoppers", false).visibleIfSetting(targetGroup, GROUP_TARGETS)
    val dispensersEnabled =
        boolSetting(
            "Dispensers",
            "Dispensers and droppers",
            false,
        ).visibleIfSetting(targetGroup, GROUP_TARGETS)

    val openedMode =
        enumSetting(
            name = "Opened",
            options = listOf(MODE_SHOW, MODE_DIM, MODE_HIDE),
            default = 1,
            description = "Containers you have opened this session: drawn as usual, faded, or left out",
        ).visibleIfSetting(targetGroup, GROUP_TARGETS)

    val shapeMode =
        enumSetting(
            name = "Shape",
            options = BoxRenderer.modeOptions,
            default = 0,
            description = "Shape for these boxes, or the client's own",
        ).visibleIfSetting(targetGroup, GROUP_TARGETS)

    val range =
        intSetting("Range", "How far to look, in blocks", 128, 16, 192).visibleIfSetting(
            targetGroup,
            GROUP_TARGETS,
        )

    // Labels
    val labelsEnabled =
        boolSetting("Labels", "Name and distance on screen", true).visibleIfSetting(targetGroup, GROUP_LABELS)
    val labelRange =
        intSetting("Label Range", "How close a container must be for a label", 48, 4, 256)
            .visibleIfSetting(targetGroup, GROUP_LABELS) { labelsEnabled.value }
    val labelScale =
        floatSetting("Label Scale", "Label size", 0.9F, 0.4F, 1.6F)
            .visibleIfSetting(targetGroup, GROUP_LABELS) { labelsEnabled.value }
    val maxLabels =
        intSetting(
            "Max Labels",
            "Label only this many of the nearest containers; a stash of hundreds is unreadable and slow",
            40,
            1,
            200,
        ).visibleIfSetting(targetGroup, GROUP_LABELS) { labelsEnabled.value }

    // Colours
    val chestColor =
        colorSetting(
            "Chest Color",
            color = ModColor(255, 190, 60, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)
    val trappedColor =
        colorSetting(
            "Trapped Color",
            color = ModColor(255, 95, 95, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)
    val enderColor =
        colorSetting(
            "Ender Color",
            color = ModColor(120, 90, 255, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)
    val barrelColor =
        colorSetting(
            "Barrel Color",
            color = ModColor(205, 140, 60, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)
    val shulkerColor =
        colorSetting(
            "Shulker Color",
            color = ModColor(190, 90, 230, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)
    val dyedShulkers =
        boolSetting("Dyed Shulkers", "Colour a shulker box by its own dye", true)
            .visibleIfSetting(targetGroup, GROUP_COLORS) { shulkersEnabled.value }
    val furnaceColor =
        colorSetting(
            "Furnace Color",
            color = ModColor(235, 120, 45, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)
    val hopperColor =
        colorSetting(
            "Hopper Color",
            color = ModColor(150, 150, 160, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)
    val dispenserColor =
        colorSetting(
            "Dispenser Color",
            color = ModColor(190, 100, 100, 255),
        ).visibleIfSetting(targetGroup, GROUP_COLORS)

    /** One highlighted container. */
    private class StorageEntry(
        val box: AABB,
        val colorRgb: Int,
        val alpha: Float,
        val label: String,
        /** Position packed, stable across rebuilds: what makes a box fade instead of jump. */
        val id: Long,
    ) {
        /** Scratch space for the HUD pass: label layout runs every frame. */
        var distanceSq = 0.0
        var text = ""
        var distanceMeters = -1
        var screenX = 0f
        var screenY = 0f
    }

    /** Two-element scratch for projecting a label position each frame, allocated once. */
    private val labelPos = FloatArray(2)

    private var entries: List<StorageEntry> = emptyList()

    /**
     * Content hash of [entries]. A rebuild produces fresh entry objects every time, so this is
     * what keeps [entries], and with it the GPU mesh, unchanged when a rebuild found the same
     * containers.
     */
    private var entriesHash = 0L

    /** Eased per-container draw alpha: a box fades in over a few draws rather than popping. */
    private val fadeTracker = FadeCache()

    /** Pre-baked GPU mesh of boxes that are fully faded in. Identity-reference cached. */
    private val gpuBatch = BoxMesh("StorageESP")

    /** Identity + hash keys for the cached [gpuBatch]. */
    private var batchEntries: List<StorageEntry>? = null

    /** Ids of [entries] currently drawn by [gpuBatch]; skipped in the per-frame pass. */
    private val hiddenIds = LongOpenHashSet()

    private var batchShape = 0

    /**
     * Throttles a rebuild when some boxes are mid-fade, so a batch built from one fading alpha
     * isn't rebuilt every frame while it fades.
     */
    private var framesSinceBatch = 0

    /** Ids of [entries], refreshed on rebuild for the fade cache's orphan prune. */
    private val knownIds = LongOpenHashSet()

    /**
     * Player chunk each rebuild was done from, `MIN_VALUE` when there is none. A rebuild walks
     * every loaded chunk's block entities, so it runs only when the player changed chunk or the
     * scan interval has passed.
     */
    private var lastChunkX = Int.MIN_VALUE
    private var lastChunkZ = Int.MIN_VALUE

    private var ticksSinceScan = 0

    private val containersByDimension = HashMap<ResourceKey<Level>, LongOpenHashSet>()
    private var pendingPos: BlockPos? = null
    private var pendingTimeMs = 0L

    // Reused per-frame scratch for the label pass.
    private val labelCandidates = ArrayList<StorageEntry>(64)
    private val visibleLabels = ArrayList<StorageEntry>(64)
    private val labelLayout = RectTracker()
    private val labelSorter: Comparator<StorageEntry> =
        Comparator { a, b -> a.distanceSq.compareTo(b.distanceSq) }

    override fun onLoad() {
        // Toggling a target category, the range or the opened mode invalidates the list; let the
        // next tick rebuild it rather than waiting out the full scan interval.
        bindVisibility(
            chestsEnabled,
            enderChestsEnabled,
            barrelsEnabled,
            shulkersEnabled,
            furnacesEnabled,
            hoppersEnabled,
            dispensersEnabled,
            range,
            openedMode,
        ) { ticksSinceScan = SCAN_INTERVAL_TICKS }

        EventBus.register<PacketReplaceEvent> { event ->
            val packet = event.packet as? ServerboundUseItemOnPacket ?: return@register
            pendingPos = packet.hitResult().blockPos
            pendingTimeMs = System.currentTimeMillis()
        }

        EventBus.register<PacketSendEvent> { event ->
            if (event.packet !is ClientboundOpenScreenPacket) return@register
            val pos = pendingPos ?: return@register
            if (System.currentTimeMillis() - pendingTimeMs > PENDING_WINDOW_MS) return@register

            pendingPos = null
            mc.execute { recordContainer(pos) }
        }
    }

    override fun onEnable() {
        EventBus.register<MinecraftStopEvent>(this) { pollPlayerChunk() }
        EventBus.register<WorldRenderEvent>(this) { event ->
            // Draw only in the after-entities phase.
            val entries0 = entries
            if (
                event.pipeline != RenderPhase.AFTER_ENTITIES ||
                entries0.isEmpty()
            ) {
                return@register
            }

            val cam = event.context.gameRenderer().mainCamera().position()
            val rangeBlocks = range.value.toDouble()
            val radiusSq = rangeBlocks * rangeBlocks
            val shapeMode = BoxRenderer.getModeByIndex(shapeMode.value)

            val gpu = BoxMesh.canUseGpuMeshes()
            fadeTracker.tick()
            var settled = 0
            // When the cached GPU batch already draws every box, the per-frame pass is skipped.
            // Otherwise draw the boxes it doesn't hold, counting the settled ones among them.
            if (!(gpu && entries0 === batchEntries && hiddenIds.size == entries0.size)) {
                event.context.submit { g ->
                    for (entry in entries0) {
                        if (gpu && entries0 === batchEntries && entry.id in hiddenIds) continue
                        if (gpu && fadeTracker.isSettled(entry.id)) settled++
                        val distSq = entry.box.center.distanceToSqr(cam)
                        if (distSq > radiusSq || !FrustumHolder.isBoxVisible(entry.box)) continue

                        val alpha = entry.alpha * BoxRenderer.getDistanceFade(distSq, radiusSq)
                        if (alpha <= 0.01f) continue

                        drawEntry(g, entry, alpha, shapeMode)
                    }
                }
            }

            if (gpu) {
                val shapeHash = BoxRenderer.settingsHash(shapeMode)
                framesSinceBatch++
                // Rebake when the list or the shape changed, or, at most every REFRESH_FRAMES
                // frames, when boxes outside the batch have settled.
                val stale =
                    settled > 0 && framesSinceBatch >= REFRESH_FRAMES
                if (entries0 !== batchEntries || shapeHash != batchShape || stale) {
                    submitBatch(entries0, shapeMode, shapeHash)
                }
                gpuBatch.queueForDraw(rangeBlocks)
            }
            fadeTracker.prune(knownIds)
        }
        EventBus.register<HudRenderEvent>(this) { event ->
            drawLabels(
                event.graphics,
            )
        }
    }

    override fun onDisable() {
        clearState()
    }

    override fun handleEvent(event: GameEventType) {
        clearState()
        if (event == GameEventType.DISCONNECT) {
            containersByDimension.clear()
        }
    }

    /**
     * Records a container the player has opened, keyed by dimension. Ender chests and block
     * entities that aren't a known container are skipped.
     */
    private fun recordContainer(pos: BlockPos) {
        val level = mc.level ?: return
        val blockEntity = level.getBlockEntity(pos) ?: return
        if (blockEntity is EnderChestBlockEntity ||
            containerName(blockEntity) == "Storage"
        ) {
            return
        }

        val dimension = level.dimension()
        val set = containersByDimension.getOrPut(dimension) { LongOpenHashSet() }
        set.add(pos.asLong())

        // Also record the other half of a double chest, so opening one marks both.
        val state = level.getBlockState(pos)
        if (state.block is ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            val other = pos.relative(ChestBlock.getConnectedDirection(state))
            set.add(other.asLong())
        }

        // The opened state changed; rebuild the list now if that mode is active.
        if (isEnabled && openedMode.value != 0) {
            rebuildEntries()
        }
    }

    /** Rebakes the GPU mesh from the boxes of [list] that have settled. */
    private fun submitBatch(
        list: List<StorageEntry>,
        shape: BoxRenderer.RenderMode,
        hash: Int,
    ) {
        batchEntries = list
        batchShape = hash
        framesSinceBatch = 0
        hiddenIds.clear()
        val player = mc.player
        gpuBatch.build(player?.blockX ?: 0, player?.blockY ?: 0, player?.blockZ ?: 0) { builder ->
            for (entry in list) {
                // Only fully-faded boxes are baked; the rest are drawn live by the per-frame
                // pass.
                if (fadeTracker.isSettled(entry.id)) {
                    hiddenIds.add(entry.id)
                    BoxRenderer.renderBox(builder, entry.box, entry.colorRgb, entry.alpha, shape, 0f, false)
                }
            }
        }
    }

    /** Draws one container box, scaled and faded by its fade progress. */
    private fun drawEntry(
        g: ShapeBatch,
        entry: StorageEntry,
        alpha: Float,
        shape: BoxRenderer.RenderMode,
    ) {
        // A freshly seen box eases in from a small centre scale via the fade cache, so a
        // container appears smoothly rather than popping at full size the tick it's
        // first seen.
        val progress = fadeTracker.fadeFactor(entry.id)
        val drawBox = BoxUtils.scaleBox(entry.box, progress)
        BoxRenderer.renderBox(g, drawBox, entry.colorRgb, alpha * progress, shape)
    }

    private fun drawLabels(guiGraphicsExtractor: GuiGraphicsExtractor) {
        if (!labelsEnabled.value || !ViewState.isReady) return

        val entriesSnapshot = entries
        if (entriesSnapshot.isEmpty()) return

        val camera = ViewState.cameraPos
        val font = mc.font
        val screenW = mc.window.guiScaledWidth
        val screenH = mc.window.guiScaledHeight
        val maxRangeDistSq = labelRange.value.toDouble() * labelRange.value.toDouble()

        labelCandidates.clear()
        for (entry in entriesSnapshot) {
            val distSq = entry.box.center.distanceToSqr(camera)
            if (distSq > maxRangeDistSq || !FrustumHolder.isBoxVisible(entry.box)) continue
            entry.distanceSq = distSq
            labelCandidates.add(entry)
        }
        labelCandidates.sortWith(labelSorter)

        val scale = labelScale.value
        labelLayout.clear()
        visibleLabels.clear()

        for (entry in labelCandidates) {
            if (visibleLabels.size >= maxLabels.value) break
            if (labelAlpha(entry, maxRangeDistSq) < 8) continue

            val center = entry.box.center
            if (!ViewState.projectStrict(
                    (center.x - camera.x).toFloat(),
                    (entry.box.maxY + 0.15 - camera.y).toFloat(),
                    (center.z - camera.z).toFloat(),
                    screenW,
                    screenH,
                    labelPos,
                )
            ) {
                continue
            }

            val plainDistance = sqrt(entry.distanceSq).roundToInt()
            if (plainDistance != entry.distanceMeters) {
                entry.distanceMeters = plainDistance
                entry.text = entry.label + "  " + plainDistance + "m"
            }
            val text = entry.text
            val halfWidth = (getTextWidth(font, text) / 2 + LABEL_PADDING) * scale
            val cx = labelPos[0]
            val cy = labelPos[1]
            if (labelLayout.tryAddRect(cx - halfWidth, cy - (font.lineHeight + LABEL_PADDING) * scale, cx + halfWidth, cy + scale)) {
                entry.screenX = cx
                entry.screenY = cy
                visibleLabels.add(entry)
            }
        }

        for (i in visibleLabels.indices.reversed()) {
            val entry = visibleLabels[i]
            val text = entry.text
            val textWidth = getTextWidth(font, text)
            val alpha = labelAlpha(entry, maxRangeDistSq)
            val pose = guiGraphicsExtractor.pose()
            pose.pushMatrix()
            pose.translate(entry.screenX, entry.screenY)
            pose.scale(scale, scale)
            // Rounded backing panel behind the label text.
            ShapeRenderer.drawRoundedVerticalGradient(
                guiGraphicsExtractor, -textWidth / 2 - LABEL_PADDING, -font.lineHeight - 2,
                textWidth / 2 + LABEL_PADDING, 1, 3,
                ((alpha * 0.55f).roundToInt() shl 24),
            )
            drawGuiText(guiGraphicsExtractor, font, text, -textWidth / 2, -font.lineHeight, (alpha shl 24) or entry.colorRgb)
            pose.popMatrix()
        }
    }

    /** Alpha for a world-perspective label, fading with distance like the boxes do. */
    private fun labelAlpha(
        entry: StorageEntry,
        radiusSq: Double,
    ): Int = (BoxRenderer.getDistanceFade(entry.distanceSq, radiusSq) * 255).roundToInt().coerceIn(0, 255)

    private fun clearState() {
        entries = emptyList()
        entriesHash = 0L
        gpuBatch.release()
        batchEntries = null
        hiddenIds.clear()
        fadeTracker.clear()
        knownIds.clear()
        lastChunkX = Int.MIN_VALUE
        lastChunkZ = Int.MIN_VALUE
        ticksSinceScan = 0
    }

    /**
     * Counts ticks and rebuilds the target list when the player changed chunk or
     * [SCAN_INTERVAL_TICKS] ticks have passed since the last rebuild.
     */
    private fun pollPlayerChunk() {
        val player = mc.player ?: return
        val cx = player.chunkPosition().x()
        val cz = player.chunkPosition().z()
        ticksSinceScan++

        val moved = cx != lastChunkX || cz != lastChunkZ
        val due = ticksSinceScan >= SCAN_INTERVAL_TICKS
        if (!moved && !due) return

        lastChunkX = cx
        lastChunkZ = cz
        ticksSinceScan = 0
        rebuildEntries()
    }

    private fun rebuildEntries() {
        val level = mc.level ?: return
        val player = mc.player ?: return
        val renderChunks = minOf(mc.options.renderDistance().get(), 12, (range.value shr 4) + 1)
        val centerX = player.chunkPosition().x()
        val centerZ = player.chunkPosition().z()
        val rebuilt = ArrayList<StorageEntry>(64)
        val openedByDim = containersByDimension[level.dimension()]
        val consumedDoubles = LongOpenHashSet()

        for (cx in centerX - renderChunks..centerX + renderChunks) {
            for (cz in centerZ - renderChunks..centerZ + renderChunks) {
                val chunk = level.chunkSource.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
                for ((pos, blockEntity) in chunk.blockEntities) {
                    // Classify which enabled category, if any, this entity belongs to.
                    val base =
                        when {
                            blockEntity is TrappedChestBlockEntity && chestsEnabled.value -> {
                                trappedColor.computeColor()
                            }

                            blockEntity is ChestBlockEntity && chestsEnabled.value -> {
                                chestColor.computeColor()
                            }

                            blockEntity is EnderChestBlockEntity && enderChestsEnabled.value -> {
                                enderColor.computeColor()
                            }

                            blockEntity is BarrelBlockEntity && barrelsEnabled.value -> {
                                barrelColor.computeColor()
                            }

                            blockEntity is ShulkerBoxBlockEntity && shulkersEnabled.value -> {
                                shulkerColor.computeColor()
                            }

                            blockEntity is AbstractFurnaceBlockEntity && furnacesEnabled.value -> {
                                furnaceColor.computeColor()
                            }

                            blockEntity is HopperBlockEntity && hoppersEnabled.value -> {
                                hopperColor.computeColor()
                            }

                            blockEntity is DispenserBlockEntity && dispensersEnabled.value -> {
                                dispenserColor.computeColor()
                            }

                            else -> {
                                continue
                            }
                        }

                    val dyedColorRgb =
                        if (blockEntity is ShulkerBoxBlockEntity) {
                            dyedShulkerColor(level, pos)
                        } else {
                            base.rgb
                        }

                    val state = blockEntity.blockState
                    var box =
                        state
                            .getShape(level, pos)
                            .bounds()
                            .move(pos)
                    var entryId = pos.asLong()

                    // Merge both halves of a double chest into one box, keyed by the lower packed
                    // position. consumedDoubles keeps the partner from adding its own entry later.
                    if (state.block is ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                        val partnerPos = pos.relative(ChestBlock.getConnectedDirection(state))
                        val partnerState = level.getBlockState(partnerPos)
                        if (partnerState.block is ChestBlock) {
                            entryId = minOf(entryId, partnerPos.asLong())
                            if (!consumedDoubles.add(entryId)) continue
                            val partnerBox =
                                partnerState
                                    .getShape(level, partnerPos)
                                    .bounds()
                                    .move(partnerPos)
                            box = box.minmax(partnerBox)
                        }
                    }

                    // "Opened" containers: hide or fade. HIDE skips this one entirely.
                    val opened = openedByDim?.contains(pos.asLong()) == true
                    if (opened && openedMode.value == 2) continue
                    val alpha =
                        base.alpha / 255.0f *
                            if (opened && openedMode.value == 1) {
                                DIM_ALPHA
                            } else {
                                1.0f
                            }

                    val label = if (opened) containerName(blockEntity) + " (opened)" else containerName(blockEntity)
                    rebuilt.add(
                        StorageEntry(
                            box = box,
                            colorRgb = dyedColorRgb,
                            alpha = alpha,
                            label = label,
                            id = entryId,
                        ),
                    )
                }
            }
        }

        // A rebuild replaces every entry object, so compare contents to know whether anything
        // actually changed; the GPU batch keys off the list's identity, and that identity must
        // not move on a poll that found the same containers.
        var hash = rebuilt.size.toLong()
        for (entry in rebuilt) {
            hash = hash * 31 + entry.id
            hash = hash * 31 + (entry.colorRgb.toLong() shl 8) + (entry.alpha * 255).toLong()
        }
        if (hash == entriesHash && rebuilt.size == entries.size) return
        entriesHash = hash
        entries = rebuilt

        knownIds.clear()
        for (entry in rebuilt) knownIds.add(entry.id)
    }

    /**
     * With "Dyed Shulkers" on, a dyed shulker box takes its dye's colour; an undyed one, or any
     * box while the option is off, uses the "Shulker Color".
     */
    private fun dyedShulkerColor(
        level: Level,
        pos: BlockPos,
    ): Int {
        if (!dyedShulkers.value) return shulkerColor.computeColor().rgb
        return (level.getBlockState(pos).block as? ShulkerBoxBlock)?.color?.textureDiffuseColor?.and(0xFFFFFF)
            ?: shulkerColor.computeColor().rgb
    }

    /** Human-readable container label shown on the screen label. */
    private fun containerName(blockEntity: Any): String =
        when (blockEntity) {
            is TrappedChestBlockEntity -> "Trapped Chest"
            is ChestBlockEntity -> "Chest"
            is EnderChestBlockEntity -> "Ender Chest"
            is BarrelBlockEntity -> "Barrel"
            is ShulkerBoxBlockEntity -> "Shulker"
            is AbstractFurnaceBlockEntity -> "Furnace"
            is HopperBlockEntity -> "Hopper"
            is DispenserBlockEntity -> "Dispenser"
            else -> "Storage"
        }
}
