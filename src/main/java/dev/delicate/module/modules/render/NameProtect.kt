package dev.delicate.module.modules.render

import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.contents.PlainTextContents
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import java.util.UUID

/**
 * NameProtect: draws a custom name in place of your own, and optionally in place of
 * your friends' and everybody else's names.
 */
class NameProtect : Module(
    name = "NameProtect",
    description = "Draws a name of your choosing in place of your own",
    category = ModuleCategory.RENDER,
    0,
) {
    val nameSetting = textSetting(
        name = "Name",
        description = "What your name is shown as",
        default = "Delicate",
    )

    val selfSetting = boolSetting(
        name = "Self",
        description = "Replace your own name",
        defaultValue = true,
    )

    val friendsSetting = boolSetting(
        name = "Friends",
        description = "Replace your friends' names too",
        defaultValue = false,
    )

    val friendNameSetting = textSetting(
        name = "Friend Name",
        description = "What a friend is shown as",
        default = "Friend",
    ).visibleIf { friendsSetting.value }

    val othersSetting = boolSetting(
        name = "Others",
        description = "Replace everybody else as well, for a fully anonymous clip",
        defaultValue = false,
    )

    val otherNameSetting = textSetting(
        name = "Other Name",
        description = "What everyone else is shown as",
        default = "Player",
    ).visibleIf { othersSetting.value }

    val nametagsSetting = boolSetting(
        name = "Nametags",
        description = "In the tags over players' heads",
        defaultValue = true,
    )

    val hudSetting = boolSetting(
        name = "HUD",
        description = "In the target readout and the radar",
        defaultValue = true,
    )

    val chatSetting = boolSetting(
        name = "Chat",
        description = "In chat messages",
        defaultValue = true,
    )

    val tabListSetting = boolSetting(
        name = "Tab List",
        description = "In the player list",
        defaultValue = true,
    )

    /**
     * The name to draw in place of [uuid]'s, or null when nothing should be swapped.
     */
    fun getReplacementName(uuid: UUID): String? {
        if (!isEnabled) return null
        // Checked first, so your own name wins even if you are also in the friend registry.
        if (selfSetting.value && uuid == mc.player?.uuid) return nameSetting.value
        if (friendsSetting.value && FriendRegistry.containsFriend(uuid)) {
            return friendNameSetting.value
        }
        // Excludes your own UUID, so turning Self off leaves your name untouched even with Others
        // on.
        if (othersSetting.value && uuid != mc.player?.uuid) return otherNameSetting.value
        return null
    }

    /**
     * The replacement name for a player entity, or null for any other entity or when
     * nothing should be swapped.
     */
    fun getEntityReplacementName(entity: Entity): String? =
        if (entity is Player) getReplacementName(entity.uuid) else null

    /**
     * The replacement name for [uuid], or [fallbackName] when nothing should be swapped.
     */
    fun getNameOrReplacement(uuid: UUID, fallbackName: String): String =
        getReplacementName(uuid) ?: fallbackName

    /**
     * Swaps every known player name appearing in [name] for its replacement, ignoring case.
     */
    fun replaceNames(name: String): String {
        // Empty text has nothing to swap and is returned as is.
        if (!isEnabled || name.isEmpty()) return name
        var out = name
        val replaced = HashSet<String>()

        // Passes run self, then friends, then others. A name claimed by an earlier pass is added
        // to the set and skipped by later ones, so it keeps the first replacement.
        if (selfSetting.value) mc.player?.gameProfile?.name()?.let { own ->
            replaced.add(own)
            out = out.replace(own, nameSetting.value, ignoreCase = true)
        }
        if (friendsSetting.value) {
            for (friend in FriendRegistry.getFriends()) {
                val last = friend.lastName
                // An empty name would make replace insert the replacement between every character,
                // so it is skipped.
                if (last.isEmpty() || !replaced.add(last)) continue
                out = out.replace(last, friendNameSetting.value, ignoreCase = true)
            }
        }
        // Last, so names already handled above are skipped.
        if (othersSetting.value) {
            // With no connection, the text is returned with only the self and friend swaps
            // applied.
            for (player in mc.connection?.onlinePlayers ?: return out) {
                val player = player.profile.name()
                if (player.isEmpty() || !replaced.add(player)) continue
                out = out.replace(player, otherNameSetting.value, ignoreCase = true)
            }
        }
        return out
    }

    /** True while there is anything for [replaceNames] to swap. */
    fun isActive(): Boolean =
        isEnabled && (selfSetting.value || friendsSetting.value || othersSetting.value)

    /**
     * Replaces player names in a text [Component] tree, rebuilding literal and
     * translatable contents and recursing into arguments and siblings.
     */
    fun replaceComponent(component: Component): Component {
        // Skips the whole tree walk when no target is enabled.
        if (!isActive()) return component

        val root = when (val contents = component.contents) {
            is PlainTextContents -> contents.text().let { text ->
                val replaced = replaceNames(text)
                // Unchanged text keeps the original contents. Changed text gets a new literal.
                if (replaced == text) component.copy() else Component.literal(replaced)
            }
            is TranslatableContents -> MutableComponent.create(
                TranslatableContents(
                    contents.key,
                    contents.fallback,
                    contents.args.map { arg ->
                        when (arg) {
                            is Component -> replaceComponent(arg)
                            is String -> replaceNames(arg)
                            else -> arg
                        }
                    }.toTypedArray(),
                )
            )
            else -> component.copy()
        }
        // Newly built roots start with an empty style, so the original style is copied over.
        root.style = component.style
        // A copied root already carries the original siblings, so they are replaced in place. A
        // newly built root has none, so the replaced siblings are appended.
        if (root.siblings.isEmpty()) {
            for (sibling in component.siblings) root.append(replaceComponent(sibling))
        } else {
            val siblings = root.siblings.map { replaceComponent(it) }
            root.siblings.clear()
            for (sibling in siblings) root.append(sibling)
        }
        return root
    }
}
