/*
 * Drives each HUD part through a real frame and reads back what it built, not what it drew. frame
 * switches every part's enabled setting so that only the named keys render, then calls the game's
 * HUD hook. The private fields of the module and its parts are then read by reflection, and rows
 * flattens a part's label table into "left|right" strings. Each test sets up game state first
 * (position, inventory, effects, nearby blocks and players) and only then calls frame, because
 * each part works out its text during the render.
 */
package dev.delicate.hud

import com.mojang.authlib.GameProfile
import dev.delicate.event.EventBus
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.HudModule
import dev.delicate.module.modules.render.NameProtect
import dev.delicate.module.setting.KeyBinds
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.main.Main
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** Each HUD part, drawn through the game's HUD hook, builds its text from the game state. */
class HudTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val module = ModuleRegistry.findModuleByClass(HudModule::class.java)!!

    /**
     * Reads a field declared on the exact runtime class, so a field held in a superclass is not
     * found; the cast is unchecked and fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /**
     * Matches on the position key; first throws if no part has that key.
     */
    private fun part(key: String) = field<List<HudElement>>(module, "elements").first { it.position.key == key }

    /** One HUD frame with only [keys] shown. Panels are off, so text-only parts draw in full. */
    private fun frame(vararg keys: String) {
        // With the background panel off, text-only parts draw their text in full.
        module.background.value = false
        // Sets every part on or off, not just the named ones, so parts left on by an earlier frame
        // call are switched off.
        field<List<HudElement>>(module, "elements").forEach { it.enabledSetting.value = it.position.key in keys }
        // A fresh extractor for each frame; renderAll runs each registered HUD element, which is
        // when the parts rebuild their text.
        HudElementRegistry.renderAll(GuiGraphicsExtractor(), mc.deltaTracker)
    }

    /** A part's rows as "left|right". */
    private fun rows(key: String): List<String> {
        val part = part(key)
        // Takes the first field whose type is exactly LabelTable, in the order the JVM lists
        // declared fields.
        val table = part.javaClass.declaredFields.first { it.type == HudElement.LabelTable::class.java }
            .apply { isAccessible = true }.get(part) as HudElement.LabelTable
        // Pairs left and right texts by index, so the right list must be at least as long as the
        // left one.
        return table.leftTexts.indices.map { table.leftTexts[it] + "|" + table.rightTexts[it] }
    }

    @Test
    fun `coordinates, ping and text placeholders come from the player and the connection`() {
        assertTrue(module.isEnabled)
        player.setPos(100.5, 70.0, -20.5)
        // Registers the player's own tab-list entry with a latency of 42, which the info part
        // shows as "42ms".
        mc.connection!!.addPlayerInfo(PlayerInfo(player.gameProfile, 42))
        // Worked example: 100.5 / 8 = 12.56 gives 12, and -20.5 / 8 = -2.56 gives -3; the
        // Overworld z of -20.5 floors to -21.
        frame("info", "coords", "text")
        // The Overworld position and, in brackets, the Nether one (an eighth, rounded down).
        assertEquals(listOf("100, 70, -21|(12, 70, -3)"), rows("coords"))
        assertTrue("Ping|42ms" in rows("info"), rows("info").toString())
        // The text part's template is read back already filled in, as a single line.
        assertEquals(listOf("Player on singleplayer"), field<List<String>>(part("text"), "lines"))
    }

    @Test
    fun `the module list and key binds list the modules that are on and bound`() {
        val probe = ModuleRegistry.findModuleByClass(NameProtect::class.java)!!
        probe.enable()
        // The key name is looked up through KeyBinds.displayName, so the test does not depend on
        // which key code 14 stands for.
        probe.setKeyCode(14)
        frame("keybinds", "combat")
        assertTrue("${probe.name}|${KeyBinds.displayName(14)}" in rows("keybinds"), rows("keybinds").toString())
        // Nothing here turns AutoCrystal on, so the combat part reports it as off.
        assertEquals(listOf("AutoCrystal|off"), rows("combat"))
        // The array list draws its strips as shapes; its lines are worked out before that.
        frame("arraylist")
        // The display entries are of a type the test does not import, so each label is read by
        // field name.
        val labels = field<List<Any>>(part("arraylist"), "displayEntries").map { field<String>(it, "label") }
        // Both the probe and the HUD module itself are on, so both must be listed.
        assertTrue(probe.name in labels && module.name in labels, labels.toString())
    }

    @Test
    fun `armour, held items, counters, effects and alerts read the inventory and effects`() {
        // A shield in the head slot with 10 of 100 durability left becomes the "Shield 10%"
        // warning.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.SHIELD).apply { maxDamage = 100; damageValue = 90 })
        // 384 - 84 = 300 uses left, and 300 / 384 = 78.1%, shown as "300 · 78%".
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.BOW).apply { maxDamage = 384; damageValue = 84 })
        // Slot 9 is the first main-row slot, outside the hotbar; the single totem there becomes
        // the alert "1 totem left".
        player.inventory.setItem(9, ItemStack(Items.TOTEM_OF_UNDYING))
        // Amplifier 1 reads as level II, and 600 ticks at 20 per second is 30 s, shown as 0:30.
        player.addEffect(MobEffectInstance(MobEffects.STRENGTH, 600, 1))
        // No tick runs before the frame, so the 40-tick cooldown is still whole and shows 100%.
        player.cooldowns.addCooldown(ItemStack(Items.ENDER_PEARL), 40)
        frame("counters", "effects", "durability", "cooldowns", "alerts")
        // Only one of the four counters finds something in this inventory.
        assertEquals(listOf(1, 0, 0, 0), field<List<Int>>(part("counters"), "counts"))
        assertEquals(listOf("Strength II|0:30"), rows("effects"))
        assertEquals(listOf("Main|300 · 78%"), rows("durability"))
        assertEquals(listOf("Ender Pearl|100%"), rows("cooldowns"))
        assertEquals(listOf("Shield 10%", "1 totem left"), field<List<String>>(part("alerts"), "warnings"))
        // The armour row holds the worn pieces; its durability bars are shapes.
        frame("armor")
        // Only the worn shield is listed, so empty armour slots are left out.
        assertEquals(listOf(Items.SHIELD), field<List<ItemStack>>(part("armor"), "stacks").map { it.item })
    }

    @Test
    fun `radar, entity list, pops and hole read the players and blocks around`() {
        val level = mc.level!!
        // Steve stands 6 blocks off on x and 8 on z, so sqrt(36 + 64) = 10 m, which the radar
        // shows next to his 20 hp.
        val steve = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Steve")).apply { setPos(player.x + 6, player.y, player.z + 8) }
        level.addEntity(steve)
        mc.connection!!.addPlayerInfo(PlayerInfo(steve.gameProfile, 0))
        // A totem pop, as the server reports it.
        EventBus.post(PacketSendEvent(ClientboundEntityEventPacket(steve, 35)))
        val feet = player.blockPosition()
        // Obsidian on all four horizontal sides, plus the block below, makes the player's spot
        // read as an obsidian hole.
        for (dir in Direction.Plane.HORIZONTAL) level.setBlock(feet.relative(dir), Blocks.OBSIDIAN.defaultBlockState(), 3)
        level.setBlock(feet.below(), Blocks.OBSIDIAN.defaultBlockState(), 3)
        frame("radar", "entitylist", "pops", "hole")
        assertEquals(listOf("Steve|10m  20hp"), rows("radar"))
        assertEquals(listOf("Player|1"), rows("entitylist"))
        assertEquals(listOf("Steve|1"), rows("pops"))
        assertEquals(listOf("Hole|Obsidian"), rows("hole"))
    }
}
