package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.config.ConfigManager
import dev.delicate.friend.FriendRegistry
import net.minecraft.client.multiplayer.PlayerInfo
import java.util.Comparator
import java.util.UUID

class FriendCommand : Command(
  name = "friend",
  description = "Manage friends for the active config",
  usage = ".friend <add|remove|list> [name|uuid]",
  aliases = arrayOf("friends", "f"),
) {
  private val actions = listOf("add", "remove", "list")

  override val suggestions: List<String> get() = actions

  override fun suggest(args: List<String>): List<String> =
    if (args.size == 2) {
      when (args[0].lowercase()) {
        "remove", "rm", "del" -> FriendRegistry.getFriends().map { it.lastName }
        "add" -> CommandCompletions.listOnlinePlayers().filter { FriendRegistry.findFriend(it) == null }
        else -> emptyList()
      }
    } else {
      super.suggest(args)
    }

  override fun execute(args: List<String>) {
    val action = args.getOrNull(0)
    if (action == null) {
      sendError("Usage: $usage")
      return
    }

    when (action.lowercase()) {
      "add" -> {
        val name = args.getOrNull(1)
        if (name == null) {
          sendError("Usage: .friend add <online name>")
          return
        }

        addFriend(name)
      }

      "remove", "rm", "del" -> {
        val target = args.getOrNull(1)
        if (target == null) {
          sendError("Usage: .friend remove <name|uuid>")
          return
        }

        removeFriend(target)
      }

      "list" -> listFriends()
      else -> sendError("Unknown action §f${action.lowercase()}§c — use §fadd§c, §fremove§c or §flist")
    }
  }

  private fun listFriends() {
    val friends = FriendRegistry.getFriends()
    if (friends.isEmpty()) {
      sendMessage("§7No friends saved in this config")
      return
    }

    sendMessage("§5Friends§8 (${friends.size})")
    friends.forEach { friend ->
      sendMessage("§d- §f${friend.lastName} §8(${friend.uuid})")
    }
  }

  private fun addFriend(name: String) {
    val onlinePlayer = getOnlinePlayers().firstOrNull { it.name.equals(name, ignoreCase = true) }
    if (onlinePlayer == null) {
      sendError("Player §f$name §cis not online")
      return
    }

    val isNewFriend = FriendRegistry.addFriend(onlinePlayer.uuid, onlinePlayer.name)
    ConfigManager.save(ConfigManager.getCurrentConfig())

    if (isNewFriend) {
      sendMessage("§aAdded §f${onlinePlayer.name} §ato friends")
    } else {
      sendMessage("§eUpdated friend entry for §f${onlinePlayer.name}")
    }
  }

  private fun removeFriend(target: String) {
    val uuid = runCatching { UUID.fromString(target) }.getOrNull()
    val removed = if (uuid != null) {
      FriendRegistry.removeFriend(uuid)
    } else {
      FriendRegistry.removeFriendByName(target)
    }

    if (!removed) {
      sendError("No friend found for §f$target")
      return
    }

    ConfigManager.save(ConfigManager.getCurrentConfig())
    sendMessage("§aRemoved friend §f$target")
  }

  private fun getOnlinePlayers(): List<OnlinePlayer> {
    val client = DelicateMod.mc
    val localUuid = client.player?.uuid
    val networkHandler = client.connection ?: return emptyList()

    return networkHandler.onlinePlayers
      .mapNotNull { entry ->
        entry.toOnlinePlayer(localUuid)
      }
      .sortedWith(nameComparator)
  }

  private fun PlayerInfo.toOnlinePlayer(localUuid: UUID?): OnlinePlayer? {
    val profileId = profile.id() ?: return null
    val profileName = profile.name() ?: return null
    if (profileId == localUuid) return null

    return OnlinePlayer(profileId, profileName)
  }

  private data class OnlinePlayer(
    val uuid: UUID,
    val name: String,
  )

  companion object {
    private val nameComparator = Comparator<OnlinePlayer> { left, right ->
      val leftName = left.name.lowercase()
      val rightName = right.name.lowercase()
      leftName.compareTo(rightName)
    }
  }
}
