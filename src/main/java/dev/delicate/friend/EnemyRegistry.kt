/*
 * Singleton enemy list backed by a JSON store in enemies.json; adding an enemy first drops that
 * UUID from the friend list, and name lookups ignore case.
 */
package dev.delicate.friend

import java.util.UUID

object EnemyRegistry {
    private val store = JsonEntryStore("enemies.json", "Enemies")
    /** This object, for callers that reach it through an instance. */
    val instance: EnemyRegistry get() = this

    fun getEnemies(): List<FriendEntry> = store.getSortedEntries()

    fun addEnemy(uuid: UUID, lastName: String): Boolean {
        FriendRegistry.removeFriend(uuid)
        return store.put(uuid, lastName)
    }

    fun removeEnemy(uuid: UUID): Boolean = store.remove(uuid)

    fun removeEnemyByName(lastName: String): Boolean {
        val entry = findEnemy(lastName) ?: return false
        return removeEnemy(entry.uuid)
    }

    fun findEnemy(lastName: String): FriendEntry? = store.findByName(lastName)

    fun containsEnemy(uuid: UUID): Boolean = store.containsKey(uuid)

    fun clear() = store.clear()

    /**
     * Reloads from disk with no fallback source, so a missing or unreadable file leaves the list
     * empty.
     */
    fun reload() = store.load()
}
