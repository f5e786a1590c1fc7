/*
 * Hooks the vanilla tab list so registered modules can change each row's name, the order of
 * players and the ping cell. The name hook runs after vanilla has built the name. NameProtect may
 * first swap the text for a replacement that keeps the original style, then ExtraTabModule may
 * decorate whatever result stands, so decoration sees the protected name. The list hook returns a
 * module-sorted copy of the connection's listed players, and the ping hook can draw a number in
 * place of the icon. Each module call is wrapped so a throw goes to FaultHandler and the vanilla
 * value is kept.
 */
package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.ExtraTabModule
import dev.delicate.module.modules.render.NameProtect
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.PlayerTabOverlay
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.network.chat.Component
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(PlayerTabOverlay::class)
abstract class MixinPlayerTabOverlay {
    @Inject(method = ["getNameForDisplay"], at = [At("RETURN")], cancellable = true)
    private fun onNameForDisplay(player: PlayerInfo, cir: CallbackInfoReturnable<Component?>) {
        val nameProtect = ModuleRegistry.findModuleByClass(NameProtect::class.java)
        // The replacement runs only when the module exists and its tab-list setting is on; a null
        // replacement or a throw leaves vanilla's name as it is.
        if (nameProtect != null && nameProtect.tabListSetting.value) {
            val originalName = cir.returnValue
            var replacement: String? = null
            try {
                replacement = (nameProtect as NameProtect).getReplacementName(player.profile.id)
            } catch (e: Throwable) {
                dev.delicate.module.FaultHandler.handle(nameProtect, e)
            }
            if (originalName != null && replacement != null) {
                // Only the top-level style of the original carries over onto the plain literal
                // text; any styled siblings of the original are not copied.
                cir.returnValue = Component.literal(replacement).setStyle(originalName.style)
            }
        }

        // The return value is read again here so ExtraTab decorates the possibly protected name; a
        // null name ends the hook.
        val name = cir.returnValue ?: return

        val extraTab = ModuleRegistry.findModuleByClass(ExtraTabModule::class.java)
        if (extraTab != null) {
            var decorated: Component? = null
            try {
                decorated = (extraTab as ExtraTabModule).decorateName(player, name)
            } catch (e: Throwable) {
                dev.delicate.module.FaultHandler.handle(extraTab, e)
            }
            // A null from decorateName, whether returned or caused by a throw, keeps the current
            // name.
            if (decorated != null) {
                cir.returnValue = decorated
            }
        }
    }

    @Inject(method = ["getPlayerInfos"], at = [At("RETURN")], cancellable = true)
    private fun onPlayerInfos(cir: CallbackInfoReturnable<List<PlayerInfo>>) {
        val module = ModuleRegistry.findModuleByClass(ExtraTabModule::class.java) ?: return
        // Sorting starts from the local connection's listedOnlinePlayers, not from the list
        // vanilla returned; with no local player or connection the vanilla list stands.
        val list = Minecraft.getInstance().player?.connection?.listedOnlinePlayers ?: return
        val sorted = try {
            (module as ExtraTabModule).sortPlayers(list)
        } catch (e: Throwable) {
            dev.delicate.module.FaultHandler.handle(module, e)
            null
        }
        if (sorted != null) {
            cir.returnValue = sorted
        }
    }

    /**
     * Runs before vanilla draws the ping icon, and cancels it only after drawing text itself; in
     * every other case the vanilla icon is drawn as usual.
     */
    @Inject(method = ["extractPingIcon"], at = [At("HEAD")], cancellable = true)
    private fun onPingIcon(graphics: GuiGraphicsExtractor, p1: Int, p2: Int, p3: Int, playerInfo: PlayerInfo, ci: CallbackInfo) {
        val module = ModuleRegistry.findModuleByClass(ExtraTabModule::class.java) ?: return
        val enabled = try {
            (module as ExtraTabModule).shouldShowPingNumbers()
        } catch (e: Throwable) {
            dev.delicate.module.FaultHandler.handle(module, e)
            null
        }
        // Comparing against true treats false, null and a thrown error alike.
        if (enabled != true) return
        val ping = playerInfo.latency
        val color = try {
            (module as ExtraTabModule).colorForPing(ping)
        } catch (e: Throwable) {
            dev.delicate.module.FaultHandler.handle(module, e)
            null
        } ?: return
        // A negative latency is shown as "?" instead of a number.
        val latencyStr = if (ping < 0) "?" else ping.toString()
        val font = Minecraft.getInstance().font
        val textWidth = font.width(latencyStr)
        // The text is right-aligned: with p2 = 100, p1 = 13 and a text width of 11, x = 100 + 13 -
        // 1 - 11 = 101, so the text ends one pixel before p2 + p1.
        graphics.text(font, latencyStr, p2 + p1 - 1 - textWidth, p3, color)
        ci.cancel()
    }
}
