/*
 * Covers NoSlow's handling of slime blocks and AutoCraft's crafting through the recipe book.
 * landOnSlime rebuilds the same landing on every call, so the NoSlow test can compare the motion
 * with the module off and then on. The AutoCraft test registers a recipe, hands over logs and runs
 * real client ticks, then checks the planks that result and the recipe-placement and click packets
 * sent. cleanUp resets and disables the enabled modules from this package and puts back the slime
 * block, main inventory and player position and motion.
 */
package dev.delicate.module.modules.player

import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import java.util.Optional
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket
import net.minecraft.world.entity.MoverType
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.crafting.Ingredient
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry
import net.minecraft.world.item.crafting.display.RecipeDisplayId
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay
import net.minecraft.world.item.crafting.display.SlotDisplay
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** NoSlow on a slime block, through the block's step and the entity's landing, and AutoCraft through the menu's clicks. */
class SlimeAndCraftingTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!

    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    /**
     * first throws NoSuchElementException when no setting has exactly that name.
     */
    private fun Module.set(name: String, value: Any) {
        @Suppress("UNCHECKED_CAST")
        (settings.first { it.name == name } as Setting<Any>).value = value
    }

    @AfterEach
    fun cleanUp() {
        // Only enabled modules whose package matches this class's package are touched; their
        // settings are reset before they are switched off.
        ModuleRegistry.modules.filter { it.isEnabled && it.javaClass.packageName == javaClass.packageName }.forEach { it.resetSettings(); it.disable() }
        level.setBlock(BlockPos(0, 63, 0), Blocks.AIR.defaultBlockState(), 3)
        // Slots 0 to 35 are the hotbar and main inventory; armour and off hand are left as they
        // are.
        for (slot in 0 until 36) player.inventory.setItem(slot, ItemStack.EMPTY)
        player.setPos(0.5, 64.0, 0.5)
        player.deltaMovement = Vec3.ZERO
    }

    /** Lands the player on a slime block moving sideways at 0.5 a tick; the motion after the landing. */
    private fun landOnSlime(): Vec3 {
        // The slime block's top is at y 64, right where the player's feet are put.
        level.setBlock(BlockPos(0, 63, 0), Blocks.SLIME_BLOCK.defaultBlockState(), 3)
        player.setPos(0.5, 64.0, 0.5)
        // 0.5 a tick sideways and a slight downward motion, so the move below counts as a landing.
        player.deltaMovement = Vec3(0.5, -0.05, 0.0)
        // Moving down by 0.05 hits the slime block and runs the block's landing and stepping
        // effects on the player's motion.
        player.move(MoverType.SELF, Vec3(0.0, -0.05, 0.0))
        return player.deltaMovement
    }

    @Test
    fun `NoSlow keeps a slime block from slowing or bouncing the player`() {
        val slowed = landOnSlime()
        // Without the module the slime block cuts x below half of 0.5 and turns the downward y
        // into an upward bounce.
        assertTrue(slowed.x < 0.25 && slowed.y > 0.0)
        module<NoSlowModule>().apply { set("No Bounce", true) }.enable()
        // With No Bounce on, the motion comes out as exactly 0.5 sideways and 0 upward: no
        // slowdown and no bounce.
        assertEquals(Vec3(0.5, 0.0, 0.0), landOnSlime())
    }

    @Test
    fun `AutoCraft crafts planks from logs through the recipe book and the result slot`() {
        // Display entry id 1 is a shapeless recipe turning one oak log into four oak planks, with
        // the log as its only ingredient.
        player.recipeBook.add(RecipeDisplayEntry(
            RecipeDisplayId(1),
            ShapelessCraftingRecipeDisplay(listOf(SlotDisplay.ItemSlotDisplay(Items.OAK_LOG)), SlotDisplay.ItemStackSlotDisplay(ItemStack(Items.OAK_PLANKS, 4))),
            Optional.of(listOf(Ingredient.of(Items.OAK_LOG))),
        ))
        // Two logs in slot 9, enough for two crafts.
        player.inventory.setItem(9, ItemStack(Items.OAK_LOG, 2))
        // Items names the result to craft; Delay 0 lets each tick act.
        module<AutoCraftModule>().apply { set("Items", "oak_planks"); set("Delay", 0) }.enable()
        // Real client ticks are run here instead of posted events, three of them for two crafts.
        repeat(3) { mc.tick() }
        // Planks are counted across every stack of the 36 slots, since the results may be spread
        // over several.
        val planks = (0 until 36).map { player.inventory.getItem(it) }.filter { it.`is`(Items.OAK_PLANKS) }.sumOf { it.count }
        // Two logs at four planks each make 8.
        assertEquals(8, planks)
        assertTrue((0 until 36).none { player.inventory.getItem(it).`is`(Items.OAK_LOG) })
        val sent = mc.connection!!.sentPackets
        assertTrue(sent.any { it is ServerboundPlaceRecipePacket && it.recipe() == RecipeDisplayId(1) })
        // A quick move on menu slot 0, the crafting result slot, takes the planks out.
        assertTrue(sent.any { it is ServerboundContainerClickPacket && it.slotNum().toInt() == 0 && it.containerInput() == ContainerInput.QUICK_MOVE })
    }
}
