package dev.delicate.module.modules.misc

import dev.delicate.module.ModuleCategory as Category
import dev.delicate.module.Module
import net.minecraft.client.resources.sounds.SoundInstance

/**
 * Silences sounds whose id contains one of the listed parts, and optionally every explosion or
 * totem pop. Useful for things like thunder, dragon death or the wither spawn scream.
 */
class SoundBlocker : Module(
    name = "SoundBlocker",
    description = "Mutes the sounds you list by id",
    category = Category.MISC
) {
    private val sounds = textSetting(
        "Sounds",
        "Sound ids or parts of them, separated by commas, e.g. entity.generic.explode, totem, wither.spawn",
        "entity.wither.spawn,entity.ender_dragon.death,entity.lightning_bolt.thunder", 512
    )
    private val allExplosions = boolSetting("Explosions", "Mute every explosion, whatever the list says", false)
    private val allTotems = boolSetting("Totems", "Mute totem pops", false)

    /** What MixinSoundManager asks before a sound plays. */
    fun shouldMute(sound: SoundInstance): Boolean = mutes(sound)

    private val enabled get() = isEnabled

    fun mutes(sound: SoundInstance): Boolean {
        // When disabled nothing is muted, so callers can ask whatever the module state.
        if (!enabled) return false
        val id = sound.identifier.toString()
        // Substring match: any id containing "explode" counts.
        if (allExplosions.value && id.contains("explode")) return true
        if (allTotems.value && id.contains("totem")) return true
        refresh()
        return parts.any { id.contains(it) }
    }

    private var parsedFrom = ""
    private var parts: List<String> = emptyList()

    // Re-parses the list only when the setting text has changed
    private fun refresh() {
        val raw = sounds.value
        if (raw == parsedFrom) return
        parsedFrom = raw
        // Commas and semicolons both split. Parts are lowercased and lose a "minecraft:" prefix.
        // Empty parts are dropped, since an empty string is contained in every id.
        parts = raw.split(',', ';')
            .map { it.trim().lowercase().removePrefix("minecraft:") }
            .filter { it.isNotEmpty() }
    }
}
