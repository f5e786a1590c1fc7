/*
 * Plays a chosen UI sound when a chat message parses as a private message. Callers pass each
 * message to onMessage, which skips messages from the local player and, optionally, from
 * non-friends before playing. The sound, pitch and volume come from the settings at the moment
 * each message arrives.
 */
package dev.delicate.module.modules.misc

import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.WhisperParser
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents

/**
 * Plays a sound for private messages, using [WhisperParser] to find their sender.
 */
class PmSoundModule : Module(
    name = "PMSound",
    description = "Plays a sound when someone sends you a private message",
    category = ModuleCategory.MISC
) {
    private companion object {
        const val PLING = "Pling"
        const val ORB = "Orb"
        const val CHIME = "Chime"
        const val CLICK = "Click"
    }

    /**
     * Index 0 makes Pling the default.
     */
    private val sound = enumSetting("Sound", listOf(PLING, ORB, CHIME, CLICK), 0, "What to play")

    private val volume = floatSetting("Volume", "How loud", default = 1f, min = 0.1f, max = 2f)
    private val pitch = floatSetting("Pitch", "How high", default = 1f, min = 0.5f, max = 2f)

    private val friendsOnly = boolSetting("Friends Only", "Only for messages from friends", false)

    /** Plays the selected sound if [component] is a private message and the module is enabled. */
    fun onMessage(component: Component) {
        // onMessage is public and checks enablement itself, so callers may hand it every message
        // unconditionally.
        if (!isEnabled) return

        // A null from the parser means the text is not a private message, so nothing plays.
        val sender = WhisperParser.parseSender(component.string) ?: return

        // No sound for messages whose sender is the local player.
        val player = mc.player
        // The comparison ignores case. With no player present the self check is skipped and the
        // sound still plays.
        if (player != null && sender.equals(player.gameProfile.name(), ignoreCase = true)) return

        // Friends are looked up by the sender name exactly as the parser returned it.
        if (friendsOnly.value && FriendRegistry.findFriend(sender) == null) return

        // forUI takes pitch before volume, matching the argument order here.
        mc.soundManager.play(
            SimpleSoundInstance.forUI(selectedSound(), pitch.value, volume.value),
        )
    }

    private fun selectedSound(): SoundEvent = when (sound.mode) {
        ORB -> SoundEvents.EXPERIENCE_ORB_PICKUP
        CHIME -> SoundEvents.AMETHYST_BLOCK_CHIME
        // Pling is the fallback for any mode not matched above, which covers the default.
        CLICK -> SoundEvents.UI_BUTTON_CLICK.value()
        else -> SoundEvents.NOTE_BLOCK_PLING.value()
    }
}
