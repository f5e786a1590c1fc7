package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.mixin.accessor.ScreenAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.StringSetting
import net.minecraft.client.gui.screens.DeathScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Replaces the `You Died!` on the death screen with your own text. Separate several
 * options with `|` and one is picked at random each death.
 *
 * The Messages setting is a normal chat-style string, so you can drop formatting codes
 * in straight: `&` followed by a character becomes a colour (`&c` red, `&6` gold,
 * `&a` green, and so on).
 */
class CustomDeathText : Module(
    "CustomDeathText",
    "Shows your own text on the death screen in place of You Died!",
    Category.MISC,
) {
    private val messages = text(
        "Messages",
        "Shown in place of You Died!; separate several with | to pick one at random each death. " +
            "& starts a colour code",
        "&cUnlucky | &cNot this time | &cRespawn and get them back",
        MAX_TEXT,
    )

    // Held so we can tell a fresh death screen from the one we already handled.
    private var done: Screen? = null

    override fun onEnable() {
        // Cleared so a death screen already open when the module turns on still gets a title.
        done = null
        EventBus.subscribe(this, ClientTickEvent::class, 0) {
            val death = it.mc.gui.screen() as? DeathScreen
            if (death == null) {
                // Leaving the death screen forgets it, so the next one is retitled even if the
                // same instance comes back.
                done = null
                return@subscribe
            }
            // Once per death screen is enough.
            if (death === done) return@subscribe
            // Marked before the empty check, so a blank setting is not split again every tick for
            // this screen.
            done = death

            // With no usable line the vanilla title stays.
            val chosen = messages.value.split('|').map { it.trim() }.filter { it.isNotEmpty() }
            if (chosen.isEmpty()) return@subscribe
            (death as ScreenAccessor).`delicateSetTitle`(Component.literal(chosen.random().replace('&', '§')))
        }
    }

    private companion object {
        const val MAX_TEXT = 256
    }
}
