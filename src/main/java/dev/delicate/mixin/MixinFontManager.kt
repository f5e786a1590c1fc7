package dev.delicate.mixin

import dev.delicate.gui.font.GuiFontScaler
import net.minecraft.client.gui.font.FontManager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(FontManager::class)
class MixinFontManager {

    @Inject(method = ["apply"], at = [At("TAIL")])
    private fun delicateSharpenFonts(info: CallbackInfo) {
        GuiFontScaler.reload(this as FontManager)
    }
}
