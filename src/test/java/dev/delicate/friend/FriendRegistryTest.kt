/*
 * Checks that the friend and enemy lists survive a reload from disk, and that a player stays in
 * only one of the two lists. FriendRegistry.reload takes a function returning JSON from older
 * config profiles, which is used to rebuild the list when friends.json cannot be read. Tests pass
 * an empty list where no rebuild is wanted. UUIDs are random, so entries from earlier runs do not
 * clash.
 */
package dev.delicate.friend

import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.UUID

/** friends.json and enemies.json under config/delicate. */
class FriendRegistryTest {
    private val mc = Main.startForTests()
    private val dir = FabricLoader.getInstance().configDir.resolve("delicate").toFile()

    @Test
    fun `friends and enemies are saved and read back, and nobody is both`() {
        val alex = UUID.randomUUID()
        val sam = UUID.randomUUID()
        FriendRegistry.addFriend(alex, "Alex")
        EnemyRegistry.addEnemy(sam, "Sam")
        // Reloading reads the files back, so the checks below see the saved state rather than
        // memory.
        FriendRegistry.reload { emptyList() }
        EnemyRegistry.reload()
        // The lookup by lowercase alex finds the entry stored as Alex.
        assertEquals(alex, FriendRegistry.findFriend("alex")?.uuid)
        assertTrue(EnemyRegistry.containsEnemy(sam))

        EnemyRegistry.addEnemy(alex, "Alex")
        FriendRegistry.reload { emptyList() }
        // Adding Alex as an enemy removes him from the friends list.
        assertFalse(FriendRegistry.containsFriend(alex))
        assertTrue(EnemyRegistry.containsEnemy(alex))
    }

    @Test
    fun `a damaged friends file is kept aside and rebuilt from the config profiles`() {
        val file = File(dir, "friends.json")
        file.parentFile.mkdirs()
        dir.listFiles()!!.filter { it.name.startsWith("friends.json.damaged-") }.forEach { it.delete() }
        file.writeText("[{")
        val old = UUID.randomUUID()
        // One legacy entry has padding around its name and the other has an invalid uuid. The
        // check below expects the name trimmed and the bad entry dropped.
        val legacy = JsonParser.parseString("""[{"uuid":"$old","lastName":" Old "},{"uuid":"bad","lastName":"X"}]""")
        FriendRegistry.reload { listOf(legacy) }
        assertEquals(listOf(FriendEntry(old, "Old")), FriendRegistry.getFriends())
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("friends.json.damaged-") })
        // The rebuilt list is written back over the damaged file.
        assertTrue(old.toString() in file.readText())
    }
}
