package dev.delicate.module.modules.combat

import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import dev.delicate.event.EventBus
import dev.delicate.event.events.EntityEvent
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.AutoXpModule
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.render.RenderPhase
import dev.delicate.util.TpsTracker
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.anticheat.AntiCheatMonitor
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.anticheat.PacketStateTracker.ActionCategory
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.crystal.ArmorDropper
import dev.delicate.util.combat.crystal.CrystalModule
import dev.delicate.util.combat.crystal.CrystalPlacementFinder
import dev.delicate.util.combat.crystal.CrystalPlacer
import dev.delicate.util.combat.crystal.CrystalPlacer2
import dev.delicate.util.combat.crystal.CrystalPlacer2.PlacementCandidate
import dev.delicate.util.combat.crystal.CrystalRenderer
import dev.delicate.util.combat.crystal.CrystalTargeting
import dev.delicate.util.combat.crystal.CrystalTracker2
import dev.delicate.util.entity.EntityIdTracker
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.HotbarSwitcher.PauseMode
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket
import net.minecraft.network.protocol.game.ServerboundAttackPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3

class AutoCrystal : Module(
    "AutoCrystal",
    "Crystal aura: best-damage placing, instant and sequential breaking, face place, base place",
    ModuleCategory.COMBAT,
    0,
) {
    val crystalSettings = CrystalModule(this)

    var target: LivingEntity? = null
        private set
    private var placement: PlacementCandidate? = null
    var targetDamage = 0f
        private set
    private val placeHistory = CrystalRenderer()

    private val nearbyBlocks = mutableListOf<BlockPos>()
    private val supportBlocks = mutableListOf<BlockPos>()
    private val candidateBlocks = mutableListOf<BlockPos>()
    private val candidateKeys = LongOpenHashSet()
    private val supportKeys = LongOpenHashSet()
    private val renderBlocks = mutableListOf<BlockPos>()

    private val placeTimes = ArrayDeque<Long>()
    private val attackTimes = ArrayDeque<Long>()
    private val attackedCrystals = HashMap<Int, Long>()
    private val explodedCrystals = HashMap<Int, Long>()

    private val targeting = CrystalTargeting(crystalSettings)
    private val placer = CrystalPlacer2(crystalSettings, targeting, supportKeys, candidateKeys, attackedCrystals)
    private val basePlacer = CrystalPlacementFinder(crystalSettings, targeting)
    private var basePlacement: CrystalPlacementFinder.PlacementResult? = null
    private var lastBaseTime = 0L

    private var pendingPos: BlockPos? = null
    private var lastBreakTime = 0L
    private var lastBreakTick = Int.MIN_VALUE
    private var lastPlaceTime = 0L
    private var lastAttackTime = 0L
    private var lastSupportTime = 0L
    private var lastSupportPos: BlockPos? = null
    private var lastSupportTick = 0
    private var lastSwapTime = 0L
    private var lastSlotChangeTime = 0L
    private var lastSlot = -1
    private var lastAttackedId = -1
    private var consecutiveHits = 0
    private var firstHitTime = 0L
    private var attackBlockUntil = 0L
    private var lastCrystalBlock: BlockPos? = null
    private var maxEntityId = -1
    private var savedSlot = -1
    private var swapTick = Int.MIN_VALUE
    private var holdPosition = false

    val placeCount: Int
        get() = placeTimes.size

    override val modeInfo: String? get() {
        val target = target ?: return null
        return "%s, %.1f, %d".format(target.name.string, targetDamage, placeTimes.size)
    }

    override fun onEnable() {
        resetState()
        EventBus.register<MinecraftUpdateEvent>(this, priority = -100) {updateCrystalAura()}
        EventBus.register<EntityEvent>(this) {
            if (!EntityIdTracker.isTracked(it.entity) && it.entity.id > maxEntityId)
                maxEntityId = it.entity.id
            if (it.entity is EndCrystal) onCrystalSpawn(it.entity)
        }
        EventBus.register<PacketReceiveEvent>(this) {
            if (it.packet is ClientboundPlayerCombatKillPacket) crystalSettings.forceSuicide.value = false
        }
        EventBus.register<HudRenderEvent>(this) {
            if (crystalSettings.draw.value && crystalSettings.showDamage.value)
                placeHistory.renderLabels(
                    it,
                    crystalSettings.textScale.value.toFloat(),
                    crystalSettings.textColor.color,
                    crystalSettings.fade.value,
                    crystalSettings.fadeTime.value.toFloat(),
                )
        }
        EventBus.register<WorldRenderEvent>(this) {
            if (it.pipeline != RenderPhase.END_MAIN) return@register
            if (crystalSettings.drawPath.value && crystalSettings.extrapolation.value)
                placeHistory.renderPrediction(
                    it,
                    target,
                    crystalSettings.extraTicks.value,
                    crystalSettings.outline.color,
                    crystalSettings.lineWidth.value.toFloat(),
                )
            if (crystalSettings.draw.value)
                placeHistory.renderPlacements(
                    it,
                    crystalSettings.fill.color,
                    crystalSettings.outline.color,
                    crystalSettings.lineWidth.value.toFloat(),
                    crystalSettings.fade.value,
                    crystalSettings.fadeTime.value.toFloat(),
                )
        }
    }

    override fun onDisable() {
        val player = mc.player
        if (player != null) restoreSlot(player)
        ExplosionCalculator.setBlockedPositions(emptyList())
        resetState()
    }

    private fun resetState() {
        target = null
        placement = null
        targetDamage = 0f
        basePlacement = null
        placeHistory.clearPlacements()
        placeTimes.clear()
        attackTimes.clear()
        attackedCrystals.clear()
        explodedCrystals.clear()
        supportBlocks.clear()
        candidateBlocks.clear()
        candidateKeys.clear()
        supportKeys.clear()
        renderBlocks.clear()
        targeting.reset()
        holdPosition = false
        pendingPos = null
        lastSupportPos = null
        lastBreakTick = Int.MIN_VALUE
        lastAttackedId = -1
        consecutiveHits = 0
        attackBlockUntil = 0L
        swapTick = Int.MIN_VALUE
        lastCrystalBlock = null
    }

    private fun updateCrystalAura() {
        val player = mc.player ?: return
        val level = mc.level ?: return
        val now = System.currentTimeMillis()
        if (player.inventory.selectedSlot != lastSlot) {
            lastSlot = player.inventory.selectedSlot
            lastSlotChangeTime = now
        }
        pruneOldEntries(now)
        pendingPos = null

        if (crystalSettings.forceSuicide.value && crystalSettings.noArmor.value)
            ArmorDropper.dropRedundantArmor(player)

        targeting.refreshTargets(player)
        if (target == null || targeting.isValidTarget(player, target!!))
            target = targeting.candidates.minByOrNull { player.distanceToSqr(it) }

        if (shouldPauseCrystals(player)) {
            placement = null
            resetRotation(player)
            return
        }

        updateSupportBlocks()
        val currentTarget = target
        if (currentTarget == null) {
            placement = null
            targetDamage = 0f
            resetRotation(player)
            return
        }

        targeting.paused = hasNearbyObsidian(level, currentTarget) || placer.hasItemNearBase(level, currentTarget)
        placer.collectBlockers(player, level)
        placement = if (crystalSettings.place.value) placer.findBestCandidate(player, level, placement) else null
        targetDamage = placement?.damage ?: 0f
        placement?.let { target = it.target }

        basePlacement = if (!crystalSettings.cevBreak.value || !crystalSettings.place.value ||
            ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.isMiningActive != true) null
        else basePlacer.findBestPlacement(player, level)?.takeIf { it.damage >= targetDamage }
        basePlacement?.let { target = it.target; targetDamage = it.damage }

        LastAttacker.instance.recordAttacker(target)
        holdPosition = shouldHoldForTotem()
        if (holdPosition) {
            resetRotation(player)
            return
        }

        syncCandidateBlocks()
        val brokeCrystal = crystalSettings.breakCrystals.value && tryBreakBest(player, level, now)
        syncRenderBlocks()
        if (crystalSettings.place.value && (!brokeCrystal || !AntiCheatConfig.instance.isActive)) {
            if (basePlacement == null || !tryBasePlacement(player, level, basePlacement!!, now)) {
                placeCrystal(player, level, now, brokeCrystal)
            }
        }

        if (placement == null && basePlacement == null && !brokeCrystal)
            resetRotation(player)
    }

    private fun resetRotation(player: LocalPlayer) {
        RotationManager.removeTarget(this)
        restoreSlot(player)
    }

    private fun shouldHoldForTotem(): Boolean {
        if (crystalSettings.forceSuicide.value || placement == null) return false
        val anchor = ModuleRegistry.findModuleByClass(AnchorAura::class.java) ?: return false
        return anchor.isEnabled && anchor.minDamage.value > targetDamage
    }

    private fun hasNearbyObsidian(level: Level, entity: LivingEntity): Boolean {
        if (entity == mc.player) return false
        val box = entity.boundingBox
        val searchArea = AABB(
            box.minX - HALF_BLOCK,
            box.center.y,
            box.minZ - HALF_BLOCK,
            box.maxX + HALF_BLOCK,
            box.maxY,
            box.maxZ + HALF_BLOCK
        )
        return level.getEntitiesOfClass(ItemEntity::class.java, searchArea) { isObsidianItem(it) }.isNotEmpty()
    }

    private fun isObsidianItem(entity: ItemEntity): Boolean =
        entity.isAlive && entity.item.`is`(Items.OBSIDIAN) && entity.item.count >= MIN_OBSIDIAN_STACK

    private fun shouldPauseCrystals(player: LocalPlayer): Boolean {
        if (player.isSleeping) return true
        if (crystalSettings.pauseEating.value && player.isUsingItem) return true
        if (crystalSettings.pauseMending.value &&
            ModuleRegistry.findModuleByClass(AutoXpModule::class.java)?.throwing == true) return true
        if (CombatTracker.instance.hasRecentUse()) return true
        if (crystalSettings.pauseMining.value && (mc.gameMode?.isDestroying == true || isBlockedByEntity())) return true
        if (crystalSettings.forceSuicide.value) return false
        return crystalSettings.pauseHealth.value.toFloat() > 0f &&
                player.health + player.absorptionAmount < crystalSettings.pauseHealth.value.toFloat()
    }

    private fun isBlockedByEntity(): Boolean {
        CombatTracker.instance.collectActive(nearbyBlocks)
        if (nearbyBlocks.isEmpty()) return false
        return nearbyBlocks.any { pos ->
            targeting.candidates.none { entity ->
                entity.boundingBox.inflate(1.0).intersects(AABB(pos))
            }
        }
    }

    private fun pruneOldEntries(now: Long) {
        while (placeTimes.isNotEmpty() && now - placeTimes.first() > HISTORY_WINDOW_MS) placeTimes.removeFirst()
        if (attackedCrystals.size > 64) attackedCrystals.entries.removeIf { now - it.value > 2000L }
        if (explodedCrystals.size > 64) explodedCrystals.entries.removeIf { now - it.value > 2000L }
    }

    private fun updateSupportBlocks() {
        if (crystalSettings.mineIgnore.value) {
            CombatTracker.instance.collectProgressAtLeast(SUPPORT_RANGE, supportBlocks)
        } else {
            supportBlocks.clear()
        }
        CombatTracker.instance.collectRecentlyEnded(candidateBlocks)
        targeting.lowHealthMode = supportBlocks.isNotEmpty()
        candidateKeys.clear()
        supportKeys.clear()
        renderBlocks.clear()
        candidateBlocks.forEach { candidateKeys.add(it.asLong()) }
        supportBlocks.forEach { supportKeys.add(it.asLong()) }
        supportKeys.addAll(candidateKeys)
        renderBlocks.addAll(supportBlocks)
        candidateBlocks.forEach { if (it !in supportBlocks) renderBlocks.add(it) }
        syncRenderBlocks()
    }

    private fun syncRenderBlocks() {
        ExplosionCalculator.setBlockedPositions(renderBlocks)
    }

    private fun syncCandidateBlocks() {
        ExplosionCalculator.setBlockedPositions(candidateBlocks)
    }

    private fun getHitVector(player: LocalPlayer, level: Level, crystal: EndCrystal): Vec3? {
        val eyePos = player.eyePosition
        val box = crystal.boundingBox
        for (pos in listOfNotNull(placement?.pos, crystal.blockPosition().below())) {
            val hit = placer.findPlacement(player, level, pos) ?: continue
            val trace = box.clip(eyePos, hit.pos).orElse(null) ?: continue
            if (trace.distanceTo(eyePos) <= player.entityInteractionRange()) return hit.pos
        }
        return box.center
    }

    private class Evaluation(val damage: Float, val selfDamage: Float, val lethal: Boolean)

    private fun now(): Long = System.currentTimeMillis()

    private fun isOnCooldown(player: LocalPlayer, now: Long): Boolean =
        now - lastSlotChangeTime < crystalSettings.swapPenalty.value * TICK_MS ||
                now < attackBlockUntil || (crystalSettings.strictTiming.value && player.tickCount == swapTick)

    private fun isValidCrystal(player: LocalPlayer, crystal: EndCrystal): Boolean {
        if (crystal.isRemoved || !crystal.isAlive) return false
        if (crystal.tickCount < crystalSettings.ticksExisted.value && !targeting.lowHealthMode) return false
        if (AntiCheatConfig.instance.legacyMode && !AntiCheatMonitor.canHit(player, crystal, usingYawTick = false)) return false
        return placer.isCrystalInRange(player, crystal.level(), crystal)
    }

    private fun evaluatePlacement(player: LocalPlayer, pos: Vec3): Evaluation? {
        if (targeting.canKillNearby(pos)) return null
        var best: LivingEntity? = null
        var bestDamage = 0f
        for (entity in targeting.candidates) {
            val box = targeting.getHitbox(entity)
            val damage = targeting.estimateDamage(pos, entity, box)
            if (damage > bestDamage) {
                bestDamage = damage
                best = entity
            }
        }
        if (best == null) return null

        val selfDamage = targeting.getSelfDamage(player, pos, player.boundingBox)
        val lethal = bestDamage >= targeting.getTotalHealth(best)
        if (crystalSettings.balance.value && bestDamage <= selfDamage && !crystalSettings.forceSuicide.value && !lethal) return null
        if (targeting.shouldAttack(player, selfDamage, bestDamage, best, false)) return null
        return Evaluation(bestDamage, selfDamage, lethal)
    }

    private fun tryBreakBest(player: LocalPlayer, level: Level, now: Long): Boolean {
        if (now - lastAttackTime < crystalSettings.hitDelay.value || isOnCooldown(player, now)) return false
        if (crystalSettings.await.value && crystalSettings.instant.value != 0 && !targeting.lowHealthMode &&
            now - lastBreakTime < maxOf(CombatLatencyTracker.estimatedLatency.toLong(), TICK_MS)) return false

        var bestCrystal: EndCrystal? = null
        var bestDamage = -1f
        var recentCrystal: EndCrystal? = null
        val playerPos = if (targeting.lowHealthMode) null else getLastPlacePos()

        for (crystal in level.getEntitiesOfClass(
            EndCrystal::class.java,
            player.boundingBox.inflate(crystalSettings.breakRange.value + 1.0)
        )) {
            if (!isValidCrystal(player, crystal) || isRecentlyPlaced(crystal, now)) continue
            val evaluation = evaluatePlacement(player, crystal.position()) ?: continue
            if (playerPos != null && recentCrystal == null &&
                crystal.boundingBox.intersects(AABB(playerPos.above()).expandTowards(0.0, 1.0, 0.0))) recentCrystal = crystal
            if (evaluation.damage <= bestDamage) continue
            bestDamage = evaluation.damage
            bestCrystal = crystal
        }

        val target = recentCrystal ?: bestCrystal ?: return false
        return tryAttack(player, target, now)
    }

    private fun getLastPlacePos(): BlockPos? {
        return placeHistory.lastPos
    }

    private fun isRecentlyPlaced(crystal: EndCrystal, now: Long): Boolean {
        val attackedAt = attackedCrystals[crystal.id] ?: return false
        return now - attackedAt < CombatLatencyTracker.estimatedLatency.toLong() + TICK_MS
    }

    private fun tryAttack(player: LocalPlayer, crystal: EndCrystal, now: Long): Boolean {
        if (!PacketStateTracker.instance.isSlotAllowed(crystal.id) || isAntiCheatBlocking()) return false

        val elapsed = now - firstHitTime
        val sameCrystal = crystal.id == lastAttackedId && elapsed < RESYNC_WINDOW_MS
        if (sameCrystal && consecutiveHits >= MAX_REPEAT_HITS && crystalSettings.resync.value) {
            attackBlockUntil = now + RESYNC_WINDOW_MS
            consecutiveHits = 0
            return false
        }

        if (crystalSettings.rotate.value && crystalSettings.breakRotate.value) {
            val hitVector = mc.level?.let { getHitVector(player, it, crystal) } ?: crystal.boundingBox.center
            rotateToward(player, hitVector)
            if (AntiCheatConfig.instance.checkNuker && !AttackHelper.attack(player, crystal)) return false
        }

        if (!player.isWithinEntityInteractionRange(crystal, 0.0)) return false
        if (!withWeaknessSwap(player) { AttackHelper.attackEntity(player, crystal) }) return false

        if (sameCrystal) consecutiveHits++
        else {
            consecutiveHits = 1
            firstHitTime = now
        }
        lastAttackedId = crystal.id
        lastAttackTime = now
        attackedCrystals[crystal.id] = now
        CrystalTracker2.markBreakSent(crystal)
        lastCrystalBlock = crystal.blockPosition().below()
        pendingPos = lastCrystalBlock
        sendExtraAttacks(player, crystal, now)
        return true
    }

    private fun isAntiCheatBlocking(): Boolean =
        AntiCheatConfig.instance.isActive && CombatTracker.instance.hasRecentAttack()

    private fun withWeaknessSwap(player: LocalPlayer, action: () -> Boolean): Boolean {
        if (crystalSettings.weakness.value == 0 || !player.hasEffect(MobEffects.WEAKNESS)) return action()
        if (getDamageWith(player, player.mainHandItem) > 0.0) return action()

        val slot = findBestSlot(player)
        if (slot < 0 || HotbarSwitcher.isLockedToOther(slot)) return false

        var ok = false
        if (crystalSettings.weakness.value == 2) HotbarSwitcher.runInSlotSafe(slot) { ok = action() }
        else HotbarSwitcher.runWithSlot(slot) { ok = action() }
        return ok
    }

    private fun findBestSlot(player: LocalPlayer): Int {
        var bestSlot = -1
        var bestDamage = 0.0
        for (slot in 0..8) {
            val stack = player.inventory.getItem(slot)
            val damage = getDamageWith(player, stack)
            if (damage > bestDamage) {
                bestDamage = damage
                bestSlot = slot
            }
        }
        return bestSlot
    }

    private fun getDamageWith(player: LocalPlayer, stack: ItemStack): Double =
        ExplosionCalculator.getAttackDamage(player, stack)

    private fun sendExtraAttacks(player: LocalPlayer, crystal: EndCrystal, now: Long) {
        if (crystalSettings.hitFactor.value <= 1 || AntiCheatConfig.instance.isActive || crystal.id != maxEntityId) return
        val level = mc.level ?: return
        val window = CombatLatencyTracker.estimatedLatency.toLong() + TICK_MS
        while (attackTimes.isNotEmpty() && now - attackTimes.first() > window) attackTimes.removeFirst()
        val count = minOf(crystalSettings.hitFactor.value - 1, attackTimes.size)
        for (i in 1..count) {
            if (!PacketStateTracker.instance.canPerformAction(ActionCategory.ATTACK)) return
            val entityId = crystal.id + i
            val entity = level.getEntity(entityId)
            if (entity != null && entity !is EndCrystal) return
            player.connection.send(ServerboundAttackPacket(entityId))
        }
    }

    private fun onCrystalSpawn(crystal: EndCrystal) {
        val player = mc.player ?: return
        val level = mc.level ?: return
        val now = now()
        explodedCrystals[crystal.id] = now
        attackTimes.removeFirstOrNull()
        placement?.let { if (crystal.position().distanceToSqr(Vec3(it.pos.x + 0.5, it.pos.y + 1.0, it.pos.z + 0.5)) <= MAX_PLACE_DIST_SQ) placeTimes.addLast(now) }
        if (crystalSettings.instant.value == 0 || (targeting.lowHealthMode && crystalSettings.await.value)) return

        if (PacketStateTracker.instance.hasRecentPong())
            onCrystalBreak(crystal)
        else
            PacketStateTracker.instance.scheduleAfterPong { onCrystalBreak(crystal) }
    }

    private fun onCrystalBreak(crystal: EndCrystal) {
        val player = mc.player ?: return
        val level = mc.level ?: return
        val now = now()
        if (crystal.isRemoved || !crystalSettings.breakCrystals.value || target == null ||
            shouldPauseCrystals(player) || holdPosition || isOnCooldown(player, now)) return
        if (crystal.tickCount < crystalSettings.ticksExisted.value && !targeting.lowHealthMode) return
        if (!placer.isCrystalInRange(player, level, crystal)) return

        syncCandidateBlocks()
        val evaluation = evaluatePlacement(player, crystal.position())
        syncRenderBlocks()
        if (evaluation == null || (crystalSettings.instant.value == 2 &&
                    lastCrystalBlock == crystal.blockPosition().below()) || evaluation.damage <= 0f) return
        if (!tryAttack(player, crystal, now)) return
        if (crystalSettings.sequential.value != 0 && crystalSettings.place.value && PacketStateTracker.instance.passesFlagCheck() && canSafelyExplode(player)) {
            lastBreakTick = player.tickCount
            lastBreakTime = now
            placeCrystal(player, level, now, usedBreak = true)
        }
    }

    private fun canSafelyExplode(player: LocalPlayer): Boolean {
        return (crystalSettings.sequential.value != 2 || lastBreakTick != player.tickCount) &&
                (!AntiCheatConfig.instance.isAggressiveOrForced ||
                        isHoldingCrystal(player) || targeting.getTotalHealth(player) >= 8f)
    }

    fun isPendingExplosion(entity: Entity): Boolean {
        if (!isEnabled || !crystalSettings.inhibit.value || entity !is EndCrystal || entity.tickCount >= 10) return false
        if (!attackedCrystals.containsKey(entity.id)) return false
        val exploded = explodedCrystals[entity.id] ?: return false
        return now() - exploded > maxOf(CombatLatencyTracker.estimatedLatency.toLong(), TICK_MS)
    }

    private fun isHoldingCrystal(player: LocalPlayer): Boolean =
        player.offhandItem.`is`(Items.END_CRYSTAL) || player.mainHandItem.`is`(Items.END_CRYSTAL)

    private fun placeCrystal(player: LocalPlayer, level: Level, now: Long, usedBreak: Boolean = false) {
        if (now - lastPlaceTime < crystalSettings.placeDelay.value || isOnCooldown(player, now) ||
            !PacketStateTracker.instance.passesFlagCheck() || isAntiCheatBlocking()) return
        var candidate = getPlacement(player, level, usedBreak) ?: return
        val pos = candidate.pos
        if (pendingPos != null && pendingPos != pos && crystalSettings.sequential.value == 0) return
        if ((crystalSettings.damageSync.value || targeting.paused || targeting.isArrowThreatened(candidate.target)) &&
            candidate.damage < crystalSettings.minPlaceDamage.value && candidate.damage < MIN_PLACE_DAMAGE && now - lastPlaceTime < getPlaceDelay()) return
        candidate = placer.evaluate(player, level, pos, candidate.kind == CrystalPlacer2.PlacementKind.OBSIDIAN, true) ?: return
        if (candidate.kind != CrystalPlacer2.PlacementKind.OBSIDIAN && CrystalPlacer.isObsidianOrBedrock(level, pos.x, pos.y, pos.z)) {
            if (!level.getBlockState(pos.above()).isAir && pos.above().asLong() !in candidateKeys) {
                if (CrystalPlacer.isFireAt(level, pos.above()) && !CombatTracker.instance.hasFreshBreak() &&
                    mc.gameMode?.isDestroying != true && player.isWithinBlockInteractionRange(pos.above(), 0.0) &&
                    PacketStateTracker.instance.canPerformAction(ActionCategory.ACTION)) {
                    mc.gameMode?.startDestroyBlock(pos.above(), Direction.UP)
                    AttackHelper.swingAndPunch(player)
                }
                return
            }
            if (placer.hasCrystalNear(level, pos)) return
            if (crystalSettings.placeLimit.value && !placer.isPlacementAreaClear(level, player, pos)) return
            val hit = placer.findPlacement(player, level, pos)
                ?: CrystalPlacer.nearestFacePlacement(player.eyePosition, pos)
            if (crystalSettings.rotate.value && crystalSettings.placeRotate.value) {
                if (!usedBreak) rotateToward(player, hit.pos)
                if (AntiCheatConfig.instance.checkFlight && !AttackHelper.isAabbInRotatedReach(player, AABB(pos), player.blockInteractionRange()))
                    return
            }
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) return
            if (!PacketStateTracker.instance.canPerformAction(ActionCategory.INTERACT)) return
            val result = tryUseCrystal(player, now) {
                useCrystalOn(player, it, BlockHitResult(hit.pos, hit.face, pos, false))
            }
            if (result == true) {
                lastPlaceTime = now
                placeTimes.addLast(now)
                attackTimes.addLast(now)
                placeHistory.addPlacement(pos, now, targetDamage)
            }
            return
        }
        if (crystalSettings.basePlace.value) placeObsidianSupport(player, level, pos, now)
    }

    private fun getPlacement(player: LocalPlayer, level: Level, usedBreak: Boolean): PlacementCandidate? {
        val candidate = placement ?: return null
        val pending = pendingPos ?: return candidate
        if (!usedBreak || pending == candidate.pos || !crystalSettings.rotate.value || !crystalSettings.placeRotate.value || !AntiCheatConfig.instance.checkFlight) return candidate
        if (AttackHelper.isAabbInRotatedReach(player, AABB(candidate.pos), player.blockInteractionRange())) return candidate
        if (!placer.canPlace(level, pending, zoneHasBase = false)) return null
        return placer.evaluate(player, level, pending, false)
    }

    private fun placeObsidianSupport(player: LocalPlayer, level: Level, pos: BlockPos, now: Long) {
        if (now - lastSupportTime < SUPPORT_COOLDOWN_MS) return
        val autoCity = ModuleRegistry.findModuleByClass(AutoCity::class.java)
        if (autoCity?.terrainActive() == true) {
            if (CombatTracker.instance.hasRecentPositions()) return
            val allowed = pos == lastSupportPos && player.tickCount - lastSupportTick <= 1
            lastSupportPos = pos.immutable()
            lastSupportTick = player.tickCount
            if (!allowed) return
        }

        val slot = HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN)
        if (slot < 0) return
        val placement = BlockPlacer.findPlacement(level, player, pos)
            ?: (if (crystalSettings.air.value) BlockPlacer.findPlacementWithMode(level, player, pos, BlockPlacer.chooseMode()) else null)
            ?: return
        lastSupportTime = now
        BlockPlacer.place(
            module = this,
            placement = placement,
            hand = InteractionHand.MAIN_HAND,
            rotationMode = RotationMode.STRICT,
            rotationTicks = 21,
            switchSlot = slot,
            silentSwitch = (crystalSettings.autoSwap.value == 2),
            instantSwap = usesInstantSwap(),
        )
    }

    private fun usesInstantSwap(): Boolean = crystalSettings.autoSwap.value != 1

    private fun tryBasePlacement(
        player: LocalPlayer,
        level: Level,
        result: CrystalPlacementFinder.PlacementResult,
        now: Long
    ): Boolean {
        val pos = result.pos
        if (pos.asLong() in candidateKeys) return false
        if (!CrystalPlacer.isObsidianOrBedrock(level, pos.x, pos.y, pos.z)) {
            if (placer.hasCrystalNear(level, pos) && now - lastBaseTime < 1000L) return true
            return placeBaseObsidian(player, level, result, now)
        }
        if (placer.hasCrystalNear(level, pos)) {
            ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)
                ?.tryAddTarget(pos)
            return false
        }
        if (now - lastPlaceTime < crystalSettings.placeDelay.value || isOnCooldown(player, now)) return false
        if (now - lastBaseTime < CombatLatencyTracker.estimatedLatency + BASE_PLACE_GAP_MS) return true
        return tryBaseCrystal(player, level, result, now)
    }

    private fun placeBaseObsidian(
        player: LocalPlayer,
        level: Level,
        result: CrystalPlacementFinder.PlacementResult,
        now: Long
    ): Boolean {
        if (now - lastSupportTime < BASE_PLACE_DELAY_MS) return false
        val slot = HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN)
        if (slot < 0) return false
        val directPlacement = BlockPlacer.findPlacement(level, player, result.pos)
            ?: (if (crystalSettings.air.value) BlockPlacer.findPlacementWithMode(level, player, result.pos, BlockPlacer.chooseMode()) else null)
        val placement = directPlacement
            ?: findSupportPlacement(level, player, result.pos)
            ?: return false
        lastSupportTime = now
        BlockPlacer.place(
            module = this,
            placement = placement,
            hand = InteractionHand.MAIN_HAND,
            rotationMode = RotationMode.STRICT,
            rotationTicks = 21,
            switchSlot = slot,
            onPlaced = directPlacement?.let {
                {
                    mc.level?.let { liveLevel ->
                        tryBaseCrystal(player, liveLevel, result, System.currentTimeMillis())
                    }
                }
            },
            silentSwitch = (crystalSettings.autoSwap.value == 2),
            instantSwap = usesInstantSwap(),
        )
        return true
    }

    private fun findSupportPlacement(level: Level, player: LocalPlayer, pos: BlockPos): PlacementHit? {
        val sides = Direction.Plane.HORIZONTAL
            .filter { !AntiCheatConfig.instance.isModeActive() || BlockPlacer.isPlayerOnSide(level, player, pos.relative(it), it.opposite) }
            .map { pos.relative(it) }
            .sortedWith(DistanceComparator(player))
        for (side in sides) BlockPlacer.findPlacement(level, player, side)?.let { return it }
        for (side in sides) BlockPlacer.findPlacement(level, player, side.below())?.let { return it }
        return null
    }

    private fun tryBaseCrystal(
        player: LocalPlayer,
        level: Level,
        result: CrystalPlacementFinder.PlacementResult,
        now: Long
    ): Boolean {
        val pos = result.pos
        if (!CrystalPlacer.isObsidianOrBedrock(level, pos.x, pos.y, pos.z) || placer.hasCrystalNear(level, pos)) return false
        if (crystalSettings.placeLimit.value && !placer.isPlacementAreaClear(level, player, pos)) return false
        val hit = placer.findPlacement(player, level, pos) ?: return false
        if (crystalSettings.rotate.value && crystalSettings.placeRotate.value) {
            rotateToward(player, hit.pos)
            if (AntiCheatConfig.instance.checkFlight && !AttackHelper.isAabbInRotatedReach(player, AABB(pos), player.blockInteractionRange())) return false
        }
        if (!player.isWithinBlockInteractionRange(pos, 0.0) || !PacketStateTracker.instance.canPerformAction(ActionCategory.INTERACT)) return false
        val used = tryUseCrystal(player, now) { useCrystalOn(player, it, BlockHitResult(hit.pos, hit.face, pos, false)) }
        if (used != null) {
            if (used) {
                lastPlaceTime = now
                placeTimes.addLast(now)
                attackTimes.addLast(now)
                lastBaseTime = now
                placeHistory.addPlacement(pos, now, result.damage)
            }
        } else return false
        return used
    }

    private fun rotateToward(player: LocalPlayer, target: Vec3) {
        val angle = RotationMath.getAngleTo(Vec3(player.x, player.eyeY, player.z), target)
        RotationManager.updateTarget(this, angle.first, angle.second, 20, instant = true)
    }

    private fun useCrystalOn(player: LocalPlayer, hand: InteractionHand, hit: BlockHitResult) {
        mc.gameMode?.useItemOn(player, hand, hit)
        AttackHelper.swingHand(player, hand)
    }

    private fun tryUseCrystal(player: LocalPlayer, now: Long, action: (InteractionHand) -> Unit): Boolean? {
        if (!PacketStateTracker.instance.passesFlagCheck() || isAntiCheatBlocking()) return null
        if (player.offhandItem.`is`(Items.END_CRYSTAL)) {
            action(InteractionHand.OFF_HAND)
            return true
        }
        if (player.mainHandItem.`is`(Items.END_CRYSTAL)) {
            action(InteractionHand.MAIN_HAND)
            return true
        }
        if (crystalSettings.autoSwap.value == 0) return null
        if (crystalSettings.autoSwap.value == 2 && crystalSettings.silent.value == 1)
            trySwapToCrystal(player, action)?.let { return it }

        val slot = HotbarSwitcher.findHotbarSlot(Items.END_CRYSTAL)
        if (slot < 0 || HotbarSwitcher.isLockedToOther(slot)) return null
        if (crystalSettings.autoSwap.value == 2) {
            var ok = false
            HotbarSwitcher.runInSlotSafe(slot) {
                action(InteractionHand.MAIN_HAND)
                ok = true
            }
            if (crystalSettings.strictTiming.value) swapTick = player.tickCount + 1
            return ok
        }
        if (now - lastSwapTime < crystalSettings.swapDelay.value * TICK_MS) return false
        val prev = player.inventory.selectedSlot
        if (!HotbarSwitcher.selectSlot(slot)) return false
        if (savedSlot < 0 && prev != slot) savedSlot = prev
        lastSwapTime = now
        if (crystalSettings.strictTiming.value) swapTick = player.tickCount + 1
        action(InteractionHand.MAIN_HAND)
        return true
    }

    private fun trySwapToCrystal(player: LocalPlayer, action: (InteractionHand) -> Unit): Boolean? {
        val source = HotbarSwitcher.findInventorySlot(Items.END_CRYSTAL) ?: return null
        if (player.containerMenu != player.inventoryMenu || !player.containerMenu.carried.isEmpty) return null
        if (!HotbarSwitcher.canAct(player, PauseMode.fromLabel(crystalSettings.moving.selected))) return null
        val gameMode = mc.gameMode ?: return null
        val containerId = player.inventoryMenu.containerId
        val selected = player.inventory.selectedSlot
        gameMode.handleContainerInput(containerId, source, selected, ContainerInput.SWAP, player)
        action(InteractionHand.MAIN_HAND)
        gameMode.handleContainerInput(containerId, source, selected, ContainerInput.SWAP, player)
        if (crystalSettings.strictTiming.value) swapTick = player.tickCount + 1
        return true
    }

    private fun getPlaceDelay(): Long =
        (10000f / if (TpsTracker.hasTpsSamples()) TpsTracker.getTps().coerceIn(1f, 20f) else 20f).toLong()

    private fun restoreSlot(player: LocalPlayer) {
        if (savedSlot !in 0..8) return
        if (crystalSettings.swapBack.value && crystalSettings.autoSwap.value == 1 && player.mainHandItem.`is`(Items.END_CRYSTAL)) {
            if (HotbarSwitcher.selectSlot(savedSlot)) savedSlot = -1
            return
        }
        savedSlot = -1
    }

    /** Whether AutoCrystal, while on, refuses [entity]: the check that drops a target it holds. */
    fun isTargetBlocked(entity: LivingEntity): Boolean =
        isEnabled && targeting.isValidTarget(mc.player ?: return false, entity)

    fun canBasePlace(entity: LivingEntity): Boolean {
        if (!isEnabled || holdPosition || !crystalSettings.cevBreak.value || !crystalSettings.place.value) return false
        if (entity !in targeting.candidates) return false
        if (ModuleRegistry.findModuleByClass(SpeedMineModule::class.java)?.isMiningActive != true) return false
        return basePlacer.isPlaceable(mc.level ?: return false, entity)
    }

    private companion object {
        // Tick length in milliseconds.
        const val TICK_MS = 50L
        const val SUPPORT_RANGE = 0.8f
        const val MIN_PLACE_DAMAGE = 5f
        const val ATTACK_COOLDOWN_MS = 500L
        const val MAX_SELF_DAMAGE = 8f
        const val MIN_OBSIDIAN_STACK = 8
        const val HALF_BLOCK = 0.5
        const val MAX_CRYSTAL_AGE = 10
        const val PLACE_SPACING_MS = 50L
        const val TICK_STEP_MS = 50L
        const val MAX_REPEAT_HITS = 5
        const val REPEAT_WINDOW_MS = 500L
        const val RESYNC_WINDOW_MS = 500L
        const val SUPPORT_COOLDOWN_MS = 400L
        const val BASE_PLACE_DELAY_MS = 150L
        const val BASE_PLACE_GAP_MS = 150L
        const val HISTORY_WINDOW_MS = 1000L
        const val MAX_PLACE_DIST_SQ = 4.0

        const val unitScale = 1.0
        const val zeroTicks = 0
    }
}
