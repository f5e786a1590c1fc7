package dev.delicate.mixin.accessor;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LocalPlayer.class)
public interface  LocalPlayerAccessor {
    /**
     * Getter and setter both map wasSprinting; the other fields here are write-only.
     */
    @Accessor("wasSprinting")
    boolean getWasSprinting();

    @Accessor("wasSprinting")
    void setWasSprinting(boolean value);

    @Accessor("yRotLast")
    void setYRotLast(float value);

    @Accessor("xRotLast")
    void setXRotLast(float value);

    @Accessor("positionReminder")
    void setPositionReminder(int value);
}
