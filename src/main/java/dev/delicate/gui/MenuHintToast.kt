/*
 * Tells the player which key opens the menu, once as a system toast and once as a chat line. Input
 * events arm a 60-tick countdown, and client ticks run it down. When the countdown expires with a
 * player present, the chat line is sent. GlobalSettings.guiOpened, which hideHint sets and saves,
 * stops both hints.
 */
package dev.delicate.gui

import dev.delicate.DelicateMod
import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.event.EventBus
import dev.delicate.event.events.InputEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.gui.ThemeColors.INSTANCE as ThemeColors
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.KeyBinds

import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.network.chat.Component

object MenuHintToast {
    /**
     * One shared id lets hideHint force-hide the toast that showHint added.
     */
    private val toastId: SystemToast.SystemToastId = SystemToast.SystemToastId(10000)

    private const val HINT_TICKS = 60
    private var hintShown = false
    /**
     * Set once the chat line is sent, after which input events no longer re-arm the countdown.
     */
    private var menuOpened = false
    private var ticksLeft = -1

    fun registerListeners() {
        EventBus.register(null, InputEvent::class, 0) { event ->
            onWorldLoad(
                event
            )
        }
        EventBus.register(null, MinecraftTickEvent::class, 0) { event ->
            onTick(
                event
            )
        }
    }

    fun showHint() {
        if (hintShown || GlobalSettings.guiOpened) return
        hintShown = true

        val title: Component = Component.literal("Delicate").withColor(ThemeColors.colorOne.rgb)
        val message = "Press " + this.getMenuKeyName() + " to open the menu"
        SystemToast.add(DelicateMod.mc.gui.toastManager(), toastId, title, Component.literal(message))
    }

    fun hideHint() {
        if (GlobalSettings.guiOpened) return
        GlobalSettings.guiOpened = true
        SystemToast.forceHide(DelicateMod.mc.gui.toastManager(), toastId)
        ConfigManager.markDirty()
    }

    private fun getMenuKeyName(): String {
        val bindSetting: KeybindSetting? = ClickGuiModule.getInstance()?.openKey
        // A bound key whose code is not 229 is shown by its name; anything else falls back to the
        // default label.
        if (bindSetting != null && bindSetting.bound && bindSetting.value != 229) return KeyBinds.displayName(
            bindSetting.value
        )
        return "Right Shift"
    }

    private fun onWorldLoad(event: InputEvent) {
        if (menuOpened || GlobalSettings.guiOpened) return
        // Each input event restarts the countdown, so the chat line follows 60 player ticks after
        // the last such event.
        ticksLeft = HINT_TICKS
    }

    private fun onTick(event: MinecraftTickEvent) {
        if (ticksLeft < 0 || event.client.player == null) return
        ticksLeft--
        if (ticksLeft > 0) return

        // Disarm first, so a hint skipped because the menu was already opened is not retried.
        ticksLeft = -1
        if (GlobalSettings.guiOpened) return

        menuOpened = true
        CommandManager.sendChatMessage("§7Press §f" + getMenuKeyName() + "§7 to open the menu")
    }
}
