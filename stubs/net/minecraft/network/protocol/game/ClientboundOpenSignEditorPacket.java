// Stand-in for Minecraft's ClientboundOpenSignEditorPacket (the server opens the sign editor for a sign).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** slot: true for the sign's front text, false for its back. */
public record ClientboundOpenSignEditorPacket(BlockPos pos, boolean slot) implements Packet<Object> {
}
