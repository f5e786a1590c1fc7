package dev.delicate.module.modules.misc

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.network.chat.Component

/**
 * Asks before disconnecting from the world.
 */
class AntiQuit : Module(
    "AntiQuit",
    "Asks before the Disconnect button leaves the server",
    ModuleCategory.MISC,
) {

    private val singleplayerEnabled = boolSetting(
        "Singleplayer",
        "Also ask when leaving a singleplayer world",
        false,
    )

    private var disconnecting = false

    /** Whether the disconnect is handled here, and the caller should not quit yet. */
    fun interceptDisconnect(reason: Component): Boolean {
        if (!isEnabled || disconnecting) return false
        if (mc.hasSingleplayerServer() && !singleplayerEnabled.value) return false

        val prompt = ConfirmScreen(
            { confirmed ->
                if (confirmed) {
                    disconnecting = true
                    try {
                        // The flag lets this disconnect pass through interceptDisconnect.
                        mc.disconnectFromWorld(reason)
                    } finally {
                        disconnecting = false
                    }
                } else {
                    mc.gui.setScreen(PauseScreen(true))
                }
            },
            Component.literal("Leave the server?"),
            Component.literal("AntiQuit is on. Choose Yes to disconnect."),
        )
        mc.gui.setScreen(prompt)
        return true
    }
}
