package dev.delicate.mixin.accessor;

import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientboundRotateHeadPacket.class)
public interface RotateHeadPacketAccessor {
    /**
     * Getter only, so code here cannot change the packet's entity id.
     */
    @Accessor("entityId")
    int getEntityId();
}
