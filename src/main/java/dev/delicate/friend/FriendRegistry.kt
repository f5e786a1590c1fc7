/*
 * Singleton friend list over a JSON store in friends.json; adding a friend first removes that UUID
 * from the enemy list.
 */
package dev.delicate.friend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.util.UUID

object FriendRegistry {
    /** This object, for callers that reach it through an instance. */
    val instance: FriendRegistry get() = this

    private val store = JsonEntryStore("friends.json", "Friends")

    fun getFriends(): List<FriendEntry> = store.getSortedEntries()

    fun addFriend(uuid: UUID, lastName: String): Boolean {
        EnemyRegistry.removeEnemy(uuid)
        return store.put(uuid, lastName)
    }

    fun removeFriend(uuid: UUID): Boolean = store.remove(uuid)

    fun removeFriendByName(lastName: String): Boolean {
        val entry = findFriend(lastName) ?: return false
        return removeFriend(entry.uuid)
    }

    fun findFriend(lastName: String): FriendEntry? = store.findByName(lastName)

    fun containsFriend(uuid: UUID): Boolean = store.containsKey(uuid)

    fun clear() = store.clear()

    /**
     * The source is read only when friends.json is missing or unreadable; its rows then fill the
     * list and are written straight back to disk.
     */
    fun reload(source: () -> List<JsonElement>) = store.load(source)

    fun toJson(): JsonArray = store.toJson()
}
