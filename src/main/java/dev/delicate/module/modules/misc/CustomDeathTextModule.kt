/*
 * Replaces the death screen's title with a text picked at random from a |-separated setting. On
 * each MinecraftTickEvent it looks at the open screen and remembers the DeathScreen it last
 * rewrote. It sets the title only when a different DeathScreen instance appears, so one death gets
 * one message rather than a new one on every event.
 */
package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.mixin.accessor.ScreenAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.client.gui.screens.DeathScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class CustomDeathTextModule : Module(
    name = "CustomDeathText",
    description = "Shows your own text on the death screen in place of You Died!",
    category = ModuleCategory.MISC,
) {

    private val messages = textSetting(
        "Messages",
        "Shown in place of You Died!; separate several with | to pick one at random each death. & starts a colour code",
        "&cUnlucky | &cNot this time | &cRespawn and get them back",
        maxLength = maxMessageLength,
    )

    /** Last screen we rewrote, so we rewrite it once and not every tick. */
    private var deathScreen: Screen? = null

    override fun onEnable() {
        // Cleared so the first death screen seen after enabling is always rewritten.
        deathScreen = null

        EventBus.register(this, MinecraftTickEvent::class, 0) { event: MinecraftTickEvent ->
            val screen = event.client.gui.screen()
            val current = screen as? DeathScreen
            if (current == null) {
                // Forgetting the screen once it closes means the next death screen is always
                // treated as new.
                deathScreen = null
                return@register
            }
            if (current === deathScreen) return@register
            deathScreen = current

            // The local shadows the setting, but its initialiser still reads the property; the
            // default text yields three messages, such as "&cUnlucky".
            val messages = messages.value.split('|').map { it.trim() }.filter { it.isNotEmpty() }
            // A setting made only of separators or blanks leaves the game's own title in place.
            if (messages.isEmpty()) return@register

            // Every & is turned into §, so "&cUnlucky" becomes "§cUnlucky" and a literal & cannot
            // be shown.
            val picked = messages.random().replace('&', '§')
            (current as ScreenAccessor).delicateSetTitle(Component.literal(picked))
        }
    }

    private companion object {
        const val maxMessageLength = 256
    }
}
