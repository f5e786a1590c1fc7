// Stand-in for Minecraft's ServerboundMovePlayerPacket: the client's position and/or rotation and ground flags.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * As in Minecraft, each subclass fixes whether position and rotation are carried, and fields it
 * does not carry are zero. Unlike Minecraft's, the fields are public and there is no getYRot or
 * getXRot with a fallback.
 */
public abstract class ServerboundMovePlayerPacket implements Packet<Object> {
    public final double x, y, z;
    public final float yRot, xRot;
    public final boolean onGround, horizontalCollision, hasPos, hasRot;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yaw, float pitch,
                                          boolean onGround, boolean horizontalCollision, boolean hasPos, boolean hasRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yaw;
        this.xRot = pitch;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
    }

    public boolean hasPosition() { return hasPos; }

    public boolean hasRotation() { return hasRot; }

    /** The packet's x, or [fallback] when it carries no position. */
    public double getX(double fallback) { return hasPos ? x : fallback; }

    public double getY(double fallback) { return hasPos ? y : fallback; }

    public double getZ(double fallback) { return hasPos ? z : fallback; }

    public boolean isOnGround() { return onGround; }

    public boolean horizontalCollision() { return horizontalCollision; }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
            super(x, y, z, yaw, pitch, onGround, horizontalCollision, true, true);
        }
    }

    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround, boolean horizontalCollision) {
            super(x, y, z, 0f, 0f, onGround, horizontalCollision, true, false);
        }
    }

    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
            super(0.0, 0.0, 0.0, yaw, pitch, onGround, horizontalCollision, false, true);
        }
    }

    public static class StatusOnly extends ServerboundMovePlayerPacket {
        public StatusOnly(boolean onGround, boolean horizontalCollision) {
            super(0.0, 0.0, 0.0, 0f, 0f, onGround, horizontalCollision, false, false);
        }
    }
}
