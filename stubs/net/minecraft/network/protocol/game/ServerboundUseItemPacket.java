// Stand-in for Minecraft's ServerboundUseItemPacket (the client uses its held item, with its look).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, int sequence, float yRot, float xRot) implements Packet<Object> {
}
