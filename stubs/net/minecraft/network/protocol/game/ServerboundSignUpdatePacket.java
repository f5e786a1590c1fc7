// Stand-in for Minecraft's ServerboundSignUpdatePacket (the lines the client writes on a sign).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundSignUpdatePacket(BlockPos pos, List<String> lines, boolean slot) implements Packet<Object> {
}
