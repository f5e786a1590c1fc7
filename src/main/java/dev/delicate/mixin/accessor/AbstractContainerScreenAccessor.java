package dev.delicate.mixin.accessor;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    /** The slot under the cursor, or null. */
    @Invoker("getHoveredSlot")
    @Nullable
    Slot invokeGetHoveredSlot(double x, double y);

    /** The slot the mouse was last over, or null. */
    @org.spongepowered.asm.mixin.gen.Accessor("hoveredSlot")
    @Nullable
    Slot getHoveredSlotField();

    @org.spongepowered.asm.mixin.gen.Accessor("leftPos")
    int getLeftPos();

    @org.spongepowered.asm.mixin.gen.Accessor("topPos")
    int getTopPos();

    @org.spongepowered.asm.mixin.gen.Accessor("imageWidth")
    int getImageWidth();
}
