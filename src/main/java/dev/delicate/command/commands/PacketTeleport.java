package dev.delicate.command.commands;

import dev.delicate.DelicateMod;

import kotlin.ranges.RangesKt;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

public final class PacketTeleport {
    private static final double MAX_RANGE = 22.0;

    private static final boolean moveByPackets(double dx, double dy, double dz) {
        LocalPlayer player = DelicateMod.INSTANCE.getMc().player;
        if (player == null) return false;
        ClientPacketListener connection = DelicateMod.INSTANCE.getMc().getConnection();
        if (connection == null) return false;

        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance > MAX_RANGE) return false;

        // Longer moves are preceded by more status-only packets (0 to 4)
        int packets = (int) Math.ceil((distance * distance) / 100.0) + 1;
        packets = RangesKt.coerceIn(packets, 1, 5) - 1;
        for (int index = 0; index < packets; index++) {
            connection.send((Packet) (Object) new ServerboundMovePlayerPacket.StatusOnly(player.onGround(), player.horizontalCollision));
        }

        double finalX = player.getX() + dx;
        double finalY = player.getY() + dy;
        double finalZ = player.getZ() + dz;
        connection.send((Packet) (Object) new ServerboundMovePlayerPacket.Pos(finalX, finalY, finalZ, player.onGround(), player.horizontalCollision));
        player.setPos(finalX, finalY, finalZ);
        return true;
    }

    public static final boolean teleport(double dx, double dy, double dz) {
        return moveByPackets(dx, dy, dz);
    }
}
