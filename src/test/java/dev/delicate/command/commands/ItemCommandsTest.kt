/*
 * Checks the item commands against a test client's player. Each command is typed as a chat line
 * and judged by the newest chat line, by the player's inventory or held stack, and by the last
 * creative-slot packet sent. Some tests build their own fixtures first, registering enchantments,
 * map data or a decoration type, and the stronghold test feeds simulated eye-of-ender flights
 * through throwEye. Abilities, held items and the selected slot carry over between the steps of a
 * test, so each test's steps depend on the order shown.
 */
package dev.delicate.command.commands

import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.Registries
import net.minecraft.client.main.Main
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.projectile.EyeOfEnder
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.LodestoneTracker
import net.minecraft.world.item.component.MapDecorations
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.tags.EnchantmentTags
import net.minecraft.world.level.Level
import net.minecraft.world.level.material.MapColor
import net.minecraft.world.level.saveddata.maps.MapDecorationType
import net.minecraft.world.level.saveddata.maps.MapId
import net.minecraft.world.level.saveddata.maps.MapItemSavedData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.Optional
import javax.imageio.ImageIO

/** give, savemap and locate (map, lodestone, stronghold). */
class ItemCommandsTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!

    /**
     * Sends the line as chat and returns the first shown chat line, which each test reads as the
     * command's reply.
     */
    private fun run(line: String): String {
        Main.chat(mc, line)
        return mc.gui.hud.chat.shownLines.first()
    }

    @Test
    fun `give puts an item into the first empty hotbar slot, in creative only`() {
        // instabuild is the creative flag the give command checks; while it is false, give
        // refuses.
        player.abilities.instabuild = false
        assertTrue(run(".give obsidian").contains("Only works in creative mode"))
        player.abilities.instabuild = true
        // Slot 0 is filled, so the first empty hotbar slot is index 1, which the reply calls slot
        // 2 and the packet numbers 37; with the enchant test's selected slot 3 giving 39, the
        // packet slot is 36 plus the hotbar index.
        player.inventory.setItem(0, ItemStack(Items.GLOWSTONE))
        // The short alias takes a namespaced id and a count, and the stack really holds 12.
        assertTrue(run(".i minecraft:obsidian 12").contains("in slot 2"))
        assertEquals(12, player.inventory.getItem(1).count)
        val packet = mc.connection!!.sentPackets.last() as ServerboundSetCreativeModeSlotPacket
        assertEquals(37, packet.slotNum)
        assertTrue(run(".give nosuchitem").contains("Unknown item 'nosuchitem'"))
        assertTrue(run(".give").contains("Usage: .give"))
    }

    @Test
    fun `enchant puts one or every fitting enchantment on the held item`() {
        // Four enchantments are registered, each with a max level and the one item it fits:
        // sharpness, the curse and looting fit an end crystal, lure only obsidian.
        val registry = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
        registry.register(Identifier.withDefaultNamespace("sharpness"), Enchantment().withDefinition(5, Items.END_CRYSTAL))
        registry.register(Identifier.withDefaultNamespace("vanishing_curse"), Enchantment().withDefinition(1, Items.END_CRYSTAL))
        registry.register(Identifier.withDefaultNamespace("looting"), Enchantment().withDefinition(3, Items.END_CRYSTAL))
        registry.register(Identifier.withDefaultNamespace("lure"), Enchantment().withDefinition(3, Items.OBSIDIAN))
        // Binding the curse to the curse tag is what makes ".enchant all" leave it out.
        registry.bindTag(EnchantmentTags.CURSE, Identifier.withDefaultNamespace("vanishing_curse"))
        // Reads the current level of the named enchantment on whatever is in the main hand, 0 if
        // it is absent.
        fun level(name: String) = EnchantmentHelper.getItemEnchantmentLevel(
            registry.get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name))).get(), player.mainHandItem)
        player.abilities.instabuild = true
        player.inventory.selectedSlot = 3
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.END_CRYSTAL))
        // An explicit level may go past the enchantment's max of 5, up to 255.
        assertTrue(run(".enchant sharpness 200").contains("Enchanted with 1 enchantment"))
        assertEquals(200, level("sharpness"))
        // all skips the curse and lure, which does not fit the crystal, leaving 2, each put at its
        // max, so sharpness drops from 200 to 5.
        assertTrue(run(".enchant all").contains("Enchanted with 2 enchantments"))
        assertEquals(5, level("sharpness"))
        assertEquals(3, level("looting"))
        assertEquals(0, level("vanishing_curse"))
        // 39 is 36 plus the selected hotbar index 3.
        assertEquals(39, (mc.connection!!.sentPackets.last() as ServerboundSetCreativeModeSlotPacket).slotNum)
        // 256 is one past the allowed range, a word is not a level, and an unregistered name is
        // unknown.
        assertTrue(run(".enchant sharpness 256").contains("Levels go from 1 to 255"))
        assertTrue(run(".enchant sharpness x").contains("x is not a level"))
        assertTrue(run(".enchant nosuch").contains("Unknown enchantment nosuch"))
        // Glowstone fits none of the four registered enchantments, so all has nothing to apply.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.GLOWSTONE))
        assertTrue(run(".enchant all").contains("Nothing applies to this item"))
    }

    @Test
    fun `nbt shows the held item's data or copies it`() {
        val stack = ItemStack(Items.OBSIDIAN, 12)
        stack.set(DataComponents.MAP_ID, MapId(3))
        player.setItemInHand(InteractionHand.MAIN_HAND, stack)
        // The expected text is exactly 80 characters long, the id, the count 12 and the map id
        // component, which is the figure the copy reply gives below.
        assertTrue(run(".nbt").contains("""{id:"minecraft:obsidian",count:12,components:{"minecraft:map_id":"MapId[id=3]"}}"""))
        assertTrue(run(".components copy").contains("Copied 80 characters of item data"))
        assertTrue(mc.keyboardHandler.clipboard.startsWith("{id:"))
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        // With an empty hand there is nothing to show.
        assertTrue(run(".nbt").contains("Hold an item first"))
    }

    @Test
    fun `savemap writes the held map as a scaled image`() {
        // A map pixel byte is the colour id times 4 plus a shade, so byte 1, pixel x 1 of row 0,
        // is set to red.
        val red = MapColor(28, 0xFF0000)
        val map = ItemStack(Items.FILLED_MAP)
        map.set(DataComponents.MAP_ID, MapId(7))
        player.setItemInHand(InteractionHand.MAIN_HAND, map)
        // Until map data is registered for id 7 with the level, the held map has nothing to draw.
        assertTrue(run(".savemap").contains("This map has not loaded yet"))
        val data = MapItemSavedData()
        data.colors[1] = (red.id * 4 + 2).toByte()
        mc.level!!.overrideMapData(MapId(7), data)
        // Scales run from 1 to 8, and a word is not a scale.
        assertTrue(run(".savemap 9").contains("Scale goes from 1 to 8"))
        assertTrue(run(".savemap big").contains("big is not a scale"))
        // The alias with scale 2; the file name is taken from the reply after " to ".
        val reply = run(".mapsave 2")
        assertTrue(reply.contains("Saved map #7 to map_7_"))
        val image = ImageIO.read(File(mc.gameDirectory, "screenshots/maps/" + reply.substringAfter(" to ")))
        // At scale 2 the 128-pixel map becomes 256 wide and map pixel (1, 0) covers image pixels x
        // 2 to 3, y 0 to 1, so (3, 1) is opaque red while (0, 0), whose byte was left at 0, comes
        // out fully transparent.
        assertEquals(256, image.width)
        assertEquals(0xFFFF0000.toInt(), image.getRGB(3, 1))
        assertEquals(0, image.getRGB(0, 0))
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        // An empty hand is refused with a request to hold a filled map.
        assertTrue(run(".savemap").contains("Hold a filled map"))
    }

    @Test
    fun `locate reads a treasure map and a lodestone compass`() {
        // A decoration type under the red_x id, which the reply writes as "red x".
        val type = Holder.Reference(
            ResourceKey.create(ResourceKey.createRegistryKey<MapDecorationType>(Identifier.withDefaultNamespace("map_decoration_type")), Identifier.withDefaultNamespace("red_x")),
            MapDecorationType(),
        )
        val map = ItemStack(Items.FILLED_MAP)
        // The decoration sits at 120.4, -33.6, which the reply gives as 120, -34.
        map.set(DataComponents.MAP_DECORATIONS, MapDecorations(mapOf("+" to MapDecorations.Entry(type, 120.4, -33.6, 0f))))
        // The map goes in the off hand, and locate map still finds it there.
        player.setItemInHand(InteractionHand.OFF_HAND, map)
        assertTrue(run(".locate map").contains("red x at 120, -34"))
        // With only the treasure map held, the lodestone lookup refuses.
        assertTrue(run(".locate lodestone").contains("Hold a lodestone compass"))
        // A filled map carrying a lodestone tracker is accepted as the compass, so the lookup goes
        // by the tracker component; the reply gives the block position and the dimension's path.
        val compass = ItemStack(Items.FILLED_MAP)
        val nether = ResourceKey.create(ResourceKey.createRegistryKey<Level>(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("the_nether"))
        compass.set(DataComponents.LODESTONE_TRACKER, LodestoneTracker(Optional.of(GlobalPos(nether, BlockPos(5, 70, -9))), true))
        player.setItemInHand(InteractionHand.OFF_HAND, compass)
        assertTrue(run(".locate compass").contains("Lodestone at 5, 70, -9 in the_nether"))
        // With no argument, locate shows its usage.
        assertTrue(run(".locate").contains("Usage: .locate"))
    }

    /** Throws an eye from [x],[z] and lets it fly 12 ticks along ([dx],[dz]) per tick. */
    private fun throwEye(x: Double, z: Double, dx: Double, dz: Double) {
        // The player stands at the throw's start, one block below the eye's height of 65.
        player.setPos(x, 64.0, z)
        val eye = EyeOfEnder(mc.level!!, x, 65.0, z)
        mc.level!!.addEntity(eye)
        // One tick with the eye at its start, then 12 ticks each one step further, so the eye is
        // seen at 13 positions ending 12 steps along.
        mc.tick()
        repeat(12) {
            eye.setPos(eye.x + dx, 65.0, eye.z + dz)
            mc.tick()
        }
        // Removed so the next throw begins with a new eye and this one is not seen again.
        mc.level!!.removeEntity(eye.id)
    }

    @Test
    fun `locate stronghold crosses the flight lines of two eye throws`() {
        // Other tick listeners stop at mixin-accessor casts here; the host reports those and goes on.
        Main.reportFailuresOnce(mc)
        // Before any throw, the command asks for one.
        assertTrue(run(".locate stronghold").contains("Throw an eye of ender"))
        throwEye(0.0, 0.0, 1.0, 0.0)
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("First throw logged"))
        // The first line runs along z = 0 heading +x; the second starts at (0, 100) and loses 0.8
        // in z per 0.6 in x, reaching z = 0 after 125 steps at x = 75, the spot reported.
        throwEye(0.0, 100.0, 0.6, -0.8)
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("Stronghold near 75, 0"))
        // After locate eye, the next two throws are judged as a new pair.
        run(".locate eye")
        throwEye(0.0, 0.0, 1.0, 0.0)
        // Headings (1, 0) and (1, 0.01) are nearly parallel, so no crossing is given.
        throwEye(0.0, 50.0, 1.0, 0.01)
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("The two throws point the same way"))
        // cancel ends the watch for thrown eyes.
        assertTrue(run(".locate cancel").contains("Stopped watching for eyes of ender"))
    }
}
