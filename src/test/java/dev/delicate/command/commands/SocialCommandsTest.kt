/*
 * Adds, lists and removes friends and enemies by typing the commands as chat, with a player named
 * Steve put on the connection's player list so he counts as online. Names are matched regardless
 * of case and answered with the listed spelling, while a name absent from the player list is
 * refused. Friends are also checked in their saved file, and the second test shows that adding a
 * friend as an enemy takes them off the friends list.
 */
package dev.delicate.command.commands

import com.mojang.authlib.GameProfile
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.main.Main
import net.minecraft.client.multiplayer.PlayerInfo
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** friend and enemy, typed in chat, with a second player on the server's list. */
class SocialCommandsTest {
    private val mc = Main.startForTests()
    /**
     * A name-based UUID, so it comes out the same on every run.
     */
    private val steve = UUID.nameUUIDFromBytes("Steve".toByteArray())

    init {
        mc.connection!!.addPlayerInfo(PlayerInfo(GameProfile(steve, "Steve"), 20))
    }

    private fun run(line: String): String {
        Main.chat(mc, line)
        return mc.gui.hud.chat.shownLines.first()
    }

    @Test
    fun `a friend is added from the player list, saved, listed and removed`() {
        assertTrue(run(".friend add steve").contains("Added Steve to friends"))
        assertTrue(FriendRegistry.containsFriend(steve))
        // The friends file under the config directory holds Steve's UUID after the add.
        val saved = FabricLoader.getInstance().configDir.resolve("delicate/friends.json").toFile()
        assertTrue(saved.readText().contains(steve.toString()))
        run(".f list")
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("- Steve ($steve)"))
        assertTrue(run(".friend add alex").contains("Player alex is not online"))
        assertTrue(run(".friend add").contains("Usage: .friend add <online name>"))
        assertTrue(run(".friend hug").contains("Unknown action hug"))
        // Removal works by UUID; afterwards the name finds no friend.
        assertTrue(run(".friend remove $steve").contains("Removed friend $steve"))
        assertFalse(FriendRegistry.containsFriend(steve))
        assertTrue(run(".friend remove steve").contains("No friend found for steve"))
    }

    @Test
    fun `marking a friend as an enemy moves them, and clear empties the list`() {
        run(".friend add Steve")
        assertTrue(run(".enemy add steve").contains("Steve moved from friends to enemies"))
        assertTrue(EnemyRegistry.containsEnemy(steve))
        assertFalse(FriendRegistry.containsFriend(steve))
        // Adding an existing enemy again updates the entry instead of adding a second one.
        assertTrue(run(".enemy add Steve").contains("Updated enemy entry for Steve"))
        assertTrue(run(".enemy rm nobody").contains("No enemy found for nobody"))
        assertTrue(run(".enemy remove Steve").contains("Removed Steve from enemies"))
        // Added back so clear has an entry to remove.
        run(".enemy add steve")
        assertTrue(run(".enemy clear").contains("Enemy list cleared"))
        assertTrue(run(".enemies").contains("No enemies"))
        assertTrue(run(".enemy add Player").contains("Player is not online"))
    }
}
