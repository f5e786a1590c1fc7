package dev.delicate.module.modules.combat

import com.mojang.authlib.GameProfile
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.ElytraBoostModule
import dev.delicate.module.setting.Setting
import java.util.UUID
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.AttackRange
import net.minecraft.world.item.component.KineticWeapon
import net.minecraft.world.item.component.PiercingWeapon
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** AutoSpear's chase, through a tick of the client: it locks a target and steers ElytraFly's glide at it. */
class AutoSpearTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!

    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    private fun Module.set(name: String, value: Any) {
        @Suppress("UNCHECKED_CAST")
        (settings.first { it.name == name } as Setting<Any>).value = value
    }

    @Test
    fun `AutoSpear picks a target ahead and steers the glide toward it`() {
        // The client's first tick tells the modules the world is new, which resets a chase.
        mc.tick()
        val spear = ItemStack(Items.TRIDENT).apply {
            set(DataComponents.PIERCING_WEAPON, PiercingWeapon())
            set(DataComponents.KINETIC_WEAPON, KineticWeapon(0, 0, 200, 1f))
            set(DataComponents.ATTACK_RANGE, AttackRange(2f, 4.5f, 0.125f))
        }
        player.inventory.setItem(0, spear)
        player.inventory.selectedSlot = 0
        val enemy = AbstractClientPlayer(mc.level!!, GameProfile(UUID.randomUUID(), "Enemy")).apply {
            setPos(4.5, 80.0, 6.5)
            tickCount = 100
        }
        mc.level!!.addEntity(enemy)
        // Gliding south (+z) at a block a tick, the target ahead to the east.
        player.setPos(0.5, 80.0, 0.5)
        player.xo = 0.5; player.yo = 80.0; player.zo = -0.5
        player.yRot = 0f
        player.setFallFlying(true)
        player.deltaMovement = Vec3(0.0, 0.0, 1.0)
        mc.options.keyUp.setDown(true)
        val spearModule = module<AutoSpearModule>()
        try {
            module<ElytraBoostModule>().enable()
            spearModule.apply { set("Chase", true); set("Lock View", true); set("Charge", false) }.enable()
            mc.tick()
            assertTrue(spearModule.isChasing())
            assertTrue(player.x > 0.9, "the glide turned toward the target: x = ${player.x}")
        } finally {
            mc.options.keyUp.setDown(false)
            spearModule.disable()
            module<ElytraBoostModule>().disable()
            player.setFallFlying(false)
            mc.level!!.removeEntity(enemy.id)
            player.inventory.setItem(0, ItemStack.EMPTY)
            player.setPos(0.5, 64.0, 0.5)
            player.deltaMovement = Vec3.ZERO
        }
    }
}
