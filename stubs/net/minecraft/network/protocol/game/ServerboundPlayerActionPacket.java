// Stand-in for Minecraft's ServerboundPlayerActionPacket (dig start/stop/abort, item drop, hand swap).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/**
 * Keeps an immutable copy of the position and defaults the sequence to 0, as Minecraft's does; the
 * added toString lists all four fields.
 */
public class ServerboundPlayerActionPacket implements Packet<Object> {
    private final Action action;
    private final BlockPos pos;
    private final Direction direction;
    private final int sequence;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) {
        this.action = action;
        this.pos = pos.immutable();
        this.direction = direction;
        this.sequence = sequence;
    }

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this(action, pos, direction, 0);
    }

    public Action getAction() { return action; }

    public BlockPos getPos() { return pos; }

    public Direction getDirection() { return direction; }

    public int getSequence() { return sequence; }

    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK,
        DROP_ALL_ITEMS,
        DROP_ITEM,
        RELEASE_USE_ITEM,
        SWAP_ITEM_WITH_OFFHAND
    }

    @Override
    public String toString() {
        return "ServerboundPlayerActionPacket[" + action + " " + pos + " " + direction + " seq=" + sequence + "]";
    }
}
