// Stand-in for Minecraft's ClientboundBlockUpdatePacket (the server sets one block).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps only the position and state, without the network encoding that Minecraft's packet has.
 */
public class ClientboundBlockUpdatePacket implements Packet<Object> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos;
        this.blockState = blockState;
    }

    public BlockPos getPos() { return pos; }

    public BlockState getBlockState() { return blockState; }

    @Override
    public String toString() { return "ClientboundBlockUpdatePacket " + pos.toShortString(); }
}
