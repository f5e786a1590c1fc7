package dev.delicate.mixin.accessor;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerboundMovePlayerPacket.class)
public interface PlayerMoveC2SPacketAccessor {
    @Accessor("onGround")
    boolean isOnGround();

    @Accessor("horizontalCollision")
    boolean isHorizontalCollision();

    @Accessor("x")
    double getX();

    @Accessor("y")
    double getY();

    @Accessor("z")
    double getZ();

    @Accessor("yRot")
    float getYaw();

    @Accessor("xRot")
    float getPitch();
}
