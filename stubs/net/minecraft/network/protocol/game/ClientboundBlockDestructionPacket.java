// Stand-in for Minecraft's ClientboundBlockDestructionPacket (how far a breaker has cracked a block).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockDestructionPacket implements Packet<Object> {
    private final int id;
    private final BlockPos pos;
    private final int progress;

    /** [progress] 0..9 is a crack stage; any other value clears the breaker's cracks. */
    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
        this.id = id;
        this.pos = pos;
        this.progress = progress;
    }

    public int getId() { return id; }

    public BlockPos getPos() { return pos; }

    public int getProgress() { return progress; }

    @Override
    public String toString() { return "ClientboundBlockDestructionPacket"; }
}
