package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.EntityEvent
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.combat.CrystalDamageCalculator
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.player.DeathReporter
import dev.delicate.util.player.OffhandTotemSwapper
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.tags.ItemTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.HitResult

/**
 * Decides what the offhand holds: the main mode's item, a totem when one
 * step could end it, a gapple when you reach to eat with a weapon in hand.
 *
 * The swapping itself is [OffhandTotemSwapper]'s; this module only picks
 * the items and their priority.
 */
class OffhandModule : Module(
    name = "Offhand",
    description = "Crystals in the offhand, a totem locked in near death, a gapple when you eat holding a sword",
    category = ModuleCategory.PLAYER,
    0,
) {
    val mainMode = enumSetting(
        "Main",
        listOf(CRYSTAL, TOTEM, GAPPLE, SHIELD),
        0,
        description =
            "What the offhand holds whenever nothing below needs it. Crystal keeps your main " +
                "hand free for a sword",
    )

    val totemHealth = floatSetting(
        name = "Totem Health",
        description =
            "At or under this much health, absorption included, a totem goes in and stays in: " +
                "nothing swaps it out, not even a gapple. It comes out once you are a heart above this",
        default = 6f,
        min = 1f,
        max = 20f,
    )

    @Suppress("unused") val lethal = boolSetting(
        name = "Lethal",
        description = "Also lock a totem in while one crystal could take the rest of your health",
        default = true,
    )

    @Suppress("unused") val fallDistance = floatSetting(
        name = "Fall Distance",
        description = "Falling further than this locks a totem in",
        default = 10f,
        min = 1f,
        max = 50f,
    )

    private val elytra = boolSetting(
        name = "Elytra",
        description =
            "Lock a totem in while you wear an elytra: with no chestplate on, a crystal hits far harder",
        default = true,
    )

    val swordGap = boolSetting(
        name = "Sword Gap",
        description =
            "Holding right click with a sword puts a gapple in the offhand, unless a totem is locked in",
        default = true,
    )

    @Suppress("unused") val anyWeapon = boolSetting(
        name = "Any Weapon",
        description =
            "Sword Gap works with an axe or a mace in hand too. Not a trident or spear: right click uses those",
        default = true,
    ).visibleIf { swordGap.value }

    @Suppress("unused") val tools = boolSetting(
        name = "Tools",
        description =
            "Sword Gap works with a pickaxe, or a totem, in hand too: neither does anything on right click",
        default = false,
    ).visibleIf { swordGap.value }

    @Suppress("unused") private val crystals = boolSetting(
        name = "Crystals",
        description =
            "Sword Gap works with crystals in hand too, while you aim at no block they could go on",
        default = true,
    ).visibleIf { swordGap.value }

    private val safeInBlocks = boolSetting(
        name = "Safe In Blocks",
        description =
            "Eat even with the totem locked in while you stand inside blast-proof blocks, phased " +
                "into three or more or into bedrock, where no crystal's blast reaches you",
        default = false,
    )

    private val crapple = boolSetting(
        name = "Crapple",
        description =
            "Eat plain golden apples before enchanted ones, keeping the enchanted ones for when it counts",
        default = false,
    )

    private val gappleKey = keybindSetting(
        name = "Gapple Key",
        description =
            "Hold to put a gapple in your offhand to eat, whatever you hold, unless a totem is locked in",
    )

    private val containers = boolSetting(
        name = "Containers",
        description =
            "Keep the offhand managed while a chest, shulker or other container is open, through " +
                "its own copy of your slots",
        default = true,
    )

    @Suppress("unused") val instant = boolSetting(
        name = "Instant",
        description =
            "Put the next totem in the moment one pops, or the moment a crystal that could kill " +
                "you appears, instead of at the next tick. Grim's Post check flags a swap sent " +
                "between ticks. Off still swaps at the very next tick, with no swap delay",
        default = false,
    )

    private val deathReport = boolSetting(
        name = "Death Report",
        description =
            "When you die with a totem in hand, say in chat how long after your last pop it was " +
                "and what your ping was: a hit that lands before the server sees the swap kills " +
                "through a totem you appear to hold",
        default = true,
    )

    /** Whether a totem is locked in; recomputed every tick. */
    private var totemLocked = false

    val isTotemLocked: Boolean get() = totemLocked

    /** Whether the gapple key is currently held. */
    private val isGappleKeyHeld: Boolean get() = gappleKey.held

    override fun onEnable() {
        totemLocked = false
        EventBus.register(this, PlayerActionEvent::class, 0) { event -> onTotemPop(event) }
        EventBus.register(this, LivingEntityEvent::class, 0) { event -> onDeath(event) }
        EventBus.register(this, EntityEvent::class, 0) { event -> onEntitySpawn(event) }
        EventBus.register(this, MinecraftStopEvent::class, 0) { event -> onTick(event) }
    }

    override fun onDisable() {
        OffhandTotemSwapper.screenAllowed = false
        OffhandTotemSwapper.unregister(this)
        totemLocked = false
    }

    private fun onTotemPop(event: PlayerActionEvent) {
        if (event.player !== mc.player) return
        totemLocked = true
        OffhandTotemSwapper.onTotemPop(instant.value)
    }

    private fun onDeath(event: LivingEntityEvent) {
        val player = mc.player ?: return
        if (event.entity !== player || !deathReport.value) return
        DeathReporter.reportDeath(player)
    }

    private fun onEntitySpawn(event: EntityEvent) {
        val player = mc.player ?: return
        val crystal = event.entity as? EndCrystal ?: return
        if (!instant.value || !lethal.value) return
        if (player.distanceToSqr(crystal) > LETHAL_RANGE * LETHAL_RANGE) return

        val crystalPos = crystal.position()
        if (!OffhandTotemSwapper.wouldBeLethal(player, crystalPos, CRYSTAL_POWER)) return

        totemLocked = true
        OffhandTotemSwapper.register(this, priority = 100, Items.TOTEM_OF_UNDYING)
        OffhandTotemSwapper.resetCooldown()
    }

    private fun onTick(event: MinecraftStopEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        OffhandTotemSwapper.screenAllowed = containers.value
        totemLocked = shouldLockTotem(player)
        val gapple = shouldSwapGapple(player)
        // Eating through a locked totem is only allowed in a safe spot.
        if (totemLocked && gapple && safeInBlocks.value && isSafeInBlocks(player, level)) {
            OffhandTotemSwapper.register(this, priority = 100, *pickGappleItems(player))
        } else {
            when {
                totemLocked -> OffhandTotemSwapper.register(this, priority = 100, Items.TOTEM_OF_UNDYING)
                gapple -> OffhandTotemSwapper.register(this, priority = 70, *pickGappleItems(player))
                else -> OffhandTotemSwapper.register(this, priority = 20, *pickOffhandItems(player))
            }
        }
    }

    /**
     * Whether the player's bounding box sits in bedrock, or in at least
     * [BLAST_PROOF_MIN] blast-resistant blocks.
     */
    private fun isSafeInBlocks(player: LocalPlayer, level: Level): Boolean {
        val inset = player.boundingBox.deflate(DEFLATE_EPSILON)
        var blastProof = 0
        for (pos in BlockPos.betweenClosed(
            BlockPos.containing(inset.minX, inset.minY, inset.minZ),
            BlockPos.containing(inset.maxX, inset.maxY, inset.maxZ),
        )) {
            val state = level.getBlockState(pos)
            if (state.`is`(Blocks.BEDROCK)) return true
            if (SafeSpots.isBlastResistant(state)) blastProof++
        }
        return blastProof >= BLAST_PROOF_MIN
    }

    /** Any single reason is enough. */
    private fun shouldLockTotem(player: LocalPlayer): Boolean {
        // Hysteresis: once locked, the totem stays in until health is
        // HEARTS_MARGIN above the line.
        val line = totemHealth.value + if (totemLocked) HEARTS_MARGIN else 0f
        if (player.health + player.absorptionAmount <= line) return true
        if (player.fallDistance >= fallDistance.value) return true
        if (elytra.value && player.getItemBySlot(EquipmentSlot.CHEST).`is`(Items.ELYTRA)) return true
        if (lethal.value && CrystalDamageCalculator.isLethalWithPlacement(LETHAL_RANGE, CRYSTAL_POWER)) {
            return true
        }
        return false
    }

    /**
     * The gapple key, or Sword Gap's right click with a fitting main-hand
     * item. Never while a screen is open; a locked totem outranks both, in
     * [onTick].
     */
    private fun shouldSwapGapple(player: LocalPlayer): Boolean {
        if (mc.gui.screen() != null) return false

        if (isGappleKeyHeld) {
            val offhand = player.offhandItem.item
            if (isGoldenApple(offhand)) return true
            if (OffhandTotemSwapper.containsAny(*GAPPLE_ITEMS)) return true
        }

        return swordGap.value && (
            (player.isUsingItem && player.usedItemHand == InteractionHand.OFF_HAND &&
                isGoldenApple(player.offhandItem.item)) ||
                (mc.options.keyUse.isDown && isSwordGapStack(player.mainHandItem) &&
                    (isGoldenApple(player.offhandItem.item) || OffhandTotemSwapper.containsAny(*GAPPLE_ITEMS)))
        )
    }

    /**
     * The first group, in the main mode's order, that is already in the
     * offhand or can be found in the inventory; else the mode's first group.
     */
    private fun pickOffhandItems(player: LocalPlayer): Array<Item> {
        val candidates = when (mainMode.mode) {
            TOTEM -> arrayOf(TOTEM_ITEMS, CRYSTAL_ITEMS, GAPPLE_ITEMS)
            GAPPLE -> arrayOf(pickGappleItems(player), CRYSTAL_ITEMS, TOTEM_ITEMS)
            SHIELD -> arrayOf(SHIELD_ITEMS, CRYSTAL_ITEMS, TOTEM_ITEMS, GAPPLE_ITEMS)
            else -> arrayOf(CRYSTAL_ITEMS, TOTEM_ITEMS, GAPPLE_ITEMS)
        }
        return candidates.firstOrNull { group ->
            group.any { player.offhandItem.`is`(it) } ||
                OffhandTotemSwapper.containsAny(*group)
        } ?: candidates.first()
    }

    /**
     * Whether the main-hand stack lets right click pull a gapple for Sword
     * Gap. Crystals count only while no block is aimed at.
     */
    private fun isSwordGapStack(stack: ItemStack): Boolean {
        val crystalFires =
            stack.`is`(Items.END_CRYSTAL) && mc.hitResult?.type != HitResult.Type.BLOCK
        return when {
            stack.`is`(ItemTags.SWORDS) -> true
            anyWeapon.value &&
                (stack.`is`(ItemTags.AXES) || stack.`is`(Items.MACE)) -> true
            crystals.value && crystalFires -> true
            tools.value &&
                (stack.`is`(ItemTags.PICKAXES) ||
                    stack.`is`(Items.TOTEM_OF_UNDYING)) -> true
            else -> false
        }
    }

    private fun pickGappleItems(player: LocalPlayer): Array<Item> =
        if (crapple.value && (
                player.offhandItem.`is`(Items.GOLDEN_APPLE) ||
                    OffhandTotemSwapper.containsAny(Items.GOLDEN_APPLE)
                )
        ) {
            PLAIN_GAPPLE_ITEMS
        } else {
            GAPPLE_ITEMS
        }

    private fun isGoldenApple(item: Item): Boolean =
        item == Items.ENCHANTED_GOLDEN_APPLE || item == Items.GOLDEN_APPLE

    companion object {
        const val CRYSTAL = "Crystal"
        const val TOTEM = "Totem"
        const val GAPPLE = "Gapple"
        const val SHIELD = "Shield"

        private val GAPPLE_ITEMS = arrayOf(Items.ENCHANTED_GOLDEN_APPLE, Items.GOLDEN_APPLE)
        private val PLAIN_GAPPLE_ITEMS = arrayOf(Items.GOLDEN_APPLE)
        private val CRYSTAL_ITEMS = arrayOf(Items.END_CRYSTAL)
        private val TOTEM_ITEMS = arrayOf(Items.TOTEM_OF_UNDYING)
        private val SHIELD_ITEMS = arrayOf(Items.SHIELD)

        /** Health above Totem Health a locked totem needs before it comes out. */
        private const val HEARTS_MARGIN = 2f

        /** Explosion power of an end crystal, for the lethal checks. */
        private const val CRYSTAL_POWER = 2f

        /** Range within which a crystal is checked for lethal damage. */
        private const val LETHAL_RANGE = 6.0

        /** Inset so blocks that only touch the bounding box do not count. */
        private const val DEFLATE_EPSILON = 1e-3

        /** Blast-resistant blocks the player must be inside to count as safe. */
        private const val BLAST_PROOF_MIN = 3
    }
}
