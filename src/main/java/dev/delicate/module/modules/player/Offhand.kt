package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.EntityDeathEvent
import dev.delicate.event.events.EntitySpawnEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.event.events.TotemPopEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.combat.Holes
import dev.delicate.util.combat.ThreatModel
import dev.delicate.util.player.OffhandManager
import dev.delicate.util.player.TotemDeathReport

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
 * Keeps the offhand filled: a totem locked in while in danger, a gapple
 * while eating, and otherwise the chosen main item.
 */
class Offhand : Module(
    "Offhand", "Crystals in the offhand, a totem locked in near death, a gapple when you eat holding a sword",
    Category.PLAYER, 0
) {
    val main = enum(
        "Main", listOf(MAIN_CRYSTAL, MAIN_TOTEM, MAIN_GAPPLE, MAIN_SHIELD), 0,
        "What the offhand holds whenever nothing below needs it. Crystal keeps your main hand free for a sword"
    )
    val totemHealth = float("Totem Health",
        "At or under this much health, absorption included, a totem goes in and stays in: nothing swaps it out, not even a gapple. It comes out once you are a heart above this", 6f, 1f, 20f)
    val lethal = bool("Lethal", "Also lock a totem in while one crystal could take the rest of your health", true)
    val fallDistance = float("Fall Distance", "Falling further than this locks a totem in", 10f, 1f, 50f)
    private val elytra = bool(
        "Elytra",
        "Lock a totem in while you wear an elytra: with no chestplate on, a crystal hits far harder", true
    )

    val swordGap = bool(
        "Sword Gap", "Holding right click with a sword puts a gapple in the offhand, unless a totem is locked in",
        true
    )

    val gapWeapons = visibleWhen(
        bool(
            "Any Weapon",
            "Sword Gap works with an axe or a mace in hand too. Not a trident or spear: right click uses those", true
        )
    ) { swordGap.value }

    val gapTools = visibleWhen(
        bool(
            "Tools", "Sword Gap works with a pickaxe, or a totem, in hand too: neither does anything on right click",
            false
        )
    ) { swordGap.value }

    private val gapCrystals = visibleWhen(
        bool(
            "Crystals", "Sword Gap works with crystals in hand too, while you aim at no block they could go on", true
        )
    ) { swordGap.value }

    private val safeInBlocks = bool(
        "Safe In Blocks", "Eat even with the totem locked in while you stand inside blast-proof blocks, phased into" +
                " three or more or into bedrock, where no crystal's blast reaches you", false
    )

    private val crapple = bool(
        "Crapple",
        "Eat plain golden apples before enchanted ones, keeping the enchanted ones for when it counts", false
    )

    private val gapKey = keybind(
        "Gapple Key",
        "Hold to put a gapple in your offhand to eat, whatever you hold, unless a totem is locked in"
    )

    private val containers = bool(
        "Containers",
        "Keep the offhand managed while a chest, shulker or other container is open, through its own copy of" +
                " your slots", true
    )

    val instant = bool(
        "Instant",
        "Put the next totem in the moment one pops, or the moment a crystal that could kill you appears, instead of at the next tick. Grim's Post check flags a swap sent between ticks. Off still swaps at the very next tick, with no swap delay",
        false
    )

    private val deathReport = bool(
        "Death Report",
        "When you die with a totem in hand, say in chat how long after your last pop it was and what your" +
                " ping was: a hit that lands before the server sees the swap kills through a totem you appear to" +
                " hold", true
    )

    val totemLocked: Boolean
        get() = lockedTotem

    override fun onEnable() {
        // A lock left over from an earlier session is cleared so it does not raise the first
        // tick's floor.
        lockedTotem = false
        EventBus.on<TotemPopEvent>(this, 0) {
            if (it.player !== mc.player) return@on
            // Locking here makes the next tick's check use the raised floor, so a pop that leaves
            // health just above the threshold still keeps the totem in.
            lockedTotem = true
            OffhandManager.onPopped(instant.value)
        }
        EventBus.on<EntityDeathEvent>(this, 0) {
            val player = mc.player ?: return@on
            if (it.entity === player && deathReport.value) TotemDeathReport.report(player)
        }
        // With Instant on, a crystal that could kill appears and the totem goes in right away.
        EventBus.on<EntitySpawnEvent>(this, 0) {
            val player = mc.player ?: return@on
            val crystal = it.entity as? EndCrystal ?: return@on
            // 36.0 is the squared distance, so this means 6 blocks, the same as THREAT_RANGE.
            if (!instant.value || !lethal.value || player.distanceToSqr(crystal) > 36.0 ||
                !OffhandManager.lethalAt(player, crystal.position(), LETHAL_MARGIN)
            ) return@on
            lockedTotem = true
            // The request is made first so that swapNow has the totem queued as its target.
            OffhandManager.request(this, 100, Items.TOTEM_OF_UNDYING)
            OffhandManager.swapNow()
        }
        EventBus.on<TickEvent>(this, 0) {
            val player = it.mc.player ?: return@on
            val level = it.mc.level ?: return@on
            OffhandManager.setContainerSwaps(containers.value)
            // This must read the previous tick's lockedTotem before overwriting it, because
            // mustHoldTotem uses the old value to choose the raised floor.
            lockedTotem = mustHoldTotem(player)

            val wantingGap = wantsGap(player)
            // Blast-proof cover lets a gapple in even while the totem is locked.
            if (lockedTotem && wantingGap && safeInBlocks.value && shielded(player, level))
                // This reuses the totem's priority, 100, so the gapple is not outranked while the
                // lock holds.
                OffhandManager.request(this, 100, *gapples(player))
            else if (lockedTotem)
                OffhandManager.request(this, 100, Items.TOTEM_OF_UNDYING)
            else if (wantingGap)
                OffhandManager.request(this, 70, *gapples(player))
            else
                OffhandManager.request(this, 20, *restingItem(player))
        }
    }

    /**
     * True when any block the player's box overlaps is bedrock, or when at
     * least [SHIELDED_CELLS] of them are blast resistant.
     */
    private fun shielded(player: LocalPlayer, level: Level): Boolean {
        // Shrinking the box keeps a face that lies exactly on a block boundary from reaching into
        // the neighbouring cell. A maxX of exactly 1.0 would otherwise include block x = 1.
        val box = player.boundingBox.deflate(CELL_INSET)
        var proof = 0
        for (pos in BlockPos.betweenClosed(
            BlockPos.containing(box.minX, box.minY, box.minZ),
            BlockPos.containing(box.maxX, box.maxY, box.maxZ)
        )) {
            val state = level.getBlockState(pos)
            // A single bedrock cell is enough, whatever the count.
            if (state.`is`(Blocks.BEDROCK)) return true
            if (Holes.blastResistant(state)) proof++
        }
        return proof >= SHIELDED_CELLS
    }

    override fun onDisable() {
        // Container swaps are switched off together with releasing this module's request.
        OffhandManager.setContainerSwaps(false)
        OffhandManager.release(this)
        lockedTotem = false
    }

    private var lockedTotem = false

    /** While locked, the totem stays until health is [RELEASE_MARGIN] above the threshold. */
    private fun mustHoldTotem(player: LocalPlayer): Boolean {
        // While locked, the release floor is raised by RELEASE_MARGIN. With Totem Health 6, the
        // totem locks at 6 or less and stays until health plus absorption goes above 8.
        val floor = totemHealth.value + if (lockedTotem) RELEASE_MARGIN else 0f
        val golden = player.health + player.absorptionAmount
        if (golden <= floor) return true
        if (player.fallDistance >= fallDistance.value) return true
        if (elytra.value && player.getItemBySlot(EquipmentSlot.CHEST).`is`(Items.ELYTRA)) return true
        return lethal.value && ThreatModel.lethalSoon(THREAT_RANGE, LETHAL_MARGIN)
    }

    private fun wantsGap(player: LocalPlayer): Boolean {
        // With any screen open, neither the keybind nor right click asks for a gapple.
        if (mc.gui.screen() != null) return false
        // The keybind needs no right click.
        if (gapKeyHeld()) {
            // If the key is held but no gapple is in the offhand or available, this falls through
            // to the Sword Gap checks.
            if (isGap(player.offhandItem.item)) return true
            if (OffhandManager.has(*GAPPLES)) return true
        }
        if (!swordGap.value) return false
        // Keep the gapple in while it is being eaten from the offhand.
        if (player.isUsingItem && player.usedItemHand == InteractionHand.OFF_HAND &&
            isGap(player.offhandItem.item)
        ) return true
        if (!mc.options.keyUse.isDown) return false
        if (!gapHand(player.mainHandItem)) return false
        return isGap(player.offhandItem.item) || OffhandManager.has(*GAPPLES)
    }

    private fun gapKeyHeld(): Boolean = gapKey.isDown

    private fun restingItem(player: LocalPlayer): Array<Item> {
        val order = when (main.current) {
            MAIN_TOTEM -> arrayOf(TOTEM, CRYSTAL, GAPPLES)
            // This goes through gapples() so that Crapple is honoured here too.
            MAIN_GAPPLE -> arrayOf(gapples(player), CRYSTAL, TOTEM)
            MAIN_SHIELD -> arrayOf(SHIELD, CRYSTAL, TOTEM, GAPPLES)
            else -> arrayOf(CRYSTAL, TOTEM, GAPPLES)
        }
        // This picks the first group that is in the offhand or available. If none is, the first
        // group is still requested.
        return order.firstOrNull { group ->
            group.any { player.offhandItem.`is`(it) } || OffhandManager.has(*group)
        } ?: order.first()
    }

    private fun gapHand(stack: ItemStack): Boolean {
        if (stack.`is`(ItemTags.SWORDS)) return true
        if (gapWeapons.value && (stack.`is`(ItemTags.AXES) || stack.`is`(Items.MACE))) return true
        // Crystals count only while no block is targeted, where right click would place one.
        if (gapCrystals.value && stack.`is`(Items.END_CRYSTAL) &&
            mc.hitResult?.type != HitResult.Type.BLOCK
        ) return true
        return gapTools.value && (stack.`is`(ItemTags.PICKAXES) || stack.`is`(Items.TOTEM_OF_UNDYING))
    }

    /** Plain golden apples first when Crapple is on and one is at hand. */
    private fun gapples(player: LocalPlayer): Array<Item> {
        // CRAPPLES holds only plain apples, so enchanted ones are not requested while a plain one
        // is available.
        if (!crapple.value) return GAPPLES
        if (player.offhandItem.`is`(Items.GOLDEN_APPLE) || OffhandManager.has(Items.GOLDEN_APPLE))
            return CRAPPLES
        return GAPPLES
    }

    private fun isGap(item: Item) = item == Items.ENCHANTED_GOLDEN_APPLE || item == Items.GOLDEN_APPLE

    companion object {
        const val MAIN_CRYSTAL = "Crystal"
        const val MAIN_TOTEM = "Totem"
        const val MAIN_GAPPLE = "Gapple"
        const val MAIN_SHIELD = "Shield"

        private val GAPPLES = arrayOf(Items.ENCHANTED_GOLDEN_APPLE, Items.GOLDEN_APPLE)
        private val CRAPPLES = arrayOf(Items.GOLDEN_APPLE)
        private val CRYSTAL = arrayOf(Items.END_CRYSTAL)
        private val TOTEM = arrayOf(Items.TOTEM_OF_UNDYING)
        private val SHIELD = arrayOf(Items.SHIELD)

        private const val RELEASE_MARGIN = 2f
        private const val LETHAL_MARGIN = 2f
        private const val THREAT_RANGE = 6.0
        private const val CELL_INSET = 0.001

        /** Blast-resistant blocks overlapping the player's box needed to count as shielded. */
        private const val SHIELDED_CELLS = 3
    }
}
