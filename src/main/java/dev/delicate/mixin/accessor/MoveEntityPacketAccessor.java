package dev.delicate.mixin.accessor;

import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientboundMoveEntityPacket.class)
public interface MoveEntityPacketAccessor {
    /**
     * Same field name as RotateHeadPacketAccessor, but a separate packet class.
     */
    @Accessor("entityId")
    int getEntityId();
}
