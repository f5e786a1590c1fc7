package dev.delicate.module.modules.combat

import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.util.combat.CombatCoordinator
import dev.delicate.util.combat.DamageManager
import dev.delicate.util.combat.crystal.CrystalConfig
import dev.delicate.util.combat.crystal.CrystalGeometry
import dev.delicate.util.player.BlockBreaker
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Chooses which block around a target to mine so that a crystal can reach it.
 *
 * Burrow and fish blocks come first, then the surround sides, head blocks,
 * corners and finally terrain under the target's surroundings.
 */
class CityPicker(
    private val range: FloatSetting,
    private val burrow: BooleanSetting,
    private val head: BooleanSetting,
    private val safe: BooleanSetting,
    private val fish: BooleanSetting,
    private val corners: BooleanSetting,
    private val terrain: BooleanSetting,
    private val assistant: BooleanSetting,
) {
    // Reach and self-damage limits for the crystal checks.
    private val config = CrystalConfig()

    /**
     * Scratch values reused on every call, indexed like SIDES or CORNER_X and CORNER_Z; -1 marks a
     * cell that is not a candidate.
     */
    private val sideValues = FloatArray(4)
    private val headValues = FloatArray(4)
    private val cornerValues = FloatArray(4)

    fun select(player: LocalPlayer, world: Level, target: Player): CityPick? {
        val base = BlockPos.containing(target.x, target.y, target.z)

        if (burrow.value) {
            val feet = burrowBlock(player, world, target)
            if (feet != null) return CityPick(feet, false)
        }
        if (fish.value) {
            val under = fishBlock(player, world, target)
            // Flagged as any-block because the block below need not be blast-proof, so stillValid
            // checks only breakability for it.
            if (under != null) return CityPick(under, true)
        }

        // An open side already gives a crystal lane; only corners are worth
        // mining then.
        if (SIDES.any { openSide(world, base.relative(it)) }) {
            return if (corners.value) {
                selectCorner(player, world, target, base)?.let { CityPick(it, false) }
            } else null
        }

        // A side block is taken right away only when it promises damage.
        val feet = selectFeet(player, world, target, base)
        // A side block with no promised damage is not returned yet, so head and terrain picks get
        // a chance first; it comes back only as the fallback at the end.
        if (feet != null && sideValues.max() > 0f) {
            return CityPick(feet, false)
        }
        if (head.value) {
            // An open face at head height already exposes the target.
            if (SIDES.any { openFace(world, base.relative(it).above()) }) return null
            val top = selectHead(player, world, target, base)
            if (top != null) return CityPick(top, false)
        }
        if (terrain.value) {
            val ground = selectTerrain(player, world, target, base)
            if (ground != null) return CityPick(ground, true)
        }
        // Last resort: a mineable side block even when it promises no damage.
        return feet?.let { CityPick(it, false) }
    }

    /** Whether a held pick is still worth the player's time this tick. */
    fun stillValid(player: LocalPlayer, world: Level, pick: CityPick): Boolean {
        // Any-block picks only need to stay breakable; city picks must still
        // be city blocks.
        if (!pick.anyBlock) {
            // City picks must still pass every city check, including blast resistance.
            return isCitiable(player, world, pick.pos)
        }
        val state = world.getBlockState(pick.pos)
        return BlockBreaker.isBreakable(state, world, pick.pos) &&
            inReach(player, pick.pos) &&
            !isOwn(pick.pos, player)
    }

    /** A citiable block that, with assistant on, nobody else is already digging. */
    private fun candidate(player: LocalPlayer, world: Level, pos: BlockPos): Boolean =
        isCitiable(player, world, pos) &&
            (!assistant.value || !(CombatCoordinator.theirDigProgress(pos) > 0f))

    fun isCitiable(player: LocalPlayer, world: Level, pos: BlockPos): Boolean {
        val state = world.getBlockState(pos)
        return isCityBlock(state) &&
            inReach(player, pos) &&
            !isOwn(pos, player)
    }

    fun inRing(target: Player, pos: BlockPos): Boolean {
        val base = BlockPos.containing(target.x, target.y, target.z)
        if (pos == base) return true
        // The ring is the target's cell, the four sides and the four cells above them; corners
        // count only with the corners setting on.
        if (SIDES.any { pos == base.relative(it) || pos == base.relative(it).above() }) return true
        return corners.value &&
            pos.y == base.y &&
            abs(pos.x - base.x) == 1 &&
            abs(pos.z - base.z) == 1
    }

    /**
     * Must pass both the game's own interaction range and the setting, with the eye-to-centre
     * distance squared against range squared; a range of 5 allows up to 25.
     */
    private fun inReach(player: LocalPlayer, pos: BlockPos): Boolean =
        player.isWithinBlockInteractionRange(pos, 0.0) &&
            pos.distToCenterSqr(player.x, player.eyeY, player.z) <= range.value * range.value

    /**
     * True, with safe on, for a block of the player's own surround: blocks
     * in the player's footprint from below the feet up to the top of the
     * body, and blocks face-adjacent to the footprint between those rows.
     */
    private fun isOwn(pos: BlockPos, player: LocalPlayer): Boolean {
        if (!safe.value) return false
        // The small lift keeps a y a hair below a block boundary in the upper cell.
        val feetY = BlockPos.containing(player.x, player.y + FOOT_INSET, player.z).y
        // Example: a height of 1.8 gives ceil(1.75) = 2, so the rows run from feetY - 1 to feetY +
        // 2.
        val topY = feetY + ceil(player.bbHeight - FOOT_INSET).toInt()
        if (pos.y !in (feetY - 1)..topY) return false

        // Use the player's real footprint, not the centre block.
        val horizontal = player.boundingBox.deflate(FOOT_INSET, 0.0, FOOT_INSET)
        val minX = Mth.floor(horizontal.minX)
        val maxX = Mth.floor(horizontal.maxX)
        val minZ = Mth.floor(horizontal.minZ)
        val maxZ = Mth.floor(horizontal.maxZ)
        val inX = pos.x in minX..maxX
        val inZ = pos.z in minZ..maxZ

        // The floor and top rows count only inside the footprint; the rows
        // between also count their face-adjacent shell.
        if (inX && inZ) return true
        // Only the rows strictly between floor and top reach past the footprint.
        if (pos.y == feetY - 1 || pos.y == topY) return false
        return (inX && (pos.z == minZ - 1 || pos.z == maxZ + 1)) ||
            (inZ && (pos.x == minX - 1 || pos.x == maxX + 1))
    }

    private fun burrowBlock(player: LocalPlayer, world: Level, target: Player): BlockPos? {
        val body = target.boundingBox.deflate(BURROW_INSET, 0.0, BURROW_INSET)
        val y = BlockPos.containing(target.x, target.y + BURROW_INSET, target.z).y
        // These two corners span every cell the shrunk footprint overlaps at feet height; a target
        // straddling an x boundary gives two cells.
        val minY = BlockPos.containing(body.minX, y.toDouble(), body.minZ)
        val maxY = BlockPos.containing(body.maxX, y.toDouble(), body.maxZ)

        var chosen: BlockPos? = null
        var distance = Double.MAX_VALUE
        // betweenClosed hands back one reused mutable position, which is why the kept cell is
        // copied.
        for (pos in BlockPos.betweenClosed(minY, maxY)) {
            if (!candidate(player, world, pos)) continue

            val score = pos.distToCenterSqr(player.x, player.eyeY, player.z)
            // Strict comparison keeps the first of equally distant cells.
            if (score >= distance) continue
            distance = score
            chosen = pos.immutable()
        }
        return chosen
    }

    private fun fishBlock(player: LocalPlayer, world: Level, target: Player): BlockPos? {
        val body = target.boundingBox.deflate(FOOT_INSET, 0.0, FOOT_INSET)
        // Only when the shrunk footprint sits in a single column; a target straddling two cells is
        // skipped.
        if (Mth.floor(body.minX) != Mth.floor(body.maxX) ||
            Mth.floor(body.minZ) != Mth.floor(body.maxZ)) {
            return null
        }

        // Only an unbreakable block in the target's cell makes the one
        // below worth mining.
        val head = BlockPos.containing(target.x, target.y + FOOT_INSET, target.z)
        val obstruction = world.getBlockState(head)
        // A negative destroy speed means the block cannot be broken, so this goes on only when the
        // target's cell holds a solid block that cannot be mined.
        if (obstruction.isAir ||
            obstruction.getCollisionShape(world, head).isEmpty ||
            obstruction.getDestroySpeed(world, head) >= 0f) return null

        val pos = head.below()
        val state = world.getBlockState(pos)
        return pos.takeIf {
            BlockBreaker.isBreakable(state, world, it) &&
                inReach(player, it) &&
                !isOwn(it, player)
        }
    }

    private fun selectFeet(player: LocalPlayer, world: Level, target: Player, base: BlockPos): BlockPos? {
        for (i in SIDES.indices) {
            val pos = base.relative(SIDES[i])
            sideValues[i] = if (candidate(player, world, pos)) cityValue(player, world, target, pos) else -1f
        }
        // The floor of 0 lets a side block valued at zero still be chosen, so feet can be non-null
        // even when no crystal there would do damage; only the -1 of a non-candidate is excluded.
        return best(player, sideValues, 0f) { base.relative(SIDES[it]) }
    }

    private fun selectHead(player: LocalPlayer, world: Level, target: Player, base: BlockPos): BlockPos? {
        for (i in SIDES.indices) {
            val pos = base.relative(SIDES[i]).above()
            headValues[i] = if (candidate(player, world, pos)) cityValue(player, world, target, pos) else -1f
        }
        return best(player, headValues, VALUE_FLOOR) { base.relative(SIDES[it]).above() }
    }

    /**
     * A corner is only worth mining next to an open side, and not at all
     * when a corner is already open.
     */
    private fun selectCorner(player: LocalPlayer, world: Level, target: Player, base: BlockPos): BlockPos? {
        for (i in CORNER_X.indices) {
            val pos = base.offset(CORNER_X[i], 0, CORNER_Z[i])
            // An open corner already gives a lane, so no corner is mined.
            if (openSide(world, pos)) return null
            // A corner counts only when a side between it and the target is open.
            val block = openSide(world, base.offset(CORNER_X[i], 0, 0)) ||
                openSide(world, base.offset(0, 0, CORNER_Z[i]))
            cornerValues[i] =
                if (block && candidate(player, world, pos)) cityValue(player, world, target, pos)
                else -1f
        }
        return best(player, cornerValues, VALUE_FLOOR) { base.offset(CORNER_X[it], 0, CORNER_Z[it]) }
    }

    /**
     * Mines a block one below the target's level to make a crystal base,
     * when Auto Crystal places on bases and no ready base already does
     * enough damage.
     */
    private fun selectTerrain(player: LocalPlayer, world: Level, target: Player, base: BlockPos): BlockPos? {
        val cr = ModuleManager.getModule(AutoCrystal::class.java) ?: return null
        if (!cr.enabled || !cr.cfg.basePlace.value) return null

        val auto = cr.cfg.minPlaceDamage.value.toFloat()
        val legacy = cr.cfg.legacyPlace.value

        var chosen: BlockPos? = null
        // A mined base must beat both the place threshold and VALUE_FLOOR; with a threshold of 4
        // the first pick needs more than 4.
        var value = maxOf(auto, VALUE_FLOOR)
        for (dx in -TERRAIN_REACH..TERRAIN_REACH) for (dz in -TERRAIN_REACH..TERRAIN_REACH) {
            // The cursor is shared and mutable, so a chosen cell is copied with immutable() before
            // it is kept.
            val pos = cursor.set(base.x + dx, base.y - 1, base.z + dz)
            if (!roomAbove(world, pos, legacy)) continue

            val state = world.getBlockState(pos)
            val acceptable =
                state.canBeReplaced() || CrystalGeometry.isBaseBlock(world, pos.x, pos.y, pos.z)
            if (!acceptable &&
                (!BlockBreaker.isBreakable(state, world, pos) ||
                    !inReach(player, pos) ||
                    isOwn(pos, player))) continue

            val score = floorValue(player, target, pos)
            // A ready base that already clears the damage threshold needs
            // no mining.
            if (acceptable && score >= auto) return null
            // A ready base is never chosen, since it needs no mining.
            if (acceptable || score <= value) continue
            value = score
            chosen = pos.immutable()
        }
        return chosen
    }

    /**
     * Air above the cell (two blocks with legacy placement) and no living
     * entity other than crystals in the placement box.
     */
    private fun roomAbove(world: Level, pos: BlockPos, legacy: Boolean): Boolean {
        if (!world.isEmptyBlock(pos.above())) return false
        if (legacy && !world.isEmptyBlock(pos.above(2))) return false
        val box = CrystalGeometry.placementBox(pos.x, pos.y, pos.z)
        // Dead entities and crystals do not block a placement.
        return world.getEntitiesOfClass(Entity::class.java, box) { e ->
            e.isAlive && e !is EndCrystal
        }.isEmpty()
    }

    /**
     * Damage to the target from a crystal placed on this cell; zero when it
     * cannot be reached or would hurt the player too much.
     */
    private fun floorValue(player: LocalPlayer, target: LivingEntity, pos: BlockPos): Float {
        if (!CrystalGeometry.canReachBase(player, pos.x, pos.y, pos.z, config)) return 0f
        if (!CrystalGeometry.canReachFutureCrystal(player, pos.x, pos.y, pos.z, config)) return 0f

        // Here the base stays, so the crystal sits one block up, on top of it.
        val placement = Vec3(pos.x + 0.5, pos.y + 1.0, pos.z + 0.5)
        if (DamageManager.crystalDamageAt(
                placement, player, player.boundingBox) > config.maxSelfDamage) return 0f
        return DamageManager.crystalDamageAt(placement, target, target.boundingBox)
    }

    /**
     * Damage to the target from a crystal in this cell once the block is
     * gone; zero when no crystal can go there or it would hurt the player
     * too much.
     */
    private fun cityValue(player: LocalPlayer, world: Level, target: LivingEntity, pos: BlockPos): Float {
        val base = pos.below()
        if (!CrystalGeometry.isBaseBlock(world, base.x, base.y, base.z)) return 0f
        // A crystal whose placement box would overlap the player cannot be placed.
        if (player.boundingBox.intersects(CrystalGeometry.placementBox(base.x, base.y, base.z))) return 0f
        if (!CrystalGeometry.canReachBase(player, base.x, base.y, base.z, config)) return 0f
        if (!CrystalGeometry.canReachFutureCrystal(player, base.x, base.y, base.z, config)) return 0f

        // The crystal stands in the mined cell itself, and the damage is worked out as if the
        // block at pos were already gone.
        val placement = Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        if (DamageManager.crystalDamageWithout(placement, player, player.boundingBox, pos) >
            config.maxSelfDamage) return 0f

        return DamageManager.crystalDamageWithout(placement, target, target.boundingBox, pos)
    }

    /** Nearest cell among those valued within [VALUE_TIE] of the best. */
    private inline fun best(
        player: LocalPlayer,
        value: FloatArray,
        floor: Float,
        block: (Int) -> BlockPos,
    ): BlockPos? {
        val maximum = value.max()
        // Also null when every cell is -1 or all fall short of the floor.
        if (maximum < floor) return null
        var chosen: BlockPos? = null
        var distance = Double.MAX_VALUE
        for (i in value.indices) {
            // Example: values 3.2, 2.9, 1.0 and -1 give a maximum of 3.2, so only the first two,
            // at least 2.7, are compared by distance.
            if (value[i] >= floor && value[i] >= maximum - VALUE_TIE) {
                val pos = block(i)
                val score = pos.distToCenterSqr(player.x, player.eyeY, player.z)
                if (score < distance) {
                    chosen = pos
                    distance = score
                }
            }
        }
        return chosen
    }

    /** Air over obsidian or bedrock. */
    private fun openFace(world: Level, pos: BlockPos): Boolean {
        if (!world.isEmptyBlock(pos)) return false
        val state = world.getBlockState(pos.below())
        return state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.BEDROCK)
    }

    private fun openSide(world: Level, pos: BlockPos): Boolean {
        if (!world.isEmptyBlock(pos)) return false

        // Legacy placement needs a second block of air above the cell.
        val legacy = ModuleManager.getModule(AutoCrystal::class.java)
            ?.cfg?.legacyPlace?.value == true
        if (legacy && !world.isEmptyBlock(pos.above())) return false

        val state = world.getBlockState(pos.below())
        return state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.BEDROCK)
    }

    private val cursor = BlockPos.MutableBlockPos()

    companion object {
        val SIDES = arrayOf(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)
        private val CORNER_X = intArrayOf(1, 1, -1, -1)
        private val CORNER_Z = intArrayOf(1, -1, 1, -1)

        // Shrinks the target's box so that touching a block edge does not
        // count as standing in it.
        private const val BURROW_INSET = 0.05

        // Shrinks the player's box the same way and lifts the feet check
        // just above the floor.
        private const val FOOT_INSET = 0.05

        /** Values within this of the best are tied; the nearest cell wins. */
        private const val VALUE_TIE = 0.5f

        /** Least value a head, corner or terrain pick must reach. */
        private const val VALUE_FLOOR = 0.01f

        /** Horizontal radius of the terrain search. */
        private const val TERRAIN_REACH = 2

        private const val BLAST_PROOF = 600f

        /**
         * Blast-proof blocks that can still be broken, so not bedrock,
         * cobwebs or anvils.
         */
        fun isCityBlock(state: BlockState): Boolean =
            !state.isAir &&
                !state.`is`(Blocks.COBWEB) &&
                !state.`is`(BlockTags.ANVIL) &&
                state.block.explosionResistance >= BLAST_PROOF &&
                state.block.defaultDestroyTime() >= 0f
    }
}
