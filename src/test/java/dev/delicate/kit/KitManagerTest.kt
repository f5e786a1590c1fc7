/*
 * Checks that the kit store survives a round trip through its JSON file and how it handles bad
 * input. The first test saves a kit built from live inventory slots and reloads from disk before
 * reading it back. The second test writes the file by hand, first as broken text and then with a
 * mix of valid and invalid kits and entries.
 */
package dev.delicate.kit

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.main.Main
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.Potion
import net.minecraft.world.item.alchemy.PotionContents
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Optional

/** Kits saved from the player's inventory into config/delicate/kits.json and read back. */
class KitManagerTest {
    private val mc = Main.startForTests()
    /**
     * The file that KitManager reads; the second test writes to it directly.
     */
    private val file = FabricLoader.getInstance().configDir.resolve("delicate").resolve("kits.json").toFile()

    /**
     * Builds a potion stack whose contents hold a holder keyed minecraft:<name>, the same form of
     * id that KitItem keeps as its second value.
     */
    private fun potion(name: String): ItemStack {
        val registry = ResourceKey.createRegistryKey<Potion>(Identifier.withDefaultNamespace("potion"))
        val key = ResourceKey.create(registry, Identifier.withDefaultNamespace(name))
        return ItemStack(Items.POTION).apply {
            set(DataComponents.POTION_CONTENTS, PotionContents(Optional.of(Holder.Reference(key, Potion(name)))))
        }
    }

    @Test
    fun `a kit saved from the inventory is read back with its slots, potions and current kit`() {
        val inventory = mc.player!!.inventory
        inventory.setItem(0, ItemStack(Items.END_CRYSTAL, 64))
        inventory.setItem(12, potion("strength"))
        inventory.setItem(40, ItemStack(Items.TOTEM_OF_UNDYING))
        // The load below rereads the file, so the checks after it see what this save left on disk.
        KitManager.addKit(KitLayout.fromInventory("Pvp", inventory))

        KitManager.load()
        // The kit is looked up as "pvp" but was saved as "Pvp", so kit lookup ignores case.
        val kit = KitManager.getKit("pvp")!!
        assertEquals("Pvp", KitManager.getCurrentKit()?.name)
        assertEquals(KitItem("minecraft:end_crystal"), kit.slots[0])
        assertEquals(KitItem("minecraft:potion", "minecraft:strength"), kit.slots[12])
        assertEquals(KitItem("minecraft:totem_of_undying"), kit.slots[40])
        assertTrue(kit.slots[12]!!.matches(potion("strength")))
        // Same item, different potion: matches compares the potion id as well as the item.
        assertTrue(!kit.slots[12]!!.matches(potion("swiftness")))
        // Removed so that the kit does not carry over through the shared file.
        KitManager.removeKit("Pvp")
    }

    @Test
    fun `a damaged file is kept aside and loads as no kits, and bad entries and names are skipped`() {
        file.parentFile.mkdirs()
        file.writeText("{ not json")
        KitManager.load()
        assertTrue(KitManager.getKits().isEmpty())
        // The broken file is renamed aside with a "kits.json.damaged-" prefix instead of being
        // overwritten.
        assertTrue(file.parentFile.listFiles()!!.any { it.name.startsWith("kits.json.damaged-") })

        file.writeText(
            """{"current": "gone", "kits": {
                "ok": [{"slot": 1, "item": "minecraft:obsidian"}, {"slot": 41, "item": "minecraft:dirt"}, {"slot": 2, "item": " "}],
                "bad name!": [{"slot": 1, "item": "minecraft:obsidian"}],
                "empty": [{"slot": 99, "item": "minecraft:dirt"}]}}""",
        )
        KitManager.load()
        // In "ok", slot 41 is past the offhand slot 40 and the blank item id is dropped; "bad
        // name!" fails the name rule; "empty" loses its only entry, at slot 99, so the whole kit
        // is dropped.
        assertEquals(listOf("ok"), KitManager.getKitNames())
        assertEquals(mapOf(1 to KitItem("minecraft:obsidian")), KitManager.getKit("ok")!!.slots)
        // The stored current kit "gone" is not among the loaded kits, so no kit is current.
        assertNull(KitManager.getCurrentKit())
    }
}
