// Stand-in for Minecraft's ClientboundSoundPacket (the server plays a sound at a place).
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;

/**
 * Keeps exact coordinates where Minecraft's rounds them to eighths of a block, and has no volume
 * or pitch.
 */
public class ClientboundSoundPacket implements Packet<Object> {
    private final Holder<SoundEvent> sound;
    private final double x;
    private final double y;
    private final double z;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, double x, double y, double z) {
        this.sound = sound;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Holder<SoundEvent> getSound() { return sound; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }
}
