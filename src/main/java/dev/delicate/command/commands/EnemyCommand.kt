/*
 * Handles the .enemy command: execute dispatches to listing, adding, removing or clearing entries
 * in EnemyRegistry, and suggest supplies tab completion for the target argument. Adding accepts
 * only a player currently in the connection's online list, found by name. Removing accepts either
 * a UUID or a name. Replies go through sendMessage and sendError with § colour codes.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import java.util.UUID

class EnemyCommand :
    Command(
        "enemy",
        "Mark players as enemies: their own colour, their own alerts, and a trigger for AutoLog",
        ".enemy <add|remove|list|clear> [name|uuid]",
        aliases = arrayOf("enemies"),
    ) {
        private val subcommands = listOf("add", "remove", "list", "clear")

        override val suggestions: List<String> get() = subcommands

        override fun suggest(args: List<String>): List<String> {
            // Only the target position gets custom completions (args[0] is the subcommand, args[1]
            // the target); anything else falls back to the base class.
            if (args.size != 2) return super.suggest(args)
            // add suggests online players who are not enemies yet. The remove aliases suggest
            // stored last names, which are not UUIDs and so reach removeEnemy as names.
            return when (args[0].lowercase()) {
                "add" ->
                    CommandCompletions
                        .listOnlinePlayers()
                        .filter { EnemyRegistry.findEnemy(it) == null }
                "remove",
                "rm",
                "del",
                -> EnemyRegistry.getEnemies().map { it.lastName }
                else -> emptyList()
            }
        }

        override fun execute(args: List<String>) {
            when (args.getOrNull(0)?.lowercase()) {
                // A bare .enemy behaves like list.
                null -> listEnemies()
                "add" -> {
                    val name = args.getOrNull(1)
                    if (name == null) {
                        sendError("Usage: .enemy add <online name>")
                        return
                    }
                    addEnemy(name)
                }
                "remove",
                "rm",
                "del",
                -> {
                    val target = args.getOrNull(1)
                    if (target == null) {
                        sendError("Usage: .enemy remove <name|uuid>")
                        return
                    }
                    removeEnemy(target)
                }
                "list" -> listEnemies()
                "clear" -> {
                    EnemyRegistry.clear()
                    sendMessage("§7Enemy list cleared")
                }
                else -> sendError("Usage: $usage")
            }
        }

        private fun listEnemies() {
            val enemies = EnemyRegistry.getEnemies()
            if (enemies.isEmpty()) {
                sendMessage("§7No enemies. Mark one with §f.enemy add <name>")
                return
            }
            sendMessage("§cEnemies§8 (${enemies.size})")
            for (enemy in enemies) {
                sendMessage("§c- §f${enemy.lastName} §8(${enemy.uuid})")
            }
        }

        private fun addEnemy(name: String) {
            // The local player's profile is filtered out below, so the player cannot mark
            // themselves. With no player, self is null and no one is excluded.
            val self = DelicateMod.mc.player?.uuid
            // Names are matched ignoring case and the first match wins. With no connection the
            // result is null, which produces the not-online error.
            val online =
                DelicateMod
                    .mc
                    .connection
                    ?.onlinePlayers
                    ?.map { it.profile }
                    ?.firstOrNull { it.id() != self && it.name().equals(name, ignoreCase = true) }
            if (online == null) {
                sendError("Player §f$name §cis not online")
                return
            }
            // Friend status is read before addEnemy, so the reply reflects the state before the
            // change.
            val wasFriend = FriendRegistry.containsFriend(online.id())
            val added = EnemyRegistry.addEnemy(online.id(), online.name())
            // The friend case takes precedence over added. A false result from addEnemy gives the
            // update message.
            when {
                wasFriend -> sendMessage("§f${online.name()} §7moved from friends to enemies")
                added -> sendMessage("§7Marked §f${online.name()} §7as an enemy")
                else -> sendMessage("§7Updated enemy entry for §f${online.name()}")
            }
        }

        private fun removeEnemy(target: String) {
            // fromString throws on text that isn't a valid UUID, and runCatching turns that into
            // null. So "Steve" goes to removeEnemyByName, while a well-formed UUID string is
            // removed by id.
            val uuid = runCatching { UUID.fromString(target) }.getOrNull()
            val removed =
                if (uuid != null) {
                    EnemyRegistry.removeEnemy(uuid)
                } else {
                    EnemyRegistry.removeEnemyByName(target)
                }
            if (removed) {
                // The reply echoes the target as typed, not the stored name.
                sendMessage("§7Removed §f$target §7from enemies")
            } else {
                sendError("No enemy found for §f$target")
            }
        }
    }
