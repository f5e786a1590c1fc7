package dev.delicate.mixin.accessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Minecraft.class)
public interface MinecraftClientAccessor {
    /**
     * The client's own font manager, whose font sets GuiFontScaler rebuilds.
     */
    @Accessor("fontManager")
    @NotNull FontManager delicateFontManager();

    @Accessor("missTime")
    int delicateMissTime();

    @Accessor("missTime")
    void delicateSetMissTime(int value);

    @Invoker("startAttack")
    boolean delicateStartAttack();

    @Invoker("startUseItem")
    void delicateStartUseItem();

    @Accessor("rightClickDelay")
    int getItemUseCooldown();

    @Accessor("rightClickDelay")
    void setItemUseCooldown(int value);
}
