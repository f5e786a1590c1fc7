package dev.delicate.mixin.accessor;

import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.network.DisconnectionDetails;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DisconnectedScreen.class)
public interface DisconnectedScreenAccessor {
    /**
     * Getter only, because the screen is only read here.
     */
    @Accessor("details")
    @NotNull DisconnectionDetails delicateDetails();
}
