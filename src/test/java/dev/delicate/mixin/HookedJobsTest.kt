package dev.delicate.mixin

import dev.delicate.gui.Animator
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.modules.misc.BlinkModule
import dev.delicate.module.modules.player.AutoXpModule
import dev.delicate.module.setting.Setting
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.main.Main
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs that reach the mod only through its mixins, driven through the stand-in game's own methods. */
class HookedJobsTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private fun sent() = mc.connection!!.sentPackets

    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    @Test
    fun `the ClickGUI's Open Key pressed in the game opens the GUI, and pressed again closes it`() {
        val rightShift = KeyEvent(229, 0, 0)
        mc.keyboardHandler.keyPress(mc.window.handle(), 1, rightShift)
        mc.keyboardHandler.keyPress(mc.window.handle(), 0, rightShift)
        mc.tick()
        assertTrue(module<ClickGuiModule>().isEnabled)
        assertTrue(mc.gui.screen() is Animator)
        mc.keyboardHandler.keyPress(mc.window.handle(), 1, rightShift)
        assertFalse(module<ClickGuiModule>().isEnabled)
        assertFalse(mc.gui.screen() is Animator)
    }

    @Test
    fun `Blink holds the moves the connection sends and lets them go when switched off`() {
        val blink = module<BlinkModule>()
        blink.enable()
        val move = ServerboundMovePlayerPacket.Pos(3.0, 64.0, 0.5, true, false)
        mc.connection!!.send(move)
        assertFalse(sent().contains(move))
        blink.disable()
        assertTrue(sent().contains(move))
    }

    @Test
    fun `AutoXP switches to the bottles and throws one while worn gear is damaged`() {
        val xp = module<AutoXpModule>()
        @Suppress("UNCHECKED_CAST")
        fun set(name: String, value: Any) { (xp.settings.first { it.name == name } as Setting<Any>).value = value }
        set("Require Mending", false)
        set("Delay", 0)
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.NETHERITE_HELMET).apply { maxDamage = 100; damageValue = 50 })
        player.inventory.setItem(3, ItemStack(Items.EXPERIENCE_BOTTLE, 16))
        try {
            xp.enable()
            repeat(30) { mc.tick() }
        } finally {
            xp.disable()
            xp.resetSettings()
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY)
            player.inventory.setItem(3, ItemStack.EMPTY)
        }
        // The slot switch is synced through the game mode's accessor before the throw goes out.
        assertEquals(3, sent().filterIsInstance<ServerboundSetCarriedItemPacket>().first().slot)
        assertTrue(sent().any { it is ServerboundUseItemPacket })
    }
}
